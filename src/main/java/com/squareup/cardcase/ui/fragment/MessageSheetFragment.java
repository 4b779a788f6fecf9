package com.squareup.cardcase.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.cardcase.ui.MessageSheet;
import com.squareup.fragment.SquareFragment;

/**
 * Provides a simple way to show a {@link MessageSheet} to express state.
 *
 * The fragment requires arguments for the title and message. There are 2 paths.
 * One is using a {@code String} for the title and message, and the second is
 * to provide a resource for a {@code String} for each one. The appropriate
 * factory method is used so there is no confusion about the type.
 *
 * Arguments:
 *
 * <ul>
 *   <li>{@code EXTRA_TITLE} title as {@code String}</li>
 *   <li>{@code EXTRA_MESSAGE} message as {@code String}</li>
 *   <li>{@code EXTRA_TITLE_ID} title as {@code String} resource</li>
 *   <li>{@code EXTRA_MESSAGE_ID} message as {@code String} resource</li>
 * </ul>
 */
public class MessageSheetFragment extends SquareFragment {

  /**
   * Argument keys; which title key is present decides whether text or resource IDs are read in
   * onCreateView.
   */
  private static final String EXTRA_TITLE = "extra_title";
  private static final String EXTRA_MESSAGE = "extra_message";
  private static final String EXTRA_TITLE_ID = "extra_title_id";
  private static final String EXTRA_MESSAGE_ID = "extra_message_id";

  private MessageSheet messageSheet;

  /**
   * Use the provided title/message resources in the {@link MessageSheet}.
   */
  public static MessageSheetFragment newInstance(int titleId, int messageId) {
    Bundle args = new Bundle();
    args.putInt(EXTRA_TITLE_ID, titleId);
    args.putInt(EXTRA_MESSAGE_ID, messageId);
    MessageSheetFragment fragment = new MessageSheetFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Use the provided String title/message in the {@link MessageSheet}.
   */
  public static MessageSheetFragment newInstance(String title, String message) {
    Bundle args = new Bundle();
    args.putString(EXTRA_TITLE, title);
    args.putString(EXTRA_MESSAGE, message);
    MessageSheetFragment fragment = new MessageSheetFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The sheet is built in code and becomes the fragment's whole view.
    messageSheet = new MessageSheet(getActivity(), null);
    Bundle arguments = getArguments();
    // The string title takes precedence; the message is read under the matching key and is null if
    // absent.
    if (arguments.containsKey(EXTRA_TITLE)) {
      messageSheet.showMessage(arguments.getString(EXTRA_TITLE), arguments.getString(EXTRA_MESSAGE),
          false);
    } else if (arguments.containsKey(EXTRA_TITLE_ID)) {
      messageSheet.showMessage(arguments.getInt(EXTRA_TITLE_ID), arguments.getInt(EXTRA_MESSAGE_ID),
          false);
    } else {
      // Fails fast when the fragment was created without either factory method.
      throw new IllegalStateException("You must provide a title/message in the arguments");
    }
    return messageSheet;
  }

  /**
   * Only valid after onCreateView, since messageSheet is null before then.
   */
  public void setText(String title, String message, boolean showRetry) {
    messageSheet.showMessage(title, message, showRetry);
  }

  public void setRetryButton(int messageId, View.OnClickListener listener) {
    messageSheet.setErrorButton(messageId, listener);
  }
}
