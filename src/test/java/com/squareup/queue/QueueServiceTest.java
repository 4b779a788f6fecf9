/*
 * Drives the per-user task queue through QueueService in three cases. In the first, a profile
 * picture upload is queued beside the card sync that signing in starts. In the second, an upload
 * fails while the server is down and is retried after a restart. In the third, an upload meets an
 * expired session. Each test queues an UpdateProfileImage with queueProfileImage, then startQueue
 * runs the service from the start request the app made and waits until the service stops itself.
 * The outcome is read from Queues, QueueService.ProcessNotifier, the photo file, app.server and
 * the scheduled alarms.
 */
package com.squareup.queue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.Authenticator;
import com.squareup.SquareApplication;
import com.squareup.cardcase.App;
import com.squareup.server.User;
import com.squareup.user.Queues;
import com.squareup.user.Users;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import retrofit.io.MimeType;
import retrofit.io.TypedFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QueueServiceTest {
  /**
   * These bytes are written as the photo file and compared with what the server serves back after
   * the upload.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};

  @Rule public final App app = new App();

  @Test public void queuedUploadAndCardSyncRunInOrder() throws Exception {
    app.signIn("pat@example.com", true);
    User user = App.get(Authenticator.class).getUser();
    final Queues queues = Queues.forUser(user);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        // Waiting for the sync to be queued first is what makes the order check below meaningful.
        return queues.getTransientTasks().size() == 1; // the card sync
      }
    });
    File photo = queueProfileImage(user);
    // Starts at -1 so that a listener that never fires cannot pass for a count.
    final int[] syncsLeftAtUpload = {-1};
    queues.getTaskQueue().setListener(new SerializedQueue.Listener<Task>() {
      @Override public void onAdd(Task task) {
      }

      @Override public void onRemove() {
        // Records how many transient tasks remain at the moment the upload leaves the task queue.
        syncsLeftAtUpload[0] = queues.getTransientTasks().size();
      }
    });

    final QueueService service = startQueue();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(service).isStoppedBySelf();
      }
    });
    // A count of one means the card sync was still waiting when the upload finished, so the task
    // queue ran first.
    assertEquals(1, syncsLeftAtUpload[0]);
    assertEquals(0, queues.getTaskQueue().size());
    assertEquals(0, queues.getTransientTasks().size());
    assertNull(App.get(QueueService.ProcessNotifier.class).getLastFailedTaskClassName());
    // The photo file goes away after a successful upload; in the failing test below it is still
    // there.
    App.awaitDeleted(photo);
    assertArrayEquals(PNG, download(user.getProfileImageUrl()));
  }

  @Test public void failedTaskIsKeptRetriedAndSurvivesARestart() throws Exception {
    app.signIn("pat@example.com", true);
    User user = App.get(Authenticator.class).getUser();
    // With the server stopped, the upload cannot succeed.
    app.server.stop();
    File photo = queueProfileImage(user);
    final QueueService service = startQueue();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(service).isStoppedBySelf();
      }
    });
    assertEquals(1, Queues.forUser(user).getTaskQueue().size());
    assertTrue(photo.exists());
    assertEquals(UpdateProfileImage.class.getName(),
        App.get(QueueService.ProcessNotifier.class).getLastFailedTaskClassName());
    AlarmManager alarms =
        (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC, retry.getType());
    long inFiveMinutes = System.currentTimeMillis() + 5 * 60 * 1000L;
    // The retry alarm must fall within a minute of five minutes from now, which allows for the
    // time the test itself takes.
    assertTrue(Math.abs(retry.getTriggerAtMs() - inFiveMinutes) < 60 * 1000L);
    Intent retryIntent = shadowOf(retry.operation).getSavedIntent();
    assertEquals(QueueService.class.getName(), retryIntent.getComponent().getClassName());

    // Connectivity coming back restarts the queue too.
    Application application = RuntimeEnvironment.getApplication();
    // Earlier start requests are cleared so that only a start caused by the broadcast can satisfy
    // the wait below.
    shadowOf(application).clearStartedServices();
    Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
            NetworkInfo.State.CONNECTED));
    application.sendBroadcast(connected);
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return nextQueueStart() != null;
      }
    });

    // The app restarts over the same files, the server comes back, the retry alarm fires.
    ReflectionHelpers.setField(SquareApplication.class, application, "injector", null);
    ((SquareApplication) application).getInjector();
    app.server.start();
    User restored = App.get(Authenticator.class).getUser();
    // The signed-in user survives the rebuild with the same id.
    assertEquals(user.getId(), restored.getId());
    final QueueService restarted =
        Robolectric.buildService(QueueService.class, retryIntent).create().startCommand(0, 1).get();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(restarted).isStoppedBySelf();
      }
    });
    assertEquals(0, Queues.forUser(restored).getTaskQueue().size());
    App.awaitDeleted(photo);
    assertArrayEquals(PNG, download(user.getProfileImageUrl()));
  }

  @Test public void expiredSessionLogsOut() throws Exception {
    app.signIn("pat@example.com", true);
    User user = App.get(Authenticator.class).getUser();
    app.server.expireSessions();
    queueProfileImage(user);
    final QueueService service = startQueue();
    App.await(new Callable<Boolean>() {
      @Override public Boolean call() {
        return shadowOf(service).isStoppedBySelf();
      }
    });
    // A session that the server has expired makes the queued task sign the user out.
    assertFalse(App.get(Authenticator.class).isLoggedIn());
  }

  /** Queues a profile picture upload as signing up with a picture does. */
  private static File queueProfileImage(User user) throws Exception {
    File photos = new File(Users.getUserDirectory(user.getId()), "photos");
    // The user's photos directory may not exist yet; mkdirs creates it along with its parents.
    photos.mkdirs();
    File photo = new File(photos, "profile.png");
    FileOutputStream out = new FileOutputStream(photo);
    out.write(PNG);
    out.close();
    Queues.forUser(user).getTaskQueue()
        .add(new UpdateProfileImage(new TypedFile(photo, MimeType.PNG)));
    return photo;
  }

  /** Runs the queue service as the host does when the app asks for it. */
  private static QueueService startQueue() {
    Intent started = nextQueueStart();
    // Clearing the started services means a later nextQueueStart sees only new requests.
    shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    // startCommand(0, 1) passes no flags and start id 1.
    return Robolectric.buildService(QueueService.class, started).create().startCommand(0, 1).get();
  }

  /** The next start of the queue service that the app asked the host for, or null. */
  private static Intent nextQueueStart() {
    Application application = RuntimeEnvironment.getApplication();
    Intent started;
    do {
      // getNextStartedService consumes requests in order, so starts of other services are skipped
      // and lost.
      started = shadowOf(application).getNextStartedService();
    } while (started != null
        && !started.getComponent().getClassName().equals(QueueService.class.getName()));
    return started;
  }

  private static byte[] download(String url) throws Exception {
    InputStream in = new URL(url).openStream();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    // read returns -1 at the end of the stream, and each pass copies only the n bytes just read.
    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
    in.close();
    return bytes.toByteArray();
  }
}
