/*
 * Checklist line with its order position, checked flag and text.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class ChecklistElementModel {
    public Integer orderId;
    public boolean checked;
    public String text;

    @Override
    public String toString() {
        // The checked flag prints as 1 or 0 rather than true or false.
        return String.format("orderId: %d, checked: %s, text: %s", orderId, checked ? "1" : "0", text);
    }
}
