/*
 * Common base for activities: each activity's context is wrapped with AppController.localeManager,
 * which AppController must already have created, and the title is reset to the default on
 * creation.
 */
package ru.dalvanix.improve_my_life.Classes;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.dalvanix.improve_my_life.Helpers.UIUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppController.localeManager.onAttach(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Reset title back to default
        UIUtils.resetActivityTitle(this);
    }

}
