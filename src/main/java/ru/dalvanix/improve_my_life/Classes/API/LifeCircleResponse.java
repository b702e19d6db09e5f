/*
 * Response body with a values model, the time of the last init, and a list of table element
 * models, on top of the error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.Date;
import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleTableElementModel;
import ru.dalvanix.improve_my_life.Classes.Model.LifeCircleValuesModel;

public class LifeCircleResponse extends BaseResponse {
    public LifeCircleValuesModel balance;
    public Date lastInitTime;
    public List<LifeCircleTableElementModel> table;
}
