/*
 * Collects patch command-line options from static fields through a values() method; the class is
 * never instantiated.
 */
package oracle.patch.config;

import oracle.commons.config.CliOption;
import oracle.commons.helpers.Utilities;

public class PatchCliOption extends CliOption {
    PatchCliOption() {
        super("");
        // Any construction attempt fails right after the super call.
        throw new IllegalStateException();
    }

    public static CliOption[] values() {
        return Utilities.getStaticFields(PatchCliOption.class, CliOption.class, CliOption[]::new);
    }
}
