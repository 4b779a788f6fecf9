/*
 * Selects DELETE for a service method. RestAdapter finds it through the @HttpMethod
 * meta-annotation and reads value() reflectively as the path, so runtime retention is required.
 */
package retrofit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes a service method send an HTTP DELETE request. The value is the path relative to the
 * server's API URL; it may contain {name} segments, filled from the parameter annotated
 * @Named("name").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@HttpMethod(HttpMethodType.DELETE)
public @interface DELETE {
    String value();
}
