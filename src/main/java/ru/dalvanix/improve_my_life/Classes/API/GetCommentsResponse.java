/*
 * Response body holding a list of comment entries on top of the base error code.
 */
package ru.dalvanix.improve_my_life.Classes.API;

import java.util.List;

public class GetCommentsResponse extends BaseResponse {
    public List<CommentInfo> comments;
}
