/*
 * Request body holding a subscription type string and a Google token, plus the session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class EditSubscriptionRequest extends SessionRequest {
    public String subscriptionType;
    public String googleToken;
}
