/*
 * Holds one run of fixups that setup found equal under the comparator; they execute together as a
 * serial or parallel batch. The list is kept by reference, not copied.
 */
package oracle.upgrade.commons.dbinspector.orchestration.exec.fixups;

import java.util.List;

import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.FixUpTrigger;

class FixupBatch<STAGE extends Enum<STAGE> & StageMethods, 
                 CONTEXT extends Enum<CONTEXT>,
                 JOB extends CommonJob<STAGE, CONTEXT, JOB>> {
  
  private final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixups;

  FixupBatch(final List<FixUpTrigger<STAGE, CONTEXT, JOB>> fixups) {
    this.fixups = fixups;
  }

  List<FixUpTrigger<STAGE, CONTEXT, JOB>> getFixups() {
    return fixups;
  }

}
