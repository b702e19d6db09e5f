/*
 * Routes the user at launch. With a stored session id, it starts two API loads (profile and
 * segments info) and waits for both callbacks. It then navigates to the main screen or the
 * initial-circle screen, or offers a retry dialog on failure. Without a session it goes straight
 * to the unregistered screen.
 */
package ru.dalvanix.improve_my_life.View_Controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.onesignal.OneSignal;

import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.InitCircleActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities.UnregisteredActivity;

public class SplashScreenActivity extends BaseActivity {

	/**
	 * Number of loads still outstanding; set to 2 by reloadDataFromAPI and decremented once per
	 * callback.
	 */
	private int loadCounter;
	/**
	 * Becomes false as soon as any load reports failure and stays false until the next reload.
	 */
	private boolean allSuccess;
	/**
	 * Taken from the profile response and read only once both loads have finished.
	 */
	private boolean circleFilled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		if (SettingsUtils.getSessionId(this) != null)
			reloadDataFromAPI();
		else
			navigateToActualScreen(false);
	}

	private void reloadDataFromAPI() {
		// Must equal the number of loads started below: a larger value never navigates, and a
		// smaller one acts before the other load finishes.
		loadCounter = 2;
		allSuccess = true;

		reloadProfile();
		reloadSegmentsInfo();
	}

	private void reloadProfile() {
		APILoaderHelper.loadProfile(this, new APILoaderHelper.profileCompletedHandler() {
			@Override
			public void completed(Integer errorCode, final boolean circleFilled, ProfileSettingsModel profile, boolean success) {
				// Stored before counting down, so the value is in place even if this is the last
				// callback to arrive.
				SplashScreenActivity.this.circleFilled = circleFilled;

				onDataLoaded(success);
			}
		});
	}

	private void reloadSegmentsInfo() {
		APILoaderHelper.loadSegmentsInfo(this, new APILoaderHelper.getSegmentsInfoCompletedHandler() {
			@Override
			public void completed(GetSegmentsInfoResponse segmentsInfo, boolean success) {
				onDataLoaded(success);
			}
		});
	}

	/**
	 * Example: profile succeeds (counter 2→1, return early), then segments fails (1→0, allSuccess
	 * false), so the error dialog is shown.
	 */
	private void onDataLoaded(final boolean success) {
		loadCounter--;
		allSuccess = allSuccess && success;

		if (loadCounter > 0)
			return;

		// Skips dialogs and navigation once the activity is already closing.
		if (isFinishing())
			return;

		if (!allSuccess) {
			showLoadErrorDialog();
			return;
		}

		navigateToActualScreen(circleFilled);
	}

	/**
	 * Показываем диалог ошибки загрузки
	 */
	private void showLoadErrorDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);

		alertDialogBuilder.setTitle(getString(R.string.warning));
		alertDialogBuilder.setMessage(getString(R.string.error_generic_load));
		alertDialogBuilder.setPositiveButton(getString(R.string.repeat), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Resets the counter and success flag so both loads run again.
				reloadDataFromAPI();
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing the session makes navigateToActualScreen take the unregistered branch.
				SettingsUtils.setSessionId(getApplication(), null);

				navigateToActualScreen(false);
			}
		});

		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	private void navigateToActualScreen(final boolean circleFilled) {
		if (SettingsUtils.getSessionId(this) == null) {
			Intent intent = new Intent(this, UnregisteredActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
			finish();

			return;
		}

		// Tags the OneSignal user with the stored email before leaving the splash screen.
		OneSignal.sendTag("email", SettingsUtils.getUserEmail(this));

		if (circleFilled) {
			// While the tutorial setting is on, enables the info icon and suggestions before the
			// main screen opens.
			if (SettingsUtils.getShowingTutorial(this)) {
				SettingsUtils.setShowInfoIcon(this, true);
				SettingsUtils.setShowSuggestion(this, true);
			}

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
			finish();
		}
		else {
			// The circle is not yet filled, so setup continues on the initial-circle screen;
			// finish() keeps the splash screen out of the back stack.
			Intent intent = new Intent(this, InitCircleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
			finish();
		}
	}
}
