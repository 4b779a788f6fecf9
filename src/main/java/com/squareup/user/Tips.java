/*
 * Stores a user's tip settings (whether tipping is on, whether custom percentages are used, and
 * the percentages) in tips.json, and merges server preferences into them on refresh. Every read
 * goes back to the file with a blocking get and falls back to all-off defaults when nothing is
 * stored. Writes go through save, which compares with the stored value, writes only when it
 * differs, and returns whether it did.
 */
package com.squareup.user;

import com.squareup.persistent.JsonFile;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.AccountRefresh;
import com.squareup.server.User;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.Preferences;

import java.io.File;
import java.util.Arrays;

public class Tips implements AccountRefresh {
    /**
     * No in-memory copy is kept; every getter reads through this file.
     */
    private final JsonFile<TipSettings> storage;

    Tips(User user) {
        File f = new File(Users.getUserDirectory(user.getId()), "tips.json");
        storage = PersistentFileFactory.getJsonFile(f, TipSettings.class);
    }

    //
    // React to tipping changes server-side
    //
    @Override public void refresh(AccountStatusResponse response) {
        // Any preference the server leaves null keeps the locally stored value, so a partial
        // response changes only the fields it carries.
        Preferences preferences = response.getPreferences();
        TipSettings settings = getSettings();

        Boolean enabled = preferences.isTippingEnabled();
        if (enabled == null) {
            enabled = settings.enabled;
        }

        Boolean usingCustomPercentages = preferences.isUsingCustomTippingPercentages();
        if (usingCustomPercentages == null) {
            usingCustomPercentages = settings.usingCustomPercentages;
        }

        String[] customPercentages = preferences.getCustomTippingPercentages();
        if (customPercentages == null) {
            customPercentages = settings.customPercentages;
        }

        // Example: the server sends enabled null, custom flag true and percentages null; the
        // stored enabled flag and percentages stay, and only the custom flag becomes true.
        save(new TipSettings(enabled, usingCustomPercentages, customPercentages));
    }

    /**
     * All off with no percentages; getCustomPercentages turns the null into the built-in list.
     */
    private static final TipSettings DEFAULT_TIP_SETTINGS = new TipSettings(false, false, null);

    private TipSettings getSettings() {
        TipSettings settings = storage.getSynchronous();
        if (settings == null) {
            settings = DEFAULT_TIP_SETTINGS;
        }
        return settings;
    }

    private boolean save(TipSettings settings) {
        // Compared against the raw stored value: when nothing is stored, equals(null) is false, so
        // the first save always writes.
        boolean changed = !settings.equals(storage.getSynchronous());
        if (changed) {
            // Null callback, so the result of the write is not reported.
            storage.set(settings, null);
        }
        return changed;
    }

    public boolean set(boolean enabled, boolean usingCustomPercentages,
                       String[] customPercentages) {
        return save(new TipSettings(enabled, usingCustomPercentages, customPercentages));
    }

    public void setEnabled(boolean enabled) {
        // Reads the whole settings object and writes it back with only the enabled flag replaced.
        TipSettings settings = getSettings();
        set(enabled, settings.usingCustomPercentages, settings.customPercentages);
    }

    public boolean isEnabled() {
        return getSettings().enabled;
    }

    public boolean isUsingCustomPercentages() {
        return getSettings().usingCustomPercentages;
    }

    private static final String[] DEFAULT_PERCENTAGES = new String[] { "15", "20", "25" };

    public String[] getCustomPercentages() {
        String[] customPercentages = getSettings().customPercentages;
        // A missing array, or one with fewer than three entries, falls back to the defaults; for
        // example, a stored {"10", "18"} returns 15, 20 and 25.
        boolean goodPercentages = customPercentages != null && customPercentages.length >=3;
        return goodPercentages ? customPercentages : DEFAULT_PERCENTAGES;
    }

    public static Tips forUser(User user) {
        return user.getExtension(new User.Extender<Tips>() {
            public Class<Tips> extensionType() {
                return Tips.class;
            }

            public Tips createFor(User user) {
                return new Tips(user);
            }
        });
    }

    /**
     * Value compared by content: the array uses Arrays.equals and Arrays.hashCode, so two
     * separately built arrays holding the same strings count as equal.
     */
    private static class TipSettings {
        private final boolean enabled;
        private final boolean usingCustomPercentages;
        private final String[] customPercentages;

        /**
         * Gives the same values as DEFAULT_TIP_SETTINGS.
         */
        TipSettings() {
            this(false, false, null);
        }

        public TipSettings(boolean enabled, boolean usingCustomPercentages,
                           String[] customPercentages) {
            this.enabled = enabled;
            this.usingCustomPercentages = usingCustomPercentages;
            this.customPercentages = customPercentages;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(customPercentages);
            // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
            result = prime * result + (enabled ? 1231 : 1237);
            result = prime * result + (usingCustomPercentages ? 1231 : 1237);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TipSettings other = (TipSettings) obj;
            if (!Arrays.equals(customPercentages, other.customPercentages))
                return false;
            if (enabled != other.enabled)
                return false;
            if (usingCustomPercentages != other.usingCustomPercentages)
                return false;
            return true;
        }
    }
}
