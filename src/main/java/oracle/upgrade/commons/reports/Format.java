package oracle.upgrade.commons.reports;

/**
 * The enumeration of all available format types.
 *
 */
public enum Format {

    /**
     * XML Format
     */
    XML,
    /**
     * Text Format
     */
    TEXT,
    /**
     * HTML Format
     */
    HTML,
    /**
     * CHECKS.Log Format
     */
    LOG,
    /**
     * Fixup configuration format (fixups.cfg)
     */
    CFG
}
