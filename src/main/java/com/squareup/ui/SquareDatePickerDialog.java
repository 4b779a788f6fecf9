/*
 * Shows a SquareDatePicker in a dialog fragment whose title tracks the picked date. newInstance
 * stores the title and starting date as arguments; onCreateView inflates the layout, applies those
 * arguments and wires the buttons. OK passes the fragment's tag and the picked date to the host
 * activity, which must implement Listener, and then dismisses. Cancel only dismisses.
 */
package com.squareup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SquareDatePickerDialog extends SquareDialogFragment {
    private static final String TITLE_ARG = "title";

    private static final String YEAR_ARG = "year";
    private static final String MONTH_ARG = "month";
    private static final String DAY_OF_MONTH_ARG = "dayOfMonth";

    /** {@code tag} parameter is used to determine which date picker this was. */
    public static interface Listener {
        void dateSelected(String tag, int year, int month, int dayOfMonth);
    }

    /**
     * Month is zero-based like Calendar.MONTH, since it goes straight to
     * SquareDatePicker.updateDate.
     */
    public static SquareDatePickerDialog newInstance(String title, int year, int month,
            int dayOfMonth) {
        SquareDatePickerDialog dialog = new SquareDatePickerDialog();

        Bundle args = new Bundle();
        args.putString(TITLE_ARG, title);

        args.putInt(YEAR_ARG, year);
        args.putInt(MONTH_ARG, month);
        args.putInt(DAY_OF_MONTH_ARG, dayOfMonth);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The framework re-creates fragments through a public no-arg constructor; code should call
     * newInstance so the arguments are set.
     */
    @Deprecated public SquareDatePickerDialog() {
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.Dialog_Square);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final Resources resources = getResources();
        final String packageName = context.getPackageName();

        // The layout is looked up by name in the application's package.
        int layoutId = resources.getIdentifier("core_square_date_picker_dialog", "layout",
                packageName);

        View v = inflater.inflate(layoutId, container, false);

        final SquareDatePicker datePicker = (SquareDatePicker) v.findViewById(R.id.date_picker);
        View okButton = v.findViewById(R.id.ok_button);

        // The host activity is cast to Listener at click time, so an activity that does not
        // implement it fails with a ClassCastException here.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((Listener) getActivity()).dateSelected(
                        getTag(), datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth());
                dismiss();
            }
        });

        final Calendar cal = Calendar.getInstance();

        final TextView titleView = (TextView) v.findViewById(R.id.title);
        // Fills the title with the picker's starting date, which stays if no arguments were given.
        syncTitle(cal, titleView, datePicker);

        View cancelButton = v.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(DialogFragments.clickDismisser(this));

        Bundle args = getArguments();
        if (args != null) {
            int year = args.getInt(YEAR_ARG);
            int month = args.getInt(MONTH_ARG);
            int dayOfMonth = args.getInt(DAY_OF_MONTH_ARG);
            datePicker.updateDate(year, month, dayOfMonth);

            // The supplied title replaces the formatted date only until the first date change,
            // when the listener below formats the date again.
            titleView.setText(args.getString(TITLE_ARG));
        }

        // Update title text when date changes.
        datePicker.setListener(new SquareDatePicker.Listener() {
            // This listener is set only after the arguments are applied, so the updateDate call
            // above does not overwrite the supplied title.
            @Override public void onDateChanged(SquareDatePicker view, int year, int month,
                    int dayOfMonth) {
                syncTitle(cal, titleView, datePicker);
            }
        });

        return v;
    }

    /**
     * Reuses the one Calendar created in onCreateView and formats it with a pattern read from
     * resources on each call.
     */
    private void syncTitle(Calendar cal, TextView titleView, SquareDatePicker datePicker) {
        SimpleDateFormat titleFormat = new SimpleDateFormat(
                getResources().getString(R.string.date_picker_dialog_title_format));

        cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        titleView.setText(titleFormat.format(cal.getTime()));
    }
}
