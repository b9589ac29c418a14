Rem utlupd_drtbls.sql
Rem   Drops the package, the sequence and the tables of the upgrade statistics.
Rem   Objects that do not exist are skipped, so the script can run at any time.
DECLARE
  TYPE t_names IS TABLE OF VARCHAR2(200);
  l_stmts t_names := t_names(
    'DROP PACKAGE sys.utlupd_pkg',
    'DROP SEQUENCE sys.upd$_snapshot_seq',
    'DROP TABLE sys.upd$_system_event PURGE',
    'DROP TABLE sys.upd$_sysstat PURGE',
    'DROP TABLE sys.upd$_snapshot PURGE');
BEGIN
  FOR i IN 1 .. l_stmts.COUNT LOOP
    BEGIN
      EXECUTE IMMEDIATE l_stmts(i);
    EXCEPTION
      -- ORA-00942 table or view does not exist, ORA-02289 sequence does not exist,
      -- ORA-04043 object does not exist
      WHEN OTHERS THEN
        IF SQLCODE NOT IN (-942, -2289, -4043) THEN
          RAISE;
        END IF;
    END;
  END LOOP;
END;
/
