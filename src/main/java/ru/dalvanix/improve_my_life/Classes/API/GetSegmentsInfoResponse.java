/*
 * Response body with a list of category info models on top of the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.CategoryInfoModel;

public class GetSegmentsInfoResponse extends BaseResponse {
    public List<CategoryInfoModel> data;
}
