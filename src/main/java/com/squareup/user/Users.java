/*
 * Maps a user id to locations under the injected data directory: the user's directory is the
 * prefix plus the id, and the user record is read and written as JSON in user.json inside it.
 */
package com.squareup.user;

import com.google.inject.Inject;
import com.squareup.Data;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.User;
import com.squareup.util.Objects;

import java.io.File;

import retrofit.io.Files;

public class Users {

  /**
   * Injected statically, so it must be set before any path method runs.
   */
  @Inject @Data private static File dataDirectory;

  public static final String USER_DIRECTORY_PREFIX = "merchant-";
  public static final String USER_FILENAME = "user.json";

  public static Persistent<User> persistent(String userId) {
    File userFile = getUserFile(userId);
    return PersistentFileFactory.getJsonFile(userFile, User.class);
  }

  private static File getUserFile(String userId) {
    return new File(getUserDirectory(userId), USER_FILENAME);
  }

  public static File getUserDirectory(String userId) {
    // Id 42 yields dataDirectory/merchant-42.
    File userDir = new File(dataDirectory, USER_DIRECTORY_PREFIX + userId);
    Files.makeDirectory(userDir);
    return userDir;
  }

  /**
   * Compares two users by id, handling null values.
   */
  public static boolean isSameById(User left, User right) {
    // Two nulls match; a null against a user never does.
    if (left == null) {
      return right == null;
    } else {
      return (right != null) && Objects.equal(left.getId(), right.getId());
    }
  }

}
