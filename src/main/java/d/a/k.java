/*
 * Declares a documented annotation kept at runtime that carries h and d_2 with
 * ElementType.PARAMETER.
 */
package d.a;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@h
@d.a.v.d_2(ElementType.PARAMETER)
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface k {}
