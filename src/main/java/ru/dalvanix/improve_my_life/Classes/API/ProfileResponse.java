/*
 * Response body wrapping one profile model on top of the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import ru.dalvanix.improve_my_life.Classes.Model.ProfileModel;

public class ProfileResponse extends BaseResponse {
    public ProfileModel profile;
}
