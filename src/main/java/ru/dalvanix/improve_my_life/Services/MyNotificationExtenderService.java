/*
 * Decides for each OneSignal push whether to suppress OneSignal's own display. It returns true
 * only while the app is in the foreground and the payload carries a non-empty catId.
 */
package ru.dalvanix.improve_my_life.Services;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import ru.dalvanix.improve_my_life.Helpers.UIUtils;

public class MyNotificationExtenderService extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        if (!UIUtils.isAppInForeground() || receivedResult == null || receivedResult.payload == null || receivedResult.payload.additionalData == null)
            return false;

        // optString yields an empty string for a missing key, so the length check rejects an
        // absent catId.
        String catId = receivedResult.payload.additionalData.optString("catId");
        if (catId != null && catId.length() > 0)
            return true;

        return false;
    }
}
