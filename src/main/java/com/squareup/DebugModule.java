package com.squareup;

import com.google.inject.Binder;
import com.google.inject.Module;

/**
 * A Guice {@link Module} that installs another module with an unknown
 * binding source.
 */
public class DebugModule implements Module {
  /**
   * Installs the wrapped module with "[unknown]" as the source of its bindings.
   */
  private final Module delegate;

  public DebugModule(Module delegate) {
    this.delegate = delegate;
  }

  @Override public void configure(Binder binder) {
    binder.withSource("[unknown]").install(delegate);
  }
}
