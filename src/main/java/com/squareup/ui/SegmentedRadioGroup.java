/*
 * Builds a row of radio buttons whose backgrounds are drawn in code as bordered gradient
 * rectangles, so the row looks like one segmented control. The constructor reads text size, text
 * color, paddings and a style from styled attributes, then fills static corner-radius and color
 * tables shared by every instance. Each add call creates a button with the next sequential id,
 * appends it with equal weight, and rebuilds the backgrounds of all children. The first child gets
 * left-rounded corners, the last right-rounded, and the rest square. A click passes the payload
 * given to add on to the optional listener.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.squareup.core.R;

/**
 * Represents a collection of radio buttons displayed
 * side-by-side, with a segmented appearance.
 */
public class SegmentedRadioGroup<T> extends RadioGroup {

    /**
     * Receives a callback when a specific entry of the
     * radio group is clicked.
     */
    public interface OnClickListener<T> {
        /**
         * Receives the payload that was passed to add for the button that was clicked.
         */
        void onClicked(T value);
    }

    /**
     * Chooses which color table getColors uses; DARK_PAPER is reached through the default branch
     * there.
     */
    private static enum Style { PAPER, MEDIUM_PAPER, DARK_PAPER, HOLOISH }

    /**
     * Chooses the corner radii: LEFT rounds the outer left corners, RIGHT the outer right ones,
     * MIDDLE none.
     */
    private static enum Position { LEFT, MIDDLE, RIGHT }

    /**
     * Id for the next added button, starting at 0; RadioGroup tracks the checked button by these
     * ids.
     */
    private int        nextId;
    private Style      style;
    /**
     * Already in pixels, because getDimension converts the attribute value.
     */
    private float      textSize;
    private ColorStateList textColor;
    /**
     * A value of 0 is applied and zeroes that padding; only negative values keep the button's own
     * padding.
     */
    private int        hPad;
    private int        vPad;

    /**
     * May be null, in which case clicks still check buttons but notify no one.
     */
    private SegmentedRadioGroup.OnClickListener<T> listener;

    public SegmentedRadioGroup(Context context) {
        this(context, null);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before any add, since buildShape reads the static tables this fills.
        populateConstants(context);

        // The indices 0 to 4 below are positions in the R.styleable.segmentedRadioGroup array and
        // must match its order.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.segmentedRadioGroup);

        // -1 means "not set", as for the paddings below
        textSize = a.getDimension(0, -1);
        textColor = a.getColorStateList(1);
        hPad = a.getDimensionPixelSize(3, -1);
        vPad = a.getDimensionPixelSize(4, -1);
        style = Views.getEnum(a, 2, Style.values(), Style.PAPER);

        // Recycled only after every attribute has been read, since the TypedArray cannot be used
        // afterwards.
        a.recycle();
    }

    /**
     * Constants used to draw the rounded segments of this version of {@link RadioGroup}.
     * They are filled in once, by the first radio group created in a given application or test.
     * (Note the static variables.)
     */
    private static float[] radiiLeft, radiiMiddle, radiiRight;
    private static int[] paperDefaultColors, paperFocusedColors, paperPressedColors;
    private static int[] darkPaperDefaultColors, darkPaperFocusedColors, darkPaperPressedColors;
    private static int[] mediumPaperDefaultColors, mediumPaperFocusedColors, mediumPaperPressedColors;
    private static int[] holoDefaultColors, holoFocusedColors, holoPressedColors;

    /**
     * Runs on every construction, but only the first call loads values; later groups reuse them
     * even if their Context has different resources.
     */
    private void populateConstants(Context context) {
        Resources res = context.getResources();

        if (radiiLeft == null) {
            // This will be the case at least once
            float r = res.getDimension(R.dimen.segmented_radio_rounded_corner_radius);
            // Eight values, as x/y pairs for top-left, top-right, bottom-right and bottom-left
            // (the GradientDrawable.setCornerRadii order); with r = 4 the left segment gets
            // {4,4,0,0,0,0,4,4}.
            radiiLeft = new float[]{r, r, 0, 0, 0, 0, r, r};
            radiiMiddle = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            radiiRight = new float[]{0, 0, r, r, r, r, 0, 0};

            paperDefaultColors = new int[] {
                    res.getColor(R.color.segmented_radio_paper_default_gradient_start),
                    res.getColor(R.color.segmented_radio_paper_default_gradient_end)
            };
            paperFocusedColors = new int[] {
                    res.getColor(R.color.segmented_radio_paper_focused_gradient_start),
                    res.getColor(R.color.segmented_radio_paper_focused_gradient_end)};
            paperPressedColors = new int[] {
                    res.getColor(R.color.segmented_radio_paper_pressed_gradient_start),
                    res.getColor(R.color.segmented_radio_paper_pressed_gradient_end)};
            mediumPaperDefaultColors = new int[] {
                    res.getColor(R.color.segmented_radio_mediumpaper_default_gradient_start),
                    res.getColor(R.color.segmented_radio_mediumpaper_default_gradient_end)
            };
            mediumPaperFocusedColors = new int[] {
                    res.getColor(R.color.segmented_radio_mediumpaper_focused_gradient_start),
                    res.getColor(R.color.segmented_radio_mediumpaper_focused_gradient_end)};
            mediumPaperPressedColors = new int[] {
                    res.getColor(R.color.segmented_radio_mediumpaper_pressed_gradient_start),
                    res.getColor(R.color.segmented_radio_mediumpaper_pressed_gradient_end)};
            darkPaperDefaultColors = new int[] {
                    res.getColor(R.color.segmented_radio_darkpaper_default_gradient_start),
                    res.getColor(R.color.segmented_radio_darkpaper_default_gradient_end)
            };
            darkPaperFocusedColors = new int[] {
                    res.getColor(R.color.segmented_radio_darkpaper_focused_gradient_start),
                    res.getColor(R.color.segmented_radio_darkpaper_focused_gradient_end)};
            darkPaperPressedColors = new int[] {
                    res.getColor(R.color.segmented_radio_darkpaper_pressed_gradient_start),
                    res.getColor(R.color.segmented_radio_darkpaper_pressed_gradient_end)};

            // The holo look is flat: both gradient ends get the same color.
            int holoDefaultColor = res.getColor(R.color.segmented_radio_holo_default_color);
            int holoFocusedColor = res.getColor(R.color.segmented_radio_holo_focused_color);
            int holoPressedColor = res.getColor(R.color.segmented_radio_holo_pressed_color);
            holoDefaultColors = new int[]{holoDefaultColor, holoDefaultColor};
            holoFocusedColors = new int[]{holoFocusedColor, holoFocusedColor};
            holoPressedColors = new int[]{holoPressedColor, holoPressedColor};
        }
    }

    /**
     * Resetting the counter lets new buttons reuse ids from 0 after all views are removed, so the
     * checked id is cleared too.
     */
    public void clear() {
        // Views are removed before the counter resets, so reused ids never collide with live
        // buttons.
        removeAllViews();
        clearCheck();
        nextId = 0;
    }

    public void add(int textId, final T payload, boolean selected) {
        add(getResources().getString(textId), payload, selected);
    }

    public void add(String text, final T payload, boolean selected) {
        // Overriding setButtonDrawable(Drawable) to do nothing keeps any button drawable from
        // being installed through that overload, so only text and segment background show.
        RadioButton button = new RadioButton(getContext()) {
            @Override public void setButtonDrawable(Drawable drawable) {
                // ignore
            }
        };

        // Applied as raw pixels because textSize was already converted.
        if (textSize > -1) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // Post-increment: the first button gets id 0, the second 1, and so on.
        button.setId(nextId++);
        button.setText(text);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        // Checked before addView so RadioGroup can take it as the checked button when it is added.
        button.setChecked(selected);
        button.setButtonDrawable(this.getResources().getColor(android.R.color.transparent));
        // The listener field is read at click time, so a listener set after add still receives
        // clicks.
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (listener != null) {
                    listener.onClicked(payload);
                }
            }
        });

        // WRAP_CONTENT width with weight 1 splits the spare width evenly among the buttons.
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        int count = super.getChildCount();
        if (count > 0) {
            // Each button after the first overlaps its neighbour by one pixel, the stroke width
            // set in buildShape, so adjacent borders draw as a single line.
            layoutParams.setMargins(-1, 0, 0, 0);
        }

        addView(button, layoutParams);
        // All backgrounds are rebuilt because the previous last button changes role: adding a
        // third button turns child 1 from RIGHT into MIDDLE.
        updateButtonBackgrounds();
    }

    private void updateButtonBackgrounds() {
        int childCount = super.getChildCount();

        // Only rows of two or more children get segment backgrounds; a single button keeps its
        // default look.
        if (childCount > 1) {
            View left = getChildAt(0);
            setChildBackground(left, style, Position.LEFT);

            for (int i = 1; i < childCount - 1; i++) {
                View child = getChildAt(i);
                setChildBackground(child, style, Position.MIDDLE);
            }

            View right = getChildAt(childCount - 1);
            setChildBackground(right, style, Position.RIGHT);
        }
    }

    @SuppressWarnings("deprecation")
    private void setChildBackground(View child, Style style, Position pos) {
        Drawable selector = buildSelector(style, pos);
        child.setBackgroundDrawable(selector);
        child.setPadding(
                hPad > -1 ? hPad : child.getPaddingLeft(),
                vPad > -1 ? vPad : child.getPaddingTop(),
                hPad > -1 ? hPad : child.getPaddingRight(),
                vPad > -1 ? vPad : child.getPaddingBottom());
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so the order sets priority:
     * pressed over focused over checked, with the wildcard last as the fallback. A pressed,
     * checked button shows the pressed shape.
     */
    private Drawable buildSelector(Style style, Position pos) {
        StateListDrawable drawable = new StateListDrawable();
        addState(style, pos, drawable, android.R.attr.state_pressed);
        addState(style, pos, drawable, android.R.attr.state_focused);
        addState(style, pos, drawable, android.R.attr.state_checked);
        addState(style, pos, drawable, 0);

        return drawable;
    }

    private void addState(Style style, Position pos, StateListDrawable drawable, int state) {
        int[] states = new int[]{state};
        // A state of 0 marks the fallback entry; the wildcard set matches any state.
        if (state == 0) {
            states = StateSet.WILD_CARD;
        }
        drawable.addState(states, buildShape(style, pos, state));
    }

    /**
     * A new GradientDrawable is built per state and per segment, so no drawable is shared between
     * views; only the static radii array is shared.
     */
    private Drawable buildShape(Style style, Position pos, int state) {
        float[] corners = getRadii(pos);
        int[] colors = getColors(style, state);

        // TOP_BOTTOM puts the first color of the pair at the top.
        GradientDrawable gradientDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadii(corners);
        gradientDrawable.setStroke(1, this.getResources().getColor(R.color.segmented_radio_item_border));

        return gradientDrawable;
    }

    /**
     * Checked maps to the pressed colors, so the selected segment looks held down; 0 or any other
     * state falls to the default colors.
     */
    private int[] getColors(Style style, int state) {
        int[] colors;
        switch (style) {
            case MEDIUM_PAPER:
                switch (state) {
                    case android.R.attr.state_pressed:
                    case android.R.attr.state_checked:
                        colors = mediumPaperPressedColors;
                        break;

                    case android.R.attr.state_focused:
                        colors = mediumPaperFocusedColors;
                        break;

                    default:
                        colors = mediumPaperDefaultColors;
                        break;
                }
                break;

            case PAPER:
                switch (state) {
                    case android.R.attr.state_pressed:
                    case android.R.attr.state_checked:
                        colors = paperPressedColors;
                        break;

                    case android.R.attr.state_focused:
                        colors = paperFocusedColors;
                        break;

                    default:
                        colors = paperDefaultColors;
                        break;
                }
                break;

            case HOLOISH:
                switch (state) {
                    case android.R.attr.state_pressed:
                    case android.R.attr.state_checked:
                        colors = holoPressedColors;
                        break;

                    case android.R.attr.state_focused:
                        colors = holoFocusedColors;
                        break;

                    default:
                        colors = holoDefaultColors;
                        break;
                }
                break;

            default:
                // DARK_PAPER
                switch (state) {
                    case android.R.attr.state_pressed:
                    case android.R.attr.state_checked:
                        colors = darkPaperPressedColors;
                        break;

                    case android.R.attr.state_focused:
                        colors = darkPaperFocusedColors;
                        break;

                    default:
                        colors = darkPaperDefaultColors;
                        break;
                }
                break;
        }

        return colors;
    }

    /**
     * Any position other than LEFT or MIDDLE falls through to the right-hand radii.
     */
    private float[] getRadii(Position pos) {
        float[] corners;
        switch (pos) {
            case LEFT:
                corners = radiiLeft;
                break;

            case MIDDLE:
                corners = radiiMiddle;
                break;

            default:
                // right
                corners = radiiRight;
                break;
        }
        return corners;
    }

    /**
     * Overloads, rather than overrides, View.setOnClickListener; passing null stops notifications.
     */
    public void setOnClickListener(SegmentedRadioGroup.OnClickListener<T> listener) {
        this.listener = listener;
    }
}
