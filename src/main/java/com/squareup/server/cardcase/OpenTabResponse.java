/*
 * Reports the id of an opened tab and whether the open was a duplicate. Built through the
 * constructor, the response always counts as successful.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;

public class OpenTabResponse extends SimpleResponse {
  private final String id;
  private final boolean duplicate;

  // No-arg constructor for deserialization
  @SuppressWarnings("UnusedDeclaration")
  private OpenTabResponse() {
    // Null id and a non-duplicate flag until deserialization fills them.
    this(null, false);
  }

  public OpenTabResponse(String tabId, boolean duplicate) {
    super(true);
    this.id = tabId;
    this.duplicate = duplicate;
  }

  public String getTabId() {
    return id;
  }

  public boolean isDuplicate() {
    return duplicate;
  }
}
