package oracle.commons.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a coded error class (e.g. {@code COM100}) and carries the english text of its cause.
 *
 * The text may hold {@code {0}}, {@code {1}}, ... place holders which are replaced by the
 * values the error was created with. The text found in the message bundle under
 * {@code <ERRORNAME>.CAUSE} takes precedence; the annotation keeps the english text beside
 * the class which raises it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AutoUpgExceptionMsg {

    /**
     * The english message of the error.
     *
     * @return message with place holders, empty when the message lives only in the bundles
     */
    String msg() default "";
}
