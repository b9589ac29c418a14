-- Stand-in for rdbms/admin/utltz_upg_apply.sql of a database home, written for this project's tests.
-- Moves the database to the time zone file found by utltz_upg_check.sql.
begin
  sys.dbms_dst.upgrade_database_apply;
end;
/
