Rem utlupd_crrpt.sql
Rem   Writes the report of the upgrade statistics between two snapshots.
Rem   Takes the substitution variables begin_snap and end_snap (snapshot ids of
Rem   SYS.UPD$_SNAPSHOT) and report_name (the file the report is spooled to).
Rem   The lines between the two marks below are replaced by the caller with its
Rem   own definitions of these variables and the spool command.
--AUTOUPGRADE -AS
define begin_snap = &1
define end_snap = &2
define report_name = &3
spool '&report_name'
--AUTOUPGRADE -AE
set echo off verify off feedback off heading on pagesize 200 linesize 200 trimspool on

prompt Upgrade statistics report
prompt =========================

column description format a30 heading 'Snapshot'
column snap_time   format a30 heading 'Taken at'
SELECT s.snap_id, s.description, TO_CHAR(s.snap_time, 'YYYY-MM-DD HH24:MI:SS') snap_time
  FROM sys.upd$_snapshot s
 WHERE s.snap_id IN (&begin_snap, &end_snap)
 ORDER BY s.snap_id;

prompt
prompt Elapsed time (seconds)
SELECT ROUND((CAST(e.snap_time AS DATE) - CAST(b.snap_time AS DATE)) * 86400) elapsed_seconds
  FROM sys.upd$_snapshot b, sys.upd$_snapshot e
 WHERE b.snap_id = &begin_snap
   AND e.snap_id = &end_snap;

prompt
prompt System statistics that changed the most
column name  format a60 heading 'Statistic'
column delta format 999,999,999,999,990 heading 'Delta'
SELECT * FROM (
  SELECT e.name, e.value - NVL(b.value, 0) delta
    FROM sys.upd$_sysstat e
    LEFT JOIN sys.upd$_sysstat b ON b.name = e.name AND b.snap_id = &begin_snap
   WHERE e.snap_id = &end_snap
     AND e.value - NVL(b.value, 0) <> 0
   ORDER BY delta DESC)
 WHERE ROWNUM <= 40;

prompt
prompt Top wait events
column event      format a50 heading 'Event'
column wait_class format a20 heading 'Class'
column waits      format 999,999,999,990 heading 'Waits'
column time_s     format 999,999,990.99 heading 'Time (s)'
SELECT * FROM (
  SELECT e.event, e.wait_class,
         e.total_waits - NVL(b.total_waits, 0) waits,
         (e.time_waited_micro - NVL(b.time_waited_micro, 0)) / 1000000 time_s
    FROM sys.upd$_system_event e
    LEFT JOIN sys.upd$_system_event b ON b.event = e.event AND b.snap_id = &begin_snap
   WHERE e.snap_id = &end_snap
     AND e.wait_class <> 'Idle'
   ORDER BY time_s DESC)
 WHERE ROWNUM <= 20;

spool off
undefine begin_snap
undefine end_snap
undefine report_name
