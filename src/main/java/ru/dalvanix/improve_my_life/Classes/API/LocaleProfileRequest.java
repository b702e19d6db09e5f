/*
 * Request body sending a locale string with the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class LocaleProfileRequest extends SessionRequest {
    public String locale;
}
