/*
 * Unchecked exception that ties a failure to a File. getMessage adds the file when the message
 * does not mention the file's name. isFilesystemIssue classifies the root cause by known message
 * fragments, or by whether the file is currently unreadable or unwritable.
 */
package com.squareup.health;

import java.io.File;

public class SquareFileException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private static final String[] FS_ERRORS = {"No space left on device", "Permission denied", "Read-only file system"};

    private final File file;

    public SquareFileException(File file, String message, Throwable cause) {
        super(message, cause);
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getMessage() {
        String result = super.getMessage();
        // For example, the message "write failed" on /data/x.db becomes "write failed on
        // /data/x.db". A null message becomes "null on /data/x.db" through string concatenation.
        if (result == null || !result.contains(file.getName())) {
            result += (" on " + file);
        }
        return result;
    }

    public boolean isFilesystemIssue() {
        Throwable rootCause = getCause();
        boolean result = false;
        // This dereferences getCause(), so the exception must be built with a non-null cause.
        String message = rootCause.getMessage();
        if (message != null) {
            for (String knownError : FS_ERRORS) {
                if (message.contains(knownError)) {
                    return true;
                }
            }
        }
        // Even when no message fragment matched, a file that cannot currently be read or written
        // still counts as a filesystem issue.
        return result || !file.canRead() || !file.canWrite();
    }
}
