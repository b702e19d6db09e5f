/*
 * Callback with no arguments, invoked when a dialog is dismissed.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface DialogDelegate {
	void onDismiss();
}
