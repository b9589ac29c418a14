/*
 * Mutable, serializable holder of three strings and four longs. The constructor sets them all
 * together, and each can then be replaced through its own setter. Nothing is validated or derived;
 * values are stored and returned exactly as given. Accessor names mirror the field names without
 * the m_ prefix.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;

public class RSInfo implements Serializable {

  private static final long serialVersionUID = -2169563304449248558L;

  private String m_tbs_name;
  private String m_seg_name;
  private String m_status;
  /**
   * Stored as given; there is no check against m_max_ext or any other field.
   */
  private long m_next;
  private long m_max_ext;
  private long m_inuse;
  private long m_auto;

  /**
   * Arguments are positional and the four long parameters sit side by side, so swapping next,
   * max_ext, inuse or auto compiles without error. Callers must keep this order.
   */
  public RSInfo(String tbs_name, String seg_name, String status, long next
                , long max_ext, long inuse, long auto) {
    this.m_tbs_name = tbs_name;
    this.m_seg_name = seg_name;
    this.m_status = status;
    this.m_next = next;
    this.m_max_ext = max_ext;
    this.m_inuse = inuse;
    this.m_auto = auto;
  }

  public String get_tbs_name() {
    return m_tbs_name;
  }

  public void set_tbs_name(String tbs_name) {
    this.m_tbs_name = tbs_name;
  }

  public String get_seg_name() {
    return m_seg_name;
  }

  public void set_seg_name(String seg_name) {
    this.m_seg_name = seg_name;
  }

  public String get_status() {
    return m_status;
  }

  public void set_status(String status) {
    this.m_status = status;
  }
  
  public long get_next() {
    return m_next;
  }

  public void set_next(long next) {
    this.m_next = next;
  }

  public long get_max_ext() {
    return m_max_ext;
  }

  public void set_max_ext(long max_ext) {
    this.m_max_ext = max_ext;
  }

  public long get_inuse() {
    return m_inuse;
  }

  public void set_inuse(long inuse) {
    this.m_inuse = inuse;
  }

  public long get_auto() {
    return m_auto;
  }

  public void set_auto(long auto) {
    this.m_auto = auto;
  }

}
