-- Stand-in for rdbms/admin/sqlsessend.sql of a database home, written for this project's tests.
-- Ends an internal script session.
alter session set "_oracle_script" = false;
