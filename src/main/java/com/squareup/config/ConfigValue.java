package com.squareup.config;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a value by its configuration path, e.g. {@code @ConfigValue("hoptoad")}. Use
 * {@link ConfigKeys#forPath} to bind one in a module.
 */
@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
public @interface ConfigValue {
  /** The configuration path. */
  String value();
}
