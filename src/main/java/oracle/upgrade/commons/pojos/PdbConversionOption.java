package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.config.UpgradeConfigParameters;
import oracle.upgrade.autoupgrade.config.UpgradeSourceDBValidator;

public class PdbConversionOption implements Serializable {

  private static final Language lang = Language.getInstance();

  private static final long serialVersionUID = 8274534680849440917L;

  /**
   * Simple class for file copy record with old and new file name
   */
  public static class CRecord implements Serializable {

    private static final long serialVersionUID = 2597071141829606037L;
    private final String oldName;
    private final String newName;

    public CRecord(String oldName, String newName){
      this.oldName = oldName.endsWith("/") ? oldName.replaceAll("/$","") : oldName;
      this.newName = newName.endsWith("/") ? newName.replaceAll("/$","") : newName;
    }

    public String getOldName() {
      return oldName;
    }

    public String getNewName(){
      return newName;
    }

    @Override
    public String toString(){
      return oldName + "->" + newName;
    }
  }

  
  // fileNameConvert is a pair of strings (wrapped to parenthesis) separated with comma
  // allowed syntax: a) ('string','string') b) ('string','string', 'string','string, ...)
  // note: in pair '123 ', the '123 ' with space at the end is taken as string 
  final static Pattern pdbCopyOptionPattern = Pattern.compile(
          "^\\s*"     // beginning of line
          + "file_name_convert\\s*=\\s*"  // name of parameter
          + "(NONE|"  // NONE is accepted in all situations, possible without parenthesis 
          + "\\("
          + "(\\s*'[^']+'\\s*,\\s*'[^']+'\\s*((,\\s*(?='))|(\\s*(?=\\)))))+" // value
          + "\\)" // file name convert pair + optional comma or line end or closing parenthesis
          + ")"
          + "\\s*$", Pattern.CASE_INSENSITIVE); // end of line, trailing spaces
  private static final String NONE = "NONE";
  
  public enum BaseOption {
    COPY, MOVE, NOCOPY
  }
  private final BaseOption baseOption;
  private final String fileNameConvert;
  
  private PdbConversionOption(BaseOption baseOption, String fileNameConvert) {
    this.baseOption = baseOption;
    this.fileNameConvert = fileNameConvert;
  }
  
  public String getFileNameConvert() {
    return fileNameConvert;
  }

  public static PdbConversionOption createNoCopyInstanceForEmptyConfigFile() {
    return new PdbConversionOption(BaseOption.NOCOPY, "N/A");
  }
  
  //this method is the only way to create copy option
  public static PdbConversionOption createCopyInstanceForConfigFile(String userConfigParam) {
    if (userConfigParam == null || userConfigParam.equals("N/A")) {
      throw new IllegalArgumentException("");
    } else {
      return new PdbConversionOption(BaseOption.COPY, userConfigParam);
    }
  }
  
  /**
   * Validates PdbConversionOption objects 
   * @return true if valid or false if invalid
   */
  public boolean validate(UpgLogger logger, boolean logFailure) { 
    if (baseOption == BaseOption.NOCOPY && fileNameConvert.equals("N/A")) {
      return true;
    }
    else if (baseOption == BaseOption.MOVE) {
      return false;
    }
    Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
    boolean pdbCopyOptionOK = 
            (baseOption == BaseOption.COPY && pdbCopyOptionMatcher.find());
    
    if (!pdbCopyOptionOK && logFailure) {
      logger.error(lang.entxt("INVALID_VALUE", 
                UpgradeConfigParameters.targetPdbCopyOption.getName(), fileNameConvert), 
              lang.txt("INVALID_VALUE", 
                UpgradeConfigParameters.targetPdbCopyOption.getName(), fileNameConvert));
    }

    return pdbCopyOptionOK;
  }
  
  /**
   * Validates PdbConversionOption objects against particular target container database
   * This applies NONE values that really should not be valid in some situations
   * @return true if valid or false if invalid
   */
  public boolean validateTargetCDB(UpgradeSourceDBValidator targetCDB,
                                   UpgLogger logger) {
    if (baseOption == BaseOption.NOCOPY || baseOption == BaseOption.MOVE) {
      return true;
    }
    Matcher pdbCopyOptionMatcher = pdbCopyOptionPattern.matcher(fileNameConvert);
    final boolean noneOption;
    if (pdbCopyOptionMatcher.find()) {
      final String pdbConvertClauseValue = pdbCopyOptionMatcher.group(1);
      noneOption = pdbConvertClauseValue.equalsIgnoreCase(PdbConversionOption.NONE);
    } else {
      noneOption = false;
    }

    if (noneOption) {
      Optional<String> dbCreateFileDest = targetCDB.getParameterValue("DB_CREATE_FILE_DEST");
      Optional<String> pdbFileNameConvert = targetCDB.getParameterValue("PDB_FILE_NAME_CONVERT");

      boolean targetParametersOK = dbCreateFileDest.isPresent() || pdbFileNameConvert.isPresent();
      if (!targetParametersOK) {
        logger.error(lang.entxt("INVALID_VALUE",
                              UpgradeConfigParameters.targetPdbCopyOption.getName(), fileNameConvert),
                            lang.txt("INVALID_VALUE",
                                    UpgradeConfigParameters.targetPdbCopyOption.getName(), fileNameConvert));
      }

      return targetParametersOK;
    }
    return true;  // not NONE, nothing to validate
  }
  
  public String getCopyNoCopyExpression() {
    if (baseOption == BaseOption.NOCOPY) {
      return baseOption.name();
    } else if (baseOption == BaseOption.COPY) {
      return baseOption.name() + " " + fileNameConvert;
    }
    return "";
  }
  
  public BaseOption getBaseOption() {
    return baseOption;
  }
  
  public Optional<List<CRecord>> getCopyRecords() {
    if (getBaseOption() == BaseOption.NOCOPY) {
      return Optional.empty();
    }
    boolean isNone = getFileNameConvert().trim().toUpperCase(Locale.ENGLISH).endsWith("NONE");
    if (isNone) {
      return Optional.empty();
    }
    // Note:
    // The string has format: a) ('string','string', ...) or b) ('string','string')
    // Strings might contain space at the end and/or language characters
    List<CRecord> list = new ArrayList<CRecord>();
    
    String fnc = getFileNameConvert();
    int start = fnc.indexOf("(") + 1;
    int end = fnc.lastIndexOf(")");
    String dirtyPairs = fnc.substring(start, end);
    // 1: there could be spaces between ' and comma
    // 2: the ' after a comma is optional in the regex, so there could be a ' or not
    String pairs = dirtyPairs.replaceAll("'\\s*,\\s*'?","','").trim().replace("'", "");
    String[] sPairs = pairs.split(",");

    for (int i = 0; i < sPairs.length; i += 2) {
      list.add(new CRecord(sPairs[i],sPairs[i + 1]));
    }
    return Optional.of(list);
  }
  
  @Override
  public String toString() {
    return getCopyNoCopyExpression();
  }
}
