/*
 * Lets a user request a password reset for an email address. start launches the screen with an
 * optional email that prefills the field. The Go editor action and the send button both go through
 * doServerCall, which hides the keyboard and starts the shared RetryableCall. Its callServer reads
 * the trimmed field text and passes it to tabService.forgotPassword. onSuccess shows any non-empty
 * server message as a toast and then finishes the activity.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.Authenticator;
import com.squareup.core.R;
import com.squareup.request.RetryableCall;
import com.squareup.server.cardcase.ForgotPasswordResponse;
import com.squareup.server.cardcase.TabService;
import com.squareup.util.Strings;

import retrofit.core.Callback;

public class ForgotPasswordActivity extends SquareActivity {

  /**
   * Intent extra key under which start stores the email to prefill.
   */
  private static final String EMAIL_EXTRA = "ForgotPasswordActivity.EMAIL_EXTRA";

  static void start(Context context, String email) {
    Intent intent = new Intent(context, ForgotPasswordActivity.class);
    intent.putExtra(EMAIL_EXTRA, email);
    context.startActivity(intent);
  }

  @Inject private Authenticator authenticator;
  @Inject private TabService tabService;

  /**
   * One call object is created per activity instance and reused for every send, whether from the
   * button or the keyboard action.
   */
  private ForgotPasswordCall call = new ForgotPasswordCall();
  private TextView emailTextView;

  public ForgotPasswordActivity() {
    super(false);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.forgot_password);

    emailTextView = (TextView) findViewById(R.id.email_field);

    // When the extra is absent or empty, the field keeps whatever text the layout gives it.
    String email = getIntent().getStringExtra(EMAIL_EXTRA);
    if (!Strings.isEmpty(email)) {
      emailTextView.setText(email);
    }

    emailTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Go action sends. Returning false for other actions leaves them to the default
        // editor handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          doServerCall();
          return true;
        }
        return false;
      }
    });

    Button sendButton = (Button) findViewById(R.id.forgot_password_send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        doServerCall();
      }
    });

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up acts like back here: the activity simply finishes rather than navigating to a parent
      // screen.
      finish();
      hideKeyboard();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void doServerCall() {
    hideKeyboard();
    // The two string resources are handed to the call as its sending and failure messages.
    call.start(this, R.string.forgot_password_sending, R.string.forgot_password_failed);
  }

  /**
   * Trimmed so that surrounding spaces typed into the field are not sent to the server.
   */
  private String getEmail() {
    return emailTextView.getText().toString().trim();
  }

  private class ForgotPasswordCall extends RetryableCall<ForgotPasswordResponse> {

    @Override protected void callServer(Callback<ForgotPasswordResponse> callback) {
      // The email is read from the field each time callServer runs, not captured when the call was
      // first started.
      tabService.forgotPassword(getEmail(), callback);
    }

    /**
     * An empty message means no toast, but the activity still finishes on any success.
     */
    @Override protected void onSuccess(ForgotPasswordResponse simpleResponse) {
      String msg = simpleResponse.getMessage();
      if (!Strings.isEmpty(msg)) {
        Toast.makeText(ForgotPasswordActivity.this, msg, Toast.LENGTH_SHORT).show();
      }
      ForgotPasswordActivity.this.finish();
    }
  }
}
