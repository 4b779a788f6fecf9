/*
 * Stores geofences and their active state in a private SharedPreferences file and keeps both
 * mirrored in HashSets. The constructor loads the sets. Each mutator then updates the sets and
 * writes JSON through one shared editor, and commit stamps COMMIT_KEY with the current time. The
 * change listener reloads the sets when some other writer's stamp differs from lastCommitTime.
 * Active state is stored only as a JSON array of item ids and is rebuilt by matching those ids
 * against the stored fences.
 */
package com.squareup.core.location.geofences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.squareup.core.location.GeoLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofences that are in shared preferences.
 * All commits are synchronous - don't call this from the UI side.
 */
public class SharedPrefGeofences implements Geofences {

  private static final String COMMIT_KEY = "lastUpdated";
  private static final String ACTIVE_KEY = "active";
  private static final String SET_GEOFENCE_BEFORE_KEY = "initial";
  private static final String GEOFENCES_SHARED_PREF = "geofences";
  private static final String GEOFENCES_KEY = "geofences";

  private HashSet<GeofenceItem> fences;
  private HashSet<GeofenceItem> activeFences;
  private final SharedPreferences preferences;
  private final SharedPreferences.Editor editor;
  private final SharedPreferences.OnSharedPreferenceChangeListener changeListener;
  /**
   * Volatile so that the listener sees the latest stamp even when a commit happened on another
   * thread.
   */
  private volatile long lastCommitTime;

  /**
   * Create a geofences instance using the provided shared preferences context.
   */
  public SharedPrefGeofences(Context context) {
    this.preferences = context.getSharedPreferences(GEOFENCES_SHARED_PREF, Context.MODE_PRIVATE);
    // SharedPreferences holds this listener only weakly, so this instance keeps a strong
    // reference to it in a field.
    this.changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a write of COMMIT_KEY triggers a reload. Every commit() writes it, so other
        // instances sharing this file reload after any change; this instance skips its own write.
        if (key.equals(COMMIT_KEY) && sharedPreferences.getLong(COMMIT_KEY, 0) != lastCommitTime) {
          GeoLogger.log("Fences detected a change, invalidating.");
          invalidate();
        }
      }
    };
    this.preferences.registerOnSharedPreferenceChangeListener(changeListener);
    // A single editor is reused for every write, so any value put but not yet committed is written
    // by whichever commit comes next.
    this.editor = this.preferences.edit();
    // Must come after preferences is assigned, because both builders read from it.
    invalidate();
  }

  void invalidate() {
    // Fences must be rebuilt first, because buildActiveFences matches ids against getGeofences().
    // Both sets are replaced with new objects, so a set a caller got earlier goes stale.
    this.fences = buildGeofences();
    this.activeFences = buildActiveFences();
  }

  @Override
  public boolean hasSetGeofencesBefore() {
    return preferences.getBoolean(SET_GEOFENCE_BEFORE_KEY, false);
  }

  @Override
  public void clearSetGeofencesBefore() {
    setShownGeofencesBefore(false);
  }

  @Override
  public void setShownGeofencesBefore(boolean value) {
    // Commits straight away without stamping COMMIT_KEY, so other instances do not reload on this
    // change; any other pending puts on the shared editor are written as well.
    editor.putBoolean(SET_GEOFENCE_BEFORE_KEY, value).commit();
  }

  @Override
  public void clearGeofences() {
    GeoLogger.log("Clearing all Geofences");
    fences.clear();
    activeFences.clear();
    editor.putString(GEOFENCES_KEY, new JSONArray().toString());
    // An empty string is not a JSON array, so on the next load getActiveIds falls into its catch
    // and returns an empty set.
    editor.putString(ACTIVE_KEY, "");
    commit();
  }

  @Override
  public HashSet<GeofenceItem> getGeofences() {
    return fences;
  }

  @Override
  public boolean isEmpty() {
    return fences.isEmpty();
  }

  @Override
  public boolean isEnabled(GeofenceItem geofenceItem) {
    return fences.contains(geofenceItem);
  }

  @Override
  public boolean isEnabled(String itemId) {
    for (GeofenceItem geofence : fences) {
      if (geofence.getItemId().equals(itemId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void geofencesChanged(Collection<GeofenceItem> updatedGeofences) {
    GeoLogger.log("Geofences updated: activeSize: %d, %s", activeFences.size(), updatedGeofences);
    fences.clear();
    fences.addAll(updatedGeofences);
    // Matching is by itemId, so a fence stays active if the update has a fence with the same id.
    activeFences.retainAll(updatedGeofences);
    updatePrefs();
  }

  @Override
  public void addGeofence(GeofenceItem geofenceItem) {
    // If a fence with the same id is already stored, add returns false and nothing is written,
    // including the flag.
    if (fences.add(geofenceItem)) {
      activeFences.add(geofenceItem);
      // This is only staged here; the commit inside updatePrefs writes it.
      editor.putBoolean(SET_GEOFENCE_BEFORE_KEY, true);
      updatePrefs();
    }
  }

  @Override
  public void removeGeofence(GeofenceItem geofenceItem) {
    if (fences.remove(geofenceItem)) {
      activeFences.remove(geofenceItem);
      updatePrefs();
    }
  }

  @Override
  public void removeGeofence(String merchantId) {
    Iterator<GeofenceItem> iterator = fences.iterator();
    while (iterator.hasNext()) {
      GeofenceItem geofence = iterator.next();
      if (geofence.getItemId().equals(merchantId)) {
        iterator.remove();
        activeFences.remove(geofence);
        updatePrefs();
        return;
      }
    }
  }

  @Override
  public HashSet<GeofenceItem> getActiveGeofences() {
    return activeFences;
  }

  @Override
  public GeofenceItem getGeofence(String geofenceId) {
    for (GeofenceItem item : fences) {
      if (item.getItemId().equals(geofenceId)) {
        return item;
      }
    }
    return null;
  }

  @Override
  public void clearActiveGeofences() {
    activeFences.clear();
    updatePrefs();
  }

  @Override
  public void enteredGeofence(GeofenceItem geofenceItem) {
    if (activeFences.add(geofenceItem)) {
      // Only the active ids and the timestamp are rewritten here; the stored fence JSON is left as
      // it was.
      saveActiveIds();
      commit();
    }
  }

  @Override
  public void leftGeoFence(GeofenceItem geofenceItem) {
    if (activeFences.remove(geofenceItem)) {
      saveActiveIds();
      commit();
    }
  }

  @Override
  public boolean isInactive(GeofenceItem merchantCard) {
    return !isActive(merchantCard);
  }

  @Override
  public boolean isActive(GeofenceItem merchantCard) {
    return activeFences.contains(merchantCard);
  }

  private HashSet<GeofenceItem> buildGeofences() {
    String value = getExistingItemsValue();
    return deserialize(value);
  }

  private String getExistingItemsValue() {
    // The default "" does not parse as JSON, so on a first run deserialize logs the failure and
    // returns an empty set.
    return preferences.getString(GEOFENCES_KEY, "");
  }

  private HashSet<GeofenceItem> buildActiveFences() {
    HashSet<GeofenceItem> geofenceItems = new HashSet<GeofenceItem>();
    HashSet<String> ids = getActiveIds();
    for (GeofenceItem fenceItem : getGeofences()) {
      // Active ids that have no stored fence are dropped here.
      if (ids.contains(fenceItem.getItemId())) {
        geofenceItems.add(fenceItem);
      }
    }
    return geofenceItems;
  }

  private HashSet<String> getActiveIds() {
    HashSet<String> fenceIds = new HashSet<String>();
    String activePrefs = preferences.getString(ACTIVE_KEY, "[]");
    try {

      JSONArray json = new JSONArray(activePrefs);
      for (int i = 0, length = json.length(); i < length; i++) {
        fenceIds.add(json.getString(i));
      }
    } catch (JSONException e) {
      // If a bad element is hit partway through, the ids read before it are still returned.
      GeoLogger.log("Unable to parse json: %s", activePrefs);
    }
    return fenceIds;
  }

  private void updatePrefs() {
    saveGeofences();
    saveActiveIds();
    commit();
  }

  private void saveGeofences() {
    editor.putString(GEOFENCES_KEY, serializeGeofences(fences));
  }

  private void saveActiveIds() {
    JSONArray fencesJson = new JSONArray();
    for (GeofenceItem geofence : activeFences) {
      fencesJson.put(geofence.getItemId());
    }
    String newValue = fencesJson.toString();
    editor.putString(ACTIVE_KEY, newValue);
  }

  private void commit() {
    long now = System.currentTimeMillis();
    lastCommitTime = now;
    // putLong only stages the stamp; commit() then writes it together with everything else pending
    // on the editor, synchronously.
    editor.putLong(COMMIT_KEY, now).commit();
  }

  private static final String JSON_KEY_ID = "id";
  private static final String JSON_KEY_NAME = "name";
  private static final String JSON_KEY_LAT = "lat";
  private static final String JSON_KEY_LON = "lon";
  private static final String JSON_KEY_RADIUS = "radius";
  private static final String JSON_KEY_RADIUS_EXIT = "radius_exit";
  private static final String JSON_REFRESH_RATES = "refreshRates";
  private static final String JSON_AGE = "age";
  private static final String JSON_RATE = "rate";

  private static String serializeGeofences(Set<GeofenceItem> geofences) {
    JSONArray fencesJson = new JSONArray();
    for (GeofenceItem geofence : geofences) {
      JSONObject fence = new JSONObject();
      try {
        fence.put(JSON_KEY_ID, geofence.getItemId());
        fence.put(JSON_KEY_NAME, geofence.getName());
        fence.put(JSON_KEY_LAT, geofence.getLatitude());
        fence.put(JSON_KEY_LON, geofence.getLongitude());
        fence.put(JSON_KEY_RADIUS, geofence.getEnterRadius());
        fence.put(JSON_KEY_RADIUS_EXIT, geofence.getExitRadius());
        if (null != geofence.getCustomRefreshRates()) {
          JSONArray rates = new JSONArray();
          for (Pair<Long, Long> pair : geofence.getCustomRefreshRates()) {
            JSONObject value = new JSONObject();
            value.put(JSON_AGE, pair.first);
            value.put(JSON_RATE, pair.second);
            rates.put(value);
          }
          fence.put(JSON_REFRESH_RATES, rates);
        }
        fencesJson.put(fence);
      } catch (JSONException e) {
        // A fence that fails to convert is left out of the array, while the other fences are still
        // written.
        GeoLogger.log("Unable to convert item: %s", geofence);
      }
    }
    return fencesJson.toString();
  }

  private static HashSet<GeofenceItem> deserialize(String value) {
    HashSet<GeofenceItem> geofenceItems = new HashSet<GeofenceItem>();
    try {
      JSONArray jsonArray = new JSONArray(value);
      for (int i = 0, length = jsonArray.length(); i < length; i++) {
        JSONObject jsonFence = (JSONObject) jsonArray.get(i);

        String id = jsonFence.getString(JSON_KEY_ID);
        String name = jsonFence.getString(JSON_KEY_NAME);
        double lat = jsonFence.getDouble(JSON_KEY_LAT);
        double lon = jsonFence.getDouble(JSON_KEY_LON);
        double radius = jsonFence.getDouble(JSON_KEY_RADIUS);
        // When no exit radius was stored, it falls back to 2.5 times the enter radius; for
        // example, radius 100 gives 250.
        double radiusExit = jsonFence.has(JSON_KEY_RADIUS_EXIT) ? jsonFence.getDouble(JSON_KEY_RADIUS_EXIT) : radius * 2.5;

        List<Pair<Long, Long>> ratesList = null;

        if (jsonFence.has(JSON_REFRESH_RATES)) {
          JSONArray rates = jsonFence.getJSONArray(JSON_REFRESH_RATES);
          ratesList = new ArrayList<Pair<Long, Long>>();
          for (int c = 0; c < rates.length(); c++) {
            JSONObject pair = (JSONObject) rates.get(c);
            // Pairs are kept in their stored order, which getCustomRefreshRate scans from first to
            // last.
            ratesList.add(new Pair<Long, Long>(pair.getLong(JSON_AGE), pair.getLong(JSON_RATE)));
          }
        }

        // The constructor sets created to the current time, so a fence's age for its custom
        // refresh rate counts from when it was loaded, not from when it was first stored.
        GeofenceItem geofenceItem = new GeofenceItem(id, name, lat, lon, radius, radiusExit, ratesList);
        geofenceItems.add(geofenceItem);
      }
    } catch (JSONException e) {
      // One bad element stops the loop; fences parsed before it are kept and the rest are lost.
      GeoLogger.log("Unable to decode json: %s", value);
    }
    return geofenceItems;
  }
}
