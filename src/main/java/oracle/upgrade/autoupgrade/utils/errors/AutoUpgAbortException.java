/*
 * Base of the coded upgrade errors whose action is fixed to ABORT. Each constructor passes its
 * arguments unchanged to the matching AutoUpgException constructor.
 */
package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.utils.errors.Action;

/**
 * Upgrade errors after which the job stops: the dispatcher does not rerun the stage.
 */
@SkipExceptionMsg
public abstract class AutoUpgAbortException extends AutoUpgException
{
    private static final long serialVersionUID = -5390127709474460237L;

    protected AutoUpgAbortException()
    {
        super();
    }

    protected AutoUpgAbortException(String customMsg)
    {
        super(customMsg);
    }

    protected AutoUpgAbortException(Throwable cause)
    {
        super(cause);
    }

    protected AutoUpgAbortException(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg);
    }

    /**
     * The base constructor builds the error's status from the action this returns, so subclasses
     * report ABORT unless they override it.
     */
    @Override
    public Action getAction()
    {
        return Action.ABORT;
    }
}
