package oracle.patch.pojo;

public enum GoldImage {

    /**
     * Gold Image must be used
     */
    YES,

    /**
     * Patching must be done using normal installation archive (if applicable)
     */
    NO,

    /**
     * Gold Image must be used unless we need a patch (in progress, unsupported etc.)
     * not available in it
     */
    AUTO,

    /**
     * Fetch the latest version of Gold Image for currently supported or desired
     * version and apply it using rootless feature
     */
    ALL;

    /**
     * Convenience method
     * @return true if constant is different from NO
     */
    public boolean isNotNo() {
        return this != NO;
    }
}
