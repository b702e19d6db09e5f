/*
 * Holds the email, password and locale for a registration call; initWithArgs fills them and stores
 * the password only after passing it through DataHelper.md5.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import ru.dalvanix.improve_my_life.Helpers.DataHelper;

public class RegisterRequest {

    public String email;
    public String password; // md5 hash
    public String locale;

    public void initWithArgs(String email, String password, String locale) {
        this.email = email;
        this.password = DataHelper.md5(password);
        this.locale = locale;
    }
}
