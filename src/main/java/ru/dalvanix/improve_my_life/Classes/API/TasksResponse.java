/*
 * Response body holding a list of task models on top of the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.TaskModel;

public class TasksResponse extends BaseResponse {
    public List<TaskModel> tasks;
}
