/*
 * One runnable user action; execute performs it and signals failure with CommonException.
 */
package oracle.upgrade.autoupgrade.utils.schema.actions;

import oracle.commons.utils.errors.CommonException;

interface Executable
{

  void execute() throws CommonException;

}
