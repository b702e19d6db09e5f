/*
 * Base for response bodies, holding the integer error code shared by the response classes that
 * extend it.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class BaseResponse {
    public Integer errorCode;
}
