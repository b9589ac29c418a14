/*
 * Selectors passed to OracleHomeValidator.runUtility; here only orabase is used.
 */
package oracle.commonx.config;

public enum OhUtility {
    orabase,
    orabaseconfig,
    orabasehome,
    oraversion
}
