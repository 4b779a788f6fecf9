/*
 * Guice binding annotation, kept at runtime, that tells apart bindings of one type.
 */
package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface MapsApiKey {}
