/*
 * Vertical, centered layout that inflates its own image, title, message and button and pads itself
 * by one margin on every side. showMessage fills in the two texts, shows or hides the button and
 * makes the whole sheet visible. The button's text and listener are set separately through
 * setErrorButton, which should happen before a showMessage call that shows the button. The image's
 * visibility is managed only by its own setters and clearImage, so showMessage leaves it as it
 * was.
 */
package com.squareup.cardcase.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.cardcase.R;

/**
 * A sheet displaying a text message and, optionally, an image and a button.
 */
public class MessageSheet extends LinearLayout {

    private final ImageView messageImage;
    private final TextView message;
    private final TextView messageTitle;
    private final Button messageButton;

    public MessageSheet(Context context, AttributeSet attr) {
        // Two-argument constructor, so the sheet is created from a layout that declares it.
        super(context, attr);

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.message_sheet, this);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        final int margin = getResources().getDimensionPixelSize(R.dimen.message_sheet_margin);
        setPadding(margin, margin, margin, margin);

        // Looked up after inflation, since these child views only exist once message_sheet has
        // been inflated into this layout.
        messageImage = (ImageView) findViewById(R.id.message_image);
        message = (TextView) findViewById(R.id.message);
        messageTitle = (TextView) findViewById(R.id.message_title);
        messageButton = (Button) findViewById(R.id.message_button);
    }

    public void clearImage() {
        // GONE rather than hidden, so the image takes no space in the vertical layout.
        messageImage.setVisibility(GONE);
    }

    public void setImage(Bitmap bitmap) {
        messageImage.setImageBitmap(bitmap);
        messageImage.setVisibility(VISIBLE);
    }

    public void setImage(int drawableResource) {
        messageImage.setImageResource(drawableResource);
        messageImage.setVisibility(VISIBLE);
    }

    public void setImage(Drawable drawable) {
        messageImage.setImageDrawable(drawable);
        messageImage.setVisibility(VISIBLE);
    }

    /**
     * Changes only the text and click handler; the button becomes visible only through showMessage
     * with hasButton true.
     */
    public void setErrorButton(int textId, View.OnClickListener listener) {
        messageButton.setText(textId);
        messageButton.setOnClickListener(listener);
    }

    /**
     * Displays only a title and a message, leaving the button gone.
      */
    public void showMessage(String title, String content) {
        showMessage(title, content, /*withErrorButton*/ false);
    }

    public void showMessage(int title, int content, boolean hasButton) {
        final Context context = getContext();
        // Resolves both resource ids to strings before delegating.
        showMessage(context.getString(title), context.getString(content), hasButton);
    }

    /**
     * Displays a title and a message, and shows the button iff {@code hasButton} is true.
     */
    public void showMessage(String title, String content, boolean hasButton) {
        messageTitle.setText(title);
        message.setText(content);
        if (hasButton) messageButton.setVisibility(VISIBLE);
        else messageButton.setVisibility(GONE);

        // The sheet itself is made visible too, because callers may have hidden it earlier.
        setVisibility(VISIBLE);
    }
}
