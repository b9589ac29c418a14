/*
 * Base of the coded upgrade errors whose action is fixed to RERUN. Each constructor passes its
 * arguments unchanged to the matching AutoUpgException constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.utils.errors.Action;

/**
 * Upgrade errors after which the dispatcher may run the job again from the failed stage.
 */
@SkipExceptionMsg
public abstract class AutoUpgRerunException extends AutoUpgException
{
    private static final long serialVersionUID = 6623349129930514071L;

    protected AutoUpgRerunException()
    {
        super();
    }

    protected AutoUpgRerunException(String customMsg)
    {
        super(customMsg);
    }

    /**
     * With only a cause, the base uses the cause's message as the custom message, or null when the
     * cause is null.
     */
    protected AutoUpgRerunException(Throwable cause)
    {
        super(cause);
    }

    protected AutoUpgRerunException(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg);
    }

    @Override
    public Action getAction()
    {
        return Action.RERUN;
    }
}
