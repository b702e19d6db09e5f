/*
 * Response body returning a session id string alongside the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class LoginResponse extends BaseResponse {
    public String sessionId;
}
