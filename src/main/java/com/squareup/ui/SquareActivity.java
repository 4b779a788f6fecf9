/*
 * Base activity for the app's screens. onCreate injects dependencies, may finish at once when a
 * session is required but absent, and resets the lifecycle plugins. The inputEnabled flag gates
 * touch input: onResume, onPause, startActivity and enableInput/disableInput change it. Managed
 * dialogs, the location monitor and the plugins receive lifecycle calls from the matching
 * callbacks. The image flow runs from requestImage to the camera or the gallery, then through
 * onActivityResult and an asynchronous resize, and ends in imageChosen and imageProcessing(false).
 */
package com.squareup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.google.inject.Inject;
import com.squareup.AnalyticsService;
import com.squareup.Authenticator;
import com.squareup.CoreIds;
import com.squareup.DeviceQuirks;
import com.squareup.DevNotifier;
import com.squareup.Intents;
import com.squareup.KeyEventAnalytics;
import com.squareup.MediaButtonDisabler;
import com.squareup.SquareApplication;
import com.squareup.SquarePhotoStore;
import com.squareup.common.BitmapLoader;
import com.squareup.core.R;
import com.squareup.core.location.monitors.ContinuousLocationMonitor;
import com.squareup.core.location.monitors.LocationInterval;
import com.squareup.health.HealthMonitor;
import com.squareup.holocompat.HoloAlertDialog;
import com.squareup.logging.SquareLog;
import com.squareup.persistent.AsyncCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.core.MainThread;
import retrofit.io.TypedFile;

/**
 * Base activity.
 * <p/>
 * Manages display of dialogs and location monitoring and enables annotation-based
 * {@link Inject} injection.
 *
 * @see DialogFactory
 * @see ManagedDialog
 * @see ContinuousLocationMonitor
 */
public abstract class SquareActivity extends SherlockFragmentActivity implements ManagedDialogContainer,
    ContinuousLocationMonitor.Listener,
    CoreIds,
    LifecyclePluggable {
  /**
   * Converts the native heap size to whole megabytes in onDestroy, where integer division
   * truncates; for example 3,500,000 / 1,048,576 gives 3.
   */
  private static final long MEGABYTE = 1024L * 1024L;

  /**
   * Static, so each flag is shared by every instance in the process and each one-time analytics
   * event in onStart is logged at most once per process.
   */
  private static boolean loggedScreenSize = false;
  private static boolean loggedApiLevel7 = false;

  /**
   * Holds every dialog created through manage(); each one receives onResume, onPause and
   * onConfigurationChanged from this activity.
   */
  private Set<ManagedDialog> managedDialogs = new HashSet<ManagedDialog>();
  /**
   * True only between onResume and onPause; key events reach the superclass only while this is
   * set.
   */
  private boolean resumed;

  /**
   * Null unless setManagedContentViewId was given a nonzero id; it is applied in onCreate before
   * super.onCreate and again after each configuration change.
   */
  private ContentViewSwizzler contentViewSwizzler;
  /**
   * onCreate reads this, so setOrientToHardKeyboard must be called before onCreate to affect the
   * initial orientation.
   */
  private boolean orientToHardKeyboard = true;
  /**
   * Starts false, so touches are swallowed until onResume sets it.
   */
  private boolean inputEnabled;

  /**
   * The injected fields stay null until onCreate calls inject, so methods that use them, such as
   * isFilesystemIssuePresent and onStart, depend on onCreate having run.
   */
  @Inject protected AnalyticsService analytics;
  @Inject private CoreWorkflow workflow;
  @Inject private MainThread mainThread;
  @Inject private KeyEventAnalytics keyEventAnalytics;
  @Inject private DevNotifier devNotifier;
  @Inject private HomeAction homeAction;
  @Inject private HealthMonitor monitor;
  @Inject private ContinuousLocationMonitor locationMonitor;

  /**
   * Cleared in onCreate after injection, so plugins added before onCreate are dropped.
   */
  private final CompositeLifecyclePlugin lifecyclePlugins = new CompositeLifecyclePlugin();

  /**
   * When true and the authenticator reports no login, onCreate finishes the activity at once.
   */
  private final boolean requiresSessionId;

  @Inject private Authenticator authenticator;

  protected SquareActivity() {
    this(true);
  }

  protected SquareActivity(boolean requiresSessionId) {
    this.requiresSessionId = requiresSessionId;
  }

  /**
   * popBackStackImmediate returns true when it popped a fragment; only when the back stack is
   * empty does the hook run. The method is final, so subclasses customise back handling through
   * onBackPressedHook.
   */
  @Override public final void onBackPressed() {
    // Make sure we can close any fragment which is part of the FragmentManager's back stack.
    if (!getSupportFragmentManager().popBackStackImmediate()) {
      onBackPressedHook();
    }
  }

  /**
   * The default goes through the overridden finish(), which also plays the slide-out animation.
   */
  protected void onBackPressedHook() {
    finish();
  }

  @Override public void addPlugin(LifecyclePlugin plugin) {
    lifecyclePlugins.add(plugin);
  }

  /**
   * Get the analytics service which clients can use to record analytics.
   */
  public AnalyticsService getAnalytics() {
    return analytics;
  }

  /**
   * Find a view by its resource id.
   */
  public <T extends View> T findById(int resourceId) {
    //noinspection unchecked
    return (T) findViewById(resourceId);
  }

  /** Resets the activity stack to the home screen. */
  public void resetActivityStack() {
    // Returning home is skipped while the health monitor reports a filesystem issue, and only a
    // warning is logged.
    if (isFilesystemIssuePresent()) {
      SquareLog.warning("Filesystem issue present, ignoring resetActivityStack");
    } else {
      homeAction.goHome(this);
    }
  }

  /** True if we should ignore user input because there's a filesystem error */
  protected boolean isFilesystemIssuePresent() {
    return monitor.isFilesystemIssuePresent();
  }

  // Keys that are swallowed instead of being handled.
  static boolean interceptKey(int keyCode) {
    // Returning true makes onKeyDown and onKeyUp report the key as consumed, even while paused.
    switch (keyCode) {
      case KeyEvent.KEYCODE_CAMERA:
        // Disable the hardware camera key.
        return true;
      default:
        return false;
    }
  }

  /**
   * Use an injected {@link MainThread} to ensure an effect occurs on the application's main
   * thread.
   */
  public MainThread getMainThread() {
    return mainThread;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    // The orientation is requested before super.onCreate, using the current configuration's
    // keyboard mode.
    if (orientToHardKeyboard) {
      DeviceQuirks deviceQuirks = DeviceQuirks.getInstance();
      setRequestedOrientation(deviceQuirks.getKeyboardMode(getResources().getConfiguration()));
    }

    if (contentViewSwizzler != null) contentViewSwizzler.updateContentView();
    super.onCreate(savedInstanceState);

    // Injection must come before the session check, because that check uses the injected
    // authenticator.
    getSquareApplication().inject(this);
    lifecyclePlugins.clear();

    // super.onCreate has already run at this point, so a finished activity still went through
    // normal creation; only the pixel format is skipped.
    if (requiresSessionId && !authenticator.isLoggedIn()) {
      finish();
    } else {
      getWindow().setFormat(PixelFormat.RGBA_8888);
    }
  }

  /** Retrieve the global {@link SquareApplication}. */
  public SquareApplication getSquareApplication() {
    return (SquareApplication) getApplication();
  }

  /** Retrieve a ui workflow associated to this Activity. */
  @Override public CoreWorkflow getWorkflow() {
    return workflow;
  }

  /** Called when working on an asynchronous task to prevent users from providing input. */
  public void disableInput() {
    inputEnabled = false;
  }

  /** Called when an asynchronous task is complete to allow users to provide input. */
  public void enableInput() {
    inputEnabled = true;
  }

  @Override public Activity getActivity() {
    return this;
  }

  /**
   * Each call creates and registers a new dialog, so calling it twice with the same factory
   * registers two dialogs.
   */
  @Override public ManagedDialog manage(DialogFactory dialogFactory) {
    ManagedDialog managedDialog = new ManagedDialog(this, dialogFactory);
    managedDialogs.add(managedDialog);
    return managedDialog;
  }

  @Override public boolean resumed() {
    return resumed;
  }

  @Override protected void onResume() {
    super.onResume();
    // The flags are set after super.onResume. If the location check below launches
    // LocationActivity, startActivity clears inputEnabled again.
    resumed = true;
    inputEnabled = true;
    MediaButtonDisabler.register(this);

    for (ManagedDialog dialog : managedDialogs) dialog.onResume();

    // Subclasses opt in through requiresLocation(). The listener is set before start so that early
    // updates reach onLocationChanged.
    if (requiresLocation()) {
      locationMonitor.setListener(this);
      locationMonitor.start();

      if (!locationMonitor.isEnabled()) {
        // This goes through this class's startActivity, so it is skipped when a filesystem issue
        // is present.
        startActivity(new Intent(this, LocationActivity.class));
      }
    }

    lifecyclePlugins.onResume();
  }

  private String getActivityClassName() {
    return getClass().getSimpleName();
  }

  /** True if this activity needs a location actively monitored, to obtain updates from. */
  protected boolean requiresLocation() {
    return false;
  }

  @Override protected void onPause() {
    // Input is blocked before anything else is torn down, so touches that arrive during the pause
    // are ignored.
    inputEnabled = false;
    resumed = false;

    for (ManagedDialog dialog : managedDialogs) dialog.onPause();

    MediaButtonDisabler.unregister(this);

    // The listener is detached before pausing so that no callbacks reach a paused activity. The
    // interval is reset to STANDARD so that a frequent-updates request does not outlive this
    // screen.
    locationMonitor.setListener(null);
    stopFrequentLocationUpdates();
    locationMonitor.pause();

    super.onPause();

    lifecyclePlugins.onPause();
  }

  /**
   * Restarts the activity described by the given intent with a new theme, without transition
   * animations.
   *
   * @param activity The Intent used to launch the activity again.
   * @param themeRes The resource id to supply to setTheme
   */
  protected void restartWithNewTheme(Intent activity, int themeRes) {
    // The theme is applied to this instance before it finishes. The relaunch uses this class's
    // startActivity, so input is disabled and the launch is skipped when a filesystem issue is
    // present.
    setTheme(themeRes);
    overridePendingTransition(0, 0);
    finish();

    activity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(activity);

    // finish() above sets slide animations, so this call after the launch requests no transition
    // for the restart, as the NO_ANIMATION flag does.
    overridePendingTransition(0, 0);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  // LOCATION MONITORING

  @Override public void onLocationChanged(Location location) {
  }

  @Override public void onLocationProviderStatusChanged() {
  }

  /** Best last known location, or null if there is no location monitor. */
  public Location getLocation() {
    // The monitor is null before injection, so this guard lets the method run at any point in the
    // lifecycle.
    return locationMonitor == null ? null : locationMonitor.getBestLastKnownLocation();
  }

  /** Ask the location monitor for frequent location updates. */
  protected void requestFrequentLocationUpdates() {
    locationMonitor.setInterval(LocationInterval.FREQUENT);
  }

  /** Cancel a prior request for frequent location updates. */
  protected void stopFrequentLocationUpdates() {
    locationMonitor.setInterval(LocationInterval.STANDARD);
  }

  /** Show the Android location settings, or the general settings if those are unavailable. */
  protected void showLocationSettings() {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // Some devices have no location settings screen, so the general settings screen is opened
    // instead.
    if (!Intents.isIntentAvailable(intent, this)) {
      intent = new Intent(Settings.ACTION_SETTINGS);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    startActivity(intent);
  }

  /**
   * Swallows touch events while input is disabled.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent ev) {
    if (!inputEnabled) SquareLog.debug("Ignoring event!");
    // When input is disabled this returns true (event consumed) without dispatching; otherwise it
    // returns the superclass's result.
    return !inputEnabled || super.dispatchTouchEvent(ev);
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The orientation is recomputed from newConfig rather than from getResources(), which may not
    // yet reflect the change.
    if (orientToHardKeyboard) {
      DeviceQuirks deviceQuirks = DeviceQuirks.getInstance();
      setRequestedOrientation(deviceQuirks.getKeyboardMode(newConfig));
    }

    for (ManagedDialog dialog : managedDialogs) {
      dialog.onConfigurationChanged();
    }

    // The managed content view is re-applied after the dialogs are updated, so a
    // configuration-specific layout can take effect.
    if (contentViewSwizzler != null) contentViewSwizzler.updateContentView();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    lifecyclePlugins.onWindowFocusChanged(hasFocus);
  }

  @Override public void startActivity(Intent intent) {
    // Input is disabled even when the launch is skipped; it comes back on the next onResume or
    // enableInput call.
    inputEnabled = false;
    if (isFilesystemIssuePresent()) {
      SquareLog.warning("Not starting activity, filesystem error is present");
    } else {
      super.startActivity(intent);
    }
  }

  /** Children should call this instead of startActivity for external (non-Square) Activities */
  public void startExternalActivity(Intent intent) {
    // Bypasses the filesystem check and leaves inputEnabled unchanged, unlike startActivity.
    super.startActivity(intent);
  }

  @Override protected void onStart() {
    super.onStart();
    analytics.start(this);

    lifecyclePlugins.onStart();

    // The flag is set before logging, so the event is attempted only once per process. The bucket
    // value is the generalised screen size and density joined with "-".
    if (!loggedScreenSize) {
      loggedScreenSize = true;
      String screenSize =
          Views.getGeneralizedScreenSize(getResources()) + "-" + Views.getGeneralizedScreenDensity(
              this);

      logAnalyticsWithBuildInfo("evt_screen_size_bucket", "bucket", screenSize);
    }

    if (!loggedApiLevel7) {
      // The flag is set whichever API level the device has, so the check runs once per process and
      // logs only when SDK_INT is exactly 7.
      loggedApiLevel7 = true;
      if (buildVersion() == 7) {
        logAnalyticsWithBuildInfo("evt_api_level_7");
      }
    }
  }

  @Override public void finish() {
    super.finish();
    // Leaving slides the new screen in from the left; the two start methods below use the opposite
    // direction for forward navigation.
    overridePendingTransition(R.anim.core_full_slide_in_left, R.anim.core_full_slide_out_right);
  }

  @Override public void startActivityForResult(Intent intent, int requestCode) {
    super.startActivityForResult(intent, requestCode);
    overridePendingTransition(R.anim.core_full_slide_in_right, R.anim.core_full_slide_out_left);
  }

  @Override public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
    super.startActivityFromFragment(fragment, intent, requestCode);
    overridePendingTransition(R.anim.core_full_slide_in_right, R.anim.core_full_slide_out_left);
  }

  /**
   * params are alternating key/value strings, and six build key/value pairs are appended. For
   * example, ("bucket", size) becomes 14 strings, and no params gives 12.
   */
  private void logAnalyticsWithBuildInfo(String event, String... params) {
    List<String> paramsList = new ArrayList<String>();
    paramsList.addAll(Arrays.asList(params));
    paramsList.addAll(
        Arrays.asList("device", Build.DEVICE, "model", Build.MODEL, "product", Build.PRODUCT,
            "brand", Build.BRAND, "manufacturer", Build.MANUFACTURER, "release",
            Build.VERSION.RELEASE));

    String[] paramsArray = new String[paramsList.size()];
    paramsArray = paramsList.toArray(paramsArray);

    analytics.log(event, paramsArray);
  }

  private static int buildVersion() {
    return Build.VERSION.SDK_INT;
  }

  @Override protected void onStop() {
    super.onStop();
    analytics.stop(this);

    lifecyclePlugins.onStop();
  }

  // Key downs are logged for analytics; intercepted keys are swallowed.

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    keyEventAnalytics.log(this, event);
    // && binds tighter than ||, so the camera key is always consumed. Other keys reach super only
    // while resumed; otherwise false is returned.
    return interceptKey(keyCode) || resumed && super.onKeyDown(keyCode, event);
  }

  @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
    return interceptKey(keyCode) || resumed && super.onKeyUp(keyCode, event);
  }

  protected void hideKeyboard() {
    Views.hideSoftKeyboard(getWindow().getDecorView());
  }

  protected boolean isLandscape() {
    return Views.isLandscape(this);
  }

  protected boolean isPortrait() {
    return Views.isPortrait(this);
  }

  protected void toast(int messageId) {
    Views.toast(this, messageId);
  }

  /**
   * Plugins write their state after the superclass has filled outState.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    lifecyclePlugins.onSaveInstanceState(outState);
  }

  @Override protected void onDestroy() {
    super.onDestroy();

    // Release drawables held by the content view hierarchy.
    nullViewDrawablesRecursive(getWindow().findViewById(android.R.id.content));

    // Only logged for debugging and does not affect behaviour.
    long trackingMem = Debug.getNativeHeapAllocatedSize() / MEGABYTE;
    SquareLog.debug("NativeHeap Memory Used: %d MB", trackingMem);

    lifecyclePlugins.onDestroy();
  }

  /**
   * Depth-first: children are cleared before their parent, and a null view ends the branch.
   */
  private static void nullViewDrawablesRecursive(View v) {
    if (v != null) {
      if (v instanceof ViewGroup) {
        ViewGroup viewGroup = (ViewGroup) v;
        for (View child : Views.getChildren(viewGroup)) {
          nullViewDrawablesRecursive(child);
        }
      }
      nullViewDrawable(v);
    }
  }

  private static void nullViewDrawable(View v) {
    if (v instanceof ImageView) {
      ImageView imageView = (ImageView) v;
      imageView.setImageDrawable(null);
    }

    // Every view loses its background; ImageViews also lose their image above.
    v.setBackgroundDrawable(null);
  }

  protected String getValue(int id) {
    // findViewById returns null for an id not in the layout, which makes getValue(TextView) throw
    // a NullPointerException.
    return getValue((TextView) findViewById(id));
  }

  protected static String getValue(TextView widget) {
    // Leading and trailing whitespace is trimmed, so a field holding only spaces yields "".
    return widget.getText().toString().trim();
  }

  /**
   * Opens the given URL in a web browser when clicked.
   */
  public class OnClickBrowserLauncher implements View.OnClickListener {
    /**
     * The URL is fixed at construction and is opened on every click.
     */
    private String url;

    public OnClickBrowserLauncher(String url) {
      this.url = url;
    }

    @Override public void onClick(View v) {
      Intents.launchBrowser(SquareActivity.this, url);
    }
  }

  // IMAGE PICKER

  private static final int VIEW_IMAGE_ACTIVITY = 1;
  /**
   * These request codes route results to the image handling in onActivityResult: 1 is the camera
   * capture and 2 is the gallery pick. Every other code goes to handleActivityResult.
   */
  private static final int BROWSE_IMAGE_ACTIVITY = 2;

  /**
   * Prefixes the dialog's analytics event names, for example "square_photo_use_camera_button".
   */
  protected String getImageBrowseAnalyticsPrefix() {
    return "square";
  }

  public static class SelectImageSourceDialog extends SquareDialogFragment {

    public SelectImageSourceDialog() {
      setCancelable(true);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
      // The dialog assumes its host activity is a SquareActivity; any other host fails this cast.
      final SquareActivity sa = (SquareActivity) getActivity();

      String analyticsPrefix = sa.getImageBrowseAnalyticsPrefix();
      return new HoloAlertDialog.Builder(sa).setTitle(R.string.photo_change)
          .setMessage(R.string.photo_change_message)
          .setPositiveButton(R.string.use_gallery, AnalyticsOnClickListener.wrapAnalytics(sa,
              analyticsPrefix + "_photo_use_gallery_button",
              new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {
                  sa.startGalleryActivity();
                  SelectImageSourceDialog.this.dismiss();
                }
              }))
          .setNeutralButton(R.string.use_camera, AnalyticsOnClickListener.wrapAnalytics(sa,
              analyticsPrefix + "_photo_use_camera_button",
              new DialogInterface.OnClickListener() {

                @Override public void onClick(DialogInterface dialog, int which) {
                  sa.startCameraActivity();
                  SelectImageSourceDialog.this.dismiss();
                }
              }))
          .setNegativeButton(R.string.cancel,
              AnalyticsOnClickListener.wrapAnalytics(sa, analyticsPrefix + "_photo_cancel_button",
                  DialogFragments.dialogClickDismisser(this)))
          .create();
    }
  }

  /**
   * The chooser dialog is shown only when some app can handle image capture; otherwise the gallery
   * opens directly.
   */
  public void requestImage() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (Intents.isIntentAvailable(intent, this)) {
      new SelectImageSourceDialog().show(getSupportFragmentManager(), "imageSourceDialog");
    } else {
      startGalleryActivity();
    }
  }

  /**
   * Final, so subclasses receive non-image results through handleActivityResult instead. Any
   * result that is not RESULT_OK for an image request shows the canceled toast.
   */
  @Override protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == VIEW_IMAGE_ACTIVITY || requestCode == BROWSE_IMAGE_ACTIVITY) {
      if (resultCode == Activity.RESULT_OK) {
        final Resources r = getResources();
        AsyncCallback<TypedFile> copyCallback = new AsyncCallback<TypedFile>() {

          @Override public void onSuccess(TypedFile tf) {
            // An empty or missing output file counts as a cancel, not an error.
            if (tf.file().isFile() && tf.length() > 0) {
              imageChosen(tf);
              if (showPhotoSavedToast()) toast(R.string.photo_saved);
              imageProcessing(false);
            } else {
              toast(R.string.photo_canceled);
              imageProcessing(false);
            }
          }

          @Override public void onError(Throwable e) {
            toast(R.string.photo_error);
            imageProcessing(false);
          }
        };
        // The camera writes to the EXTRA_OUTPUT location, so the result is read from
        // SquarePhotoStore rather than from data, which is not used on this path.
        if (requestCode == VIEW_IMAGE_ACTIVITY) {
          File photoFile = SquarePhotoStore.getPhoto(this);
          if (photoFile.isFile() && photoFile.length() > 0) {
            // imageProcessing(true) is signalled only when async work starts; every callback path
            // then signals false, and the early canceled paths never signal either.
            imageProcessing(true);
            BitmapLoader.downsampleFile(r, photoFile, 512, copyCallback);
          } else {
            toast(R.string.photo_canceled);
          }
        } else {
          // Every gallery pick is resized into this same cache path, so a later pick overwrites
          // the earlier file.
          File photoFile = new File(getCacheDir(), "square-photo.jpg");
          if (data != null && data.getData() != null) {
            imageProcessing(true);
            BitmapLoader.resizeFromUri(r, getContentResolver(), data.getData(), photoFile, 512,
                copyCallback);
          } else {
            toast(R.string.photo_canceled);
          }
        }
      } else {
        toast(R.string.photo_canceled);
      }
    } else {
      handleActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Empty by default; subclasses override it to handle their own request codes.
   */
  protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
  }

  /** True by default. Override to keep the toast saying "Photo Saved" from popping up. */
  protected boolean showPhotoSavedToast() {
    return true;
  }

  // Override these methods to be notified of image events.

  protected void imageProcessing(final boolean processing) {
  }

  protected void imageChosen(TypedFile file) {
  }

  protected void setManagedContentViewId(int contentViewId) {
    // Zero clears the swizzler. Since onCreate applies it, the id should be set before onCreate
    // for it to affect the first layout.
    if (contentViewId == 0) {
      contentViewSwizzler = null;
    } else {
      contentViewSwizzler = new ContentViewSwizzler(contentViewId, this);
    }
  }

  protected void setOrientToHardKeyboard(boolean orientToHardKeyboard) {
    this.orientToHardKeyboard = orientToHardKeyboard;
  }

  protected void startGalleryActivity() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // CATEGORY_OPENABLE restricts the pick to content that can be opened as a stream, which
    // resizeFromUri reads through the content resolver.
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    startActivityForResult(intent, BROWSE_IMAGE_ACTIVITY);
  }

  protected void startCameraActivity() {
    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    cameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // The capture is written to a fresh URI from SquarePhotoStore instead of being returned in the
    // result intent.
    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, SquarePhotoStore.newUri(this));
    startActivityForResult(cameraIntent, VIEW_IMAGE_ACTIVITY);
  }
}
