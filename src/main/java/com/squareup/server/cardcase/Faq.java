/*
 * An immutable pair of a FAQ entry's title and URL, either of which may be null.
 */
package com.squareup.server.cardcase;

import java.io.Serializable;

/** One FAQ entry: the title shown in the list and the URL opened in the browser. */
public class Faq implements Serializable {
  private static final long serialVersionUID = 0L;

  private final String title;
  private final String url;

  /**
   * Leaves both fields null, for construction by reflection.
   */
  @SuppressWarnings("UnusedDeclaration")
  private Faq() {
    this(null, null);
  }

  public Faq(String title, String url) {
    this.title = title;
    this.url = url;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}
