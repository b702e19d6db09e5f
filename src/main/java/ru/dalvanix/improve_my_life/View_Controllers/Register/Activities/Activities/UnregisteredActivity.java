/*
 * First screen without a session: onboarding pages on top, e-mail and password below. Log in asks
 * the server for a session (the loader stores it), then loads profile and segment info and routes
 * like the splash screen: MainActivity when the circle is filled, else InitCircleActivity.
 * Register creates the account and then logs in with the same credentials. "Forgot password"
 * opens ForgetPwdActivity with the typed e-mail.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import com.onesignal.OneSignal;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.API.GetSegmentsInfoResponse;
import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;
import ru.dalvanix.improve_my_life.Classes.Objects.OnboardingInfo;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Adapters.UnregisteredPagerAdapter;

public class UnregisteredActivity extends BaseActivity {
    private ViewPager viewPager;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private View loadingView;

    private int loadCounter;
    private boolean allSuccess;
    private boolean circleFilled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregistered);

        viewPager = findViewById(R.id.viewPager);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loadingView = findViewById(R.id.loadingView);

        setupPager();
        setupControls();
    }

    private void setupPager() {
        ArrayList<OnboardingInfo> pages = new ArrayList<>();
        pages.add(new OnboardingInfo(this, R.mipmap.ic_launcher, R.string.unregistered_page1_title, R.string.unregistered_page1_text));
        pages.add(new OnboardingInfo(this, R.drawable.tutorial_recommendation, R.string.unregistered_page2_title, R.string.unregistered_page2_text));
        pages.add(new OnboardingInfo(this, R.drawable.first_achievment, R.string.unregistered_page3_title, R.string.unregistered_page3_text));

        // Not infinite: a plain ViewPager shows the pages once, in order.
        viewPager.setAdapter(new UnregisteredPagerAdapter(this, pages, false));
    }

    private void setupControls() {
        loadingView.setVisibility(View.GONE);

        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataValid())
                    login(getEmail(), getPassword());
            }
        });

        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataValid())
                    register(getEmail(), getPassword());
            }
        });

        TextView forgetPwdButton = findViewById(R.id.forgetPwdButton);
        forgetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ForgetPwdActivity reads the "email" extra into its field.
                Intent intent = new Intent(UnregisteredActivity.this, ForgetPwdActivity.class);
                intent.putExtra("email", getEmail());
                startActivity(intent);
            }
        });
    }

    private String getEmail() {
        return emailEditText.getText().toString().trim();
    }

    private String getPassword() {
        return passwordEditText.getText().toString();
    }

    /**
     * Shows the first problem found in an alert and returns false, else returns true.
     */
    private boolean isDataValid() {
        if (!DataHelper.isValidEmail(getEmail())) {
            UIUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.need_email));
            return false;
        }
        if (getPassword().length() == 0) {
            UIUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.unregistered_need_password));
            return false;
        }
        return true;
    }

    private void register(final String email, final String password) {
        loadingView.setVisibility(View.VISIBLE);
        UIUtils.hideKeyboardForActivity(this);

        APILoaderHelper.register(this, email, password, SettingsUtils.getCurrentLocaleString(this), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                if (isFinishing()) return;

                if (!success) {
                    loadingView.setVisibility(View.GONE);
                    UIUtils.showAlertDialog(UnregisteredActivity.this,
                            getString(R.string.warning),
                            getString(R.string.unregistered_register_error));
                    return;
                }

                login(email, password);
            }
        });
    }

    private void login(String email, String password) {
        loadingView.setVisibility(View.VISIBLE);
        UIUtils.hideKeyboardForActivity(this);

        // The last two arguments fill LoginRequest's google_token and facebook_token, which an
        // e-mail login does not have. The request takes the locale from SettingsUtils itself.
        APILoaderHelper.login(this, email, password, null, null, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                if (isFinishing()) return;

                // On success the loader has already stored the session id.
                if (!success) {
                    loadingView.setVisibility(View.GONE);
                    UIUtils.showAlertDialog(UnregisteredActivity.this,
                            getString(R.string.warning),
                            getString(R.string.unregistered_login_error));
                    return;
                }

                reloadDataFromAPI();
            }
        });
    }

    /**
     * Same loading as SplashScreenActivity: profile and segment info, joined in onDataLoaded.
     */
    private void reloadDataFromAPI() {
        loadCounter = 2;
        allSuccess = true;

        APILoaderHelper.loadProfile(this, new APILoaderHelper.profileCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean circle, ProfileSettingsModel profileSettings, boolean success) {
                circleFilled = circle;
                onDataLoaded(success);
            }
        });
        APILoaderHelper.loadSegmentsInfo(this, new APILoaderHelper.getSegmentsInfoCompletedHandler() {
            @Override
            public void completed(GetSegmentsInfoResponse segmentsInfo, boolean success) {
                onDataLoaded(success);
            }
        });
    }

    private void onDataLoaded(boolean success) {
        loadCounter--;
        allSuccess = allSuccess && success;

        if (loadCounter > 0 || isFinishing())
            return;

        if (!allSuccess) {
            // The user stays signed out here, as after Cancel on the splash screen.
            SettingsUtils.setSessionId(getApplication(), null);
            loadingView.setVisibility(View.GONE);
            UIUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.error_generic_load));
            return;
        }

        OneSignal.sendTag("email", SettingsUtils.getUserEmail(this));

        Intent intent;
        if (circleFilled) {
            if (SettingsUtils.getShowingTutorial(this)) {
                SettingsUtils.setShowInfoIcon(this, true);
                SettingsUtils.setShowSuggestion(this, true);
            }
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, InitCircleActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        startActivity(intent);
        finish();
    }
}
