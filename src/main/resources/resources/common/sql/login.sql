-- Session settings of the utility's sqlplus sessions.
-- The utility writes this file to the folder SQLPATH names, so that sqlplus reads it
-- at start and after each connect. It undoes what a site's glogin.sql may have set and
-- that would change the output the utility reads; echo, heading, pagesize, linesize,
-- wrap, feedback and serveroutput are set by the utility for each session.
set termout on
set verify off
set trimout on
set trimspool on
set tab off
set time off
set timing off
set autotrace off
set sqlprompt "SQL> "
set sqlnumber on
set null ""
set numwidth 10
set colsep " "
