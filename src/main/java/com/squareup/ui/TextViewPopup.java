package com.squareup.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Makes a {@link android.widget.TextView} pop up a picker dialog when
 * clicked (or when focused), and shifts focus to another view when a
 * value is picked.
 */
public class TextViewPopup<T> {
    public static interface Listener {
        void onValueChanged();
    }

    private final TextView view;
    private final ArrayAdapter<T> adapter;
    private final View next;
    private T value;
    private Listener listener;

    /**
     * Constructs a new TextViewPopup
     * @param view the {@link TextView} to attach the popup list to.
     * @param next the next {@link View} to gain focus when a value is picked.
     * @param values the list of values available to pick.
     */
    public TextViewPopup(TextView view, View next, T[] values) {
        this.view = view;
        this.next = next;
        adapter = new ArrayAdapter<T>(view.getContext(),
                android.R.layout.simple_list_item_single_choice, values);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                pickValue();
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) pickValue();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null until a value is picked or set.
     */
    public T getValue() {
        return value;
    }

    /** Sets the selected value and notifies the listener. */
    public void setValue(T value) {
        this.value = value;
        if (listener != null) listener.onValueChanged();
    }

    private void pickValue() {
        new AlertDialog.Builder(view.getContext())
                .setTitle(view.getHint())
                .setSingleChoiceItems(adapter,
                        value == null ? -1 : adapter.getPosition(value),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                @SuppressWarnings({"unchecked"})
                                final T value = adapter.getItem(which);
                                // Text is set from toString() before focus moves on and the
                                // listener is told.
                                view.setText(value.toString());
                                // Moves focus before notifying; if next is another popup, its
                                // dialog opens from the focus change.
                                if (next != null) next.requestFocus();
                                setValue(value);
                                dialog.dismiss();
                            }
                        }).create().show();
    }
}
