/*
 * Pairs a category id with one of its synonym ids.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class SegmentInfoModel {
    public String catId;
    public String synonymId;
}
