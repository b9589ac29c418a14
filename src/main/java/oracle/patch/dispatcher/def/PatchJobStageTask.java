/*
 * Contract for one task in a stage: run it and expose its messages and details.
 */
package oracle.patch.dispatcher.def;

import oracle.commons.utils.errors.CommonException;

public interface PatchJobStageTask 
{
	public void   executeTask  () throws CommonException ; 
	public String getMessage   () ;
	public String getENDetails () ;
	public String getDetails   () ;
}
