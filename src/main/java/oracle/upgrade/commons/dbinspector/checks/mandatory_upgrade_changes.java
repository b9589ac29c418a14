/*
 * Checks, and can apply, the engine's list of mandatory parameter-file changes for the upgrade.
 * Each entry is parsed and sent to a set, remove, update or disable handler. With fix false the
 * handlers only append pending changes to mandatoryParams, which checkCode returns as a
 * '#'-separated table, or SUCCESS when the list is empty. With fix true they instead edit the
 * during-upgrade and after-upgrade parameter files through the engine. Set and remove values are
 * single-quoted when they contain special characters.
 */
package oracle.upgrade.commons.dbinspector.checks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.boot.StageMapper;
import oracle.commons.context.Constants;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonJob;
import oracle.commons.pojo.StageMethods;
import oracle.commonx.io.pfile.PFileEntry;
import oracle.commonx.io.pfile.PFileScope;
import oracle.commonx.lang.Language;
import oracle.upgrade.commons.dbinspector.tools.CommonChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.io.pfile.PFileOperation;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.Parameter;

@CheckInfo(contact = "kjones", fixable = true, lastModified = "04/02/18")
public class mandatory_upgrade_changes<CONFIG extends CommonConfig, STAGE extends Enum<STAGE> & StageMethods, CONTEXT extends Enum<CONTEXT>, JOB extends CommonJob<STAGE, CONTEXT, JOB>> extends CommonCheck<CONFIG, STAGE, CONTEXT, JOB> {

  /**
   * Holds the pending change records gathered by a report pass; the fix pass adds nothing here.
   */
  protected final List<String> mandatoryParams = new ArrayList<String>();
  private final Language lang = Language.getInstance();

  /**
   * Fixable INFO-level precheck with no version bounds, not run per PDB, whose fix-ups run
   * serially and only in AUTOPATCH scope.
   */
  public mandatory_upgrade_changes(final CommonChecksEngine<CONFIG, STAGE, CONTEXT, JOB> engine) {
    super(engine);
    PDBCompatible = false;
    fixable = true;
    minIncVersion = Constants.NONE;
    maxExcVersion = Constants.NONE;
    stage = StageMapper.CommonStage.PRECHECKS;
    severity = Severity.INFO;
    serialFixUp = true;
    runScope= CommonRunScope.AUTOPATCH;
  }

  @Override
  public Action checkCode(final String oh, final String conName) throws Exception {
    /*
     * Collect all mandatory parameter changes (set, remove, update, disable)
     * that are still pending and return them as part of the result.
     */
    scanParameters(false);
    if(mandatoryParams.isEmpty()) {
      return Action.newJavaResult("SUCCESS");
    }
    return Action.newJavaResult(engine.serializeTable(mandatoryParams, "#", "Parameter"));
  }

  @Override
  public Action fixUpCode(final String oh, final String conName, boolean run) throws Exception {
    // With run false, the fix-up touches no parameter file and only returns the fix action.
    if(run)
      scanParameters(true);

    return Action.newJavaFix();
  }

  private void scanParameters(boolean fix) throws Exception {
    for(String paramEntry : engine.getMandatoryPFileChanges()) {
      // Each entry must have the form '<type>.<name>=<value>': the split limit of 2 keeps any
      // further dots in the name, and entry[1] needs an '='. Example: 'set.processes=300' gives
      // type 'set', name 'processes' and value '300'; any text after a second '=' is dropped.
      String[] part = paramEntry.split("\\.", 2);
      String type = part[0];
      String[] entry = part[1].split("=");
      String paramName = entry[0];
      String value = entry[1];
      // Types match by prefix and are tested in this order; an entry that matches none is ignored.
      // Remove and update ignore the value, while disable uses only the value, as the event to
      // drop.
      if(type.startsWith("set")) {
        setParams(paramName, value, fix);
      } else if (type.startsWith("remove")) {
        removeParams(paramName, fix);
      } else if(type.startsWith("update")) {
        updateParams(paramName, fix);
      } else if(type.startsWith("disable")) {
        disableParams(value,fix);
      }
    }
  }

  /**
   * The pfile value is compared with the formatted value, so quoting must match too: a value that
   * needs quotes matches only if the pfile holds it quoted. A missing parameter also counts as
   * pending.
   */
  protected void setParams(String paramName, String value, boolean fix) throws Exception {
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);
    String paramValue = formatParamValue(value);

    if((pFileParamValue == null) || !(pFileParamValue.equals(paramValue))) {
      if(fix) {
        logger.info(lang.txt("MUC_SET_PARAMETER",paramName, paramValue, PFileScope.DURING_UPGRADE));
        engine.fixUpPfile(paramName, paramValue, PFileOperation.UPDATE_OR_ADD, PFileScope.DURING_UPGRADE);
      } else {
        mandatoryParams.add(formatParamRecord(paramName, value));
      }
    }
  }

  /**
   * Acts only when the parameter is present in the during-upgrade pfile; a report pass records it
   * as name=remove.
   */
  private void removeParams(String paramName, boolean fix) throws Exception {
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);

    if(pFileParamValue != null) {
      if(fix) {
        logger.info(lang.txt("MUC_REMOVE_PARAMETER",paramName,PFileScope.DURING_UPGRADE));
        engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
        // local_listener is kept in the after-upgrade pfile
        if (!paramName.equalsIgnoreCase("local_listener")) {
          logger.info(lang.txt("MUC_REMOVE_PARAMETER",paramName,PFileScope.AFTER_UPGRADE));
          engine.fixUpPfile(paramName, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        }
      } else {
        mandatoryParams.add(formatParamRecord(paramName, "remove"));
      }
    }
  }

  /**
   * The parameter must exist in the engine's parameter map, because its renamed flag is read
   * without a check. Nothing happens unless the parameter is both renamed and present in the
   * during-upgrade pfile.
   */
  private void updateParams(String paramName, boolean fix) throws Exception {
    boolean parameterWasRenamed = engine.getAllParameters().get(paramName).isRenamed();
    String pFileParamValue = engine.getParamFromPFile(paramName, PFileScope.DURING_UPGRADE);

    if((pFileParamValue != null) && parameterWasRenamed) {
      if(fix) {
        String diagnosticDest = "diagnostic_dest";
        String coreDumpDest = "core_dump_dest";
        String backgroundDumpDest = "background_dump_dest";
        String userDumpDest = "user_dump_dest";
        String auditFileDest = "audit_file_dest";
        
        boolean diagnostic_dest_isSpecified   = engine.getAllParameters().get(diagnosticDest).isSpecified();
        boolean core_dump_dest_isSpecified    = engine.getAllParameters().get(coreDumpDest).isSpecified();
        boolean background_dump_dest_isSpecified = engine.getAllParameters().get(backgroundDumpDest).isSpecified();
        boolean user_dump_dest_isSpecified    = engine.getAllParameters().get(userDumpDest).isSpecified();
        String diagnostic_dest;
        
        // diagnostic_dest takes the first specified value among diagnostic_dest, core_dump_dest,
        // background_dump_dest and user_dump_dest, and falls back to the target base.
        if(diagnostic_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get(diagnosticDest).getValue();
        } else if (core_dump_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get(coreDumpDest).getValue();
        } else if (background_dump_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get(backgroundDumpDest).getValue();
        } else if (user_dump_dest_isSpecified) {
          diagnostic_dest = engine.getAllParameters().get(userDumpDest).getValue();
        } else {
          diagnostic_dest = config.getTargetBase();
        }
        
        // A value containing the source base is replaced by the target base; e.g. with source base
        // /u01/src and core_dump_dest /u01/src/cdump, diagnostic_dest becomes the target base.
        if(diagnostic_dest.contains(config.getSourceBase())) {
          diagnostic_dest=config.getTargetBase();
        }
        String diagnosticDestValue = formatParamValue(diagnostic_dest);
        logger.info(lang.txt("MUC_UPDATE_PARAMETER",diagnosticDest,diagnosticDestValue,PFileScope.AFTER_UPGRADE));
        engine.fixUpPfile(diagnosticDest, diagnosticDestValue, PFileOperation.UPDATE_OR_ADD, PFileScope.AFTER_UPGRADE);
        
        // The three dump destinations are deleted only from the after-upgrade pfile, after
        // diagnostic_dest has been written there.
        logger.info(lang.txt("MUC_REMOVE_PARAMETER", coreDumpDest, PFileScope.AFTER_UPGRADE));
        engine.fixUpPfile(coreDumpDest, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        logger.info(lang.txt("MUC_REMOVE_PARAMETER", backgroundDumpDest, PFileScope.AFTER_UPGRADE));
        engine.fixUpPfile(backgroundDumpDest, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        logger.info(lang.txt("MUC_REMOVE_PARAMETER", userDumpDest, PFileScope.AFTER_UPGRADE));
        engine.fixUpPfile(userDumpDest, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
        
        // audit_file_dest is dropped from both pfiles when its value contains the source base or
        // the source home path.
        boolean audit_file_dest_isSpecified = engine.getAllParameters().get(auditFileDest).isSpecified();
        if(audit_file_dest_isSpecified) {
          String audit_file_dest_val = engine.getAllParameters().get(auditFileDest).getValue();
          if(audit_file_dest_val.contains(config.getSourceBase())) {
            logger.info(lang.txt("MUC_REMOVE_PARAMETER", auditFileDest, PFileScope.DURING_UPGRADE));
            engine.fixUpPfile(auditFileDest, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
            logger.info(lang.txt("MUC_REMOVE_PARAMETER", auditFileDest, PFileScope.AFTER_UPGRADE));
            engine.fixUpPfile(auditFileDest, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
          }
          if(audit_file_dest_val.contains(config.getSourceHome())) {
            logger.info(lang.txt("MUC_REMOVE_PARAMETER", auditFileDest, PFileScope.DURING_UPGRADE));
            engine.fixUpPfile(auditFileDest, "", PFileOperation.DELETE, PFileScope.DURING_UPGRADE);
            logger.info(lang.txt("MUC_REMOVE_PARAMETER", auditFileDest, PFileScope.AFTER_UPGRADE));
            engine.fixUpPfile(auditFileDest, "", PFileOperation.DELETE, PFileScope.AFTER_UPGRADE);
          }
        }     
      } else {
        mandatoryParams.add(formatParamRecord(paramName, "update"));
      }
    }
  }

  /**
   * The event counts as pending only when the during-upgrade pfile's event text contains the
   * value. A fix deletes it from that pfile only, and a report records event=value without
   * quoting.
   */
  private void disableParams(String value, boolean fix) throws IOException {
    String pFileParamValue = engine.readEventFromPFile(value, PFileScope.DURING_UPGRADE);
    if (pFileParamValue != null && pFileParamValue.contains(value)) {
      if(fix) {
        logger.info(lang.txt("MUC_REMOVE_EVENT", value,PFileScope.AFTER_UPGRADE));
        engine.deleteEventInPfile(value,PFileScope.DURING_UPGRADE);
      } else {
        mandatoryParams.add("event="+value);
      }
    }
  }

  protected String quotes(String string) {
    return "'"+string+"'";
  }
  
  /**
   * Builds the 'name=value' record used in the report, quoting the value as formatParamValue
   * decides.
   */
  protected String formatParamRecord(String pName, String pVal) {
    return pName + "=" + formatParamValue(pVal);
  }
  
  /**
   * Quotes the whole value if the special-character pattern matches anywhere in it; otherwise
   * returns it unchanged.
   */
  protected String formatParamValue(String pVal) {
    Pattern specialChars = PFileEntry.getSpecialCharsPattern();
    Matcher matcher = specialChars.matcher(pVal);

    if(matcher.find()) {
      return quotes(pVal);
    } else {
      return pVal;
    }
  }
}
