/*
 * Callback reporting the position of a clicked list item.
 */
package ru.dalvanix.improve_my_life.Interfaces;

public interface RecyclerViewDelegate {
	void itemClicked(final int position);
}
