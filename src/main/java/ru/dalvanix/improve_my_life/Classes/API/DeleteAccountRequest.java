/*
 * Request body that pairs an email string with the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class DeleteAccountRequest extends SessionRequest {
    public String email;
}
