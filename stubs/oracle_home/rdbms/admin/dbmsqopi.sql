-- Stand-in for rdbms/admin/dbmsqopi.sql of a database home, written for this project's tests.
-- Creates the specification of the query patch inventory package.
create or replace package sys.dbms_qopatch authid current_user as
  function get_opatch_lsinventory return xmltype;
end dbms_qopatch;
/
