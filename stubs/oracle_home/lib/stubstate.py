# Stand-in helper shared by the tools of this database home stand-in (sqlplus, catctl.pl, srvctl, ...),
# written for this project's tests. It reads and writes the JSON state file that describes one database
# (format: ../README.md) and applies the statements that change that state.
import contextlib
import copy
import fcntl
import json
import os
import re
import socket
import time

DOWN = "DOWN"


def state_path(sid=None):
    """$STUB_DB_STATE (a file, or a folder holding state_<sid>.json), else $ORACLE_HOME/dbs/state_<sid>.json.
    A link is followed, so that homes linking to one state file share the database (source and target home)."""
    sid = sid or os.environ.get("ORACLE_SID", "")
    path = os.environ.get("STUB_DB_STATE")
    if path and os.path.isdir(path):
        return os.path.join(path, "state_%s.json" % sid)
    if path:
        return path
    home = os.environ.get("ORACLE_HOME") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
    return os.path.realpath(os.path.join(home, "dbs", "state_%s.json" % sid))


def load(path):
    try:
        with open(path) as f:
            data = json.load(f)
    except (OSError, ValueError):
        data = {}
    data.setdefault("state", {})
    data.setdefault("answers", [])
    return data


@contextlib.contextmanager
def locked(path):
    """Loads the state under a lock and writes it back when the block changed it."""
    lock_file = None
    try:
        lock_file = open(path + ".lock", "a")
        fcntl.flock(lock_file, fcntl.LOCK_EX)
    except OSError:
        lock_file = None
    try:
        data = load(path)
        before = json.dumps(data, sort_keys=True)
        yield data
        if json.dumps(data, sort_keys=True) != before and os.path.exists(path):
            save(path, data)
    finally:
        if lock_file:
            fcntl.flock(lock_file, fcntl.LOCK_UN)
            lock_file.close()


def save(path, data):
    tmp = "%s.%d.tmp" % (path, os.getpid())
    with open(tmp, "w") as f:
        json.dump(data, f, indent=2)
        f.write("\n")
    os.replace(tmp, path)


def st(data):
    return data.setdefault("state", {})


def is_cdb(data):
    s = st(data)
    return str(s.get("cdb", "")).upper() in ("YES", "TRUE") or bool(s.get("pdbs"))


def is_down(data):
    return str(st(data).get("status", DOWN)).upper() in (DOWN, "SHUTDOWN", "")


# ---------------- answers ----------------

def _matches_when(when, data, con):
    if not when:
        return True
    for key, want in when.items():
        have = lookup(key, data, con, {})
        if have is None or not re.fullmatch(str(want), str(have), re.I):
            return False
    return True


def find_answer(data, norm, con):
    for answer in data.get("answers", []):
        pattern = answer.get("match")
        if pattern is None:
            continue
        if not re.search(pattern, norm, re.I | re.S):
            continue
        if answer.get("container") and not re.fullmatch(answer["container"], con or "", re.I):
            continue
        if not _matches_when(answer.get("when"), data, con):
            continue
        return answer
    return None


def lookup(key, data, con, item):
    s = st(data)
    if key in item:
        return item[key]
    if key == "con_name":
        return con
    if key == "sid":
        return os.environ.get("ORACLE_SID", "")
    if key == "oracle_home":
        return os.environ.get("ORACLE_HOME", "")
    if key == "host_name":
        return socket.gethostname()
    if key.startswith("pdbs."):
        return s.get("pdbs", {}).get(key[5:])
    if key == "pdb_open_mode":
        return s.get("pdbs", {}).get(con)
    if key == "restore_point_count":
        return len(s.get("restore_points", []))
    if key.startswith("parameters."):
        return s.get("parameters", {}).get(key[11:].lower())
    value = s.get(key)
    return value if not isinstance(value, (dict, list)) else json.dumps(value)


def substitute(text, data, con, item=None):
    item = item or {}

    def rep(m):
        value = lookup(m.group(1), data, con, item)
        return "" if value is None else str(value)
    return re.sub(r"\$\{([\w.$#]+)\}", rep, str(text))


def _items(data, each):
    s = st(data)
    if each == "pdbs":
        return [{"name": n, "open_mode": m} for n, m in s.get("pdbs", {}).items()]
    if each == "restore_points":
        return list(s.get("restore_points", []))
    value = s.get(each, [])
    return [v if isinstance(v, dict) else {"value": v} for v in value] if isinstance(value, list) else []


def answer_rows(answer, data, con):
    rows = answer.get("rows", [])
    if isinstance(rows, str):
        rows = [rows]
    out = []
    if answer.get("each"):
        for item in _items(data, answer["each"]):
            out.extend(substitute(r, data, con, item) for r in rows)
    else:
        out = [substitute(r, data, con) for r in rows]
    return [line for row in out for line in row.split("\n")]


def apply_set(data, changes):
    if changes:
        st(data).update(changes)


def is_query(lower):
    return lower.startswith(("select", "with", "(select"))


def literal_row(norm):
    """The row of a select of quoted texts joined by || from dual, as a database computes it; else None."""
    m = re.match(r"select\s+((?:'(?:[^']|'')*'\s*\|\|\s*)*'(?:[^']|'')*')\s+from\s+(sys\.)?dual$", norm, re.I)
    if not m:
        return None
    return "".join(t.replace("''", "'") for t in re.findall(r"'((?:[^']|'')*)'", m.group(1)))


def feedback_text(lower):
    words = lower.split()
    if not words:
        return ""
    if words[0] in ("begin", "declare", "exec", "execute", "call"):
        return "PL/SQL procedure successfully completed."
    if words[0] in ("insert", "update", "delete", "merge"):
        return "0 rows %s." % {"insert": "created", "update": "updated", "delete": "deleted",
                                "merge": "merged"}[words[0]]
    if words[0] in ("commit", "rollback"):
        return "%s complete." % words[0].capitalize()
    if len(words) > 1 and words[0] in ("create", "alter", "drop", "grant", "revoke", "truncate", "purge"):
        noun = words[1]
        if noun == "or" and len(words) > 3:
            noun = words[3]
        if noun == "pluggable":
            noun = "pluggable database"
        verb = {"create": "created", "alter": "altered", "drop": "dropped", "grant": "succeeded",
                "revoke": "succeeded", "truncate": "truncated", "purge": "purged"}[words[0]]
        return "%s %s." % (noun.capitalize(), verb)
    return ""


# ---------------- statements that change the state ----------------

def _scn(s):
    s["current_scn"] = int(s.get("current_scn", 1000000)) + 1000
    return s["current_scn"]


# keys a restore point does not take a snapshot of and a flashback leaves as they are
_NOT_FLASHED_BACK = ("status", "open_mode", "restore_points", "pdbs", "flashback_to", "current_scn",
                     "incarnation", "needs_resetlogs")


def _snapshot(s):
    return {k: copy.deepcopy(v) for k, v in s.items() if k not in _NOT_FLASHED_BACK}


def _startup(s, lower, session):
    if not is_down_state(s) and " force" not in " " + lower:
        return [], ["ORA-01081: cannot start already-running ORACLE - shut it down first"]
    m = re.search(r"pfile\s*=\s*['\"]?([^'\" ]+)", lower, re.I)
    if m:
        pfile = _orig_case(session, m.group(1))
        if not os.path.isfile(pfile):
            return [], ["LRM-00109: could not open parameter file '%s'" % pfile,
                        "ORA-01078: failure in processing system parameters"]
    lines = ["ORACLE instance started."]
    pdbs = s.get("pdbs", {})
    if re.search(r"\bnomount\b", lower):
        s["status"], s["open_mode"] = "STARTED", "MOUNTED"
        _set_pdbs(pdbs, "MOUNTED")
        return lines, []
    lines.append("Database mounted.")
    if re.search(r"\bmount\b", lower):
        s["status"], s["open_mode"] = "MOUNTED", "MOUNTED"
        _set_pdbs(pdbs, "MOUNTED")
        return lines, []
    lines.append("Database opened.")
    if re.search(r"\b(upgrade|migrate|downgrade)\b", lower):
        s["status"], s["open_mode"] = "OPEN MIGRATE", "READ WRITE"
        _set_pdbs(pdbs, "MOUNTED")
        if "PDB$SEED" in pdbs:
            pdbs["PDB$SEED"] = "MIGRATE"
        return lines, []
    s["status"] = "OPEN"
    s["open_mode"] = "READ ONLY" if "read only" in lower else "READ WRITE"
    _open_pdbs_after_startup(s)
    return lines, []


def _orig_case(session, lowered):
    return getattr(session, "_orig_text", {}).get(lowered, lowered)


def is_down_state(s):
    return str(s.get("status", DOWN)).upper() in (DOWN, "SHUTDOWN", "")


def _set_pdbs(pdbs, mode):
    for name in pdbs:
        pdbs[name] = mode


def _open_pdbs_after_startup(s):
    pdbs = s.get("pdbs", {})
    saved = s.get("pdb_saved_state", {})
    for name in pdbs:
        pdbs[name] = "READ ONLY" if name.upper() == "PDB$SEED" else saved.get(name, "MOUNTED")


def _shutdown(s, lower, con=None):
    if is_down_state(s):
        return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
    pdb = next((n for n in s.get("pdbs", {}) if con and n.upper() == con.upper()), None)
    if pdb is not None:
        # connected to a PDB, shutdown closes that PDB only
        s["pdbs"][pdb] = "MOUNTED"
        return ["Pluggable Database closed."], []
    lines = []
    if "abort" not in lower and s.get("status") not in ("STARTED",):
        if s.get("status", "").startswith("OPEN"):
            lines.append("Database closed.")
        lines.append("Database dismounted.")
    lines.append("ORACLE instance shut down.")
    s["status"], s["open_mode"] = DOWN, "MOUNTED"
    _set_pdbs(s.get("pdbs", {}), "MOUNTED")
    return lines, []


def _alter_database(s, lower, con):
    status = str(s.get("status", DOWN)).upper()
    pdbs = s.get("pdbs", {})
    if con and con.upper() in {n.upper() for n in pdbs} and con.upper() != "CDB$ROOT":
        # inside a PDB, alter database open/close acts on the PDB
        return _alter_pdbs(s, re.sub(r"^alter database", "alter pluggable database", lower), con)
    if re.match(r"alter database mount\b", lower):
        if status != "STARTED":
            return [], ["ORA-01100: database already mounted"]
        s["status"], s["open_mode"] = "MOUNTED", "MOUNTED"
        return ["Database altered."], []
    if re.match(r"alter database open\b", lower):
        if status == "STARTED":
            return [], ["ORA-01507: database not mounted"]
        if status.startswith("OPEN"):
            return [], ["ORA-01531: a database already open by the instance"]
        if str(s.get("needs_resetlogs", "NO")).upper() == "YES" and "resetlogs" not in lower:
            return [], ["ORA-01589: must use RESETLOGS or NORESETLOGS option for database open"]
        if re.search(r"\bresetlogs\b", lower):
            s["incarnation"] = int(s.get("incarnation", 1)) + 1
        s.pop("needs_resetlogs", None)
        if re.search(r"\b(upgrade|migrate|downgrade)\b", lower):
            s["status"], s["open_mode"] = "OPEN MIGRATE", "READ WRITE"
        else:
            s["status"] = "OPEN"
            s["open_mode"] = "READ ONLY" if "read only" in lower else "READ WRITE"
            _open_pdbs_after_startup(s)
        return ["Database altered."], []
    if re.match(r"alter database close\b", lower):
        if not status.startswith("OPEN"):
            return [], ["ORA-01507: database not mounted" if status == "STARTED" else
                        "ORA-01109: database not open"]
        s["status"], s["open_mode"] = "MOUNTED", "MOUNTED"
        _set_pdbs(pdbs, "MOUNTED")
        return ["Database altered."], []
    if re.match(r"alter database dismount\b", lower):
        if status != "MOUNTED":
            return [], ["ORA-01507: database not mounted" if status == "STARTED" else
                        "ORA-01106: database must be closed before dismounting"]
        s["status"] = "STARTED"
        return ["Database altered."], []
    if re.match(r"alter database (no)?archivelog\b", lower):
        s["log_mode"] = "NOARCHIVELOG" if "noarchivelog" in lower else "ARCHIVELOG"
        return ["Database altered."], []
    if re.match(r"alter database flashback (on|off)\b", lower):
        s["flashback_on"] = "YES" if "flashback on" in lower else "NO"
        return ["Database altered."], []
    return None


def _pdb_targets(pdbs, spec, con):
    """Names an 'alter pluggable database <spec> open|close' statement acts on."""
    spec = spec.strip()
    by_upper = {n.upper(): n for n in pdbs}
    if not spec:
        return [con] if con and con.upper() in by_upper else [], None
    m = re.match(r"all(\s+except\s+(.*))?$", spec)
    if m:
        excluded = {x.strip().strip('"').upper() for x in (m.group(2) or "").split(",") if x.strip()}
        return [n for n in pdbs if n.upper() not in excluded and n.upper() != "PDB$SEED"], None
    names = []
    for part in spec.split(","):
        name = part.strip().strip('"').upper()
        if name not in by_upper:
            return None, "ORA-65011: Pluggable database %s does not exist." % name
        names.append(by_upper[name])
    return names, None


def _alter_pdbs(s, lower, con):
    pdbs = s.setdefault("pdbs", {})
    m = re.match(r"alter pluggable database\s*(.*?)\s*\b(open|close|save state|discard state)\b(.*)$", lower)
    if not m:
        return None
    names, err = _pdb_targets(pdbs, m.group(1), con)
    if err:
        return [], [err]
    action, tail = m.group(2), m.group(3)
    if is_down_state(s) or str(s.get("status")).upper() in ("STARTED", "MOUNTED"):
        return [], ["ORA-01109: database not open"]
    single = not m.group(1).strip().startswith("all")
    for name in names:
        current = pdbs.get(name, "MOUNTED")
        if action == "open":
            if re.search(r"\b(upgrade|migrate)\b", tail):
                mode = "MIGRATE"
            elif "read only" in tail or name.upper() == "PDB$SEED":
                mode = "READ ONLY"
            else:
                mode = "READ WRITE"
            if current != "MOUNTED" and "force" not in tail:
                if single:
                    return [], ["ORA-65019: pluggable database %s already open" % name]
                continue
            if mode != "READ ONLY" and name.upper() in s.get("refreshable_pdbs", {}):
                return [], ["ORA-65341: cannot open pluggable database in read/write mode"]
            pdbs[name] = mode
        elif action == "close":
            if current == "MOUNTED" and single:
                return [], ["ORA-65020: pluggable database %s already closed" % name]
            pdbs[name] = "MOUNTED"
        elif action == "save state":
            s.setdefault("pdb_saved_state", {})[name] = current
        else:
            s.setdefault("pdb_saved_state", {}).pop(name, None)
    return ["Pluggable database altered."], []


def _restore_point(s, lower, norm):
    rps = s.setdefault("restore_points", [])
    m = re.match(r"create (clean )?restore point (\S+)", lower)
    if m:
        name = _rp_name(norm, m.group(2))
        if any(r.get("name", "").upper() == name.upper() for r in rps):
            return [], ["ORA-38778: Restore point '%s' already exists." % name]
        if is_down_state(s) or s.get("status") == "STARTED":
            return [], ["ORA-01507: database not mounted"]
        guarantee = "guarantee flashback database" in lower
        if guarantee and str(s.get("log_mode", "ARCHIVELOG")).upper() != "ARCHIVELOG":
            return [], ["ORA-38784: Cannot create restore point '%s'." % name,
                        "ORA-38785: Media recovery must be enabled for guaranteed restore point."]
        rps.append({"name": name, "guarantee_flashback_database": "YES" if guarantee else "NO",
                    "scn": _scn(s), "time": time.strftime("%Y-%m-%d %H:%M:%S"),
                    "snapshot": _snapshot(s)})
        return ["Restore point created."], []
    m = re.match(r"drop restore point (\S+)", lower)
    if m:
        name = _rp_name(norm, m.group(1))
        kept = [r for r in rps if r.get("name", "").upper() != name.upper()]
        if len(kept) == len(rps):
            return [], ["ORA-38780: Restore point '%s' does not exist." % name.upper()]
        s["restore_points"] = kept
        return ["Restore point dropped."], []
    return None


def _rp_name(norm, lowered):
    m = re.search(re.escape(lowered), norm, re.I)
    return (m.group(0) if m else lowered).strip('"').upper()


def _flashback(s, lower, norm):
    m = re.match(r"flashback database to (restore point (\S+)|scn (\d+))", lower)
    if not m:
        return None
    if str(s.get("status")).upper() != "MOUNTED":
        return [], ["ORA-38757: Database must be mounted and not open to FLASHBACK."]
    rps = s.get("restore_points", [])
    if m.group(2):
        name = _rp_name(norm, m.group(2))
        found = [r for r in rps if r.get("name", "").upper() == name]
        if not found:
            return [], ["ORA-38780: Restore point '%s' does not exist." % name]
        rp = found[0]
    else:
        scn = int(m.group(3))
        older = [r for r in rps if int(r.get("scn", 0)) <= scn]
        rp = older[-1] if older else None
    if rp is not None:
        snapshot = rp.get("snapshot", {})
        for key in [k for k in s if k not in snapshot and k not in _NOT_FLASHED_BACK]:
            del s[key]
        for key, value in snapshot.items():
            s[key] = copy.deepcopy(value)
        s["flashback_to"] = rp.get("name")
    s["needs_resetlogs"] = "YES"
    return ["Flashback complete."], []


def apply_statement(data, lower, norm, con, session):
    """Applies a statement that changes the state; returns (lines, error lines) or None."""
    s = st(data)
    session._orig_text = {m.lower(): m for m in re.findall(r"\S+", norm)}
    session._orig_text.update({m.lower(): m for m in re.findall(r"pfile\s*=\s*['\"]?([^'\" ]+)", norm, re.I)})
    if lower.startswith("startup"):
        return _startup(s, lower, session)
    if re.match(r"create s?pfile", lower):
        return _create_parameter_file(s, norm)
    if lower.startswith("shutdown"):
        return _shutdown(s, lower, con)
    if lower.startswith("show"):
        return _show(s, lower, con)
    if lower.startswith("alter session set container"):
        m = re.search(r"container\s*=\s*\"?([^\"\s]+)\"?", norm, re.I)
        name = m.group(1).upper() if m else ""
        pdbs = {n.upper() for n in s.get("pdbs", {})}
        if is_down_state(s):
            return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
        if name != "CDB$ROOT" and name not in pdbs:
            return [], ["ORA-65011: Pluggable database %s does not exist." % name]
        session.container = name
        return ([], []) if not session.feedback else (["Session altered."], [])
    if re.match(r"(create|drop) pluggable database", lower):
        if is_down_state(s):
            return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
        return _create_drop_pdb(s, lower, norm, data, session.state_path)
    if re.search(r"\bdbms_pdb\.describe\s*\(", lower):
        return _describe(s, norm, con)
    m = re.match(r"administer key management (export|import) (?:encryption )?keys with secret (\"[^\"]*\"|\S+) "
                 r"(?:to|from) '([^']+)'", norm, re.I)
    if m:
        return _tde_keys(s, m.group(1).lower(), m.group(2).strip('"'), m.group(3), con)
    m = re.search(r"\bdbms_pdb\.exportrmanbackup\s*\(\s*(?:'([^']*)')?\s*\)", norm, re.I)
    if m:
        # the backups of the database (or of the named PDB) are recorded for use once it is plugged in
        s.setdefault("rman_backups_exported", []).append((m.group(1) or s.get("db_name", "")).upper())
        return ["PL/SQL procedure successfully completed."], []
    if re.match(r"alter pluggable database\s+\"?[\w$#]+\"?\s+unplug into", lower):
        return _unplug(s, norm)
    if lower.startswith("alter pluggable database"):
        if is_down_state(s):
            return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
        if re.match(r"alter pluggable database\s+\"?[\w$#]+\"?\s+refresh\b", lower):
            return _refresh_pdb(s, lower)
        return _alter_pdbs(s, lower, con)
    if lower.startswith("alter database"):
        if is_down_state(s):
            return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
        return _alter_database(s, lower, con)
    if re.match(r"(create|drop) (clean )?restore point", lower):
        return _restore_point(s, lower, norm)
    if lower.startswith("flashback database"):
        return _flashback(s, lower, norm)
    m = re.match(r"alter system set (\w+)\s*=\s*(.*?)(\s+scope\s*=.*|\s+sid\s*=.*)?$", norm, re.I)
    if m and not is_down_state(s):
        s.setdefault("parameters", {})[m.group(1).lower()] = m.group(2).strip().strip("'")
        return ["System altered."], []
    return None


def _create_parameter_file(s, norm):
    """create spfile[='f'] from pfile='f' copies the text parameter file (a stand-in spfile is text too);
    create pfile='f' from spfile|memory writes the state's parameters as '*.name='value'' lines."""
    m = re.match(r"create (s?pfile)\s*(?:=\s*'([^']*)')?\s+from\s+(s?pfile|memory)\s*(?:=\s*'([^']*)')?",
                 norm, re.I)
    if not m:
        return None
    kind, target, source, source_file = m.group(1).lower(), m.group(2), m.group(3).lower(), m.group(4)
    default = os.path.join(home_dir(), "dbs", "%s%s.ora" % ("spfile" if kind == "spfile" else "init",
                                                           os.environ.get("ORACLE_SID", "")))
    target = target or default
    if source == "memory" and is_down_state(s):
        return [], ["ORA-01034: ORACLE not available", "ORA-27101: shared memory realm does not exist"]
    if source == "pfile":
        if not source_file or not os.path.isfile(source_file):
            return [], ["ORA-01078: failure in processing system parameters",
                        "LRM-00109: could not open parameter file '%s'" % (source_file or "")]
        with open(source_file) as f:
            text = f.read()
    else:
        text = "".join("*.%s='%s'\n" % (k, v) for k, v in sorted(s.get("parameters", {}).items()))
    os.makedirs(os.path.dirname(os.path.abspath(target)), exist_ok=True)
    with open(target, "w") as f:
        f.write(text)
    return ["File created."], []


def _create_drop_pdb(s, lower, norm, data=None, path=None):
    """create pluggable database adds the PDB, mounted, as plugging in or cloning does; drop removes it.
    Plugging in reads the XML file of the unplugged PDB or described non-CDB (`using 'file'`); a clone over a
    database link (`from <pdb>@<link>`) reads the database the link reaches, and `relocate` moves the PDB
    out of it."""
    m = re.match(r"(create|drop) pluggable database\s+\"?([\w$#]+)\"?", norm, re.I)
    if not m:
        return None
    name = m.group(2).upper()
    pdbs = s.setdefault("pdbs", {})
    known = {n.upper(): n for n in pdbs}
    if m.group(1).lower() == "create":
        if name in known:
            return [], ["ORA-65012: Pluggable database %s already exists." % name]
        using = re.search(r"\busing\s+'([^']+)'", norm, re.I)
        if using and not os.path.isfile(using.group(1)):
            return [], ["ORA-65026: XML metadata file error : LPX-00202: could not open \"%s\" (error 200)"
                        % using.group(1)]
        source = re.search(r"\bfrom\s+\"?([\w$#]+)\"?@\"?([\w$#.]+)\"?", norm, re.I)
        link = db_link_path(data, path, source.group(2)) if source and data is not None else None
        if link:
            err = _take_remote_pdb(link, source.group(1).upper(), bool(re.search(r"\brelocate\b", lower)))
            if err:
                return [], [err]
        pdbs[name] = "MOUNTED"
        mode = re.search(r"\brefresh mode (manual|every \d+ minutes)\b", lower)
        if mode:
            s.setdefault("refreshable_pdbs", {})[name] = mode.group(1).upper()
        return ["Pluggable database created."], []
    if name not in known:
        return [], ["ORA-65011: Pluggable database %s does not exist." % name]
    s.get("refreshable_pdbs", {}).pop(name, None)
    del pdbs[known[name]]
    s.get("pdb_saved_state", {}).pop(known[name], None)
    return ["Pluggable database dropped."], []


def _refresh_pdb(s, lower):
    """alter pluggable database <pdb> refresh: a refreshable clone (created with refresh mode manual or
    every n minutes, kept in refreshable_pdbs with that mode) is refreshed while it is closed, counted in
    pdb_refreshes; refresh mode none makes it a PDB of its own."""
    m = re.match(r"alter pluggable database\s+\"?([\w$#]+)\"?\s+refresh\b\s*(mode\s+(none|manual|every \d+ minutes))?",
                 lower)
    name = m.group(1).upper()
    refreshable = s.setdefault("refreshable_pdbs", {})
    known = {n.upper(): n for n in s.get("pdbs", {})}
    if name not in known:
        return [], ["ORA-65011: Pluggable database %s does not exist." % name]
    if m.group(3) == "none":
        refreshable.pop(name, None)
    elif m.group(3):
        refreshable[name] = m.group(3).upper()
    elif name not in refreshable:
        return [], ["ORA-65261: pluggable database %s not enabled for refresh" % name]
    elif s["pdbs"][known[name]] != "MOUNTED":
        return [], ["ORA-65025: Pluggable database %s is not closed on all instances." % name]
    else:
        refreshes = s.setdefault("pdb_refreshes", {})
        refreshes[name] = refreshes.get(name, 0) + 1
    return ["Pluggable database altered."], []


def _take_remote_pdb(path, name, relocate):
    """Checks the PDB a clone reads over a database link; a relocation removes it from that database."""
    with locked(path) as remote:
        r = st(remote)
        if is_down(remote):
            return "ORA-01034: ORACLE not available"
        known = {n.upper(): n for n in r.get("pdbs", {})}
        if name not in known:
            return "ORA-65011: Pluggable database %s does not exist." % name
        if relocate:
            del r["pdbs"][known[name]]
            r.get("pdb_saved_state", {}).pop(known[name], None)
    return None


def _tde_keys(s, action, secret, path, con):
    """administer key management export keys writes the TDE keys of the database (or current PDB) into a
    file protected by the secret; import reads them (same secret) and adds their owner to tde_keys_imported."""
    if action == "export":
        os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
        with open(path, "w") as f:
            json.dump({"secret": secret, "keys_of": s.get("db_name", con) if con in ("", "CDB$ROOT") or
                       not s.get("pdbs") else con}, f)
        return ["keystore altered."], []
    try:
        with open(path) as f:
            exported = json.load(f)
    except (OSError, ValueError):
        exported = None
    if not exported or exported.get("secret") != secret:
        return [], ["ORA-46655: no valid keys in the file from which keys are to be imported"]
    s.setdefault("tde_keys_imported", []).append(exported.get("keys_of"))
    return ["keystore altered."], []


def _manifest(path, name, s, noncdb):
    """Writes the XML file that describes a PDB or a non-CDB to be plugged in."""
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    with open(path, "w") as f:
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<PDB>\n  <pdbname>%s</pdbname>\n  <vsn>%s</vsn>\n'
                "  <dbid>%s</dbid>\n  <ncdb2pdb>%d</ncdb2pdb>\n</PDB>\n"
                % (name, s.get("version", ""), s.get("dbid", ""), 1 if noncdb else 0))


def _describe(s, norm, con):
    """dbms_pdb.describe writes the XML file of the non-CDB, or of the PDB it names."""
    m = re.search(r"pdb_descr_file\s*=>\s*'([^']+)'(?:\s*,\s*pdb_name\s*=>\s*'([^']+)')?", norm, re.I)
    if not m:
        return None
    if m.group(2):
        if m.group(2).upper() not in {n.upper() for n in s.get("pdbs", {})}:
            return [], ["ORA-65011: Pluggable database %s does not exist." % m.group(2).upper()]
        _manifest(m.group(1), m.group(2).upper(), s, False)
    else:
        _manifest(m.group(1), s.get("db_name", con), s, not s.get("pdbs"))
    return ["PL/SQL procedure successfully completed."], []


def _unplug(s, norm):
    """alter pluggable database <pdb> unplug into 'file' writes its XML file; the PDB must be closed."""
    m = re.match(r"alter pluggable database\s+\"?([\w$#]+)\"?\s+unplug into\s+'([^']+)'", norm, re.I)
    name = m.group(1).upper()
    known = {n.upper(): n for n in s.get("pdbs", {})}
    if name not in known:
        return [], ["ORA-65011: Pluggable database %s does not exist." % name]
    if s["pdbs"][known[name]] != "MOUNTED":
        return [], ["ORA-65025: Pluggable database %s is not closed on all instances." % name]
    _manifest(m.group(2), name, s, False)
    return ["Pluggable database altered."], []


def db_link_path(data, path, link):
    """The state file of the database a link of the state's db_links reaches (relative to the state file's
    folder), else None."""
    links = {k.upper(): v for k, v in st(data).get("db_links", {}).items()}
    target = links.get(link.upper())
    if not target:
        return None
    return target if os.path.isabs(target) else os.path.join(os.path.dirname(path), target)


def over_link(data, path, norm):
    """(state file of the database reached, statement without the link) for a statement that reads over one
    of the state's db_links (`<view>@<link>`), else None."""
    bare = re.sub(r"'(?:[^']|'')*'", "''", norm)
    for link in re.findall(r"[\w$#]@\"?([A-Za-z][\w$#.]*)", bare):
        target = db_link_path(data, path, link)
        if target:
            return target, re.sub(r"@\"?%s\"?" % re.escape(link), "", norm, flags=re.I)
    return None


def remote_query(path, norm):
    """Answers a query sent over a database link from the state file of the database it reaches, in its
    root: (rows, error lines)."""
    with locked(path) as remote:
        if is_down(remote):
            return [], ["ORA-01034: ORACLE not available"]
        con = "CDB$ROOT" if is_cdb(remote) else st(remote).get("db_name", "")
        answer = find_answer(remote, norm, con)
        if answer is not None and "error" in answer:
            err = answer["error"]
            return [], [substitute(line, remote, con) for line in (err if isinstance(err, list) else [err])]
        if answer is not None:
            return answer_rows(answer, remote, con), []
    literal = literal_row(norm)
    return ([literal] if literal is not None else []), []


def _show(s, lower, con):
    words = lower.split()
    what = words[1] if len(words) > 1 else ""
    if what.startswith("con_name"):
        return ["", "CON_NAME", "------------------------------", con or ""], []
    if what == "pdbs":
        lines = ["", "    CON_ID CON_NAME                       OPEN MODE  RESTRICTED",
                 "---------- ------------------------------ ---------- ----------"]
        for i, (name, mode) in enumerate(s.get("pdbs", {}).items(), start=2):
            lines.append("%10d %-30s %-10s %s" % (i, name, mode, "NO"))
        return lines, []
    return None


def needs_open(data, lower):
    """True when a query reads dictionary views while the database (or the current PDB) is not open."""
    status = str(st(data).get("status", DOWN)).upper()
    if status.startswith("OPEN"):
        return False
    return bool(re.search(r"\b(sys\.)?(dba|cdb|all|user)_\w+|\bsys\.\w+\$", lower)) and \
        not re.search(r"\bg?v_?\$", lower)


# ---------------- the home itself ----------------

def home_dir():
    return os.environ.get("ORACLE_HOME") or os.path.abspath(os.path.join(os.path.dirname(__file__), ".."))


def home_info_path(home=None):
    return os.path.join(home or home_dir(), "install", "stub_home.json")


def load_home(home=None):
    """The home's description (install/stub_home.json): version, patches, ... Empty when absent."""
    try:
        with open(home_info_path(home)) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def save_home(info, home=None):
    path = home_info_path(home)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    save(path, info)


def orabasetab(home=None):
    """(oracle base, home name, read-only) from install/orabasetab, None when the home has no line."""
    home = home or home_dir()
    try:
        with open(os.path.join(home, "install", "orabasetab")) as f:
            for line in f:
                if line.startswith("#") or ":" not in line:
                    continue
                parts = line.rstrip("\n").split(":")
                if len(parts) >= 4 and os.path.realpath(parts[0]) == os.path.realpath(home):
                    return parts[1], parts[2], parts[3].upper() == "Y"
    except OSError:
        pass
    return None
