package oracle.commonx.errors;

import java.util.regex.Pattern;

import oracle.commonx.lang.Language;

public enum ErrConstants {
  SQL_ERRORS("^PLS-",
             "^\\.?ORA-",
             "^SP2-",
             "^LRM-",
             "^SQL>\\s+PLS-",
             "^SQL>\\s+\\.?ORA-",
             "^SQL>\\s+SP2-",
             "^SQL>\\s+LRM-",
             "^CATCTL FATAL ERROR",
             "^Warning:",
             "^AutoUpgException",
             "^Error:",
             "^No status to report as upgrade was not performed."),
  IGNORE_ERRORS("^\\.?ORA-32004",
                "^(SQL>\\s+ORA-32004)",
                "^\\.?ORA-25138",
                "^(SQL>\\s+ORA-25138)",
                "^\\.?ORA-32006",
                "^\\.?ORA-65019",
                "Warning: PDB altered with errors.",
                "^\\.?ORA-20001:.*WWV_FLOW.*"),
  STOP_ERRORS("^\\.?ORA-01034",
              "^\\.?ORA-03113",
              "^\\.?ORA-03114",
              "^\\.?ORA-03135",
              "^\\.?ORA-12547",
              "^SP2-0157",
              "^SP2-0751",
              "^SP2-0640",
              "^\\.?ORA-01109",
              "^\\.?ORA-01012",
              "^\\.?ORA-01652",
              "^No status to report as upgrade was not performed."),
  FATAL_ERRORS("^\\.?ORA-00600", "^\\.?ORA-07445"),
  WARNINGS("^AUTOUPGRADE_INVALID_OBJECT_FOUND"),
  EXECUTESQL_COMMON_ERRORS("^(((\\.?ORA|PLS|SP2)-(\\d{4,5}))|Warning):(.*)$"),
  INITPARAM_ERROR("^\\.?LRM-00101");

  private final String val;
  private final Pattern regex;
  private final Language lang = Language.getInstance();

  ErrConstants(final String... code) {
    val = setValue(String.join("|", code));
    regex = Pattern.compile(val);
  }

  private String setValue(final String val) {
    final String sqlPrompt = lang.txt("LOCAL_SQLPROMPT");
    final String sqlPromptEn = lang.entxt("LOCAL_SQLPROMPT");
    final String warning1 = lang.txt("LOCAL_WARNING1");
    final String warning1En = lang.entxt("LOCAL_WARNING1");
    final String warning2 = lang.txt("LOCAL_WARNING2");
    final String warning2En = lang.entxt("LOCAL_WARNING2");
    final String pdbWarning = lang.txt("LOCAL_PDBWARNING");
    final String pdbWarningEn = lang.entxt("LOCAL_PDBWARNING");
    final String error = lang.txt("LOCAL_ERROR");
    final String errorEn = lang.entxt("LOCAL_ERROR");
    final boolean isSqlPrompt = !sqlPrompt.equals(sqlPromptEn);
    final boolean isWarning1 = !warning1.equals(warning1En);
    final boolean isWarning2 = !warning2.equals(warning2En);
    final boolean isPdbWarning = !pdbWarning.equals(pdbWarningEn);
    final boolean isError = !error.equals(errorEn);

    String retValue = val;
    if (isSqlPrompt) {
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
