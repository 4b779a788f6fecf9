/*
 * Holds what is needed to build one tab: a SquareFragment subclass, its label, its icon resource
 * id and its argument Bundle. All are set once in the constructor and exposed only through
 * getters.
 */
package com.squareup.fragment;

import android.os.Bundle;

public class TabDescriptor {
    private Class<? extends SquareFragment> fragmentClass;
    private String label;
    private int iconId;
    private Bundle args;

    public TabDescriptor(Class<? extends SquareFragment> fragmentClass, String label, int iconId,
            Bundle args) {
        this.fragmentClass = fragmentClass;
        this.label = label;
        this.iconId = iconId;
        // The Bundle reference is stored as given, so later changes by the caller are visible
        // through getArgs.
        this.args = args;
    }

    public Class<? extends SquareFragment> getFragmentClass() {
        return fragmentClass;
    }

    public String getLabel() {
        return label;
    }

    public int getIconId() {
        return iconId;
    }

    public Bundle getArgs() {
        return args;
    }

}
