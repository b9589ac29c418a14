/*
 * Builds, once per target version, a map of release constants for that version and hands it out
 * keyed by property name. The constructor pads the target version to five dot-separated parts and
 * stores each part. It then derives a normalised four-dot version and trims it step by step down
 * to the bare major number. That major number prefixes every key looked up in the shared resource
 * bundle, so all version entries must be stored before any bundle lookup runs. A missing bundle
 * key stops construction with COM110.
 */
package oracle.upgrade.commons.dbinspector.tools;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.commons.boot.BootSettings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.IReleaseConstants;
import oracle.commons.pojo.ResourceKey;
import oracle.commons.utils.errors.COM110;

public class ReleaseConstants implements IReleaseConstants {

  /**
   * Loaded once when the class initialises and shared by all instances; keys take the form
   * major.PROPERTY_NAME, for example 19.C_LTZ_CONTENT_VER.
   */
  private final static ResourceBundle ALL_RELEASE_CONSTANTS =
      BootSettings.getOptions().getBundle(ResourceKey.RELEASE_CONSTANTS);

  private final Map<Property, String> releaseConstants = new HashMap<>();

  public ReleaseConstants(String targetVersion) throws COM110 {
    // Example: target 19.3 is padded to 19.3.0.0.0, so indices 0 to 4 hold 19, 3, 0, 0 and 0.
    String[] C_ORACLE_HIGH_VERSION = calculateOracleHighVersionFullArray(targetVersion);
    releaseConstants.put(Property.C_ORACLE_HIGH_MAJ, C_ORACLE_HIGH_VERSION[0]);
    releaseConstants.put(Property.C_ORACLE_HIGH_RU, C_ORACLE_HIGH_VERSION[1]);
    releaseConstants.put(Property.C_ORACLE_HIGH_RUR, C_ORACLE_HIGH_VERSION[2]);
    releaseConstants.put(Property.C_ORACLE_HIGH_INC, C_ORACLE_HIGH_VERSION[3]);
    releaseConstants.put(Property.C_ORACLE_HIGH_NEXT, C_ORACLE_HIGH_VERSION[4]);
    // Rejoins the padded parts, so the full version always has five parts even when the target had
    // fewer.
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSIONFULL,
        "" + releaseConstants.get(Property.C_ORACLE_HIGH_MAJ) + "."
            + releaseConstants.get(Property.C_ORACLE_HIGH_RU) + "."
            + releaseConstants.get(Property.C_ORACLE_HIGH_RUR) + "."
            + releaseConstants.get(Property.C_ORACLE_HIGH_INC) + "."
            + releaseConstants.get(Property.C_ORACLE_HIGH_NEXT)
    );
    // Must come after the MAJ, RU, RUR and INC entries are stored, because the calculation reads
    // them from the map.
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSION_4_DOTS, calculateOracleHighVersion4());
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSION_3_DOTS,
        releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_4_DOTS).substring(0,
            releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_4_DOTS).lastIndexOf(".")
        )
    );
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSION_2_DOTS,
        releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_3_DOTS).substring(0,
            releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_3_DOTS).lastIndexOf(".")
        )
    );
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSION_1_DOT,
        releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_2_DOTS).substring(0,
            releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_2_DOTS).lastIndexOf(".")
        )
    );
    releaseConstants.put(Property.C_ORACLE_HIGH_VERSION_0_DOTS,
        releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_1_DOT).substring(0,
            releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_1_DOT).lastIndexOf(".")
        )
    );
    // These lookups read C_ORACLE_HIGH_VERSION_0_DOTS, so they only work after the trimming steps
    // above.
    releaseConstants.put(Property.C_APEX_VERSION_4_DOTS, calculateAPEX());
    releaseConstants.put(Property.C_LTZ_CONTENT_VER, calculateLTZ());
    releaseConstants.put(Property.C_UPGRADABLE_VERSIONS, calculateUpgradeVersions());
    releaseConstants.put(Property.C_DEFAULT_PROCESSES, calculateDefaultProcesses());
    releaseConstants.put(Property.C_MINIMUM_COMPATIBLE, calculateMinimumCompatible());
    releaseConstants.put(Property.C_MAXIMUM_COMPATIBLE, calculateMaximumCompatible());
    releaseConstants.put(Property.C_MIN_OPEN_CURSORS, calculateMinOpenCursors());
  }

  @Override
  public Map<String, String> getReleaseConstants() {
    // Returns a new map keyed by enum name, so changes made by the caller never reach the internal
    // map.
    Map<String, String> releaseConstants = new HashMap<>();
    this.releaseConstants.forEach((k,v)-> releaseConstants.put(k.name(),v));
    return releaseConstants;
  }

  private String[] calculateOracleHighVersionFullArray(String targetVersion) {
    int occurs = Utilities.occurs(targetVersion, '.');
    for (int i = occurs; i < 4; i++) {
      targetVersion = targetVersion + ".0";
    }
    return targetVersion.split("\\.");
  }

  private String calculateOracleHighVersion4() {
    // For major 18 and above only the major part is kept, so 19.3.0.0.0 gives 19.0.0.0.0. Below 18
    // the first four parts are kept and the fifth is set to 0. A non-numeric major part makes
    // parseInt throw NumberFormatException.
    if (Integer.parseInt(releaseConstants.get(Property.C_ORACLE_HIGH_MAJ)) >= 18) {
      return String.format("%s.0.0.0.0", releaseConstants.get(Property.C_ORACLE_HIGH_MAJ));
    } else {
      return String.format(
          "%s.%s.%s.%s.0",
          releaseConstants.get(Property.C_ORACLE_HIGH_MAJ),
          releaseConstants.get(Property.C_ORACLE_HIGH_RU),
          releaseConstants.get(Property.C_ORACLE_HIGH_RUR),
          releaseConstants.get(Property.C_ORACLE_HIGH_INC)
      );
    }
  }

  private String calculateAPEX() throws COM110 {
    return getPropertyValue(Property.C_APEX_VERSION_4_DOTS);
  }

  private String calculateLTZ() throws COM110 {
    return getPropertyValue(Property.C_LTZ_CONTENT_VER);
  }

  private String calculateUpgradeVersions() throws COM110 {
    return getPropertyValue(Property.C_UPGRADABLE_VERSIONS);
  }

  private String calculateDefaultProcesses() throws COM110 {
    return getPropertyValue(Property.C_DEFAULT_PROCESSES);
  }

  private String calculateMinimumCompatible() throws COM110 {
    return getPropertyValue(Property.C_MINIMUM_COMPATIBLE);
  }

  private String calculateMaximumCompatible() throws COM110 {
    return getPropertyValue(Property.C_MAXIMUM_COMPATIBLE);
  }

  private String calculateMinOpenCursors() throws COM110 {
    return getPropertyValue(Property.C_MIN_OPEN_CURSORS);
  }

  private String getPropertyValue(Property prop) throws COM110 {
    // Example: major 19 with C_APEX_VERSION_4_DOTS gives the key 19.C_APEX_VERSION_4_DOTS.
    String key = String.format("%s.%s", releaseConstants.get(Property.C_ORACLE_HIGH_VERSION_0_DOTS), prop.name());
    try {
      return ALL_RELEASE_CONSTANTS.getString(key);
    } catch (MissingResourceException e) {
      // Passes on the cause and the missing key, so the error names the lookup that failed.
      throw new COM110(e, key,e.getLocalizedMessage());
    }
  }

  /**
   * The release constants of a target version
   */
  public enum Property {
    C_ORACLE_HIGH_MAJ,
    C_ORACLE_HIGH_RU,
    C_ORACLE_HIGH_RUR,
    C_ORACLE_HIGH_INC,
    C_ORACLE_HIGH_NEXT,
    C_ORACLE_HIGH_VERSIONFULL,
    C_ORACLE_HIGH_VERSION_4_DOTS,
    C_ORACLE_HIGH_VERSION_3_DOTS,
    C_ORACLE_HIGH_VERSION_2_DOTS,
    C_ORACLE_HIGH_VERSION_1_DOT,
    C_ORACLE_HIGH_VERSION_0_DOTS,
    C_APEX_VERSION_4_DOTS,
    C_LTZ_CONTENT_VER,
    C_UPGRADABLE_VERSIONS,
    C_DEFAULT_PROCESSES,
    C_MINIMUM_COMPATIBLE,
    C_MAXIMUM_COMPATIBLE,
    C_MIN_OPEN_CURSORS
  }

}
