package oracle.upgrade.autoupgrade.postupgrade;

/**
 * Common definitions of the post upgrade actions
 */
public final class PostActions
{
    private PostActions()
    {
    }

    /**
     * Status of a post upgrade step. The names are also message keys.
     */
    public enum PostStatus
    {
        PENDING,
        SUCCESS,
        FAILURE
    }
}
