Rem utlupd_crtbls.sql
Rem   Creates the tables of the upgrade statistics: one row a snapshot in
Rem   SYS.UPD$_SNAPSHOT and, for each snapshot, the system statistics and the
Rem   wait events of the instance at that time.
Rem   Run as SYSDBA in CDB$ROOT (or the non-CDB) before the upgrade starts.

CREATE TABLE sys.upd$_snapshot (
  snap_id      NUMBER         NOT NULL,
  description  VARCHAR2(128)  NOT NULL,
  snap_time    TIMESTAMP      DEFAULT SYSTIMESTAMP NOT NULL,
  CONSTRAINT upd$_snapshot_pk PRIMARY KEY (snap_id)
);

CREATE SEQUENCE sys.upd$_snapshot_seq START WITH 1 INCREMENT BY 1 NOCACHE;

CREATE TABLE sys.upd$_sysstat (
  snap_id      NUMBER         NOT NULL,
  name         VARCHAR2(128)  NOT NULL,
  value        NUMBER
);

CREATE TABLE sys.upd$_system_event (
  snap_id           NUMBER         NOT NULL,
  event             VARCHAR2(128)  NOT NULL,
  wait_class        VARCHAR2(64),
  total_waits       NUMBER,
  time_waited_micro NUMBER
);
