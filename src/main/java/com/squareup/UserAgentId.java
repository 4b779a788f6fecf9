package com.squareup;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Used to identify the user-agent String required by HTTP. */
@BindingAnnotation @Retention(RetentionPolicy.RUNTIME) public @interface UserAgentId {
}
