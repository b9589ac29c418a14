/*
 * Describes each binary option with the file names that mark its on and off states, a deprecated
 * flag, a make target and whether it is a Windows option. The shorter constructors fill in
 * defaults for the target and the Windows flag. getMakeTarget combines the target with a wanted
 * state to build the command text, using one of two formats chosen by the Windows flag.
 */
package oracle.patch.pojo.binaryoption;

/**
 * This enum contains the definition of the various binary makefile options that
 * can be enabled/disabled through make.
 */
@SuppressWarnings("unused")
public enum BinaryOption {

    ASM("kfon.o", "kfoff.o", false),
    DM("dmwdm.o", "dmndm.o", false),
    JOX("jox.o", "joxoff.o", false),
    OLAP("xsyeolap.o", "xsnoolap.o", false),
    PART("kkpoban.o", "ksnkkpo.o", false),
    RAC("kcsm.o", "ksnkcs.o", false),
    RAT("kecwr.o", "kecnr.o", false),
    SDO("kxmwsd.o", null, false),
    UNIAUD("kzaiang.o", "kzanang.o", false),
    DNFS("libnfsodm19.so", "N/A", false),

    // deprecated
    CTX("kciwcx.o", null, true),
    DV("kzvidv.o", "kzvndv.o", true),
    OLS("kzlilbac.o", "kzlnlbac.o", true, "lbac"),
    DIST_TX("ktd.o", "ksnktd.o", true, "ddb"),
    HCC_DISABLE(null, "kdzof.o", true, null),
    IN_MEMORY(null, "kdmof.o", true, null),
    TESTING_INTERNAL(null, "kprnts.o", true, null),

    // windows-specific
    PART_WIN("oraprtop19.dll", "oraprtop19.dll.dbl", false, "partitioning", true),
    RAT_WIN("orarat19.dll", "orarat19.dll.dbl", false, "rat", true),
    OLAP_WIN("oraolapop19.dll", "oraolapop19.dll.dbl", false, "olap", true),
    UNIAUD_WIN("orauniaud19.dll", "orauniaud19.dll.dbl", false, "uniaud", true),
    DNFS_WIN("oranfsodm19.dll", "oraodm19.dll.orig", false, "dnfs", true);

    private final String optionOn;
    private final String optionOff;
    private final boolean deprecated;
    private final String makeTarget;
    private final boolean isWindows;

    BinaryOption(String optionOn, String optionOff, boolean deprecated) {
        this.optionOn = optionOn;
        this.optionOff = optionOff;
        this.deprecated = deprecated;
        // The target defaults to the lower-cased constant name, so RAC gets "rac" and DNFS gets
        // "dnfs".
        this.makeTarget = this.name().toLowerCase();
        this.isWindows = false;
    }

    BinaryOption(String optionOn, String optionOff, boolean deprecated, String makeTarget) {
        this.optionOn = optionOn;
        this.optionOff = optionOff;
        this.deprecated = deprecated;
        this.makeTarget = makeTarget;
        this.isWindows = false;
    }

    /**
     * Only the Windows constants use this form; it sets the flag true alongside an explicit
     * target.
     */
    BinaryOption(String optionOn, String optionOff, boolean deprecated, String makeTarget, boolean isWindows) {
        this.optionOn = optionOn;
        this.optionOff = optionOff;
        this.deprecated = deprecated;
        this.makeTarget = makeTarget;
        this.isWindows = isWindows;
    }

    public String getOptionOn() {
        return optionOn;
    }

    public String getOptionOff() {
        return optionOff;
    }

    /**
     * Windows options put a verb before the target, so PART_WIN with true gives "enable
     * partitioning". Other options append a suffix instead: PART with false gives "part_off", and
     * OLS with true gives "lbac_on" because its explicit target replaces the name.
     */
    public String getMakeTarget(boolean turnOn) {
        if (this.isWindows) {
            return String.format("%s %s", turnOn ? "enable" : "disable", makeTarget);
        } else {
            return String.format("%s_%s", makeTarget, turnOn ? "on" : "off");
        }
    }

    /**
     * The negated form lets callers filter with a method reference rather than a lambda.
     */
    public boolean isNotDeprecated() {
        return deprecated == false;
    }

    public boolean isWindows() {
        return isWindows;
    }

    public boolean isNotWindows() {
        return isWindows == false;
    }

}
