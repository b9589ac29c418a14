-- Stand-in for rdbms/admin/utlprp.sql of a database home, written for this project's tests.
-- Recompiles the invalid objects with &1 threads, then prints how many remain invalid;
-- the state file answers both statements (e.g. a "set" on the first one, ${invalid_objects} on the second).
begin
  sys.utl_recomp.recomp_parallel(&1);
end;
/
select 'OBJECTS WITH ERRORS: ' || count(*) from sys.obj$ where status in (3, 5);
