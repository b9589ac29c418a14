Rem utlfixdirs.sql
Rem   Points the directory objects that still name a path under the former home or
Rem   base at the same path under the home and base of this session.
Rem   The former paths are those of the ORACLE_HOME and ORACLE_BASE directory
Rem   objects; the new ones are the environment of the server process.
Rem   Prints one line for each directory object it changes.
SET SERVEROUTPUT ON
DECLARE
  l_new_home  VARCHAR2(4000);
  l_new_base  VARCHAR2(4000);
  l_old_home  VARCHAR2(4000);
  l_old_base  VARCHAR2(4000);
  l_new_path  VARCHAR2(4000);

  FUNCTION dir_path(p_name IN VARCHAR2) RETURN VARCHAR2 IS
    l_path VARCHAR2(4000);
  BEGIN
    SELECT directory_path INTO l_path FROM sys.dba_directories WHERE directory_name = p_name;
    RETURN l_path;
  EXCEPTION
    WHEN NO_DATA_FOUND THEN
      RETURN NULL;
  END dir_path;

  FUNCTION replace_prefix(p_path IN VARCHAR2, p_old IN VARCHAR2, p_new IN VARCHAR2) RETURN VARCHAR2 IS
  BEGIN
    IF p_old IS NULL OR p_new IS NULL OR p_old = p_new THEN
      RETURN NULL;
    END IF;
    IF SUBSTR(p_path, 1, LENGTH(p_old)) = p_old THEN
      RETURN p_new || SUBSTR(p_path, LENGTH(p_old) + 1);
    END IF;
    RETURN NULL;
  END replace_prefix;
BEGIN
  sys.dbms_system.get_env('ORACLE_HOME', l_new_home);
  sys.dbms_system.get_env('ORACLE_BASE', l_new_base);
  l_new_home := RTRIM(l_new_home, '/\');
  l_new_base := RTRIM(l_new_base, '/\');
  l_old_home := RTRIM(dir_path('ORACLE_HOME'), '/\');
  l_old_base := RTRIM(dir_path('ORACLE_BASE'), '/\');

  -- The home lies under the base: paths under the former home are matched first.
  FOR d IN (SELECT directory_name, directory_path FROM sys.dba_directories ORDER BY directory_name) LOOP
    l_new_path := replace_prefix(d.directory_path, l_old_home, l_new_home);
    IF l_new_path IS NULL THEN
      l_new_path := replace_prefix(d.directory_path, l_old_base, l_new_base);
    END IF;
    IF l_new_path IS NOT NULL THEN
      EXECUTE IMMEDIATE 'CREATE OR REPLACE DIRECTORY "' || d.directory_name || '" AS '''
                        || REPLACE(l_new_path, '''', '''''') || '''';
      DBMS_OUTPUT.PUT_LINE(d.directory_name || ': ' || d.directory_path || ' -> ' || l_new_path);
    END IF;
  END LOOP;
END;
/
