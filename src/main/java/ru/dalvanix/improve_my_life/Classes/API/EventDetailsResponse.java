/*
 * Response body wrapping one event model on top of the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import ru.dalvanix.improve_my_life.Classes.Model.EventModel;

public class EventDetailsResponse extends BaseResponse {
    public EventModel event;
}
