-- Stand-in for rdbms/admin/utlrp.sql of a database home, written for this project's tests.
-- Recompiles the invalid objects (utlprp.sql with 0 threads: as many as the database decides).
@@utlprp.sql 0
