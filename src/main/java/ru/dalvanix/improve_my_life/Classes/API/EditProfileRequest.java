/*
 * Request body with a name, a surname and a settings model, sent along with the inherited session
 * id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import ru.dalvanix.improve_my_life.Classes.Model.ProfileSettingsModel;

public class EditProfileRequest extends SessionRequest {
    public String name;
    public String surname;
    public ProfileSettingsModel settings;
}
