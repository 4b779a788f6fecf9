/*
 * Declares an abstract pager adapter whose observer registration only forwards to the PagerAdapter
 * implementation.
 */
package android.support.v4.view;

import android.database.DataSetObserver;

public abstract class SquarePagerAdapter extends PagerAdapter {
  @Override public void registerDataSetObserver(DataSetObserver observer) {
    super.registerDataSetObserver(observer);
  }
}
