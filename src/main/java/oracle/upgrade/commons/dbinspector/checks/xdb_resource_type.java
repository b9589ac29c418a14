/*
 * An error-severity precheck for sources from V111 onward that inspects the order of the RCLIST,
 * CHECKEDOUTBYID and BASEVERSION attributes of the XDB$RESOURCE_T type. The check passes if none
 * of the three attributes exist. If all three exist, it passes when they are already in order, or
 * when no other table depends on the type and no resource row holds a checked-out id or base
 * version. Every other case prints FAILURE.
 */
package oracle.upgrade.commons.dbinspector.checks;

import oracle.commons.annotations.CheckInfo;
import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.upgrade.commons.dbinspector.tools.ChecksEngine;
import oracle.upgrade.commons.dbinspector.tools.Severity;
import oracle.upgrade.commons.dbinspector.tools.UpgradeCheck;
import oracle.upgrade.commons.pojos.Action;
import oracle.upgrade.commons.pojos.tracing.Stage;

/*
 * checks XDB$RESOURCE_T for wrong-ordered attributes that cannot be repaired during upgrade
 */
@CheckInfo(
  contact = "devowner4",
  fixable = false,
  lastModified = "12/07/18"
)
public class xdb_resource_type extends UpgradeCheck {
  public xdb_resource_type(final ChecksEngine engine) {
    super(engine);

    this.PDBCompatible = true;
    this.fixable = false;
    this.minIncVersion = Version.V111;
    this.maxExcVersion = Constants.NONE;
    this.stage = Stage.PRECHECKS;
    this.severity = Severity.ERROR;
  }

  @Override
  public Action checkCode(final String oh,
                          final String conName) {

    // Example: attr_no values RCLIST=5, CHECKEDOUTBYID=4, BASEVERSION=6 make need_patch true
    // because 5 > 4. With dep_tab_cnt 1, the check prints FAILURE. With dep_tab_cnt 0 and
    // non_null_cnt 0, it prints SUCCESS. An attribute count of 1 or 2 skips both branches and ends
    // in FAILURE. The XDB$RESOURCE query runs as dynamic SQL, so its xmldata attribute references
    // are resolved only when it executes.
    final var checkCode = engine.assemble(
      "DECLARE",
      "   res_obj_cnt    number;",
      "   res_attr_cnt   number;",
      "   attr_no_RCL    number;",
      "   attr_no_COBI   number;",
      "   attr_no_BV     number;",
      "   dep_tab_cnt    number;",
      "   non_null_cnt   number;",
      "   need_patch     boolean;",
      "BEGIN",
      "  select count(*) into res_obj_cnt from SYS.DBA_OBJECTS",
      "  where  owner = 'XDB' and",
      "         ((object_name = 'XDB$RESOURCE'   and object_type = 'TABLE') or",
      "          (object_name = 'XDB$RESOURCE_T' and object_type = 'TYPE'));",
      "   ",
      "  -- 22744959: XDB is not installed, and hence no wrong-ordered attributes",
      "  if (res_obj_cnt <> 2) then",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    RETURN;",
      "  end if;",
      "   ",
      "  select count(*) into res_attr_cnt from SYS.DBA_TYPE_ATTRS ",
      "  where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
      "         attr_name in ('RCLIST', 'CHECKEDOUTBYID', 'BASEVERSION');",
      "   ",
      "  -- 22744959: wrong-ordered attributes are not introduced yet",
      "  if (res_attr_cnt = 0) then",
      "    DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "    RETURN;",
      "  elsif (res_attr_cnt = 3) then",
      "    select attr_no into attr_no_RCL  from SYS.DBA_TYPE_ATTRS ",
      "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
      "           attr_name = 'RCLIST';",
      "",
      "    select attr_no into attr_no_COBI from SYS.DBA_TYPE_ATTRS",
      "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
      "           attr_name = 'CHECKEDOUTBYID';",
      "",
      "    select attr_no into attr_no_BV   from SYS.DBA_TYPE_ATTRS",
      "    where  owner = 'XDB' and type_name = 'XDB$RESOURCE_T' and",
      "           attr_name = 'BASEVERSION';",
      "",
      "    select count(*) into dep_tab_cnt from SYS.DBA_DEPENDENCIES",
      "    where referenced_owner = 'XDB' and referenced_name  = 'XDB$RESOURCE_T' and",
      "          type = 'TABLE' and (owner != 'XDB' or name != 'XDB$RESOURCE');",
      "",
      "    execute immediate",
      "      'select count(*) from XDB.XDB$RESOURCE R",
      "       where R.xmldata.checkedoutbyid is not null or",
      "             R.xmldata.baseversion    is not null'",
      "      into non_null_cnt;",
      "",
      "    need_patch :=  (attr_no_RCL > attr_no_COBI) OR (attr_no_COBI > attr_no_BV);",
      "",
      "    -- wrong-ordered attributes exist and can be repaired during upgrade",
      "    if (not need_patch) or (dep_tab_cnt = 0 and non_null_cnt = 0) then",
      "      DBMS_OUTPUT.PUT_LINE('SUCCESS');",
      "      RETURN;",
      "    end if;",
      "  end if;",
      "  -- wrong-ordered attributes exist but beyond repair",
      "  DBMS_OUTPUT.PUT_LINE('FAILURE');",
      "END;",
      "/");
    return Action.newPlSqlAction(checkCode);
  }

}
