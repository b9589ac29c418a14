package oracle.upgrade.autoupgrade.utils.errors;

import oracle.commons.annotations.SkipExceptionMsg;
import oracle.commons.utils.errors.Action;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.Status;

/**
 * Base of the coded errors of the upgrade utility (UPG-nnnn, CON-nnnn).
 *
 * Besides the error name, key and replacements computed by {@link CommonException}, an
 * upgrade error carries a status (reason, info, error message, cause, action) that the
 * dispatcher and the progress manager fill in while the error travels up and that ends in
 * the job's status report. The action of the status follows {@link #getAction()}, so the
 * errors that ask for a rerun ({@link AutoUpgRerunException}) are reported as such.
 */
@SkipExceptionMsg
public abstract class AutoUpgException extends CommonException
{
    private static final long serialVersionUID = 4117326610948204385L;

    // Mutable copy of the status, the parent keeps an immutable one
    private Status auStatus;

    protected AutoUpgException()
    {
        this(null, null, null);
    }

    protected AutoUpgException(String customMsg)
    {
        this(null, null, customMsg);
    }

    protected AutoUpgException(Throwable cause)
    {
        this(cause, null, (cause != null) ? cause.getMessage() : null);
    }

    protected AutoUpgException(Throwable cause, Object[] values, String customMsg)
    {
        super(cause, values, customMsg, e -> new Status(e).setAction(e.getAction()));
        auStatus = status;
    }

    /**
     * Builds an upgrade error out of any other coded error keeping its name, message and status.
     *
     * @param e the coded error to convert
     */
    protected AutoUpgException(CommonException e)
    {
        super(e);
        auStatus = status;
    }

    /**
     * Turns a coded error of the shared packages into an upgrade error so that it can
     * go through the upgrade dispatcher. An upgrade error is returned as it is.
     *
     * @param e the coded error
     * @return the upgrade error carrying the same error name, message and action
     */
    public static AutoUpgException convertToUpgrade(CommonException e)
    {
        if (e instanceof AutoUpgException)
        {
            return (AutoUpgException) e;
        }
        return new ConvertedException(e);
    }

    /**
     * @param useEnglish true for the English text, false for the text of the current language
     * @return the cause of the error with its replacements, as shown to the user
     */
    public String getAUCause(boolean useEnglish)
    {
        return getCustomCause(useEnglish);
    }

    @Override
    public String getMessage()
    {
        return "AutoUpgException [" + getError() + "#" + getCustomMsg() + "]";
    }

    public Status getStatus()
    {
        return auStatus;
    }

    public String getStatusReason()
    {
        return auStatus.getReason();
    }

    public String getStatusInfo()
    {
        return auStatus.getInfo();
    }

    public String getStatusErrorMsg()
    {
        return auStatus.getErrorMsg();
    }

    public String getStatusCause()
    {
        return auStatus.getCause();
    }

    public Action getStatusAction()
    {
        return auStatus.getAction();
    }

    public boolean isStatusExecutionError()
    {
        return auStatus.isExecutionError();
    }

    public AutoUpgException setStatusReason(String reason)
    {
        auStatus = auStatus.setReason(reason);
        return this;
    }

    public AutoUpgException setStatusInfo(String info)
    {
        auStatus = auStatus.setInfo(info);
        return this;
    }

    public AutoUpgException setStatusErrorMsg(String errorMsg)
    {
        auStatus = auStatus.setErrorMsg(errorMsg);
        return this;
    }

    public AutoUpgException setStatusCause(String cause)
    {
        auStatus = auStatus.setCause(cause);
        return this;
    }

    /**
     * Upgrade error standing for a coded error of the shared packages.
     */
    @SkipExceptionMsg
    private static final class ConvertedException extends AutoUpgException
    {
        private static final long serialVersionUID = -2170533405127337163L;

        private final Action action;

        private ConvertedException(CommonException e)
        {
            super(e);
            action = e.getAction();
        }

        @Override
        public Action getAction()
        {
            return action;
        }
    }
}
