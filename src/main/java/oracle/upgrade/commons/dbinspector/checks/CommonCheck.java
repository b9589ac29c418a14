/*
 * Base for checks driven by a CommonChecksEngine. Subclass constructors overwrite the two
 * protected fields. filterByScope passes runScope and config to the boot options to decide whether
 * the check runs. getStage translates the common stage into the job's own STAGE enum through
 * StageMapper.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.StageMapper;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;

public abstract class CommonCheck <
    CONFIG extends CommonConfig,
    STAGE extends Enum<STAGE> & StageMethods,
    CONTEXT extends Enum<CONTEXT>,
    JOB extends CommonJob<STAGE, CONTEXT, JOB>>
  extends Check<CONFIG, STAGE, CONTEXT, JOB> {
  
  protected StageMapper.CommonStage stage = StageMapper.CommonStage.PRECHECKS;
  /**
   * Defaults to ALL; a subclass narrows it, as archive_mode_on does with AUTOPATCH.
   */
  protected CommonRunScope runScope = CommonRunScope.ALL;
    
  public CommonCheck(CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
  }

  /**
   * Determines if the check should be run by comparing the check's scope
   * (defined by class variable runScope) with the options/scope specified
   * with the utility (CLI options or informed on GUI)
   * @return true to indicate this check should execute 
   */
  @Override
  public boolean filterByScope() {
    return BootSettings.getOptions().filterByCommonScope(config, runScope);
  }

  @Override
  public STAGE getStage() {
    return StageMapper.getCommonStage(stage);
  }


}
