/*
 * Builds the User-Agent string once in the constructor from injected app identifiers and Android
 * build properties, then hands back that same string. As a singleton, one instance and string are
 * shared.
 */
package com.squareup.http;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.common.Labeled;
import com.squareup.BuildInfo;
import com.squareup.UserAgentId;
import com.squareup.VersionName;
import com.squareup.logging.SquareLog;

@Singleton
public class UserAgentProvider {
    private final String userAgent;

    @Inject
    public UserAgentProvider(@VersionName String versionName,
                             @UserAgentId String userAgentId,
                             BuildInfo buildInfo,
                             Labeled labeled) {
        // Fills eight slots in order: agent id and build id, OS release, manufacturer, brand,
        // model, then version name and label.
        this.userAgent = String.format("%s/%s (Android %s; %s %s %s) Version/%s %s",
                userAgentId, buildInfo.getBuildId(),
                android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER,
                android.os.Build.BRAND, android.os.Build.MODEL,
                versionName, labeled.getLabel());

        SquareLog.debug("User-Agent: %s", userAgent);
    }

    public String getUserAgent() {
        return userAgent;
    }
}
