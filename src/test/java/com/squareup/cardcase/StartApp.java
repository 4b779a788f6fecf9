/*
 * Starts the app the way a launcher would under Robolectric, follows it to the screen it lands on,
 * and reports that screen two ways: the activity class with every visible, non-empty text, and a
 * PNG of the decor view drawn into a bitmap. The App rule must be in place before launch. settle
 * gives asynchronous work a second to finish before anything is read.
 */
package com.squareup.cardcase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stand-in server on loopback, then the app in its host, started as the launcher
 * does. Prints the screen the app reaches and saves a screenshot to target/screen.png. Run with
 * {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Rule public final App app = new App();

  @Test public void start() throws Exception {
    Activity root = App.launch();
    Activity screen = App.follow(root);
    App.settle(1000);
    View decor = screen.getWindow().getDecorView();
    StringBuilder texts = new StringBuilder();
    collect(decor, texts);
    System.out.println("Screen: " + screen.getClass().getName() + texts);
    // Sized to the decor view as laid out, so a width or height of zero would make createBitmap
    // throw.
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File file = new File("target/screen.png");
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    System.out.println("Screenshot: " + file.getAbsolutePath());
  }

  private static void collect(View view, StringBuilder texts) {
    // An invisible or gone view is skipped with its whole subtree, so hidden texts never reach the
    // printout.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.append("\n  ").append(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
    }
  }
}
