/*
 * Category record holding its id, its synonym list and two chosen synonym ids.
 */
package ru.dalvanix.improve_my_life.Classes.Model;

import java.util.ArrayList;

public class CategoryInfoModel {
    public String catId;
    public ArrayList<SynonymModel> synonyms;
    public String synonymId;
    public String defSynonymId;
}
