/*
 * Callback reporting a finished drag's from and to positions, target tag and event coordinates.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface DragCompletedDelegate {
	void onDragComplete(
			final int fromPosition,
			final int toPosition,
			final String targetTag,
			final float eventX,
			final float eventY);
}
