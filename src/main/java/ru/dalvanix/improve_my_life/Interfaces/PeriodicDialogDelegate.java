/*
 * Callback delivering a chosen periodicity type plus a month count, weekday flags and a date.
 */
package ru.dalvanix.improve_my_life.Interfaces;

import java.util.Date;

import ru.dalvanix.improve_my_life.Classes.Enums.PeriodicTypeEnum;

public interface PeriodicDialogDelegate {
	void onDataSelected(final PeriodicTypeEnum periodicTypeEnum, final Integer months, final boolean[] weekdays, final Date date);
}
