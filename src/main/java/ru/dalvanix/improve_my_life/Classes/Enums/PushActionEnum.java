/*
 * Seven push action targets: app screens plus Url and Inbox.
 */
package ru.dalvanix.improve_my_life.Classes.Enums;

public enum PushActionEnum {
    List,
    Matrix,
    Circle,
    New_task,
    Settings,
    Url,
    Inbox;
}
