/*
 * Holds a list of tabs in the field entities. getTabs replaces a null list with an empty one, so
 * callers can iterate without a null check.
 */
package com.squareup.server.cardcase;

import com.squareup.server.SimpleResponse;

import java.util.Collections;
import java.util.List;

/**
 * Trivial JSON &lt;=&gt; list of tab models.
 */
public class TabList extends SimpleResponse {
  private final List<Tab> entities;

  @SuppressWarnings("UnusedDeclaration")
  private TabList() {
    this(null);
  }

  public TabList(List<Tab> tabs) {
    // Keeps the caller's list itself rather than a copy.
    this.entities = tabs;
  }

  public List<Tab> getTabs() {
    return entities != null ? entities : Collections.<Tab>emptyList();
  }
}
