-- Stand-in for rdbms/admin/catqitab.sql of a database home, written for this project's tests.
-- Creates the tables the query patch inventory package reads.
create or replace directory opatch_inst_dir as '?/OPatch';
