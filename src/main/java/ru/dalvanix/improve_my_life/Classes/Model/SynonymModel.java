/*
 * One synonym text with its id and order position.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class SynonymModel {
    public String text;
    public Integer orderId;
    public String id;
}
