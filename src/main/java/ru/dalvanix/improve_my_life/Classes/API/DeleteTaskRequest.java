/*
 * Request body listing the tasks to delete by id, sent with the inherited session id;
 * initWithTaskIds wraps each plain id string in its own id model.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.ArrayList;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.TaskIdModel;

public class DeleteTaskRequest extends SessionRequest {
    public List<TaskIdModel> tasks;

    /**
     * Always replaces any earlier list with a new one; an empty input gives an empty list, and a
     * null input throws in the for-each loop.
     */
    public void initWithTaskIds(List<String> taskIds) {
        tasks = new ArrayList<TaskIdModel>();
        for (String taskId:taskIds) {
            TaskIdModel idModel = new TaskIdModel();
            idModel.taskId = taskId;
            tasks.add(idModel);
        }
    }
}
