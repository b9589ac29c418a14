-- Stand-in for rdbms/admin/utlfixdirs.sql of a database home, written for this project's tests.
-- Points the SYS directory objects that name the old home or base at the new ones.
begin
  sys.dbms_directory_fix.update_home_dirs;
end;
/
