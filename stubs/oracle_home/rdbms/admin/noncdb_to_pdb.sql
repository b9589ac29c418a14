-- Stand-in for rdbms/admin/noncdb_to_pdb.sql of a database home, written for this project's tests.
-- Turns a plugged-in non-CDB into a PDB of the container database it is plugged into.
begin
  sys.dbms_pdb.noncdb_to_pdb(1);
end;
/
