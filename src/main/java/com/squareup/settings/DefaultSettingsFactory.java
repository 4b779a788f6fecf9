/*
 * Hands out string settings, each backed by a file named after the setting inside one directory.
 * One StringFile per file is cached in a static map, so repeated requests for the same setting
 * share one object. Without a directory, every setting is a placeholder that throws on any use.
 * Deletion runs through FileOperations.execute and drops the cache entry before removing the file.
 */
package com.squareup.settings;

import com.google.inject.Singleton;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.FileOperations;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.persistent.StringFile;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Simple settings factory that stores settings as files on disk. */
@Singleton
public class DefaultSettingsFactory implements SettingsFactory {
  /**
   * Static, so the cache is shared by every factory instance. It is keyed by File, which compares
   * by path.
   */
  static Map<File, StringFile> stringFiles = new HashMap<File, StringFile>();

  static final Persistent<String> NON_FUNCTIONAL_STRING_SETTING = new Persistent<String>() {
    @Override public void setSynchronous(String data) {
      throw new IllegalStateException("this setting is non-functional");
    }

    @Override public String getSynchronous() {
      throw new IllegalStateException("this setting is non-functional");
    }

    @Override public void set(String data, AsyncCallback<String> stringCallback) {
      throw new IllegalStateException("this setting is non-functional");
    }

    @Override public void get(AsyncCallback<String> stringCallback) {
      throw new IllegalStateException("this setting is non-functional");
    }
  };

  private final File directory;

  public DefaultSettingsFactory(File directory) {
    this.directory = directory;
  }

  @Override public Persistent<String> getStringSetting(String setting) {
    Persistent<String> result;
    // With no directory, every read and write fails with IllegalStateException instead of touching
    // disk.
    if (directory == null) {
      result = NON_FUNCTIONAL_STRING_SETTING;
    } else {
      File file = getSettingFile(setting);
      result = stringFiles.get(file);
      if (result == null) {
        result = PersistentFileFactory.getStringFile(file);
        // The cast is needed because the map holds StringFile while result is typed as Persistent.
        stringFiles.put(file, (StringFile) result);
      }
    }
    return result;
  }

  @Override public void deleteStringSetting(final String setting) {
    FileOperations.execute(new Runnable() {
      @Override public void run() {
        File file = getSettingFile(setting);
        // When the file does not exist, the cache entry is left in place.
        if (file.exists()) {
          // Removing the cache entry first means a later getStringSetting builds a fresh
          // StringFile rather than reusing the one for the deleted file.
          stringFiles.remove(file);
          FileOperations.deleteSynchronous(file);
        }
      }
    });
  }

  private File getSettingFile(String setting) {
    return new File(directory, setting);
  }
}
