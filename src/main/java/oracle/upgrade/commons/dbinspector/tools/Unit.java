/*
 * Size units from bytes up to terabytes, in increasing order.
 */
package oracle.upgrade.commons.dbinspector.tools;

public enum Unit {
	Bytes,
	KB,
	MB,
	GB,
	TB;
}
