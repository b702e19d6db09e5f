/*
 * Request body carrying a single task together with the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;

public class AddTaskRequest extends SessionRequest {
    public TaskModel task;
}
