-- Stand-in for rdbms/admin/sqlsessstart.sql of a database home, written for this project's tests.
-- Starts an internal script session.
alter session set "_oracle_script" = true;
