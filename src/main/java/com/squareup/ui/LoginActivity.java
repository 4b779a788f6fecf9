/*
 * Presents an email and password sign-in screen and sends the entered credentials to the workflow
 * through a retryable call that closes the screen on success. onContentChanged, which Android
 * calls once the content view is set, looks up the fields and attaches listeners, so it must run
 * before updateVisibility, getEmail or getPassword touch any view. The inner Login call reads the
 * fields when it reaches the server, and onPause cancels any call in flight. When the user backs
 * out, the typed email is kept in LAST_LOGIN_EMAIL.
 */
package com.squareup.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.core.R;
import com.squareup.request.CallbackWrapper;
import com.squareup.request.RetryableCall;
import com.squareup.server.SimpleResponse;
import com.squareup.util.Strings;
import com.squareup.widgets.EmptyTextWatcher;
import com.squareup.widgets.PasswordEditor;

import retrofit.core.Callback;

/** Provides Authentication. */
public class LoginActivity extends SquareActivity {
  /** When present, the last email used at the login prompt. */
  public static String LAST_LOGIN_EMAIL = "";

  /**
   * Both fields share this one watcher, so any edit to either field re-checks whether signing in
   * is allowed.
   */
  private final TextWatcher updateVisibility = new EmptyTextWatcher() {
    @Override public void afterTextChanged(Editable s) {
      updateVisibility();
    }
  };

  @Inject private Authenticator authenticator;
  @Inject private CoreWorkflow workflow;

  private TextView emailTextView;
  private TextView passwordTextView;
  private Button signInButton;
  private Login login;

  public LoginActivity() {
    super(false);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    setOrientToHardKeyboard(true);
    setManagedContentViewId(R.layout.login);
    super.onCreate(savedInstanceState);

    // Created after super.onCreate; onPause calls login.cancel, so this field must be set before
    // the activity can be paused.
    login = new Login();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override public void onContentChanged() {
    emailTextView = (EditText) findViewById(R.id.email_field);
    emailTextView.addTextChangedListener(updateVisibility);

    passwordTextView = (PasswordEditor) findViewById(R.id.password_field);
    passwordTextView.addTextChangedListener(updateVisibility);
    // The keyboard's Go action submits like the button does; other actions return false so their
    // default handling still runs.
    passwordTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
          doLogin();
          return true;
        }
        return false;
      }
    });

    signInButton = (Button) findViewById(R.id.sign_in_button);
    signInButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        doLogin();
      }
    });

    TextView forgotPasswordButton = (TextView) findViewById(R.id.forgot_password_link);
    forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // Hands the trimmed email to the forgot-password screen.
        ForgotPasswordActivity.start(LoginActivity.this, getEmail());
      }
    });

    // Sets the initial state; with both fields empty, sign-in starts disabled.
    updateVisibility();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      hideKeyboard();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override protected void onBackPressedHook() {
    // Stores the trimmed email before the base back handling runs.
    LAST_LOGIN_EMAIL = getEmail();
    super.onBackPressedHook();
  }

  private void doLogin() {
    // The button's enabled state serves as the input check, because the keyboard Go path reaches
    // here even while the button is disabled; in that case a toast asks for both values.
    if (signInButton.isEnabled()) {
      hideKeyboard();
      login.start(this, R.string.signing_in, R.string.sign_in_failed);
    } else {
      Toast.makeText(this, R.string.enter_user_and_pass, Toast.LENGTH_SHORT).show();
    }
  }

  @Override protected void onPause() {
    super.onPause();
    login.cancel();
  }

  @Override protected void onResume() {
    // Finishing does not return early, so the password is still cleared and super.onResume still
    // runs.
    if (authenticator.isLoggedIn()) finish();
    // Clearing the password fires the watcher, which disables sign-in until a password is typed
    // again.
    passwordTextView.setText("");
    super.onResume();
  }

  private String getPassword() {
    return passwordTextView.getText().toString();
  }

  private String getEmail() {
    return emailTextView.getText().toString().trim();
  }

  private void updateVisibility() {
    // Email "   " with password "x" stays disabled because the email is blank; email "a" with
    // password " " is enabled, since any password length above zero passes.
    signInButton.setEnabled(!Strings.isBlank(getEmail()) && getPassword().length() > 0);
  }

  private class Login extends RetryableCall<SimpleResponse> {
    @Override protected void callServer(Callback<SimpleResponse> callback) {
      Callback<SimpleResponse> wrapper = new CallbackWrapper<SimpleResponse>(callback) {
        // In this call a session-expired reply means the credentials were rejected, so it shows
        // the unknown email or password message and then clears the local session.
        @Override public void sessionExpired() {
          peekUi().fail(getString(R.string.sign_in_failed), getString(
              R.string.unknown_email_or_password), false);
          authenticator.logOutLocally("user/pass incorrect");
        }
      };
      // The fields are read at call time, so a retry sends whatever the fields hold at that
      // moment.
      workflow.doLogin(LoginActivity.this, getEmail(), getPassword(), wrapper);
    }

    @Override protected void onSuccess(SimpleResponse simpleResponse) {
      LoginActivity.this.finish();
    }
  }
}
