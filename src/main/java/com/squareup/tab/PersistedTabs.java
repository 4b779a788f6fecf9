/*
 * Stores a user's open tabs as JSON in a file in that user's directory, wrapped in a Wrapper
 * object. It offers synchronous and asynchronous reads and saves. Instances come from forUser
 * through the user's extension mechanism. The asynchronous read reports through TabsCallback:
 * onRead only on success and after in every case.
 */
package com.squareup.tab;

import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.server.User;
import com.squareup.server.cardcase.Tab;
import com.squareup.user.Users;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PersistedTabs {
  private static final String FILE_NAME = "tms_open_tabs";

  private Persistent<Wrapper> persistentTabs;

  private PersistedTabs(User user) {
    File userDirectory = Users.getUserDirectory(user.getId());
    File file = new File(userDirectory, FILE_NAME);
    // The JSON holds a Wrapper object with a tabs field, not a bare list.
    persistentTabs = PersistentFileFactory.getJsonFile(file, Wrapper.class);
  }

  /**
   * Read the tabs synchronously.
   */
  public List<Tab> readSynchronous() {
    Wrapper wrapper = persistentTabs.getSynchronous();
    // A null wrapper yields a fresh mutable empty list.
    return wrapper == null ? new ArrayList<Tab>() : wrapper.tabs;
  }

  /**
   * Read the tabs asynchronously.
   */
  public void read(final TabsCallback callback) {
    persistentTabs.get(new AsyncCallback<Wrapper>() {
      @Override public void onSuccess(Wrapper wrapper) {
        // A null wrapper or null tab list yields the immutable Collections.emptyList(), so callers
        // must not add to it.
        if (wrapper != null && wrapper.tabs != null) {
          callback.onRead(wrapper.tabs);
        } else {
          callback.onRead(Collections.<Tab>emptyList());
        }
        // after always runs following onRead, and on error it is the only call made.
        callback.after();
      }

      @Override public void onError(Throwable e) {
        SquareLog.error("Could not restore open tab state!", e);
        callback.after();
      }
    });
  }

  /**
   * Save tabs synchronously.
   */
  public void saveSynchronous(List<Tab> tabs) {
    Wrapper tabState = new Wrapper(tabs);
    persistentTabs.setSynchronous(tabState);
  }

  /**
   * Save the opentabs asynchronously.
   */
  public void save(List<Tab> tabs) {
    Wrapper tabsState = new Wrapper(tabs);
    // A failed save is only logged, and the caller is never told.
    persistentTabs.set(tabsState, new AsyncCallback<Wrapper>() {
      @Override public void onSuccess(Wrapper object) {
        SquareLog.info("Successfully stored open tabs state.");
      }

      @Override public void onError(Throwable e) {
        SquareLog.error("Failed to store open tabs into file system.", e);
      }
    });
  }

  /**
   * Returns the PersistedTabs instance attached to the given user.
   */
  public static PersistedTabs forUser(User user) {
    return user.getExtension(new User.Extender<PersistedTabs>() {
      @Override public Class<PersistedTabs> extensionType() {
        return PersistedTabs.class;
      }

      // Building one resolves the user's directory from the user id.
      @Override public PersistedTabs createFor(User user) {
        return new PersistedTabs(user);
      }
    });
  }

  /**
   * onRead gets the tab list once on success, and after always comes last whether the read
   * succeeded or failed.
   */
  public interface TabsCallback {
    public void onRead(List<Tab> tabs);
    public void after();
  }

  /**
   * Has no setter, so the JSON reader must fill the private final tabs field directly.
   */
  private static class Wrapper {
    private final List<Tab> tabs;
    public Wrapper(List<Tab> tabs) { this.tabs = tabs; }
  }
}
