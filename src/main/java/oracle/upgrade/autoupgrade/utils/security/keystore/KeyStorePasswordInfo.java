package oracle.upgrade.autoupgrade.utils.security.keystore;

/**
 * A database user secret of the keystore console: its group, database and user, and its alias
 * <code>GROUP.SID.USER</code>.
 */
public class KeyStorePasswordInfo {
  private final PasswordGroup group;
  private final String sid;
  private final String user;

  KeyStorePasswordInfo(PasswordGroup group, String sid, String user) {
    this.group = group;
    this.sid = sid;
    this.user = user;
  }

  public PasswordGroup getGroup() {
    return group;
  }

  public String getSid() {
    return sid;
  }

  public String getUser() {
    return user;
  }

  public String getAlias() {
    return KeyStoreUtils.getAlias(group, sid, user);
  }

  @Override
  public String toString() {
    return "KeyStorePasswordInfo{group=" + group + ", sid=" + sid + ", user=" + user + '}';
  }
}
