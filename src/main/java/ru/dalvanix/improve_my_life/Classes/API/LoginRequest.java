/*
 * Login request body, sent without a session id: initWithArgs fills the email, the md5 hash of the
 * password, the Google and Facebook tokens, and the current locale string taken from the context.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import android.content.Context;

import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;

public class LoginRequest {

    public String email;
    public String password; // md5 hash
    public String google_token;
    public String facebook_token;
    public String locale;

    /**
     * The password is hashed here before it is stored, so callers pass the plain value and a hash
     * passed in would be hashed a second time.
     */
    public void initWithArgs(Context context, String email, String password, String googleToken, String facebookToken) {
        this.email = email;
        this.password = DataHelper.md5(password);
        this.google_token = googleToken;
        this.facebook_token = facebookToken;
        this.locale = SettingsUtils.getCurrentLocaleString(context);
    }
}
