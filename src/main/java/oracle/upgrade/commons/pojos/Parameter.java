/*
 * Serializable record of one parameter: its name, value and type, several status flags, a rename
 * target, a map of new values and a minimum value. Every field is final except minValue, which
 * setMinValue can replace after construction. Two methods combine fields instead of returning one
 * directly. isRenamed requires both the flag and a non-null target name. hasNewValues requires the
 * map to be non-null.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Map;

public class Parameter implements Serializable {

  private static final long serialVersionUID = 2392099361610506172L;

  private final String name;
  private final String value;
  private final String type;
  private final boolean isDefault;
  private final boolean isSpecified;

  private final boolean isObsoleted;
  private final boolean isDeprecated;
  private final boolean isRenamed;
  private final String renamedToName;
  /**
   * The map is stored as given, and getNewValue returns that same reference, so later changes by
   * the caller are visible here.
   */
  private final Map<String, String> newValue;
  /**
   * The only non-final field, left open so setMinValue can adjust it after construction.
   */
  private long minValue;

  public Parameter(String name, String value, String type, boolean isDefault,
                   boolean isSpecified, boolean isObsoleted, boolean isDeprecated,
                   boolean isRenamed, String renamedToName,
                   Map<String, String> newValue, long minValue) {
    this.name = name;
    this.value = value;
    this.type = type;
    this.isDefault = isDefault;
    this.isSpecified = isSpecified;
    this.isObsoleted = isObsoleted;
    this.isDeprecated = isDeprecated;
    this.isRenamed = isRenamed;
    this.renamedToName = renamedToName;
    this.newValue = newValue;
    this.minValue = minValue;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
  
  public String getType() {
    return type;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public boolean isSpecified() {
    return isSpecified;
  }

  public boolean isObsoleted() {
    return isObsoleted;
  }

  public boolean isDeprecated() {
    return isDeprecated;
  }

  public String getRenamedToName() {
    return renamedToName;
  }

  public Map<String, String> getNewValue() {
    return newValue;
  }

  public long getMinValue() {
    return minValue;
  }

  public boolean isRenamed() {
    // True only when the flag is set and a target name exists. For example, a flag of true with a
    // null renamedToName gives false, so after a true result getRenamedToName is non-null.
    return isRenamed && renamedToName != null;
  }

  public void setMinValue(final long minValue) {
    this.minValue = minValue;
  }

  public boolean hasNewValues(){
    // An empty map gives false. A null map throws NullPointerException, because getNewValue() is
    // dereferenced without a check.
    return getNewValue().size() > 0;
  }

  @Override
  public String toString() {
    // Prints the raw isRenamed field, not isRenamed(), and leaves out the newValue map.
    return "name: " + name +
            " value: " + value +
            " type: " + type +
            " isDefault: " + isDefault +
            " isSpecified: " + isSpecified +
            " isObsoleted: " + isObsoleted +
            " isDeprecated: " + isDeprecated +
            " isRenamed: " + isRenamed +
            " renamedToName:" + renamedToName +
            " minValue:" + minValue;
  }
}
