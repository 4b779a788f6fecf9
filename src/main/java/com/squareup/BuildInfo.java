/*
 * Holds a build identifier and build timestamp, either given directly or read once from the
 * bundled build.properties asset, whose build.id and build.time keys fill the two fields.
 */
package com.squareup;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public class BuildInfo {
  private final String buildId;
  private final Date buildTime;

  /**
   * Any read or parse failure is rethrown as a RuntimeException, so construction either yields
   * both values or fails.
   */
  public BuildInfo(Context context) {
    AssetManager assets = context.getAssets();
    try {
      InputStream in = assets.open("build.properties");
      try {
        Properties props = new Properties();
        props.load(in);
        this.buildId = props.getProperty("build.id");
        // The 'Z' in the pattern is a literal, so the GMT zone must be set explicitly for the time
        // to be read as UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.buildTime = sdf.parse(props.getProperty("build.time"));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new RuntimeException("Unable to load build.properties", e);
    } catch (ParseException e) {
      throw new RuntimeException("Unable to parse build date", e);
    }
  }

  public BuildInfo(String buildId, Date buildTime) {
    this.buildId = buildId;
    this.buildTime = buildTime;
  }

  public String getBuildId() {
    return buildId;
  }

  public Date getBuildTime() {
    return buildTime;
  }
}
