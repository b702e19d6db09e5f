/*
 * Base for request bodies that carry a session id string; the session-bound request classes here
 * extend it.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class SessionRequest {
    public String sessionId;
}
