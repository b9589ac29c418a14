package oracle.patch.reporting;

/**
 * Status Report files
 * @see StatusManager
 */
public enum ReportingFiles {
  /** Status progress JSON file */
  DB_PROGRESS_FILE("progress.json"),
  /** Status DB status JSON file */
  DB_STATUS_FILE("status.json"),
  /** Status DB status HTML file */
  STATUS_HTML_FILE("status.html"),
  /** Status data in plain LOG file */
  STATUS_LOG_FILE("status.log");
  
  // private fields
  private final String name;
  
  /**
   * Class constructor
   * @param name file name
   */
  private ReportingFiles(String name) {
    this.name = name;
  }
  
  /**
   * Gets file name
   * @return file name
   */
  public String getName() {
    return name;
  }
}
