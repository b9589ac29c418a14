/*
 * Names the install groups, each an enum constant with no extra data.
 */
package oracle.patch.pojo;

public enum InstallGroup
{
    SS_ASM_GRP,
    SS_BKP_GRP,
    SS_DBA_GRP,
    SS_DGD_GRP,
    SS_KMT_GRP,
    SS_OPER_GRP,
    SS_RAC_GRP,
}
