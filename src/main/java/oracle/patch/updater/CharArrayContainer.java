/*
 * Stores bytes converted to chars; the getter returns null until the setter has run.
 */
package oracle.patch.updater;

import oracle.commons.helpers.Utilities;

/**
 * Hold raw character array data
 * 
 */
class CharArrayContainer {
  private char[] charArray;

  void setCharArray(byte[] byteArray) {
    charArray = Utilities.byteArrayToChar(byteArray);
  }

  char[] getCharArray() {
    return charArray;
  }
}
