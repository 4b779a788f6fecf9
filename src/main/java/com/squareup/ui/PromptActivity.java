/*
 * Shows a prompt with a title, heading, message and up to two buttons, all described by a Builder
 * that travels in the launching intent. The Builder collects string resource ids, format arguments
 * and Action objects; buildIntent puts it under BUILDER_KEY, and onCreate reads it back and passes
 * each part to setOptionalText or bindAction. A resource id of -1 hides its text view, and a null
 * action hides its button. Because the Builder is stored as a Serializable extra, its actions and
 * format arguments have to be serializable too. Back presses are ignored, so the buttons are the
 * way to leave.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.Intents;
import com.squareup.core.R;

import java.io.Serializable;

public class PromptActivity extends SquareActivity {
  /** Intent key for the serialized {@link Builder} */
  private static final String BUILDER_KEY = "com.squareup.prompt.Builder";

  public PromptActivity() {
    super(false);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.prompt);

    final TextView title = (TextView) findViewById(R.id.action_bar_text);
    final TextView heading = (TextView) findViewById(R.id.prompt_heading);
    final TextView message = (TextView) findViewById(R.id.prompt_message);
    final Button yesButton = (Button) findViewById(R.id.yes_button);
    final Button noButton = (Button) findViewById(R.id.no_button);

    // The activity expects to be launched through Builder.start or buildIntent; without this
    // extra, params is null and the lines below fail.
    Builder params = (Builder) getIntent().getSerializableExtra(BUILDER_KEY);

    // For example, a Builder with no setTitle call keeps title at -1, so the action bar text is
    // hidden.
    setOptionalText(title, params.title, params.titleFormatArgs);
    setOptionalText(heading, params.heading, params.headingFormatArgs);
    setOptionalText(message, params.message, params.messageFormatArgs);

    // Lets links in the message be clicked.
    message.setMovementMethod(LinkMovementMethod.getInstance());

    // If setYesAction was never called, yesAction is null and the yes button is hidden.
    bindAction(this, yesButton, params.yesButtonText, params.yesAction);
    bindAction(this, noButton, params.noButtonText, params.noAction);
  }

  @Override public void onBackPressedHook() {
    // No elevators to the previous floor, sorry.
  }

  /** Wires up {@code button} to perform {@code action}, or hides it if {@code action} is null. */
  public static void bindAction(final SquareActivity activity, Button button, int buttonText,
      final Action<SquareActivity> action) {
    // GONE rather than INVISIBLE, so a missing button takes up no layout space.
    if (action == null) {
      button.setVisibility(View.GONE);
      return;
    }

    button.setVisibility(View.VISIBLE);
    button.setText(buttonText);
    button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The action receives the hosting activity as its target when the button is clicked.
        action.execute(activity);
      }
    });
  }

  /** Sets the text of {@code textView}, or hides it if {@code resId} is -1. */
  public static void setOptionalText(TextView textView, int resId, Object... args) {
    // -1 is the value Builder uses for ids that were never set.
    if (resId == -1) {
      textView.setVisibility(View.GONE);
    } else {
      textView.setVisibility(View.VISIBLE);
      // getString formats the resource with args; a call like setMessage(id) with no extra
      // arguments gives an empty array, so the string is used as written.
      textView.setText(textView.getResources().getString(resId, args));
    }
  }

  /**
   * Returns an action that calls resetActivityStack on the activity it is given.
   */
  public static Action<SquareActivity> backToPaymentAction() {
    return new Action<SquareActivity>() {
      // Declared so that this anonymous action can be serialized inside the Builder extra.
      private static final long serialVersionUID = 1L;

      @Override public void execute(SquareActivity target) {
        target.resetActivityStack();
      }
    };
  }

  public static Action<SquareActivity> contactSupportAction() {
    return new Action<SquareActivity>() {
      private static final long serialVersionUID = 1L;

      @Override public void execute(SquareActivity target) {
        // Opens the help page in a browser, using the target activity as the context.
        Intents.launchBrowser(target, "https://squareup.com/help");
      }
    };
  }

  /** Prompt properties, passed to the activity through its intent. */
  public static class Builder implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Null until setYesAction is called, which hides the yes button.
     */
    private Action<SquareActivity> yesAction;
    private int yesButtonText = -1;
    private Action<SquareActivity> noAction;
    private int noButtonText = -1;

    private int title = -1;
    /**
     * Null until setTitle; it is only used when title is not -1.
     */
    private Object[] titleFormatArgs;
    private int heading = -1;
    private Object[] headingFormatArgs;
    private int message = -1;
    private Object[] messageFormatArgs;

    /**
     * The button text and the action are always set together, so a visible button always has a
     * label id.
     */
    public Builder setYesAction(int buttonText, Action<SquareActivity> yesAction) {
      this.yesButtonText = buttonText;
      this.yesAction = yesAction;
      return this;
    }

    public Builder setNoAction(int buttonText, Action<SquareActivity> noAction) {
      this.noButtonText = buttonText;
      this.noAction = noAction;
      return this;
    }

    public Builder setTitle(int title, Object... args) {
      this.title = title;
      this.titleFormatArgs = args;
      return this;
    }

    public Builder setHeading(int heading, Object... args) {
      this.heading = heading;
      this.headingFormatArgs = args;
      return this;
    }

    public Builder setMessage(int messsage, Object... args) {
      this.message = messsage;
      this.messageFormatArgs = args;
      return this;
    }

    /**
     * Convenience method that builds the intent and starts the prompt from the given context.
     */
    public void start(Context context) {
      Intent intent = buildIntent(context);
      context.startActivity(intent);
    }

    public Intent buildIntent(Context context) {
      Intent intent = new Intent(context, PromptActivity.class);
      // The whole Builder is the extra, so every field, including the actions, is serialized with
      // it.
      intent.putExtra(BUILDER_KEY, this);
      return intent;
    }

    /**
     * Returns the title id, or -1 if setTitle was never called; getHeading and getMessage follow
     * the same rule.
     */
    public int getTitle() {
      return title;
    }

    public int getHeading() {
      return heading;
    }

    public int getMessage() {
      return message;
    }
  }
}
