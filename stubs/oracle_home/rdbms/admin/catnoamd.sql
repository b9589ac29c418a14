-- Stand-in for rdbms/admin/catnoamd.sql of a database home, written for this project's tests.
-- Removes the OLAP analytic workspace dictionary (AMD) component.
begin
  sys.dbms_registry.removed('AMD');
end;
/
