/*
 * Single-method contract for running a Windows command and returning its output.
 */
package oracle.commonx.windows.processor;

import oracle.commons.utils.errors.CommonException;

public interface ExecuteWindowsProcess {
    public String executeWindowsCmdProcess() throws CommonException;
}
