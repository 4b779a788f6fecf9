/*
 * Search field for the action bar that wraps an EditText and a clear button and forwards
 * submissions, focus changes and clear clicks to a SearchListener. create inflates it with the
 * action bar's themed context and makes it fill both dimensions; onFinishInflate then looks up
 * both child views and wires their handlers. setListener must be called before the user interacts,
 * since every handler except the text watcher calls the listener directly.
 */
package com.squareup.ui.search;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsLinearLayout;
import com.squareup.core.R;
import com.squareup.util.Strings;
import com.squareup.widgets.EmptyTextWatcher;

/** Used as a search action item in an ActionBarSherlock action bar. */
public class SearchActionView extends IcsLinearLayout {
  private SearchListener listener;
  private EditText searchField;
  private ImageView searchFieldClear;

  public SearchActionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    searchField = (EditText) findViewById(R.id.search_field);
    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true only when the search action is sent and the listener accepts the query; the
        // && keeps the listener out of other editor actions, which keep their default handling.
        return actionId == EditorInfo.IME_ACTION_SEARCH && listener.performSearch(getQuery());
      }
    });
    searchField.setOnKeyListener(new OnKeyListener() {
      @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter and the search key both submit; the listener's result decides whether the key
        // event is consumed.
        return (keyCode == KeyEvent.KEYCODE_ENTER
            || keyCode == KeyEvent.KEYCODE_SEARCH)
            && listener.performSearch(getQuery());
      }
    });
    searchField.addTextChangedListener(new EmptyTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        // searchFieldClear is assigned further down this method; the watcher only reads it when
        // text changes, after inflation has finished.
        boolean isEmpty = Strings.isEmpty(s.toString());
        searchFieldClear.setVisibility(isEmpty ? GONE : VISIBLE);
      }
    });
    searchField.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          listener.showKeyboard(true);
        } else {
          listener.hideKeyboard(true);
        }
      }
    });
    searchFieldClear = (ImageView) findViewById(R.id.search_close);
    searchFieldClear.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing the text also fires the watcher above, which hides this button.
        searchField.setText("");
        listener.showKeyboard(true);
        listener.enterSearchMode();
      }
    });
  }

  String getQuery() {
    return searchField.getText().toString();
  }

  public void setListener(SearchListener listener) {
    this.listener = listener;
  }

  public EditText getSearchField() {
    return searchField;
  }

  public void setQueryHint(int resId) {
    searchField.setHint(resId);
  }

  public static SearchActionView create(ActionBar supportActionBar) {
    LayoutInflater inflater = LayoutInflater.from(supportActionBar.getThemedContext());
    // Inflated with no parent, so the layout's own root parameters are dropped; the MATCH_PARENT
    // ActionBar parameters set below take their place.
    SearchActionView view = (SearchActionView) inflater.inflate(R.layout.search_action_view, null);
    ActionBar.LayoutParams layoutParams =
        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
            ActionBar.LayoutParams.MATCH_PARENT);
    view.setLayoutParams(layoutParams);
    return view;
  }

}
