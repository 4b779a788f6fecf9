/*
 * Runtime-retained Guice binding annotation that qualifies an open-tabs binding.
 */
package com.squareup.tab;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@BindingAnnotation
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenTabs {
}
