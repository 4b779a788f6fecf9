/*
 * Guice binding annotation, retained at runtime, for telling same-typed bindings apart.
 */
package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface Photos {}
