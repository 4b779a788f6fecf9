/*
 * Inflates a divider and title and subtitle text views into this layout, then applies the color,
 * title and subtitle values read from XML attributes. The title color also paints the divider, and
 * the subtitle view is hidden whenever its text is blank. The setters can be called after
 * construction to change the text and colors.
 */
package com.squareup.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.widget.CapitalizingTextView;
import com.squareup.core.R;
import com.squareup.util.Strings;

/** Header for a section in a list. Can optionally have a subtitle. */
public class SectionHeader extends RelativeLayout {
  /**
   * Indexes into ATTRS, so they must match its order; ATTR_TITLE is 1, which selects
   * android.R.attr.title.
   */
  private static final int ATTR_COLOR = 0;
  private static final int ATTR_TITLE = 1;
  private static final int ATTR_SUBTITLE = 2;
  private static final int[] ATTRS = new int[] {
      android.R.attr.color,
      android.R.attr.title,
      android.R.attr.subtitle
  };

  private final View divider;
  private final CapitalizingTextView title;
  private final CapitalizingTextView subtitle;

  public SectionHeader(Context context) {
    this(context, null);
  }

  /**
   * A color of 0 leaves the layout's default color in place.
   */
  public SectionHeader(Context context, int titleColor, int subtitleColor) {
    this(context, null);
    if (titleColor != 0) setTitleColor(titleColor);
    if (subtitleColor != 0) setSubtitleColor(subtitleColor);
  }

  public SectionHeader(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.section_header, this);
    divider = findViewById(R.id.divider);
    title = (CapitalizingTextView) findViewById(android.R.id.text1);
    subtitle = (CapitalizingTextView) findViewById(android.R.id.text2);

    // The two programmatic constructors reach this point with null attrs.
    TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);

    int color = a.getColor(ATTR_COLOR, 0);
    // 0 is the fallback when no color is given, so the layout's color is kept; this also means a
    // color value of 0 cannot be applied from XML.
    if (color != 0) {
      setTitleColor(color);
    }

    setTitle(a.getText(ATTR_TITLE));
    // setSubtitle also updates visibility, so a missing subtitle attribute hides the subtitle
    // view.
    setSubtitle(a.getText(ATTR_SUBTITLE));

    a.recycle();
  }

  public void setTitle(int title) {
    setTitle(getContext().getString(title));
  }

  public void setTitle(CharSequence title) {
    this.title.setTextCompat(title);
  }

  public void setTitleColor(int color) {
    // The divider always takes the same color as the title text.
    divider.setBackgroundColor(color);
    title.setTextColor(color);
  }

  public void setSubtitle(int subtitle) {
    setSubtitle(getContext().getString(subtitle));
  }

  public void setSubtitle(CharSequence subtitle) {
    this.subtitle.setTextCompat(subtitle);
    updateSubtitleVisibility();
  }

  public void setSubtitleColor(int subtitleColor) {
    subtitle.setTextColor(subtitleColor);
  }

  private void updateSubtitleVisibility() {
    // Blank text, such as "" or "  ", hides the subtitle with GONE so it takes no space.
    if (Strings.isBlank(subtitle.getText())) {
      subtitle.setVisibility(View.GONE);
    } else {
      subtitle.setVisibility(View.VISIBLE);
    }
  }
}
