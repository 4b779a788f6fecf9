/*
 * Holds several QueryParam entries for one method, since QueryParam is not marked repeatable.
 */
package retrofit.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface QueryParams {
    QueryParam[] value() ;
}
