/*
 * Callbacks for the save, cancel and key-hint actions of a task details form.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface TaskDetailsDelegate {
	void onSaveClicked();

	void onCancelClicked();

	void onKeyHintClicked();
}
