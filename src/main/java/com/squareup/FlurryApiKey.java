/*
 * Runtime-retained Guice binding annotation marking the injected analytics API key provider.
 */
package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation @Retention(RetentionPolicy.RUNTIME) public @interface FlurryApiKey {
}
