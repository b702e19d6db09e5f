/*
 * Callbacks that ask for tasks to be shown filtered one of three ways: by category, by urgency and
 * importance together, or as the outdated tasks within a category.
 */
package ru.dalvanix.improve_my_life.Interfaces;

import ru.dalvanix.improve_my_life.Classes.Enums.CategoryEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.ImportanceEnum;
import ru.dalvanix.improve_my_life.Classes.Enums.UrgencyEnum;

public interface TasksContainerDelegate {
	void onShowTasksForCategory(final CategoryEnum category);

	void onShowTasksForUrgencyAndImportance(final UrgencyEnum urgency, final ImportanceEnum importance);

	void onShowOutdatedTasksForCategory(final CategoryEnum category);
}
