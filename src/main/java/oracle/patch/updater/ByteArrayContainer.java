package oracle.patch.updater;

/**
 * Hold raw byte array data
 * 
 */
class ByteArrayContainer {
  private byte[] bytes;

  void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  byte[] getBytes() {
    return bytes;
  }
}
