package com.squareup.holocompat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.squareup.holocompat.internal.AlertController;

/**
 * An AlertDialog with the Android 3.0 layout and holographic theme, suitable for incorporating in
 * older Android versions.
 */
@SuppressWarnings("UnusedDeclaration")
public class HoloAlertDialog extends AlertDialog {

  /**
   * Owns the views and the button wiring. The dialog's own setters forward here instead of to
   * AlertDialog's built-in layout.
   */
  private AlertController alertController;

  /**
   * Only HoloAlertDialogBuilder.create constructs this. The controller needs the window, so it is
   * created after super has set the theme.
   */
  private HoloAlertDialog(Context context) {
    super(context, R.style.HoloCompat_Light_Dialog);

    alertController = new AlertController(context, this, getWindow());
  }

  /**
   * The layout is installed after super.onCreate, using whatever title, message, icon and buttons
   * were stored before the dialog was shown.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    alertController.installContent();
  }

  /**
   * super still gets the title so the window title stays in step with the title view inside the
   * custom layout.
   */
  @Override public void setTitle(CharSequence title) {
    super.setTitle(title);
    alertController.setTitle(title);
  }

  /**
   * This deliberately skips super. The content view is replaced by the controller's layout, so
   * AlertDialog's own message view is never shown.
   */
  @Override public void setMessage(CharSequence message) {
    alertController.setMessage(message);
  }

  /**
   * The listener is null here, so the caller's Message is stored and sent unchanged on each click.
   */
  @Override public void setButton(int whichButton, CharSequence text, Message msg) {
    alertController.setButton(whichButton, text, null, msg);
  }

  @Override
  public void setButton(int whichButton, CharSequence text, DialogInterface.OnClickListener listener) {
    // The controller wraps the listener in a message addressed to its own handler.
    alertController.setButton(whichButton, text, listener, null);
  }

  /**
   * Pre-Honeycomb builder that collects everything into AlertParams. AlertDialog.Builder methods
   * not overridden here write to the parent's state, which create() ignores.
   */
  private static class HoloAlertDialogBuilder extends AlertDialog.Builder {
    private final AlertController.AlertParams params;

    /**
     * over ridden of the Context based constructor
     * @param context - for this application
     */
    public HoloAlertDialogBuilder(Context context) {
      super(context);
      // Each new AlertParams starts with cancelable set to true.
      params = new AlertController.AlertParams(context);
    }

    /**
     * set the Title id to be used by the application later
     * @param titleId - string resource id
     */
    @Override public AlertDialog.Builder setTitle(int titleId) {
      params.title = params.context.getText(titleId);
      return this;
    }

    /**
     * sets the string to be used for title by the application later
     * @param title - text for the title of the dialog
     */
    @Override public AlertDialog.Builder setTitle(CharSequence title) {
      params.title = title;
      return this;
    }

    /**
     * set the Body id to be used in the dialog
     * @param messageId - string resource id
     */
    @Override public AlertDialog.Builder setMessage(int messageId) {
      params.message = params.context.getText(messageId);
      return this;
    }

    /**
     * sets the Body to be used in the dialog
     * @param message - text for the body of the dialog
     */
    @Override public AlertDialog.Builder setMessage(CharSequence message) {
      params.message = message;
      return this;
    }

    /**
     * sets the Icon id to be used on the dialog
     * @param iconId - drawable resource id
     */
    @Override public AlertDialog.Builder setIcon(int iconId) {
      // A value of 0 (the AlertParams default) hides the icon unless a drawable was set. A
      // positive resource id wins over a drawable.
      params.iconId = iconId;
      return this;
    }

    /**
     * sets the icon to be used on the dialog
     * @param icon - Drawable to be used on the dialog
     */
    @Override public AlertDialog.Builder setIcon(Drawable icon) {
      // The drawable is shown only when no positive icon resource id is set.
      params.icon = icon;
      return this;
    }

    /**
     * sets the Positive Button id to be used on the dialog
     * @param textId - string resource id
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setPositiveButton(int textId, final OnClickListener listener) {
      params.positiveButtonText = params.context.getText(textId);
      params.positiveButtonListener = listener;
      return this;
    }

    /**
     * sets the Positive Button Text to be used on the dialog
     * @param text - text for the Positive Button of the dialog
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setPositiveButton(CharSequence text, final OnClickListener listener) {
      params.positiveButtonText = text;
      params.positiveButtonListener = listener;
      return this;
    }

    /**
     * sets the Negative Button id to be used on the dialog
     * @param textId - string resource id
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setNegativeButton(int textId, final OnClickListener listener) {
      params.negativeButtonText = params.context.getText(textId);
      params.negativeButtonListener = listener;
      return this;
    }

    /**
     * sets the Negative Button Text to be used on the dialog
     * @param text - text for the Negative Button of the dialog
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setNegativeButton(CharSequence text, final OnClickListener listener) {
      params.negativeButtonText = text;
      params.negativeButtonListener = listener;
      return this;
    }

    /**
     * sets the Neutral Button id to be used on the dialog
     * @param textId - string resource id
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setNeutralButton(int textId, final OnClickListener listener) {
      params.neutralButtonText = params.context.getText(textId);
      params.neutralButtonListener = listener;
      return this;
    }

    /**
     * sets the Neutral Button Text to be used on the dialog
     * @param text - text for the Neutral Button of the dialog
     * @param listener - onClickListener to be attached to the button.
     */
    @Override public AlertDialog.Builder setNeutralButton(CharSequence text, final OnClickListener listener) {
      params.neutralButtonText = text;
      params.neutralButtonListener = listener;
      return this;
    }

    /**
     * sets whether the dialog is cancelable or not.  Default is true.
     */
    @Override public AlertDialog.Builder setCancelable(boolean cancelable) {
      params.cancelable = cancelable;
      return this;
    }

    /**
     * sets the callback that will be called if the dialog is canceled.
     *
     * <p>Even in a cancelable dialog, the dialog may be dismissed for reasons other than
     * being canceled or one of the supplied choices being selected.
     * If you are interested in listening for all cases where the dialog is dismissed
     * and not just when it is canceled, see
     * {@link #setOnDismissListener(android.content.DialogInterface.OnDismissListener) setOnDismissListener}.</p>
     * @see #setCancelable(boolean)
     * @see #setOnDismissListener(android.content.DialogInterface.OnDismissListener)
     */
    @Override public AlertDialog.Builder setOnCancelListener(OnCancelListener onCancelListener) {
      params.onCancelListener = onCancelListener;
      return this;
    }

    /**
     * sets the callback that will be called if a key is dispatched to the dialog.
     */
    @Override public AlertDialog.Builder setOnKeyListener(OnKeyListener onKeyListener) {
      params.onKeyListener = onKeyListener;
      return this;
    }

    /**
     * Creates an {@link HoloAlertDialog} with the arguments supplied to this builder.
     */
    @Override public AlertDialog create() {
      // Params are applied before the dialog is shown, so installContent in onCreate sees the
      // final values.
      HoloAlertDialog dialog = new HoloAlertDialog(params.context);
      params.apply(dialog.alertController);
      dialog.setCancelable(params.cancelable);
      // Cancelable dialogs also cancel on an outside touch. Non-cancelable ones leave the platform
      // default untouched.
      if (params.cancelable) {
        dialog.setCanceledOnTouchOutside(true);
      }
      // This is passed even when null, which leaves the dialog with no cancel listener.
      dialog.setOnCancelListener(params.onCancelListener);
      // A null key listener is skipped rather than passed through.
      if (params.onKeyListener != null) {
        dialog.setOnKeyListener(params.onKeyListener);
      }
      return dialog;
    }

    /**
     * This is the same as create() followed by show(), so every setter must be called before it.
     */
    @Override
    public AlertDialog show() {
      AlertDialog dialog = create();
      dialog.show();
      return dialog;
    }
  }

  /**
   * Facade that picks one builder per construction. On Honeycomb and later the platform dialog is
   * used directly; older versions get HoloAlertDialogBuilder.
   */
  public static class Builder {
    /**
     * This is evaluated once, when the class loads.
     */
    @SuppressWarnings("deprecation")
    private static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private final AlertDialog.Builder implementation;

    @SuppressWarnings("deprecation")
    public Builder(Context context) {
      // An SDK_INT of 0 also takes the platform builder.
      if (IS_HONEYCOMB || Build.VERSION.SDK_INT == 0) {
        implementation = new AlertDialog.Builder(context);
      } else {
        implementation = new HoloAlertDialogBuilder(context);
      }
    }

    public Context getContext() {
      return implementation.getContext();
    }

    /**
     * Set the title using the given resource id.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setTitle(int titleId) {
      implementation.setTitle(titleId);
      return this;
    }

    /**
     * Set the title displayed in the {@link Dialog}.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setTitle(CharSequence title) {
      implementation.setTitle(title);
      return this;
    }

    /**
     * Set the message to display using the given resource id.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setMessage(int messageId) {
      implementation.setMessage(messageId);
      return this;
    }

    /**
     * Set the message to display.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setMessage(CharSequence message) {
      implementation.setMessage(message);
      return this;
    }

    /**
     * Set the resource id of the {@link android.graphics.drawable.Drawable} to be used in the title.
     * <p>
     * Takes precedence over {@link #setIcon(android.graphics.drawable.Drawable)}.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setIcon(int iconId) {
      implementation.setIcon(iconId);
      return this;
    }

    /**
     * Set the {@link android.graphics.drawable.Drawable} to be used in the title.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setIcon(Drawable icon) {
      implementation.setIcon(icon);
      return this;
    }

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     *
     * @param textId The resource id of the text to display in the positive button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      implementation.setPositiveButton(textId, listener);
      return this;
    }

    /**
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     *
     * @param text The text to display in the positive button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
      implementation.setPositiveButton(text, listener);
      return this;
    }

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     *
     * @param textId The resource id of the text to display in the negative button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
      implementation.setNegativeButton(textId, listener);
      return this;
    }

    /**
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     *
     * @param text The text to display in the negative button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setNegativeButton(CharSequence text, final DialogInterface.OnClickListener listener) {
      implementation.setNegativeButton(text, listener);
      return this;
    }

    /**
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     *
     * @param textId The resource id of the text to display in the neutral button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
      implementation.setNeutralButton(textId, listener);
      return this;
    }

    /**
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     *
     * @param text The text to display in the neutral button
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener) {
      implementation.setNeutralButton(text, listener);
      return this;
    }

    /**
     * set if the dialog is cancelable or not.  Default is true.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setCancelable(boolean cancelable) {
      implementation.setCancelable(cancelable);
      return this;
    }

    /**
     * Set the callback to be invoked if the dialog is canceled.
     *
     * <p>Even in a cancelable dialog, the dialog may be dismissed for reasons other than
     * being canceled or one of the supplied choices being selected.
     * If you are interested in listening for all cases where the dialog is dismissed
     * and not just when it is canceled, see
     * {@link #setOnDismissListener(android.content.DialogInterface.OnDismissListener) setOnDismissListener}.</p>
     *
     * @see #setCancelable(boolean)
     * @see #setOnDismissListener(android.content.DialogInterface.OnDismissListener)
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
      implementation.setOnCancelListener(onCancelListener);
      return this;
    }

    /**
     * Set the callback to be invoked if a key is dispatched to the dialog.
     *
     * @return This Builder object to allow for chaining of calls to set methods
     */
    public Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
      implementation.setOnKeyListener(onKeyListener);
      return this;
    }


    /**
     * Creates an {@link AlertDialog} with the arguments supplied to this builder but does not
     * {@link android.app.Dialog#show()} the dialog.
     */
    public AlertDialog create() {
      // On pre-Honeycomb devices the returned AlertDialog is a HoloAlertDialog; otherwise it is a
      // platform AlertDialog.
      return implementation.create();
    }

    /**
     * Creates an {@link android.app.AlertDialog} with the arguments supplied to this builder and
     * {@link android.app.Dialog#show()}'s the dialog.
     */
    public Dialog show() {
      // The dialog is created fresh on every call, so calling show twice produces two separate
      // dialogs.
      AlertDialog dialog = create();
      dialog.show();
      return dialog;
    }
  }
}
