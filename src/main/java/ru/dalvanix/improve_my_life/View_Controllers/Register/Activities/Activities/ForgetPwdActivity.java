/*
 * Shows a password-reset screen. It takes an email address, checks that it is not empty and asks
 * the server to reset the password. The screen has three states, switched by visibility: the input
 * group at start, the loading overlay while the request runs, and the success group, which
 * replaces the input once the request succeeds. Both the keyboard Done action and the button go
 * through doneClicked. That method validates, shows loading, hides the keyboard and calls the API
 * helper, and its callback then restores the UI or shows an alert.
 */
package ru.dalvanix.improve_my_life.View_Controllers.Register.Activities.Activities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.textfield.TextInputLayout;

import ru.dalvanix.improve_my_life.Classes.BaseActivity;
import ru.dalvanix.improve_my_life.Helpers.APILoaderHelper;
import ru.dalvanix.improve_my_life.Helpers.UIUtils;
import ru.dalvanix.improve_my_life.R;

public class ForgetPwdActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextInputLayout emailInputLayout;
    private AppCompatEditText emailEditText;
    private Button doneButton;

    private Group inputGroup;
    private Group successGroup;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);

        toolbar = findViewById(R.id.toolbar);
        emailInputLayout = findViewById(R.id.emailInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        doneButton = findViewById(R.id.doneButton);

        inputGroup = findViewById(R.id.inputGroup);
        successGroup = findViewById(R.id.successGroup);
        loadingView = findViewById(R.id.loadingView);

        parseParams();
        setupActionBar();
        setupControls();
    }

    private void parseParams() {
        // The email comes from the launching intent. If the extra is absent this is null, and the
        // field starts empty.
        String inputEmail = getIntent().getStringExtra("email");
        emailEditText.setText(inputEmail);
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        // The Up arrow shown here is handled by the home branch of onOptionsItemSelected, which
        // closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_forget_pwd);
    }

    private void setupControls() {
        // Starting state: only the input group is visible.
        loadingView.setVisibility(View.GONE);
        successGroup.setVisibility(View.GONE);
        inputGroup.setVisibility(View.VISIBLE);

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error set by isDataValid, so an old message does not stay
                // under text the user has since changed.
                emailInputLayout.setError(null);
            }
        });
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the Done IME action submits. Returning false for other actions leaves them
                // to the default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    doneClicked();
                    return true;
                }
                return false;
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneClicked();
            }
        });
    }

    private void doneClicked() {
        // An empty email stops here. isDataValid has already shown the error under the field.
        if (!isDataValid()) return;

        String email = emailEditText.getText().toString();

        loadingView.setVisibility(View.VISIBLE);
        UIUtils.hideKeyboardForActivity(this);

        APILoaderHelper.resetPassword(this, email, new APILoaderHelper.resultRequestCompletedHandler() {
            @Override
            public void completed(Integer errorCode, boolean success) {
                // The response can arrive after the screen has started closing, so the views are
                // not touched then.
                if (isFinishing()) return;

                loadingView.setVisibility(View.GONE);

                // On failure the input group stays visible, so the user can try again. errorCode
                // is not used.
                if (!success) {
                    UIUtils.showAlertDialog(ForgetPwdActivity.this,
                            getString(R.string.warning),
                            getString(R.string.error_generic_send));
                    return;
                }

                inputGroup.setVisibility(View.GONE);
                successGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    private boolean isDataValid() {
        boolean result = true;

        // Only an empty field is rejected. Any other text, even spaces, is sent as typed.
        if (emailEditText.getText().length() == 0) {
            emailInputLayout.setError(getString(R.string.need_email));
            result = false;
        } else {
            emailInputLayout.setError(null);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
