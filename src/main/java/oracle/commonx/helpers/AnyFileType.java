/*
 * Storage kinds for AnyFile; newFile picks ASM for paths starting with "+".
 */
package oracle.commonx.helpers;

public enum AnyFileType {
  ASM,
  FILESYSTEM
}
