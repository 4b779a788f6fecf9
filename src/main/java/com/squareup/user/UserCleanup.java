package com.squareup.user;

import com.google.inject.Singleton;
import com.squareup.persistent.FileOperations;
import com.squareup.server.User;

import java.io.File;

/**
 * Performs any necessary cleanup operations on a user's directory: deleting old files, tidying
 * up, etc.
 */
@Singleton
public class UserCleanup {

    /**
     * Performs any necessary cleanup operations on the user's persistent files
     */
    public void performCleanup(User user) {
        // Delete the cached payments response files from the user's directory.
        File squareDir = Users.getUserDirectory(user.getId());
        // Deletes both the cache file and its temp companion, so an interrupted write leaves
        // nothing behind.
        File cachedPaymentsFile = new File(squareDir, "cached-payments-response");
        FileOperations.delete(cachedPaymentsFile);
        File tempPaymentsFile = new File(squareDir, "cached-payments-response-temp");
        FileOperations.delete(tempPaymentsFile);
    }
}
