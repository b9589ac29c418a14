/*
 * Directory names one job subfolder by its folder name and derives an upper-case constant-style
 * name from it. That derived name alone decides equality, hashing and the string form. The
 * predefined constants cover the usual job folders.
 */
package oracle.commons.pojo;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import oracle.commons.helpers.ConvertedEnum;

public class Directory extends ConvertedEnum implements Serializable {

  /**
   * The placeholder folder name is special-cased, so its name is JOB_DIRECTORY rather than one
   * built from the folder text.
   */
  public static final Directory JOB_DIRECTORY = new Directory("<Number>");
  public static final Directory STATUS_DIR = new Directory("status");
  public static final Directory TEMP_DIR = new Directory("temp");
  public static final Directory GRP_DIR = new Directory("grp");
  public static final Directory PRECHECKS_DIR = new Directory("prechecks");
  public static final Directory PREFIXUPS_DIR = new Directory("prefixups");
  public static final Directory POSTCHECKS_DIR = new Directory("postchecks");
  public static final Directory POSTFIXUPS_DIR = new Directory("postfixups");
  private final String dirname; // lowercase
  private final String name; // uppercase


  /**
   * The name field is still null while name() runs here, so name() computes the value from
   * dirname; for example "temp" gives TEMP_DIR.
   */
  public Directory(String dirname) {
    this.dirname = dirname;
    this.name = name();
  }

  /**
   * Same as {@link #getDir()}
   *
   * @return the directory name
   */
  public String val() {
    return this.getDir();
  }

  /**
   * @return upper case name of the directory, e.g. TEMP_DIR
   */
  @Override
  public String name() {
    // After the constructor has stored the name, later calls return the stored value.
    if (this.name != null) {
      return this.name;
    }
    if (dirname.equals("<Number>")) {
      return "JOB_DIRECTORY";
    }
    return String.format("%s_DIR", dirname.toUpperCase(Locale.ENGLISH));
  }

  /**
   * @return the directory name
   */
  public String getDir() {
    return dirname;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Directory)) {
      return false;
    }
    Directory otherDirectory = (Directory) other;
    // Only the derived names are compared, so separately built instances can be equal; for example
    // new Directory("grp") equals GRP_DIR.
    return this.name.equals(otherDirectory.name);
  }

  @Override
  public int hashCode() {
    // Equal names lower-case to the same text, so equal instances hash alike.
    return Objects.hash(name.toLowerCase());
  }

  @Override
  public String toString() {
    return this.name;
  }
}
