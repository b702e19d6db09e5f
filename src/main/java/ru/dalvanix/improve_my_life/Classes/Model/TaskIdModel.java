/*
 * Wrapper holding only a task id.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class TaskIdModel {

    public String taskId;
}
