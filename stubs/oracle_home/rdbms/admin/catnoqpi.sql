-- Stand-in for rdbms/admin/catnoqpi.sql of a database home, written for this project's tests.
-- Drops the query patch inventory package.
drop package sys.dbms_qopatch;
