/*
 * A runtime-visible annotation that holds an HttpMethodType; it can go on methods or on other
 * annotations, so it also works as a meta-annotation.
 */
package retrofit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface HttpMethod {
    HttpMethodType value();
}
