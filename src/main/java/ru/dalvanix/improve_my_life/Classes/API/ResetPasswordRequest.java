/*
 * Request body holding only an email string, with no session id field.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class ResetPasswordRequest {
    public String email;
}
