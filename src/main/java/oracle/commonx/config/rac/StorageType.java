/*
 * Storage kinds buildPojo records for where cluster database files reside.
 */
package oracle.commonx.config.rac;

public enum StorageType {
	ASM, ACFS, NFS, OTHERS
}
