package oracle.patch.pojo;

public enum IgnoreOpatchConflict
{
    /**
     * Fastest but not recommended
     */
    ERROR,

    /**
     * Preserves work done by previous patching sessions
     */
    SKIP_ALL,

    /**
     * Preserves work done by current patching session
     */
    KEEP_FIRST
}
