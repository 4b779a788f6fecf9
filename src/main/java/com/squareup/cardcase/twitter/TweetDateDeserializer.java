/*
 * Converts a tweet's date string into a Date for Gson, with one instance per date pattern, because
 * the timeline and search endpoints use different layouts.
 */
package com.squareup.cardcase.twitter;

import com.squareup.logging.SquareLog;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

public class TweetDateDeserializer implements JsonDeserializer<Date> {
  static final String TWEET_DATE_TIMELINE_FORMAT = "EEE MMM d HH:mm:ss Z yyyy";
  /**
   * Unlike the timeline pattern, the search pattern puts a comma after the day name and the year
   * before the time.
   */
  static final String TWEET_DATE_SEARCH_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";
  private final SimpleDateFormat simpleDateFormat;

  public TweetDateDeserializer(String dateFormat) {
    // SimpleDateFormat is not thread-safe, and each deserializer owns one. Day and month names are
    // parsed in English, as the feed sends them.
    simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.US);
  }

  @Override
  public Date deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    Date d;
    try {
      d = simpleDateFormat.parse(jsonElement.getAsString());
    } catch (ParseException e) {
      SquareLog.warning("Failed to parse tweet date!");
      // An unparsable date becomes null instead of failing the whole response; TweetListItem skips
      // the time display when getCreatedAt is null.
      d = null;
    }

    return d;
  }
}
