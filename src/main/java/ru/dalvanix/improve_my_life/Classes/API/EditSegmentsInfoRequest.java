/*
 * Request body carrying a list of segment info models plus the inherited session id.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.List;

import ru.dalvanix.improve_my_life.Classes.Model.SegmentInfoModel;

public class EditSegmentsInfoRequest extends SessionRequest{
    public List<SegmentInfoModel> data;
}
