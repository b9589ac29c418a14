-- Stand-in for rdbms/admin/utltz_upg_check.sql of a database home, written for this project's tests.
-- Finds the newest time zone file the home offers and records it for utltz_upg_apply.sql.
begin
  sys.dbms_dst.find_affected_tables_check;
end;
/
