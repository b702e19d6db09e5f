/*
 * Callbacks for a task at a given position: tap, completion tap and long press.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface TaskDelegate {
	void onTaskClicked(final int position);
	void onCompleteClicked(final int position);
	void onTaskLongClicked(final int position);
}
