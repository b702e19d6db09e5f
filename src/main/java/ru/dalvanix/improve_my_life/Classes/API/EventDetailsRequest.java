/*
 * Request body naming one event by its id string, sent with the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class EventDetailsRequest extends SessionRequest {
    public String eventId;
}
