package com.squareup.health;

/**
 * Central handler for file errors found elsewhere in the app.
 */
public interface HealthMonitor {
    // Returns true if the issue is handled.
    public boolean handleFileException(SquareFileException sfe);

    /**
     * True once a filesystem issue has been handled.
     */
    public boolean isFilesystemIssuePresent();
}
