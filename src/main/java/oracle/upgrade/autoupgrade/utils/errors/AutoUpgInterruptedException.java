package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;

/**
 * Raised when the thread of a job is interrupted while it waits for its work. It reports as
 * {@link UPG1405} (the database job was interrupted).
 */
@SkipExceptionMsg
public class AutoUpgInterruptedException extends AutoUpgAbortException
{
    private static final long serialVersionUID = -1873207726183005539L;

    public AutoUpgInterruptedException(InterruptedException cause)
    {
        super(cause);
    }

    @Override
    protected String getErrorBase()
    {
        return "UPG1405";
    }
}
