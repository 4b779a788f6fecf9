/*
 * Fills a dialog window with a title, an icon, a message and up to three buttons. The setters
 * store their values and also push them to views that already exist. installContent inflates the
 * layout, binds the views and applies the stored values, and setupView then hides the empty
 * panels. A button's listener is wrapped in a Message for ButtonHandler. A click sends that
 * Message and then queues a dismiss on the same handler, so the listener runs before the dialog
 * closes. AlertParams gathers builder values and copies them into a controller through apply.
 */
package com.squareup.holocompat.internal;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.squareup.holocompat.R;

import java.lang.ref.WeakReference;

/**
 * An internal class to help HoloAlertDialog appear the same as the 3.0 version of AlertDialog.
 */
public class AlertController {

  private final Context context;
  private final DialogInterface dialogInterface;
  private final Window window;

  /**
   * Stored so that setupView can apply them when installContent runs after the setters.
   */
  private CharSequence title;
  private CharSequence message;
  /**
   * These view fields stay null until installContent binds them. The setters use that null to
   * decide whether to touch the UI.
   */
  private ImageView iconView;
  private TextView titleView;
  private TextView messageView;
  private Button buttonPositive;
  private CharSequence buttonPositiveText;
  private Message buttonPositiveMessage;
  private Button buttonNegative;
  private CharSequence buttonNegativeText;
  private Message buttonNegativeMessage;
  private Button buttonNeutral;
  private CharSequence buttonNeutralText;
  private Message buttonNeutralMessage;
  private ScrollView scrollView;

  /**
   * -1 means no resource was given. setupTitle treats a positive value as a resource and 0 as a
   * request to hide the icon. Any other value leaves the icon view as the layout inflated it.
   */
  private int iconId = -1;
  private Drawable icon;
  private Handler handler;

  public AlertController(Context context, DialogInterface di, Window window) {
    this.context = context;
    this.dialogInterface = di;
    this.window = window;
    // Constructed here, the handler delivers button and dismiss messages on the thread that built
    // the controller.
    handler = new ButtonHandler(di);
  }

  public void installContent() {
    // Must precede setupView, because every findViewById there looks in this inflated layout.
    window.setContentView(R.layout.alert_dialog_holo);
    setupView();
  }

  public void setTitle(CharSequence title) {
    this.title = title;
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  /**
   * @param message The message to display in the content area.
   */
  public void setMessage(CharSequence message) {
    this.message = message;
    if (messageView != null) {
      messageView.setText(message);
    }
  }

  /**
   * Set a message to be sent when a button is pressed.
   *
   * @param whichButton Which button to set the message for, can be one of
   *            {@link DialogInterface#BUTTON_POSITIVE},
   *            {@link DialogInterface#BUTTON_NEGATIVE}, or
   *            {@link DialogInterface#BUTTON_NEUTRAL}
   * @param text The text to display in the button.
   * @param listener The listener to be invoked when the button is clicked.
   * @param msg Message to be sent
   */
  public void setButton(int whichButton, CharSequence text,
                        DialogInterface.OnClickListener listener, Message msg) {

    // Encodes a listener as what = whichButton and obj = listener, which
    // ButtonHandler.handleMessage decodes. An explicit msg takes precedence and the listener is
    // dropped. If both are null, a click only dismisses.
    if (msg == null && listener != null) {
      msg = handler.obtainMessage(whichButton, listener);
    }

    // Only text and message are stored here. Button views read them in setupButtons during
    // installContent.
    switch (whichButton) {
      case DialogInterface.BUTTON_POSITIVE:
        this.buttonPositiveText = text;
        this.buttonPositiveMessage = msg;
        break;

      case DialogInterface.BUTTON_NEGATIVE:
        this.buttonNegativeText = text;
        this.buttonNegativeMessage = msg;
        break;

      case DialogInterface.BUTTON_NEUTRAL:
        this.buttonNeutralText = text;
        this.buttonNeutralMessage = msg;
        break;

      // Any value other than the three DialogInterface button constants is rejected.
      default:
        throw new IllegalArgumentException("Button does not exist");
    }
  }

  /**
   * Set resId to 0 if you don't want an icon.
   * @param resId the resourceId of the drawable to use as the icon or 0
   * if you don't want an icon.
   */
  public void setIcon(int resId) {
    iconId = resId;
    if (iconView != null) {
      // A negative id is only stored and leaves the current view alone.
      if (resId > 0) {
        iconView.setImageResource(iconId);
      } else if (resId == 0) {
        iconView.setVisibility(View.GONE);
      }
    }
  }

  /**
   * @param icon the Drawable to set as the icon or null if you don't want the icon.
   */
  public void setIcon(Drawable icon) {
    this.icon = icon;
    // A null drawable is stored but leaves any image already shown.
    if ((iconView != null) && (icon != null)) {
      iconView.setImageDrawable(icon);
    }
  }

  // implementation

  private void setupView() {
    LinearLayout contentPanel = (LinearLayout) window.findViewById(R.id.contentPanel);
    // The message and buttons are set up before the title. This order does not matter for
    // visibility, because each step only reads its own stored values.
    setupContent(contentPanel);
    boolean hasButtons = setupButtons();
    LinearLayout topPanel = (LinearLayout) window.findViewById(R.id.topPanel);
    boolean hasTitle = setupTitle(topPanel);
    View buttonPanel = window.findViewById(R.id.buttonPanel);
    if (!hasButtons) {
      buttonPanel.setVisibility(View.GONE);
    }

    if (hasTitle) {

      View divider;

      // there is a title, show the divider
      if (message != null) {
        divider = window.findViewById(R.id.titleDivider);
      } else {
        divider = window.findViewById(R.id.titleDividerTop);
      }

      if (divider != null) {
        divider.setVisibility(View.VISIBLE);
      }
    }
  }

  private boolean setupTitle(LinearLayout topPanel) {
    // TextUtils.isEmpty is true for both null and "", so an empty title counts as no title and
    // hides the whole top panel.
    boolean hasTextTitle = !TextUtils.isEmpty(title);

    iconView = (ImageView) window.findViewById(android.R.id.icon);

    boolean hasTitle = true;

    if (hasTextTitle) {
      // There is a text title

      titleView = (TextView) window.findViewById(R.id.alertTitle);
      titleView.setText(title);

      // A positive iconId wins over a drawable, and a drawable wins over an iconId of 0. For
      // example, iconId 0 with no drawable copies the icon's padding onto the title and hides the
      // icon. With iconId -1 and no drawable, neither branch runs.
      if (iconId > 0) {
        iconView.setImageResource(iconId);
      } else if (icon != null) {
        iconView.setImageDrawable(icon);
      } else if (iconId == 0) {
        // Apply the padding from the icon to ensure the title is
        // aligned correctly.
        titleView.setPadding(iconView.getPaddingLeft(),
            iconView.getPaddingTop(),
            iconView.getPaddingRight(),
            iconView.getPaddingBottom());
        iconView.setVisibility(View.GONE);
      }
    } else {
      // There is no text title
      View titleTemplate = window.findViewById(R.id.title_template);
      titleTemplate.setVisibility(View.GONE);
      iconView.setVisibility(View.GONE);
      topPanel.setVisibility(View.GONE);
      // Returning false keeps setupView from showing either title divider.
      hasTitle = false;
    }
    return hasTitle;
  }

  private void setupContent(LinearLayout contentPanel) {
    scrollView = (ScrollView) window.findViewById(R.id.scrollView);
    scrollView.setFocusable(false);

    // set up the body text
    messageView = (TextView) window.findViewById(R.id.message);
    if (messageView != null) {
      // Only null hides the content panel, so an empty but non-null message still shows an empty
      // body.
      if (message != null) {
        messageView.setText(message);
      } else {
        contentPanel.setVisibility(View.GONE);
      }
    }
  }

  private boolean setupButtons() {
    // Each visible button ORs in its own bit. Only the final check against zero is used: with
    // negative text alone, whichButtons is 2 and the method returns true.
    final int BIT_BUTTON_POSITIVE = 1;
    final int BIT_BUTTON_NEGATIVE = 2;
    final int BIT_BUTTON_NEUTRAL = 4;
    int whichButtons = 0;

    buttonPositive = (Button) window.findViewById(android.R.id.button1);
    // The click listener is attached even to buttons that end up hidden.
    buttonPositive.setOnClickListener(mButtonHandler);

    // Empty or null text hides the button even when a message was set for it.
    if (TextUtils.isEmpty(buttonPositiveText)) {
      buttonPositive.setVisibility(View.GONE);
    } else {
      buttonPositive.setText(buttonPositiveText);
      buttonPositive.setVisibility(View.VISIBLE);
      whichButtons = whichButtons | BIT_BUTTON_POSITIVE;
    }

    buttonNegative = (Button) window.findViewById(android.R.id.button2);
    buttonNegative.setOnClickListener(mButtonHandler);

    if (TextUtils.isEmpty(buttonNegativeText)) {
      buttonNegative.setVisibility(View.GONE);
    } else {
      buttonNegative.setText(buttonNegativeText);
      buttonNegative.setVisibility(View.VISIBLE);

      whichButtons = whichButtons | BIT_BUTTON_NEGATIVE;
    }

    buttonNeutral = (Button) window.findViewById(android.R.id.button3);
    buttonNeutral.setOnClickListener(mButtonHandler);

    if (TextUtils.isEmpty(buttonNeutralText)) {
      buttonNeutral.setVisibility(View.GONE);
    } else {
      buttonNeutral.setText(buttonNeutralText);
      buttonNeutral.setVisibility(View.VISIBLE);

      whichButtons = whichButtons | BIT_BUTTON_NEUTRAL;
    }

    return whichButtons != 0;
  }

  /**
   * Compares the clicked view with the three bound buttons to pick the stored Message.
   */
  View.OnClickListener mButtonHandler = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Message m = null;
      if (v == buttonPositive && buttonPositiveMessage != null) {
        // Sends a copy, because a sent Message is recycled after dispatch. The stored original
        // stays usable for the next click.
        m = Message.obtain(buttonPositiveMessage);
      } else if (v == buttonNegative && buttonNegativeMessage != null) {
        m = Message.obtain(buttonNegativeMessage);
      } else if (v == buttonNeutral && buttonNeutralMessage != null) {
        m = Message.obtain(buttonNeutralMessage);
      }
      // The dismiss request is sent after the button message to the same handler, so it is handled
      // after the listener. A button with no message still dismisses the dialog.
      if (m != null) {
        m.sendToTarget();
      }

      // Post a message so we dismiss after the above handlers are executed
      handler.obtainMessage(ButtonHandler.MSG_DISMISS_DIALOG, dialogInterface).sendToTarget();
    }
  };

  /**
   * Button messages use the negative DialogInterface BUTTON constants as their what values, so
   * they cannot collide with MSG_DISMISS_DIALOG = 1.
   */
  private static final class ButtonHandler extends Handler {
    // Button clicks have Message.what as the BUTTON{1,2,3} constant
    private static final int MSG_DISMISS_DIALOG = 1;

    /**
     * Held weakly, so queued messages do not keep the dialog reachable. The listener gets whatever
     * get() returns, which may be null.
     */
    private WeakReference<DialogInterface> mDialog;

    public ButtonHandler(DialogInterface dialog) {
      mDialog = new WeakReference<DialogInterface>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
      // Any other what value is ignored.
      switch (msg.what) {

        case DialogInterface.BUTTON_POSITIVE:
        case DialogInterface.BUTTON_NEGATIVE:
        case DialogInterface.BUTTON_NEUTRAL:
          ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
          break;

        // Dismisses the dialog carried in msg.obj, not the one in the weak reference.
        case MSG_DISMISS_DIALOG:
          ((DialogInterface) msg.obj).dismiss();
      }
    }
  }

  /**
   * Holds a generic collection of parameters used to populate an
   * {@link AlertController}.
   */
  public static class AlertParams {
    public final Context context;
    public final LayoutInflater inflater;

    /**
     * Defaults to 0, which apply forwards, so an icon hides unless a drawable is also set.
     */
    public int iconId = 0;
    public Drawable icon;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    /**
     * Set to true in the constructor. apply does not read it, but HoloAlertDialog's builder uses
     * it in create.
     */
    public boolean cancelable;
    public DialogInterface.OnCancelListener onCancelListener;
    public DialogInterface.OnKeyListener onKeyListener;
    public DialogInterface.OnClickListener onClickListener;

    public AlertParams(Context context) {
      this.context = context;
      this.cancelable = true;
      this.inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Forwards only non-null values, so the controller's own defaults stay in place otherwise.
     * Buttons pass a null Message, so their listeners become handler messages. A listener given
     * without button text is dropped.
     */
    public void apply(AlertController dialog) {
      if (title != null) {
        dialog.setTitle(title);
      }

      if (icon != null) {
        dialog.setIcon(icon);
      }

      // Any value of 0 or more is forwarded, including the default 0. A negative value leaves the
      // controller at -1.
      if (iconId >= 0) {
        dialog.setIcon(iconId);
      }

      if (message != null) {
        dialog.setMessage(message);
      }

      if (positiveButtonText != null) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, positiveButtonListener, null);
      }

      if (negativeButtonText != null) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText, negativeButtonListener, null);
      }

      if (neutralButtonText != null) {
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, neutralButtonText, neutralButtonListener, null);
      }
    }
  }
}
