-- Session settings of the utility's sqlplus sessions.
-- The utility writes this file to the folder SQLPATH names, so that sqlplus reads it
-- at start and after each connect; it undoes what a site's glogin.sql may have set
-- and that would change the output the utility reads.
set termout on
set echo off
set verify off
set feedback on
set heading on
set pagesize 0
set linesize 12000
set trimout on
set trimspool on
set tab off
set wrap off
set time off
set timing off
set autotrace off
set serveroutput off
set sqlprompt "SQL> "
set sqlnumber on
set null ""
set numwidth 10
