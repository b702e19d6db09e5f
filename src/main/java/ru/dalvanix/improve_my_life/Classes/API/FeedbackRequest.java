/*
 * Request body with a version string and free text, plus the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class FeedbackRequest extends SessionRequest {
    public String version;
    public String text;
}
