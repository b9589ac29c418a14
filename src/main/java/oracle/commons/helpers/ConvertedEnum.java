package oracle.commons.helpers;

/**
 * Base of the classes which stand where an enum stood but must be extended by each utility
 * (constants as static fields): each constant has a name, as an enum constant has.
 */
public abstract class ConvertedEnum {

  /**
   * @return name of the constant
   */
  public abstract String name();
}
