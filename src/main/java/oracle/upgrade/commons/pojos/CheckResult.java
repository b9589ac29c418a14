package oracle.upgrade.commons.pojos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commons.context.Version;
import oracle.commons.pojo.StageMethods;
import oracle.upgrade.commons.dbinspector.tools.Check;
import oracle.upgrade.commons.dbinspector.tools.FixupStage;
import oracle.upgrade.commons.dbinspector.tools.Severity;

/**
 * Result of a check that did not pass in a container: the check, the actions it handed back, the
 * texts of its report (rule, broken rule, action) and the data its message is filled with.
 *
 * @param <STAGE> stage of the job
 */
public class CheckResult<STAGE extends Enum<STAGE> & StageMethods> {

  private final Check<?, STAGE, ?, ?> check;
  private final Action checkAction;
  private final Action fixupAction;
  private final Map<String, String> data;
  private final Result action;
  private final Result rule;
  private final Result brokenRule;
  private final List<String> rawValues;
  private boolean forced = false;

  /**
   * @param check       check that ran
   * @param checkAction action the check code handed back
   * @param fixupAction action its fixup code hands back, null when not fixable
   * @param data        raw texts of the report keyed RULE, BROKEN_RULE and ACTION
   * @param action      action text of the report
   * @param rule        rule text of the report
   * @param brokenRule  broken rule text of the report
   * @param rawValues   data the check found, used to fill the message
   */
  public CheckResult(Check<?, STAGE, ?, ?> check, Action checkAction, Action fixupAction,
                     Map<String, String> data, Result action, Result rule, Result brokenRule,
                     List<String> rawValues) {
    this.check = check;
    this.checkAction = checkAction;
    this.fixupAction = fixupAction;
    this.data = data != null ? data : new HashMap<>();
    this.action = action;
    this.rule = rule;
    this.brokenRule = brokenRule;
    this.rawValues = rawValues != null ? rawValues : new ArrayList<>();
  }

  public Check<?, STAGE, ?, ?> getCheck() {
    return check;
  }

  public String getCheckName() {
    return check.getCheckName();
  }

  public Severity getSeverity() {
    return check.getSeverity();
  }

  public STAGE getStage() {
    return check.getStage();
  }

  public boolean isFixable() {
    return check.isFixable();
  }

  public boolean isPDBCompatible() {
    return check.isPDBCompatible();
  }

  public boolean isAlwaysRunFixup() {
    return check.isAlwaysRunFixup();
  }

  public Version getMinIncVersion() {
    return check.getMinIncVersion();
  }

  public Version getMaxExcVersion() {
    return check.getMaxExcVersion();
  }

  public Version getIntroducedInRelease() {
    return check.getIntroducedInRelease();
  }

  public Version getRemovedInRelease() {
    return check.getRemovedInRelease();
  }

  /**
   * @return when the fixup of the check runs
   */
  public FixupStage getFixAtStage() {
    return check.getFixupStage();
  }

  public Action getCheckAction() {
    return checkAction;
  }

  public Action getFixupAction() {
    return fixupAction;
  }

  public Map<String, String> getData() {
    return Collections.unmodifiableMap(data);
  }

  public Result getAction() {
    return action;
  }

  public Result getRule() {
    return rule;
  }

  public Result getBrokenRule() {
    return brokenRule;
  }

  public List<String> getRawValues() {
    return rawValues;
  }

  /**
   * Mark the result as one whose fixup must run although the check passed.
   */
  public void setForced() {
    this.forced = true;
  }

  /**
   * @return true if the check passed but its fixup runs anyway
   */
  public boolean isForced() {
    return forced;
  }

  @Override
  public String toString() {
    return "CheckResult{checkName=" + getCheckName() + ", severity=" + getSeverity() + ", forced="
        + forced + "}";
  }
}
