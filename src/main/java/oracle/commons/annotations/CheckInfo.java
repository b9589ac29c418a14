package oracle.commons.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a check of the database inspector: who owns it, whether it has a fixup and
 * when it was last changed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckInfo {

    /**
     * @return owner of the check
     */
    String contact();

    /**
     * @return true when the check has a fixup which can solve what it finds
     */
    boolean fixable();

    /**
     * @return date of the last change, MM/dd/yy
     */
    String lastModified();

    /**
     * @return true when the fixup of the check can run both for an upgrade in place and for a
     * database plugged into another container database
     */
    boolean isFixableBoth() default false;
}
