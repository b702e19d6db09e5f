/*
 * Request body sending an integer time zone with the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class NewEventsRequest extends SessionRequest {
    public Integer timeZone;
}
