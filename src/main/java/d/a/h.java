/*
 * Declares a documented annotation kept at runtime, marked with g_2 set to UNKNOWN and with e_2.
 */
package d.a;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@g_2(when = d.a.v.g_2.UNKNOWN)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@d.a.v.e_2
public @interface h {}
