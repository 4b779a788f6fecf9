package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Disable SSL warnings.
 */
@BindingAnnotation @Retention(RetentionPolicy.RUNTIME) public @interface DisableSslWarnings {
}
