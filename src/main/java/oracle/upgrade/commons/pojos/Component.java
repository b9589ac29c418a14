package oracle.upgrade.commons.pojos;

import java.io.Serializable;

/**
 * A component of the database registry (DBA_REGISTRY) with the space its upgrade needs, as the
 * components bundle of the target release gives it.
 */
public class Component implements Serializable {

  private static final long serialVersionUID = -1436622587651873307L;

  /**
   * Kind of a component
   */
  public enum CompType {
    /**
     * A component of the database server, known to the components bundle and present in the registry
     */
    ORACLE_MAINTAINED,
    /**
     * A component known to the components bundle but not present in the registry of the database
     */
    METADATA,
    /**
     * A component in the registry that the components bundle does not know (an application)
     */
    APP
  }

  /**
   * Registry ids of the components the code refers to
   */
  public enum CompId {
    CATALOG, CATPROC, JAVAVM, XML, CATJAVA, APS, XOQ, XDB, OWM, CONTEXT, ORDIM, SDO, OLS, DV,
    APEX, RAC, MGW, ODM, EM, WK, EXF, RUL, AMD, MISC;

    /**
     * @return the id as DBA_REGISTRY.COMP_ID shows it
     */
    public String getCompId() {
      return name();
    }
  }

  private final CompType compType;
  private final String cid;
  private final String cname;
  private final String version;
  private final String status;
  private final long numSchema;
  private final String schema;
  private final String def_ts;
  private final String script_file;
  private final boolean processed;
  private final boolean install;
  private final long sys_kbytes;
  private final long sysaux_kbytes;
  private final long def_ts_kbytes;
  private final long ins_sys_kbytes;
  private final long ins_def_kbytes;
  private final long archivelog_kbytes;
  private final long flashbacklog_kbytes;
  private final long pdb_archivelog_kb;
  private final String namespace;
  private final String prev_version;
  private final String orig_version;
  private final boolean removed;

  private Component(CompType compType, String cid, String cname, String version, String status,
                    long numSchema, String schema, String def_ts, String script_file,
                    boolean processed, boolean install, long sys_kbytes, long sysaux_kbytes,
                    long def_ts_kbytes, long ins_sys_kbytes, long ins_def_kbytes,
                    long archivelog_kbytes, long flashbacklog_kbytes, long pdb_archivelog_kb,
                    String namespace, String prev_version, String orig_version, boolean removed) {
    this.compType = compType;
    this.cid = cid;
    this.cname = cname;
    this.version = version;
    this.status = status;
    this.numSchema = numSchema;
    this.schema = schema;
    this.def_ts = def_ts;
    this.script_file = script_file;
    this.processed = processed;
    this.install = install;
    this.sys_kbytes = sys_kbytes;
    this.sysaux_kbytes = sysaux_kbytes;
    this.def_ts_kbytes = def_ts_kbytes;
    this.ins_sys_kbytes = ins_sys_kbytes;
    this.ins_def_kbytes = ins_def_kbytes;
    this.archivelog_kbytes = archivelog_kbytes;
    this.flashbacklog_kbytes = flashbacklog_kbytes;
    this.pdb_archivelog_kb = pdb_archivelog_kb;
    this.namespace = namespace;
    this.prev_version = prev_version;
    this.orig_version = orig_version;
    this.removed = removed;
  }

  /**
   * A component the components bundle knows. When the registry of the database does not hold it
   * (no status and no version), it is a {@link CompType#METADATA} component.
   */
  public static Component newFullInstance(String cid, String cname, String version, String status,
                                          long numSchema, String schema, String def_ts,
                                          String script_file, boolean processed, boolean install,
                                          long sys_kbytes, long sysaux_kbytes, long def_ts_kbytes,
                                          long ins_sys_kbytes, long ins_def_kbytes,
                                          long archivelog_kbytes, long flashbacklog_kbytes,
                                          long pdb_archivelog_kb, String namespace,
                                          String prev_version, String orig_version,
                                          boolean removed) {
    final CompType type = (status == null && version == null) ? CompType.METADATA : CompType.ORACLE_MAINTAINED;
    return new Component(type, cid, cname, version, status, numSchema, schema, def_ts, script_file,
        processed, install, sys_kbytes, sysaux_kbytes, def_ts_kbytes, ins_sys_kbytes,
        ins_def_kbytes, archivelog_kbytes, flashbacklog_kbytes, pdb_archivelog_kb, namespace,
        prev_version, orig_version, removed);
  }

  /**
   * A component of the registry that the components bundle does not know. It needs no space for
   * the upgrade.
   */
  public static Component newAppInstance(String cid, String version, String status, long numSchema,
                                         String schema, String def_ts, boolean processed,
                                         boolean install, String namespace, String prev_version,
                                         String orig_version, boolean removed) {
    return new Component(CompType.APP, cid, cid, version, status, numSchema, schema, def_ts, null,
        processed, install, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, namespace, prev_version, orig_version,
        removed);
  }

  public CompType getCompType() {
    return compType;
  }

  public String getCid() {
    return cid;
  }

  public String getCname() {
    return cname;
  }

  public String getVersion() {
    return version;
  }

  public String getStatus() {
    return status;
  }

  public long getNumSchema() {
    return numSchema;
  }

  public String getSchema() {
    return schema;
  }

  public String getDef_ts() {
    return def_ts;
  }

  public String getScript_file() {
    return script_file;
  }

  public boolean isProcessed() {
    return processed;
  }

  public boolean isInstall() {
    return install;
  }

  public long getSys_kbytes() {
    return sys_kbytes;
  }

  public long getSysaux_kbytes() {
    return sysaux_kbytes;
  }

  public long getDef_ts_kbytes() {
    return def_ts_kbytes;
  }

  public long getIns_sys_kbytes() {
    return ins_sys_kbytes;
  }

  public long getIns_def_kbytes() {
    return ins_def_kbytes;
  }

  public long getArchivelog_kbytes() {
    return archivelog_kbytes;
  }

  public long getFlashbacklog_kbytes() {
    return flashbacklog_kbytes;
  }

  public long getPDB_archivelog_kb() {
    return pdb_archivelog_kb;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getPrev_version() {
    return prev_version;
  }

  public String getOrig_version() {
    return orig_version;
  }

  public boolean isRemoved() {
    return removed;
  }

  @Override
  public String toString() {
    return "Component{cid=" + cid + ", type=" + compType + ", version=" + version + ", status="
        + status + ", processed=" + processed + "}";
  }
}
