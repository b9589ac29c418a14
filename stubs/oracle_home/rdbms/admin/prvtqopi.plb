-- Stand-in for rdbms/admin/prvtqopi.plb of a database home, written for this project's tests.
-- Creates the body of the query patch inventory package.
create or replace package body sys.dbms_qopatch as
  function get_opatch_lsinventory return xmltype is begin return null; end;
end dbms_qopatch;
/
