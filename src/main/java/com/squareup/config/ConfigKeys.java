/*
 * Creates runtime instances of the ConfigValue binding annotation, so a module can bind a key by a
 * path string and match fields annotated with that same string. ConfigValueImpl supplies the
 * member value, annotationType, and the equals and hashCode that annotation instances are compared
 * by.
 */
package com.squareup.config;

import java.io.Serializable;
import java.lang.annotation.Annotation;

/** Makes {@link ConfigValue} instances for bindings, as Guice's {@code Names.named} does. */
public final class ConfigKeys {
  private ConfigKeys() {
  }

  /** Returns a {@link ConfigValue} equal to {@code @ConfigValue(path)}. */
  public static ConfigValue forPath(String path) {
    return new ConfigValueImpl(path);
  }

  /**
   * Follows the {@link Annotation} contract for equals and hashCode, so a binding made with it
   * matches an injection point annotated with the same path.
   */
  private static class ConfigValueImpl implements ConfigValue, Serializable {
    private static final long serialVersionUID = 0L;

    private final String value;

    ConfigValueImpl(String value) {
      // value has to be non-null, since hashCode and equals dereference it.
      this.value = value;
    }

    @Override public String value() {
      return value;
    }

    @Override public Class<? extends Annotation> annotationType() {
      return ConfigValue.class;
    }

    @Override public int hashCode() {
      // As Annotation.hashCode defines it: 127 times the member name's hash, xor the value's hash.
      return (127 * "value".hashCode()) ^ value.hashCode();
    }

    @Override public boolean equals(Object o) {
      // Compares by path with any ConfigValue, including instances the JVM creates for real
      // annotations.
      return o instanceof ConfigValue && value.equals(((ConfigValue) o).value());
    }

    @Override public String toString() {
      return "@" + ConfigValue.class.getName() + "(value=" + value + ")";
    }
  }
}
