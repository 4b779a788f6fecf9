/*
 * Deletes leftover data. The no-argument form hands the injected data directory to
 * ServerLog.cleanupFiles. The per-user form runs UserCleanup, removes two files from that user's
 * directory and clears the bitmap caches.
 */
package com.squareup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.cardcase.bitmaps.CardCaseBitmaps;
import com.squareup.log.ServerLog;
import com.squareup.persistent.FileOperations;
import com.squareup.server.User;
import com.squareup.user.UserCleanup;
import com.squareup.user.Users;

import java.io.File;

@Singleton
public class Cleanup {
  @Data @Inject private File dataDirectory;
  @Inject private UserCleanup userCleanup;
  @Inject private CardCaseBitmaps bitmaps;

  public void performCleanup() {
    ServerLog.cleanupFiles(dataDirectory);

  }

  public void performCleanup(User user) {
    userCleanup.performCleanup(user);

    File userDirectory = Users.getUserDirectory(user.getId());
    File unwrappingDisplayed = new File(userDirectory, "unwrapping-displayed");
    FileOperations.delete(unwrappingDisplayed);

    File deleteMeFile = new File(userDirectory, "image");
    FileOperations.delete(deleteMeFile);

    // Clears every bitmap cache, not only ones tied to this user.
    bitmaps.clearAllCaches();
  }
}
