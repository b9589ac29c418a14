/*
 * Contract for running a set of checks and returning their results keyed by string; as a
 * Stoppable, a run in progress can be halted.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.checks;

import java.util.List;
import java.util.Map;

import oracle.commons.pojo.StageMethods;
import oracle.commonx.processes.Stoppable;
import oracle.upgrade.commons.pojos.CheckResult;

public interface IChecksExecFactory<STAGE extends Enum<STAGE> & StageMethods> extends Stoppable {

  Map<String, List<CheckResult<STAGE>>>  execute() throws InterruptedException;    
  
}
