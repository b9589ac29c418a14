/*
 * Sorts lines of SQL tool output into groups such as errors to report, errors to ignore, errors
 * that stop work, fatal errors and warnings. Each constant joins its patterns with "|" into one
 * alternation. It swaps certain English tokens for their text in the current language, then
 * compiles the result once and keeps both the text and the compiled pattern.
 */
package oracle.commonx.errors;

import java.util.regex.Pattern;

import oracle.commonx.lang.Language;

public enum ErrConstants {
  /**
   * Each alternative carries its own ^ anchor, because after joining a single leading ^ would bind
   * only to the first alternative.
   */
  SQL_ERRORS("^PLS-", "^\\.?ORA-", "^SP2-", "^LRM-",
          "^SQL>\\s+PLS-", "^SQL>\\s+\\.?ORA-", "^SQL>\\s+SP2-", "^SQL>\\s+LRM-",
          "^CATCTL FATAL ERROR", "^Warning:", "^AutoUpgException", "^Error:", "^No status to report as upgrade was not performed."),
  IGNORE_ERRORS("^\\.?ORA-32004", "^(SQL>\\s+ORA-32004)", "^\\.?ORA-25138", "^(SQL>\\s+ORA-25138)", "^\\.?ORA-32006",
          "^\\.?ORA-65019", "Warning: PDB altered with errors.", "^\\.?ORA-20001:.*WWV_FLOW.*"),
  STOP_ERRORS("^\\.?ORA-01034", "^\\.?ORA-03113", "^\\.?ORA-03114", "^\\.?ORA-03135", "^\\.?ORA-12547", "^SP2-0157", "^SP2-0751",
          "^SP2-0640", "^\\.?ORA-01109", "^\\.?ORA-01012", "^\\.?ORA-01652", "^No status to report as upgrade was not performed."),
  FATAL_ERRORS("^\\.?ORA-00600", "^\\.?ORA-07445"),
  WARNINGS("^AUTOUPGRADE_INVALID_OBJECT_FOUND"),
  /**
   * Groups: 3 is the prefix, 4 the 4- or 5-digit code, 5 the text after the colon; e.g.
   * "ORA-00942: x" gives "ORA", "00942" and " x".
   */
  EXECUTESQL_COMMON_ERRORS("^(((\\.?ORA|PLS|SP2)-(\\d{4,5}))|Warning):(.*)$"),
  INITPARAM_ERROR("^\\.?LRM-00101");

  private final String val;
  private final Pattern regex;
  /**
   * Field initializers run before the constructor body, so lang is ready when the constructor
   * calls setValue.
   */
  private final Language lang = Language.getInstance();

  ErrConstants(String... code) {
    // getVal returns this localized text, not the raw joined patterns.
    this.val = setValue(String.join("|", code));
    this.regex = Pattern.compile(this.val);
  }

  private String setValue(String val) {
    String sqlPrompt = this.lang.txt("LOCAL_SQLPROMPT");
    String sqlPromptEn = this.lang.entxt("LOCAL_SQLPROMPT");
    String warning1 = this.lang.txt("LOCAL_WARNING1");
    String warning1En = this.lang.entxt("LOCAL_WARNING1");
    String warning2 = this.lang.txt("LOCAL_WARNING2");
    String warning2En = this.lang.entxt("LOCAL_WARNING2");
    String pdbWarning = this.lang.txt("LOCAL_PDBWARNING");
    String pdbWarningEn = this.lang.entxt("LOCAL_PDBWARNING");
    String error = this.lang.txt("LOCAL_ERROR");
    String errorEn = this.lang.entxt("LOCAL_ERROR");

    // A token is swapped only when its localized text differs from the English one.
    boolean isSqlPrompt = !sqlPrompt.equals(sqlPromptEn);
    boolean isWarning1 = !warning1.equals(warning1En);
    boolean isWarning2 = !warning2.equals(warning2En);
    boolean isPdbWarning = !pdbWarning.equals(pdbWarningEn);
    boolean isError = !error.equals(errorEn);

    String retValue = val;

    if (isSqlPrompt) {
      // replaceAll reads the English token as a regex and the localized text as a replacement
      // string, where $ and \ have special meaning. The swaps run in fixed order, each on the
      // previous result.
      retValue = retValue.replaceAll(sqlPromptEn, sqlPrompt);
    }
    if (isPdbWarning) {
      retValue = retValue.replaceAll(pdbWarningEn, pdbWarning);
    }
    if (isWarning1) {
      retValue = retValue.replaceAll(warning1En, warning1);
    }
    if (isWarning2) {
      retValue = retValue.replaceAll(warning2En, warning2);
    }
    if (isError) {
      retValue = retValue.replaceAll(errorEn, error);
    }
    return retValue;
  }

  public String getVal() {
    return val;
  }

  public Pattern getRegex() {
    return regex;
  }

}
