/*
 * Keeps a user's server notifications and the set of delivery ids already shown, each stored as a
 * JSON file in the user's directory. refresh stamps incoming notifications with versionCode, saves
 * them, and then prunes delivered ids that no longer match any stored notification. Reads go
 * through the asynchronous get of each Persistent. Operations that need both the list and the id
 * set start both loads at once and let a ProcessOnLoadAll do the real work only after the second
 * result arrives. markDelivered and markUndelivered read, change and write back the whole id set.
 */
package com.squareup.user;

import com.google.inject.TypeLiteral;
import com.squareup.persistent.AsyncCallback;
import com.squareup.persistent.Persistent;
import com.squareup.persistent.PersistentFileFactory;
import com.squareup.persistent.StringFile;
import com.squareup.server.AccountRefresh;
import com.squareup.server.User;
import com.squareup.server.account.AccountStatusResponse;
import com.squareup.server.account.Notification;
import com.squareup.settings.JsonSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Notifier implements AccountRefresh {

    public static final String DISPLAYED_ID_FILE_NAME = "displayed-notifications";
    public static final String NOTIFICATION_FILE_NAME = "notifications";

    /**
     * Stamped onto notifications as they are stored and compared against them when choosing what
     * to display. forUser sets it; it stays 0 when a Notifier is built directly.
     */
    int versionCode;

    private final Persistent<Set<String>> deliveredIdSetting;
    private final Persistent<List<Notification>> notificationSetting;

    Notifier(User user) {
        this(createIdSetting(user), createNotificationSetting(user));
    }

    /**
     * Takes the two stores as given, so any Persistent can be passed in; the User constructor
     * builds file-backed JSON stores.
     */
    Notifier(Persistent<Set<String>> deliveredIdSetting,
             Persistent<List<Notification>> notificationSetting) {
        this.deliveredIdSetting = deliveredIdSetting;
        this.notificationSetting = notificationSetting;
    }

    public void markDelivered(final String deliveryId, final AsyncCallback<String> callback) {
        loadDeliveredIds(new AsyncCallback<Set<String>>() {
            @Override public void onSuccess(Set<String> displayedIds) {
                // A missing file is treated as an empty set, so the first mark still writes a set.
                if (displayedIds == null) {
                    displayedIds = new HashSet<>();
                }
                displayedIds.add(deliveryId);
                // Null when the caller passed no callback, in which case the write reports
                // nothing.
                AsyncCallback idCallback = getIdCallback(deliveryId, callback);
                deliveredIdSetting.set(displayedIds, idCallback);
            }

            // A load failure skips the write and is passed to the caller, if there is one.
            @Override public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void markUndelivered(final String deliveryId, final AsyncCallback<String> callback) {
        loadDeliveredIds(new AsyncCallback<Set<String>>() {
            @Override public void onSuccess(Set<String> displayedIds) {
                if (displayedIds == null) {
                    displayedIds = new HashSet<>();
                }
                // Removing an id that is absent still rewrites the set and reports success.
                displayedIds.remove(deliveryId);
                AsyncCallback idCallback = getIdCallback(deliveryId, callback);
                deliveredIdSetting.set(displayedIds, idCallback);
            }

            @Override public void onError(Throwable e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    public void getNotificationsForDisplay(final AsyncCallback<List<Notification>> callback) {
        // Runs only once both the notification list and the delivered ids have loaded, whichever
        // arrives last.
        final ProcessOnLoadAll process = new ProcessOnLoadAll() {
            @Override
            protected void process(Set<String> displayedIds, List<Notification> notifications) {
                List<Notification> displayNotifications = new ArrayList<Notification>();
                // Example with versionCode 7: a non-lock-out notification of version 6 is skipped,
                // a version 7 one whose id is in the set is skipped, and a version 7 one not yet
                // delivered is shown.
                for (Notification notification : notifications) {
                    // Lock-out notifications always show; others only for the current version
                    // and only if not yet delivered
                    if (!notification.isLockOut() && (notification.getVersion() != versionCode
                            || displayedIds.contains(notification.getDeliveryId()))) {
                        continue;
                    }
                    displayNotifications.add(notification);
                }
                // Called once for each process run, with a new list that may be empty.
                callback.onSuccess(displayNotifications);
            }
        };
        // Always load asynchronously
        loadNotifications(new AsyncCallback<List<Notification>>() {
            @Override public void onSuccess(List<Notification> notifications) {
                if (notifications == null) {
                    notifications = new ArrayList<Notification>();
                }
                // Hands the list over; processing waits until the id set is also in.
                process.setNotifications(notifications);
            }

            // If either load fails the error goes to the caller, and process then never runs
            // because its other input stays unset.
            @Override public void onError(Throwable e) {
                callback.onError(e);
            }
        });
        loadDeliveredIds(new AsyncCallback<Set<String>>() {
            @Override public void onSuccess(Set<String> displayedIds) {
                if (displayedIds == null) {
                    displayedIds = new HashSet<String>();
                }
                process.setPreviouslySeen(displayedIds);
            }

            @Override public void onError(Throwable e) {
                callback.onError(e);
            }
        });
    }

    public void flushDeliveredIds() {
        // Keeps only the ids that still match a stored notification, so the id file drops entries
        // for notifications the server no longer sends.
        final ProcessOnLoadAll process = new ProcessOnLoadAll() {
            @Override
            protected void process(Set<String> displayedIds, List<Notification> notifications) {
                Set<String> activeIds = new HashSet<String>();
                for (Notification notification : notifications) {
                    activeIds.add(notification.getDeliveryId());
                }
                // Example: ids {a, b, c} with notifications a and c leave {a, c}, which is written
                // back.
                displayedIds.retainAll(activeIds);
                deliveredIdSetting.set(displayedIds, null);
            }
        };
        // Always load asynchronously
        loadNotifications(new AsyncCallback<List<Notification>>() {
            @Override public void onSuccess(List<Notification> notifications) {
                if (notifications == null) {
                    notifications = new ArrayList<Notification>();
                }
                process.setNotifications(notifications);
            }

            // Failures are dropped here and in the id load below: no pruning happens and nothing
            // is reported.
            @Override public void onError(Throwable e) {
            }
        });
        loadDeliveredIds(new AsyncCallback<Set<String>>() {
            @Override public void onSuccess(Set<String> displayedIds) {
                if (displayedIds == null) {
                    displayedIds = new HashSet<String>();
                }
                process.setPreviouslySeen(displayedIds);
            }

            @Override public void onError(Throwable e) {
            }
        });
    }

    public boolean isDelivered(Notification notification) {
        // Blocking read, unlike the other queries; a missing file counts as no ids delivered.
        Set<String> allDeliveredIds = loadDeliveredIdsSync();
        return allDeliveredIds.contains(notification.getDeliveryId());
    }

    void loadNotifications(AsyncCallback<List<Notification>> callback) {
        notificationSetting.get(callback);
    }

    void loadDeliveredIds(AsyncCallback<Set<String>> callback) {
        deliveredIdSetting.get(callback);
    }

    Set<String> loadDeliveredIdsSync() {
        Set<String> displayedIds = deliveredIdSetting.getSynchronous();
        return displayedIds != null ? displayedIds : new HashSet<String>();
    }

    private void storeNotifications(List<Notification> notifications) {
        for (Notification notification : notifications) {
            // Every stored notification carries the current versionCode, so after refresh they all
            // pass the version check in getNotificationsForDisplay.
            notification.setVersion(versionCode);
        }
        notificationSetting.set(notifications, null);
    }



    //
    // React to notification changes server-side
    //
    @Override public void refresh(AccountStatusResponse response) {
        // The server's list replaces the stored list as a whole.
        Notification[] notifications = response.getNotifications();
        storeNotifications(Arrays.asList(notifications));
        // Started after the new list is handed to the store, so pruning works from the stored
        // notification list rather than from the response itself.
        flushDeliveredIds();
    }

    private IdCallback getIdCallback(String deliveryId, AsyncCallback<String> callback) {
        // Wraps the caller so the result of the set write is turned into the delivery id; a null
        // caller stays null.
        return callback != null ? new IdCallback(deliveryId, callback) : null;
    }

    private static JsonSetting<List<Notification>> createNotificationSetting(User user) {
        File notificationFile = new File(Users.getUserDirectory(user.getId()),
                NOTIFICATION_FILE_NAME);
        StringFile stringFile = PersistentFileFactory.getStringFile(notificationFile);
        // The anonymous TypeLiteral subclass captures the generic type List<Notification>, which a
        // plain class literal cannot express, for the JSON conversion.
        TypeLiteral<List<Notification>> typeLiteral = new TypeLiteral<List<Notification>>() {};
        return new JsonSetting<List<Notification>>(stringFile, typeLiteral.getType());
    }

    private static JsonSetting<Set<String>> createIdSetting(User user) {
        File idFile = new File(Users.getUserDirectory(user.getId()), DISPLAYED_ID_FILE_NAME);
        TypeLiteral<Set<String>> idTypeLiteral = new TypeLiteral<Set<String>>() {};
        StringFile idStringFile = PersistentFileFactory.getStringFile(idFile);
        return new JsonSetting<Set<String>>(idStringFile, idTypeLiteral.getType());
    }

    public static Notifier forUser(User user, final int versionCode) {
        return user.getExtension(new User.Extender<Notifier>() {
            public Class<Notifier> extensionType() {
                return Notifier.class;
            }

            public Notifier createFor(User user) {
                Notifier notifier = new Notifier(user);
                notifier.versionCode = versionCode;
                return notifier;
            }
        });
    }


    /**
     * Adapts a callback for the set write to the caller's String callback: success reports the
     * delivery id and ignores the stored set.
     */
    private static class IdCallback implements AsyncCallback<Set<String>> {
        private final AsyncCallback<String> asyncCallback;
        private final String deliveryId;

        private IdCallback(String deliveryId, AsyncCallback<String> asyncCallback) {
            this.asyncCallback = asyncCallback;
            this.deliveryId = deliveryId;
        }

        @Override public void onSuccess(Set<String> ignore) {
            asyncCallback.onSuccess(deliveryId);
        }

        @Override public void onError(Throwable e) {
            asyncCallback.onError(e);
        }
    }

    /**
     * Gathers the results of two parallel loads. Each setter stores its value and calls process
     * once the other value is present too. A setter called again after both are set runs process
     * again.
     */
    public static abstract class ProcessOnLoadAll {

        private List<Notification> notifications;
        private Set<String> previouslySeen;

        public void setPreviouslySeen(Set<String> previouslySeen) {
            this.previouslySeen = previouslySeen;
            if (notifications != null) {
                process(previouslySeen, notifications);
            }
        }

        public void setNotifications(List<Notification> notifications) {
            this.notifications = notifications;
            if (previouslySeen != null) {
                process(previouslySeen, notifications);
            }
        }

        protected abstract void process(Set<String> previouslySeen, List<Notification>
                notifications);
    }
}
