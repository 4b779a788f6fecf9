/*
 * Rebuilds an activity's content view from a layout resource whenever the resource configuration
 * differs from the last one seen, ignoring only keyboard-slide changes. Each rebuild inflates the
 * layout into a new container made by the factory, which by default is a PersistentFrameLayout. It
 * carries over the old hierarchy's saved view state and returns focus to the view with the same
 * id. updateContentView is the only entry point.
 */
package com.squareup.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helper class that swizzles the content view of an activity whenever the configuration changes.
 */
public class ContentViewSwizzler {
  private final int contentViewId;
  private final Activity activity;
  private final PersistentLayoutFactory persistentLayoutFactory;

  private Configuration lastConfig = new Configuration();
  private ViewGroup contentView;

  ContentViewSwizzler(int contentViewId, Activity activity,
      PersistentLayoutFactory persistentLayoutFactory) {
    this.contentViewId = contentViewId;
    this.activity = activity;
    this.persistentLayoutFactory = persistentLayoutFactory;
  }

  public ContentViewSwizzler(int contentViewId, Activity activity) {
    this(contentViewId, activity, new PersistentLayoutFactory() {
      @Override public ViewGroup create(Activity activity) {
        return new PersistentFrameLayout(activity);
      }
    });
  }

  public void updateContentView() {
    Configuration newConfig = activity.getResources().getConfiguration();

    // Copying the keyboard flag into lastConfig before comparing means a hard-keyboard change
    // alone never triggers a rebuild.
    lastConfig.hardKeyboardHidden = newConfig.hardKeyboardHidden;

    if (!newConfig.equals(lastConfig)) {
      // lastConfig is stored as a copy, so the keyboard-flag write above never touches the
      // Configuration owned by the resources.
      lastConfig = new Configuration(newConfig);
      SparseArray<Parcelable> viewState = null;
      // Focus is read before setContentView replaces the views. A value of -1 means no focused
      // view, or a focused view without an id.
      int previousFocus = getFocus();

      if (contentView != null) {
        viewState = new SparseArray<Parcelable>();

        // View state is keyed by view id, so only views that have ids in both the old and new
        // layouts get their state back.
        contentView.saveHierarchyState(viewState);
      }

      View realContent = activity.getLayoutInflater().inflate(contentViewId, null);

      contentView = persistentLayoutFactory.create(activity);

      contentView.addView(realContent);
      activity.setContentView(contentView);

      if (viewState != null) {
        contentView.restoreHierarchyState(viewState);
      }

      setFocus(previousFocus);
    }
  }

  private void setFocus(int id) {
    // Skips -1, which means nothing was focused or the focused view had no id. An id that is
    // missing from the new layout is also ignored.
    if (id > -1) {
      View nextFocus = activity.findViewById(id);

      if (nextFocus != null) {
        nextFocus.requestFocus();
      }
    }
  }

  private int getFocus() {
    View view = activity.getCurrentFocus();

    return view == null ? -1 : view.getId();
  }

  interface PersistentLayoutFactory {
    ViewGroup create(Activity activity);
  }
}
