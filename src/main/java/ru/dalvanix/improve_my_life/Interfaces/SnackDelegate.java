/*
 * Callback with no arguments, invoked for a skip action.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface SnackDelegate {
	void skipClicked();
}
