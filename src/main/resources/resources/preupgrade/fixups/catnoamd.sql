Rem catnoamd.sql
Rem   Removes the OLAP analytic metadata component (AMD): its objects in the
Rem   OLAPSYS schema named CWM*, the public synonyms that point at them, and its
Rem   entry in the component registry. Objects already gone are skipped.
SET SERVEROUTPUT ON
BEGIN
  FOR s IN (SELECT synonym_name FROM sys.dba_synonyms
             WHERE owner = 'PUBLIC' AND table_owner = 'OLAPSYS' AND table_name LIKE 'CWM%') LOOP
    BEGIN
      EXECUTE IMMEDIATE 'DROP PUBLIC SYNONYM "' || s.synonym_name || '"';
    EXCEPTION
      WHEN OTHERS THEN NULL;
    END;
  END LOOP;

  FOR o IN (SELECT object_name, object_type FROM sys.dba_objects
             WHERE owner = 'OLAPSYS' AND object_name LIKE 'CWM%'
               AND object_type IN ('PACKAGE', 'VIEW', 'TABLE', 'SEQUENCE', 'TYPE', 'FUNCTION', 'PROCEDURE')
             ORDER BY DECODE(object_type, 'VIEW', 1, 'PACKAGE', 2, 'FUNCTION', 3, 'PROCEDURE', 4,
                             'TABLE', 5, 'SEQUENCE', 6, 7)) LOOP
    BEGIN
      EXECUTE IMMEDIATE 'DROP ' || o.object_type || ' OLAPSYS."' || o.object_name || '"'
                        || CASE o.object_type WHEN 'TABLE' THEN ' CASCADE CONSTRAINTS PURGE'
                                              WHEN 'TYPE' THEN ' FORCE' END;
    EXCEPTION
      WHEN OTHERS THEN NULL;
    END;
  END LOOP;

  BEGIN
    sys.dbms_registry.removed('AMD');
  EXCEPTION
    WHEN OTHERS THEN NULL;
  END;
  DBMS_OUTPUT.PUT_LINE('AMD removed');
END;
/
