/*
 * Turns each incoming push message that carries a notification part into a local system
 * notification, ignoring data-only messages. On Android O and later it first registers a
 * high-importance channel. A tap opens the main screen when a session id is stored and the splash
 * screen otherwise. Every post uses the same notification id, so a new message replaces one still
 * on screen.
 */
package ru.dalvanix.improve_my_life.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.Main.Activities.MainActivity;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;

public class FirebaseNotificationService extends FirebaseMessagingService {

	/**
	 * Channel id used for every notification posted here; on Android O and later the user's
	 * channel settings are keyed to it.
	 */
	private static String CHANNEL_ID = "improve_my_life_firebase";

	@Override
	public void onMessageReceived(@NonNull RemoteMessage message) {
		super.onMessageReceived(message);

		RemoteMessage.Notification notification = message.getNotification();
		// Data-only messages have no notification part and produce nothing here.
		if (notification == null)
			return;

		Context context = getApplicationContext();

		String title = notification.getTitle();
		String text = notification.getBody();

		NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder;

		// Channels exist only from API 26, so older versions use the builder without a channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = context.getString(R.string.app_name);

			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
			mChannel.setDescription("Improve My Life channel");
			mChannel.enableLights(true);
			mChannel.enableVibration(true);

			builder = new NotificationCompat.Builder(context, CHANNEL_ID);

			// Re-creating a channel with an existing id is harmless, so this can run on every
			// message, but it does not raise an importance the user has lowered.
			manager.createNotificationChannel(mChannel);
		} else {
			builder = new NotificationCompat.Builder(context);
		}

		Intent splashIntent = new Intent(context, SplashScreenActivity.class);
		// Without a session the app cannot open the main screen directly, so the tap goes through
		// the splash screen, which routes the user itself.
		Intent resultIntent = SettingsUtils.getSessionId(context) != null ? new Intent(context, MainActivity.class) : splashIntent;
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

		// The priority and defaults set here govern alerting before Android O; from O on, the
		// channel's importance applies instead.
		builder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
				.setLargeIcon(largeIconBitmap)
				.setContentTitle(title)
				.setContentText(text)
				.setPriority(Notification.PRIORITY_HIGH)
				.setCategory(Notification.CATEGORY_REMINDER)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true);

		// A fixed id with no tag means each new notification overwrites the previous one rather
		// than stacking.
		manager.notify(12345, builder.build());
	}
}
