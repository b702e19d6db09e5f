/*
 * Bundles one onboarding page: an image resource id kept as given, and a title and text resolved
 * from string resource ids when the object is built.
 */
package ru.dalvanix.improve_my_life.Classes.Objects;

import android.content.Context;

public class OnboardingInfo {

    public String title;
    public String text;
    public int imageId;

    public OnboardingInfo(Context context, int imageId, int title, int text) {
        this.imageId = imageId;
        this.title = context.getString(title);
        this.text = context.getString(text);
    }
}
