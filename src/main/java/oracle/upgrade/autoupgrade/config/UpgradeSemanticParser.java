package oracle.upgrade.autoupgrade.config;

import java.util.Enumeration;
import java.util.List;

import oracle.commons.config.parser.FileParser;
import oracle.commonx.config.SemanticParser;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.pojos.DeployMode;
import oracle.commonx.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.ClonedDB;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

/**
 * This class is intended to validate parameter configuration;
 * i.e. correct use of same and nested parameters.
 */
public class UpgradeSemanticParser extends SemanticParser<UpgradeSettingsGear> {

  public UpgradeSemanticParser(String prefix, UpgradeSettingsGear gear) {
    super(prefix, gear);
  }

  @Override
  protected void validateNestedAttributes(List<ConfigParameter> nestedParams) {
    List<ClonedDB> clonedDBS = ((UpgradeConfigBuilder)gear.getBuilderMap().get(prefix)).getClonedDBs();

    if( !clonedDBS.isEmpty() ){
      // nested attributes are not validated when cloned databases are defined
      return;
    }

    List<Container> pdbs = ((UpgradeConfigBuilder)gear.getBuilderMap().get(prefix)).getPdbList();

    FileParser parser = gear.getConfigFileParser();

    Enumeration<?> enumeration = parser.getProperties().propertyNames();
    while (enumeration.hasMoreElements()){
      String key = (String)enumeration.nextElement();
      if (!key.startsWith(prefix + ".")){
        continue;
      }
      final String split[] = key.split("\\.");

      if (split.length != 3){
        // this is not in a form and it is not nested parameter
        continue;
      }

      final String paramName = split[1];
      final String container = split[2];

      boolean isNestedParam = nestedParams
          .stream()
          .anyMatch(p -> p.getName().equals(paramName));

      final String record= key + "=" + parser.getPropertyValue(key);

      if (!isNestedParam){
        // this is not a nested parameter
        errors.add(lang.txt("UCF_M10",paramName, record));
        continue;
      }

      boolean isValidContainer = pdbs.stream()
          .anyMatch(p -> p.getName().equalsIgnoreCase(container));

      if (!isValidContainer){
        // we have nested parameter i.e. parameter with container name
        // however the container is not in the PDB list
        errors.add(lang.txt("UCF_M11",container, record));
      }
    }
  }

  @Override
  protected void translateNonCdb2PDB(List<ConfigParameter> allParams,
                                     UpgLogger logger) {
    // since we support for non-cdb2pdb we need nested parameteres
    // which are explicitly defined

    String sid = UpgradeConfigParameters.sid.getValue(prefix);
    String targetCdb =
          UpgradeConfigParameters.targetCdb.getValue(prefix);

    if (targetCdb.equals("N/A")) {
      // no target CDB defined, nothing to translate
      return;
    }

    //could be noncdb to pdb or unplug or plug
    UpgradeConfigBuilder builder = (UpgradeConfigBuilder)
        gear.getBuilderMap().get(prefix);

    boolean isUnplugCase = builder.isCdb();

    for (ConfigParameter cParameter : allParams) {
      if (!cParameter.isNested()) {
        // we are interested in nested configurations only
        continue;
      }
      String value = cParameter.getValue(prefix);
      // translates a non-CDB param to dot name
      if (cParameter.isDefinedLocally(prefix) &&
          !value.equals("N/A") ) {
        // value of nested parameter is defined locally
        // and it is not N/A
        String key;

        String nestedName;
        if (isUnplugCase){
          // unplugging from CDB; decide new pdb name
          List<Container> pdbList = builder.getPdbList();
          if (pdbList.size()  == 0){
            // no PDB to map the value to
            continue;
          }
          nestedName = pdbList.get(0).getName();
        }else{
          // it is a regular case NonCDB to PDB
          nestedName = sid;
        }

        key = prefix + "." +
            cParameter.getName(nestedName).toLowerCase();

        cParameter.setValue(key, value, logger);
      }
    }
  }

  @Override
  protected String getParamErrorMessage(ConfigParameter param) {
    if (param == UpgradeConfigParameters.targetHome &&
        (gear.getDeployMode() == DeployMode.ANALYZE ||
         gear.getDeployMode() == DeployMode.FIXUPS)) {
      logger.error(lang.txt("UCF_TARGET_HOME_AND_VERSION", prefix));
      return lang.txt("UCF_TARGET_HOME_AND_VERSION", prefix);
    }
    return null;
  }

  @Override
  protected void readNestedParameters(List<ConfigParameter> allParams) {
    List<Container> pdbs = ((UpgradeConfigBuilder)gear.getBuilderMap().get(prefix)).getPdbList();

    FileParser parser = gear.getConfigFileParser();
    String targetCdb =
        UpgradeConfigParameters.targetCdb.getValue(prefix);

    if (targetCdb.equals("N/A")) {
      // no target CDB defined, nothing to read
      return;
    }

    for (ConfigParameter cParameter : allParams) {
      if (!cParameter.isNested()) {
        // we are interested in nested configurations only
        continue;
      }

      for (Container container : pdbs) {
        String paramName = cParameter.getName(container.getName().toLowerCase());
        String full3DotsKey = prefix + "." + paramName;
        String value = parser.getOrDefault(full3DotsKey, "N/A");
        if (value.equals("N/A")){
          //it is not defined for this container
          continue;
        }
        cParameter.setValue(full3DotsKey, value, logger);
      }
    }

  }


  @Override
  protected void manyPDBsNoNestedFormat(List<ConfigParameter> nestedParams,
                                        UpgLogger logger) {
    // if user defined many pdbs upgrade and defines parameter it has to define nested
    // configuration

    String targetCdb = UpgradeConfigParameters.targetCdb.getValue(prefix);
    if (targetCdb.equals("N/A")) {
      // no target CDB defined, nothing to check
      return;
    }

    UpgradeConfigBuilder builder = (UpgradeConfigBuilder)gear.getBuilderMap().get(prefix);

    List<Container> pdbList = builder.getPdbList();
    if (pdbList.size() > 1) {
      for (ConfigParameter cParameter : nestedParams) {
        boolean paramValueIsDefined = cParameter.isDefinedLocally(prefix);
        if (paramValueIsDefined) {
          logger.error(lang.entxt("UCF_M1", prefix));
          errors.add(lang.txt("UCF_M1", prefix));
        }
      }
    }
  }

  @Override
  protected void dropSeedForUnplug() {
    String targetCdb = UpgradeConfigParameters.targetCdb.getValue(prefix);
    if (targetCdb.equals("N/A")) {
      // no target CDB defined, nothing to drop
      return;
    }

    UpgradeConfigBuilder builder = (UpgradeConfigBuilder)gear.getBuilderMap().get(prefix);

    List<Container> pdbs = builder.getPdbList();
    pdbs.removeIf(pdb -> pdb.getName().equals("PDB$SEED"));
  }


}
