/*
 * Lets an enum that implements this interface match a constant of another enum by name, ignoring
 * case.
 */
package oracle.commons.pojo;

public interface EnumMapper<ENUM extends Enum<ENUM>> {

  default boolean isSameAs(ENUM commonEnum) {
    if (this instanceof Enum) {
      Enum<?> e = (Enum<?>) this;
      return e.name().equalsIgnoreCase(commonEnum.name());
    }
    return false;
  }
}
