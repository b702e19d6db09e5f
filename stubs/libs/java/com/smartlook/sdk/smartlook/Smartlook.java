// A stand-in for the Smartlook SDK for running here: no recording service is reached, so every
// call does nothing.
package com.smartlook.sdk.smartlook;

import android.os.Bundle;

public class Smartlook {

    public static void setupAndStartRecording(String apiKey) {
    }

    public static void trackCustomEvent(String eventName, Bundle eventProperties) {
    }
}
