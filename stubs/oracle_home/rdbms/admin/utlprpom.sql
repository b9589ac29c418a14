-- Stand-in for rdbms/admin/utlprpom.sql of a database home (release 23 on), written for this project's tests.
-- Recompiles the invalid objects of the Oracle-maintained schemas as utlprp.sql does, with as many threads as
-- the database decides.
@@utlprp.sql 0
