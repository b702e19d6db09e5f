/*
 * Holds a list of synonym texts and a parallel list of their ids, plus two positions into them:
 * the selected one and the default one.
 */
package ru.dalvanix.improve_my_life.Classes.Objects;

import java.util.ArrayList;

public class CategorySynonymsInfo {

    public ArrayList<String> synonymsIds;
    public ArrayList<String> synonymsList;
    public int selectedIndex;
    public int defaultIndex;

    public CategorySynonymsInfo(ArrayList<String> synonymsList,
                                ArrayList<String> synonymsIds,
                                int selectedIndex,
                                int defaultIndex) {
        this.synonymsList = synonymsList;
        this.synonymsIds = synonymsIds;
        this.selectedIndex = selectedIndex;
        this.defaultIndex = defaultIndex;
    }

    public String getSelectedSynonymText() {
        return synonymsList.get(selectedIndex);
    }

    public String getDefaultSynonymText() {
        return synonymsList.get(defaultIndex);
    }

    /**
     * Reads the id at the same position as the selected text, so both lists must stay aligned and
     * equally long.
     */
    public String getSelectedSynonymId() { return synonymsIds.get(selectedIndex); }
}
