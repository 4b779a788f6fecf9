/*
 * Shows a toast centered on screen with a custom view: either a lone image on the HUD background
 * for a short duration, or an inflated layout with an image, title and subtitle for a long one.
 */
package com.squareup.widgets;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.core.R;

public class Hud {
  public static void showImageToast(Context activity, int imageResourceId) {
    ImageView imageView = new ImageView(activity);
    imageView.setBackgroundResource(R.drawable.core_hud);
    imageView.setImageResource(imageResourceId);
    doToast(activity, imageView, Toast.LENGTH_SHORT);
  }

  public static void showImageToast(Context activity, int imageResourceId, int topText, int bottomText) {
    LayoutInflater inflater = LayoutInflater.from(activity);
    // Inflated with no parent because the toast, not a view hierarchy, will hold the view.
    View imageView = inflater.inflate(R.layout.core_hud_contents, null, false);
    ((ImageView) imageView.findViewById(R.id.hud_image)).setImageResource(imageResourceId);

    ((TextView) imageView.findViewById(R.id.hud_title)).setText(topText);
    ((TextView) imageView.findViewById(R.id.hud_subtitle)).setText(bottomText);

    doToast(activity, imageView, Toast.LENGTH_LONG);
  }

  private static void doToast(Context activity, View newView, int duration) {
    Toast toast = new Toast(activity);
    toast.setView(newView);
    toast.setDuration(duration);
    // Every toast is centered with zero offsets, whichever variant is shown.
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
}
