/*
 * Response body with a list of event models and an int outdatedDrafts value, on top of the base
 * error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.EventModel;

public class EventsResponse extends BaseResponse {
    public List<EventModel> events;
    public int outdatedDrafts;
}
