/*
 * Supplies the set of checks to run for one combination of configuration, stage and context types.
 */
package oracle.commons.pojo;

import java.util.Set;

import oracle.upgrade.commons.dbinspector.tools.Check;

public interface ICheckList<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>> {

  Set<Check<CONFIG, STAGE, CONTEXT, ?>> getChecks();
}
