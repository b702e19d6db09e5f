/*
 * Per-category row of the life circle table: one value and three counts.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

public class LifeCircleTableElementModel {
    public String catId;
    public Float value;
    public Integer planned;
    public Integer outdated;
    public Integer total;

    public LifeCircleTableElementModel(String catId) {
        this.catId = catId;
        // Every figure starts at zero rather than null, so a new row can be read without null
        // checks.
        value = 0f;
        planned = 0;
        outdated = 0;
        total = 0;
    }
}
