/*
 * Shows a date as year, month and day text fields, each with increment and decrement buttons. The
 * date lives in one Calendar that every change goes through: a click rolls one field once, a long
 * press keeps rolling it every 100 ms until a touch, key, focus or detach event stops it, and
 * updateDate sets the whole date. After each change, syncWithCalendar copies the fields out,
 * reformats the text and notifies the listener. The date is saved and restored with the view
 * state, and each field draws only a left and a right border.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.core.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SquareDatePicker extends LinearLayout {
    /**
     * Called after every change that goes through syncWithCalendar, whether from a button roll,
     * updateDate or a state restore; month is zero-based as in Calendar.MONTH.
     */
    public static interface Listener {
        void onDateChanged(SquareDatePicker view, int year, int month, int dayOfMonth);
    }

    /**
     * Maps each button id to the Calendar field it rolls; rollAmounts maps the same six ids to +1
     * or -1, so a button's behaviour is the pair of both lookups.
     */
    private static final Map<Integer, Integer> rollFields =
            new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> rollAmounts =
            new HashMap<Integer, Integer>();

    static {
        rollFields.put(R.id.year_increment, Calendar.YEAR);
        rollFields.put(R.id.year_decrement, Calendar.YEAR);
        rollFields.put(R.id.month_increment, Calendar.MONTH);
        rollFields.put(R.id.month_decrement, Calendar.MONTH);
        rollFields.put(R.id.day_increment, Calendar.DATE);
        rollFields.put(R.id.day_decrement, Calendar.DATE);

        rollAmounts.put(R.id.year_increment, 1);
        rollAmounts.put(R.id.year_decrement, -1);
        rollAmounts.put(R.id.month_increment, 1);
        rollAmounts.put(R.id.month_decrement, -1);
        rollAmounts.put(R.id.day_increment, 1);
        rollAmounts.put(R.id.day_decrement, -1);
    }

    /**
     * The single source of truth for the date; year, month and dayOfMonth are copies refreshed
     * only by syncWithCalendar, and the getters return those copies.
     */
    private final Calendar calendar = Calendar.getInstance();
    private int year;
    private int month;
    private int dayOfMonth;
    private TextView yearField;
    private TextView monthField;
    private TextView dayOfMonthField;
    private Listener listener;

    public SquareDatePicker(Context context) {
        super(context);
        init(context);
    }

    public SquareDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Calendar is lenient by default, so out-of-range input is normalised when read back: month 0
     * with day 32 reads back as February 1.
     */
    public void updateDate(int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        syncWithCalendar();
    }

    /**
     * Must run after init has found the three text fields, or the setText calls fail on null.
     */
    private void syncWithCalendar() {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DATE);

        // Year is space-padded to width 4, the month is the locale's short month name taken from
        // the calendar, and the day is zero-padded, so day 5 shows as "05".
        yearField.setText(String.format("%4d", year));
        monthField.setText(String.format("%tb", calendar));
        dayOfMonthField.setText(String.format("%02d", dayOfMonth));

        if (listener != null) {
            listener.onDateChanged(this, year, month, dayOfMonth);
        }
    }

    /**
     * The layout must be inflated into this view before the findViewById calls, and
     * syncWithCalendar runs last so the fields show the current date; no listener is set yet, so
     * that first sync notifies no one.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.core_square_date_picker, this, true);

        yearField = (TextView) findViewById(R.id.year);
        monthField = (TextView) findViewById(R.id.month);
        dayOfMonthField = (TextView) findViewById(R.id.day);

        Resources resources = getResources();

        yearField.setBackgroundDrawable(new FieldBackground(resources));
        monthField.setBackgroundDrawable(new FieldBackground(resources));
        dayOfMonthField.setBackgroundDrawable(new FieldBackground(resources));

        // Watch for {-,+} clicks for each field and implement increment and decrement.
        listenTo(R.id.day_increment);
        listenTo(R.id.day_decrement);
        listenTo(R.id.month_increment);
        listenTo(R.id.month_decrement);
        listenTo(R.id.year_increment);
        listenTo(R.id.year_decrement);

        syncWithCalendar();
    }

    /**
     * Each button gets all five listeners, which share the repeating state: click rolls once, long
     * press starts repeating, and touch, focus and key events stop it.
     */
    private void listenTo(int id) {
        View view = findViewById(id);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
        view.setOnTouchListener(touchListener);
        view.setOnFocusChangeListener(focusListener);
        view.setOnKeyListener(keyListener);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    /**
     * Only the release of the D-pad center key is consumed, after it stops any repetition; every
     * other key falls through to the view's default handling.
     */
    private OnKeyListener keyListener = new OnKeyListener() {
        @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = true;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) {
                stopRepeating();
            } else {
                handled = false;
            }
            return handled;
        }
    };

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override public void onFocusChange(View v, boolean hasFocus) {
            stopRepeating();
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override public void onClick(View v) {
            lastClickedViewId = v.getId();
            roll();
        }
    };

    /**
     * Returning true consumes the long press, so no extra single click fires when the finger
     * lifts.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override public boolean onLongClick(View v) {
            lastClickedViewId = v.getId();
            repeating = true;
            post(repeater);
            return true;
        }
    };

    /**
     * Returning false lets the view go on detecting clicks and long presses; this listener only
     * watches for the gesture ending.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_OUTSIDE) {
                stopRepeating();
            }
            return false;
        }
    };

    private boolean repeating = false;
    /**
     * Rolls once and then reschedules itself every 100 ms while repeating stays true. Clearing the
     * flag ends the loop even if a run is already queued.
     */
    private Runnable repeater = new Runnable() {
        @Override public void run() {
            if (repeating) {
                roll();
                postDelayed(this, 100);
            }
        }
    };

    /**
     * Set by the click and long-click listeners before roll runs, so roll and the repeater always
     * act on the last button pressed.
     */
    private int lastClickedViewId;

    /**
     * roll changes only the chosen field and never carries into larger ones: day 31 rolled by +1
     * becomes day 1 of the same month and year.
     */
    private void roll() {
        int rollField = rollFields.get(lastClickedViewId);
        int rollAmount = rollAmounts.get(lastClickedViewId);
        calendar.roll(rollField, rollAmount);
        syncWithCalendar();
    }

    /**
     * Clears the flag and also removes any pending repeater post, so no further roll happens after
     * this returns.
     */
    private void stopRepeating() {
        repeating = false;
        removeCallbacks(repeater);
    }

    @Override protected void onDetachedFromWindow() {
        stopRepeating();
    }

    /**
     * Saves the cached copies of the date; on restore, updateDate feeds them back through the
     * calendar, which also refreshes the text and notifies the listener.
     */
    @Override protected Parcelable onSaveInstanceState() {
        return new SavedState(super.onSaveInstanceState(), year, month, dayOfMonth);
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            updateDate(savedState.year, savedState.month, savedState.dayOfMonth);
        }
    }

    /**
     * The three ints are written after the super state and must be read back in the same order:
     * year, month, day.
     */
    private static class SavedState extends BaseSavedState {
        private final int year;
        private final int month;
        private final int dayOfMonth;

        private SavedState(Parcelable superState, int year, int month, int dayOfMonth) {
            super(superState);
            this.year = year;
            this.month = month;
            this.dayOfMonth = dayOfMonth;
        }

        private SavedState(Parcel source) {
            super(source);
            year = source.readInt();
            month = source.readInt();
            dayOfMonth = source.readInt();
        }

        @Override public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(dayOfMonth);
        }

        public static final Parcelable.Creator<SavedState> CREATOR //
                = new Parcelable.Creator<SavedState>() {
            @Override public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Draws only vertical lines at the left and right edges of its bounds, in the configured
     * border color and width.
     */
    static final class FieldBackground extends Drawable {
        private final Paint borderPaint = new Paint();

        FieldBackground(Resources resources) {
            borderPaint.setStrokeWidth(
                    resources.getDimensionPixelSize(R.dimen.date_picker_border));
            borderPaint.setColor(resources.getColor(R.color.date_picker_border));
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();

            // Each line is inset by half the stroke width so the whole stroke lies inside the
            // bounds: with a 2 px stroke and left at 0, the line is centered at x = 1 and covers 0
            // to 2.
            float halfStrokeWidth = borderPaint.getStrokeWidth() / 2.0f;

            float x = bounds.left + halfStrokeWidth;
            canvas.drawLine(x, bounds.top, x, bounds.bottom, borderPaint);

            x = bounds.right - halfStrokeWidth;
            canvas.drawLine(x, bounds.top, x, bounds.bottom, borderPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
