/*
 * Guice binding annotation, retained at runtime so injection points can select gzip-qualified
 * bindings.
 */
package com.squareup.http;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface GzipBinding {
}
