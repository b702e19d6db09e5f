package ru.dalvanix.improve_my_life.Helpers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import ru.dalvanix.improve_my_life.Widget.MyWidgetProvider;

/**
 * Asks the home-screen widgets to redraw after their data or settings changed.
 */
public class WidgetHelper {

    /**
     * MyWidgetProvider.onReceive looks up and redraws every placed widget on this action, so with
     * no widget placed the broadcast does nothing.
     */
    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, MyWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        context.sendBroadcast(intent);
    }
}
