Rem utlprpom.sql
Rem   Recompiles the invalid objects of the schemas the database itself maintains,
Rem   in parallel, then prints how many objects of those schemas stay invalid.
SET SERVEROUTPUT ON
BEGIN
  FOR u IN (SELECT username FROM sys.dba_users WHERE oracle_maintained = 'Y' ORDER BY username) LOOP
    sys.utl_recomp.recomp_parallel(0, u.username);
  END LOOP;
END;
/
SELECT COUNT(*) invalid_objects
  FROM sys.dba_objects o, sys.dba_users u
 WHERE o.owner = u.username
   AND u.oracle_maintained = 'Y'
   AND o.status = 'INVALID';
