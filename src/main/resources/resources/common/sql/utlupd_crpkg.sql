Rem utlupd_crpkg.sql
Rem   Creates the package SYS.UTLUPD_PKG that takes the snapshots of the upgrade
Rem   statistics into the tables of utlupd_crtbls.sql.
Rem   create_snapshot(description): records a snapshot named by the phase of the
Rem   upgrade (ROOT_START, ROOT_CATPROC, ROOT_END, PDBS_START, ...).

CREATE OR REPLACE PACKAGE sys.utlupd_pkg AS
  PROCEDURE create_snapshot(p_description IN VARCHAR2);
END utlupd_pkg;
/

CREATE OR REPLACE PACKAGE BODY sys.utlupd_pkg AS
  PROCEDURE create_snapshot(p_description IN VARCHAR2) IS
    PRAGMA AUTONOMOUS_TRANSACTION;
    l_snap_id NUMBER;
  BEGIN
    -- A phase keeps its latest snapshot only.
    DELETE FROM sys.upd$_sysstat
     WHERE snap_id IN (SELECT snap_id FROM sys.upd$_snapshot WHERE description = p_description);
    DELETE FROM sys.upd$_system_event
     WHERE snap_id IN (SELECT snap_id FROM sys.upd$_snapshot WHERE description = p_description);
    DELETE FROM sys.upd$_snapshot WHERE description = p_description;

    SELECT sys.upd$_snapshot_seq.NEXTVAL INTO l_snap_id FROM sys.dual;
    INSERT INTO sys.upd$_snapshot (snap_id, description, snap_time)
    VALUES (l_snap_id, p_description, SYSTIMESTAMP);

    INSERT INTO sys.upd$_sysstat (snap_id, name, value)
    SELECT l_snap_id, s.name, s.value FROM sys.v_$sysstat s;

    INSERT INTO sys.upd$_system_event (snap_id, event, wait_class, total_waits, time_waited_micro)
    SELECT l_snap_id, e.event, e.wait_class, e.total_waits, e.time_waited_micro
      FROM sys.v_$system_event e;
    COMMIT;
  END create_snapshot;
END utlupd_pkg;
/
