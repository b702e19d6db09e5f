/*
 * Callback reporting a selected category together with an integer synonym index.
 */
package ru.dalvanix.improve_my_life.Interfaces;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;

public interface CategorySynonymSelectDelegate {
	void onSelected(final CategoryEnum categoryEnum, final int synonymIndex);
}
