/*
 * Runtime-retained Guice binding annotation qualifying injected values, such as the data directory
 * File.
 */
package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation @Retention(RetentionPolicy.RUNTIME) public @interface Data {
}
