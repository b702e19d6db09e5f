/*
 * First screen without a session: onboarding pages on top, e-mail and password below. Log in asks
 * the server for a session (the loader stores it), then hands over to the splash screen, which
 * loads the profile and routes to MainActivity or InitCircleActivity.
 * Register creates the account and then logs in with the same credentials. "Forgot password"
 * opens ForgetPwdActivity with the typed e-mail.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Classes.Objects.OnboardingInfo;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.DataHelper;
import ru.dalvanix.improve_my_life.Helpers.SettingsUtils;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;
import ru.dalvanix.improve_my_life.View_Controllers.SplashScreenActivity;
import ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Adapters.UnregisteredPagerAdapter;

/**
 * Holds the views looked up once in onCreate. The loading overlay covers the form while a register
 * or login call runs, and every failure path hides it again so the form is usable once more.
 */
public class UnregisteredActivity extends BaseActivity {
    private ViewPager viewPager;
    private AppCompatEditText emailEditText;
    private AppCompatEditText passwordEditText;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unregistered);

        viewPager = findViewById(R.id.viewPager);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        loadingView = findViewById(R.id.loadingView);

        setupPager();
        setupControls();
    }

    /**
     * Three onboarding pages, each pairing an image with a title and a text resource. Their order
     * in this list is the order the user swipes through.
     */
    private void setupPager() {
        ArrayList<OnboardingInfo> pages = new ArrayList<>();
        pages.add(new OnboardingInfo(this, R.mipmap.ic_launcher, R.string.unregistered_page1_title, R.string.unregistered_page1_text));
        pages.add(new OnboardingInfo(this, R.drawable.tutorial_recommendation, R.string.unregistered_page2_title, R.string.unregistered_page2_text));
        pages.add(new OnboardingInfo(this, R.drawable.first_achievment, R.string.unregistered_page3_title, R.string.unregistered_page3_text));

        // Not infinite: a plain ViewPager shows the pages once, in order.
        viewPager.setAdapter(new UnregisteredPagerAdapter(this, pages, false));
    }

    /**
     * The overlay starts hidden. Both buttons validate first, so an invalid e-mail or an empty
     * password never reaches the server. The forgot-password link skips validation.
     */
    private void setupControls() {
        loadingView.setVisibility(View.GONE);

        Button loginButton = findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataValid())
                    login(getEmail(), getPassword());
            }
        });

        Button registerButton = findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isDataValid())
                    register(getEmail(), getPassword());
            }
        });

        TextView forgetPwdButton = findViewById(R.id.forgetPwdButton);
        forgetPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ForgetPwdActivity reads the "email" extra into its field.
                Intent intent = new Intent(UnregisteredActivity.this, ForgetPwdActivity.class);
                // Passed without any check, so an empty or malformed address goes on exactly as
                // typed, only trimmed.
                intent.putExtra("email", getEmail());
                startActivity(intent);
            }
        });
    }

    /**
     * Trimmed so that surrounding spaces neither fail the e-mail check nor get sent to the server.
     */
    private String getEmail() {
        return emailEditText.getText().toString().trim();
    }

    /**
     * Not trimmed, so spaces are part of the password. A password made only of spaces has a
     * nonzero length and passes the emptiness check.
     */
    private String getPassword() {
        return passwordEditText.getText().toString();
    }

    /**
     * Shows the first problem found in an alert and returns false, else returns true.
     */
    private boolean isDataValid() {
        // The e-mail is checked before the password, so when both are wrong only the e-mail alert
        // appears.
        if (!DataHelper.isValidEmail(getEmail())) {
            UIUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.need_email));
            return false;
        }
        if (getPassword().length() == 0) {
            UIUtils.showAlertDialog(this, getString(R.string.warning), getString(R.string.unregistered_need_password));
            return false;
        }
        return true;
    }

    /**
     * The current locale string is sent with the registration. On success this method opens no
     * screen itself but chains into login with the same credentials, so the overlay stays visible
     * across both calls.
     */
    private void register(final String email, final String password) {
        loadingView.setVisibility(View.VISIBLE);
        UIUtils.hideKeyboardForActivity(this);

        APILoaderHelper.register(this, email, password, SettingsUtils.getCurrentLocaleString(this), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                // The reply can arrive after the user has left this screen. In that case touching
                // views or starting activities is skipped.
                if (isFinishing()) return;

                if (!success) {
                    loadingView.setVisibility(View.GONE);
                    UIUtils.showAlertDialog(UnregisteredActivity.this,
                            getString(R.string.warning),
                            getString(R.string.unregistered_register_error));
                    return;
                }

                login(email, password);
            }
        });
    }

    private void login(String email, String password) {
        loadingView.setVisibility(View.VISIBLE);
        UIUtils.hideKeyboardForActivity(this);

        // The login request carries the device's ANDROID_ID and the locale string, besides the
        // credentials.
        APILoaderHelper.login(this, email, password,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                SettingsUtils.getCurrentLocaleString(this), new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                if (isFinishing()) return;

                // On success the loader has already stored the session id.
                if (!success) {
                    loadingView.setVisibility(View.GONE);
                    UIUtils.showAlertDialog(UnregisteredActivity.this,
                            getString(R.string.warning),
                            getString(R.string.unregistered_login_error));
                    return;
                }

                // The session is stored: the splash screen loads the profile and routes from there.
                startActivity(new Intent(UnregisteredActivity.this, SplashScreenActivity.class));
                // Finishing removes the form from the back stack, so Back from the screens that
                // follow does not return to it.
                finish();
            }
        });
    }
}
