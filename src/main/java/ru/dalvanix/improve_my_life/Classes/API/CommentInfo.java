/*
 * Plain data holder for one comment: a rating, an author, the text and an avatar image string.
 */
package ru.dalvanix.improve_my_life.Classes.API;

public class CommentInfo {
    public Integer rating;
    public String author;
    public String text;
    public String avatarImg;
}
