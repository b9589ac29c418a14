#!/usr/bin/python3
# Stand-in for the `rdbms/admin/catctl.pl` upgrade driver of a database home, written for this project's
# tests. The home's `perl/bin/perl` stand-in runs it. It runs no SQL: it walks the phases that the
# "upgrade" entry of the database's state file gives (../../README.md), writes the driver logs
# (<-l dir>/<script><-i id>[container]<n>.log, upg_summary.log) and its progress on stdout, and keeps
# upg_phase / upg_resume_phase / upg_completed_phase in the state so that queries on
# registry$upg_resume can follow the run. A phase named by "fail_phase" writes its ORA- error and fails.
# Before each phase it looks for <-l dir>/catctl_abort.txt: found, it removes it and stops there, keeping
# that phase as the one to resume from, and fails.
# A run on the whole database (not a PDB) writes the parameter file the database runs with during the
# upgrade to <-l dir>/during_upgrade_pfile_catctl.ora (the state's "parameters"), unless it is there.
#
# Used as the code uses it:
#   perl catctl.pl -d <admin dir> -y catupgrd           lists the phases ("[phase n] ...")
#   perl catctl.pl -A -l <dir> -i <id> -d <admin dir> [-c '<container>'] -n <n> [-I] [-t] [-T] [-z]
#                  [-p <phase> | -R] [-u "<user> as sysdba"] catupgrd.sql
import os
import sys
import time

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "lib"))
import stubstate  # noqa: E402

FLAGS = set("AItTzRyMESFx")


def parse(argv):
    opts = {}
    rest = []
    i = 0
    while i < len(argv):
        a = argv[i]
        if a.startswith("-") and len(a) == 2:
            key = a[1]
            if key in FLAGS:
                opts[key] = True
            elif i + 1 < len(argv):
                opts[key] = argv[i + 1]
                i += 1
        else:
            rest.append(a)
        i += 1
    return opts, rest


def log_name(container):
    return container.lower().replace("$", "_")


def now():
    return time.strftime("%y-%m-%d %H:%M:%S")


def main(argv):
    opts, rest = parse(argv)
    script = os.path.splitext(os.path.basename(rest[-1] if rest else "catupgrd"))[0]
    path = stubstate.state_path()
    data = stubstate.load(path)
    spec = data.get("upgrade", {})
    phases = int(spec.get("phases", 10))

    if opts.get("y"):
        # phase listing
        for n in range(phases):
            print("[phase %d] type is %d with 1 Files" % (n, 1 if n % 2 == 0 else 0))
            print("%s_phase%d.sql" % (script, n))
        return 0

    if "u" in opts:
        sys.stdin.readline()  # the password the caller writes on stdin
    container = opts.get("c", "").strip("'\"")
    log_dir = opts.get("l", os.getcwd())
    ident = opts.get("i", "")
    if container and not ident.endswith(log_name(container)):
        ident += log_name(container)
    workers = max(1, min(int(opts.get("n", "1") or 1), 8))
    os.makedirs(log_dir, exist_ok=True)
    logs = [os.path.join(log_dir, "%s%s%d.log" % (script, ident, k)) for k in range(workers)]
    start_time = now()

    with stubstate.locked(path) as data:
        s = stubstate.st(data)
        status = str(s.get("status", "DOWN")).upper()
        pdbs = s.get("pdbs", {})
        is_pdb = bool(container) and container.upper() != "CDB$ROOT"
        if is_pdb:
            name = next((n for n in pdbs if n.upper() == container.upper()), None)
            if name is None or not status.startswith("OPEN"):
                print("CATCTL FATAL ERROR")
                print("    ORA-65011: Pluggable database %s does not exist." % container.upper()
                      if name is None else "    ORA-01034: ORACLE not available")
                return 1
            pdbs[name] = "MIGRATE"
        elif status in ("DOWN", "SHUTDOWN", ""):
            s["status"], s["open_mode"] = "OPEN MIGRATE", "READ WRITE"
        elif status != "OPEN MIGRATE":
            print("CATCTL FATAL ERROR")
            print("    The database must be open in UPGRADE mode; its status is %s." % status)
            return 1
        first = 0
        if "p" in opts:
            first = int(opts["p"])
        elif opts.get("R"):
            first = max(int(s.get("upg_resume_phase", -1)), 0)
        s["upg_resume_phase"] = -1
        s["upg_completed_phase"] = first - 1
        s["upg_phase"] = first

    if not is_pdb:
        write_pfile(log_dir, s)
    handles = [open(p, "w") for p in logs]
    print("Argument list for [%s]" % os.path.abspath(sys.argv[0]))
    print("For Oracle internal use only A = %d" % (1 if opts.get("A") else 0))
    print("Run in                       c = %s" % (container or 0))
    print("Log Dir                      l = %s" % log_dir)
    print("Log Id                       i = %s" % ident)
    print("Number of Cpus               n = %d" % workers)
    print("Script                         = %s.sql" % script)
    print("")
    print("------------------------------------------------------")
    print("Phases [%d-%d]         Start Time:[%s]" % (first, phases - 1, start_time))
    print("Container Lists Inclusion:[%s] Exclusion:[NONE]" % (container or "NONE"))
    print("------------------------------------------------------")
    sys.stdout.flush()

    fail_phase = spec.get("fail_phase")
    fail_container = spec.get("fail_container")
    failed = None
    aborted = None
    abort_file = os.path.join(log_dir, "catctl_abort.txt")
    started = time.time()
    for n in range(first, phases):
        if os.path.exists(abort_file):
            os.remove(abort_file)
            aborted = n
            break
        t0 = time.time()
        with stubstate.locked(path) as data:
            stubstate.st(data)["upg_phase"] = n
        for k, h in enumerate(handles):
            if k == n % len(handles) or k == 0:
                h.write("[phase %d] %s start %s\n" % (n, container or "", now()))
                h.write("Calling %s_phase%d.sql on %s\n" % (script, n, container or "database"))
        time.sleep(float(spec.get("phase_seconds", 0)))
        if fail_phase is not None and int(fail_phase) == n and \
                (not fail_container or fail_container.upper() == (container or "").upper()) and \
                int(spec.get("fail_times", 1)) != 0:
            failed = n
            break
        with stubstate.locked(path) as data:
            stubstate.st(data)["upg_completed_phase"] = n
        print("%-8s Phase #:%-4d [%s] Files:1    Time: %ds" %
              ("Serial" if n % 2 == 0 else "Restart", n, container or "", int(time.time() - t0)))
        sys.stdout.flush()

    error = spec.get("fail_error", "ORA-00600: internal error code, arguments: [upgrade phase %s]" % failed)
    errors = error if isinstance(error, list) else [error]
    if failed is not None:
        handles[0].write("\n".join(errors) + "\n")
    for h in handles:
        h.close()

    with stubstate.locked(path) as data:
        s = stubstate.st(data)
        if aborted is not None:
            s["upg_resume_phase"] = aborted
        elif failed is not None:
            s["upg_resume_phase"] = failed
            if "fail_times" in spec and int(spec["fail_times"]) > 0:
                data.setdefault("upgrade", {})["fail_times"] = int(spec["fail_times"]) - 1
        else:
            s["upg_resume_phase"] = -1
            s["upg_completed_phase"] = phases - 1
            stubstate.apply_set(data, spec.get("set"))
            done = s.setdefault("upgraded_containers", [])
            name = container or os.environ.get("ORACLE_SID", "")
            if name not in done:
                done.append(name)
            if container and container.upper() != "CDB$ROOT":
                for name in list(s.get("pdbs", {})):
                    if name.upper() == container.upper():
                        s["pdbs"][name] = "READ WRITE"
            else:
                s["status"], s["open_mode"] = "OPEN", "READ WRITE"
                stubstate._open_pdbs_after_startup(s)

    write_summary(log_dir, container, failed, errors, start_time, started, spec, phases, aborted)
    if aborted is not None:
        print("")
        print("%s found: upgrade aborted before phase %d [%s]" % (abort_file, aborted, container or ""))
    if failed is not None:
        print("")
        print("Serial   Phase #:%-4d [%s] Files:1" % (failed, container or ""))
        print("*** WARNING: ERRORS FOUND DURING UPGRADE ***")
        for line in errors:
            print(line)
        print("")
        print("Unexpected error encountered in catctlMain; Error Stack Below; exiting")
        print("Died at %s line 1." % os.path.abspath(sys.argv[0]))
    print("")
    print("------------------------------------------------------")
    print("Phases [%d-%d]         End Time:[%s]" % (first, phases - 1, now()))
    print("Container Lists Inclusion:[%s] Exclusion:[NONE]" % (container or "NONE"))
    print("------------------------------------------------------")
    print("")
    print("Grand Total Time: %ds %s" % (int(time.time() - started), container or ""))
    print("")
    print("LOG FILES: (%s)" % os.path.join(log_dir, script + ident + "*.log"))
    print("")
    print("Upgrade Summary Report Located in:")
    print(os.path.join(log_dir, "upg_summary.log"))
    return 1 if failed is not None or aborted is not None else 0


def write_pfile(log_dir, s):
    path = os.path.join(log_dir, "during_upgrade_pfile_catctl.ora")
    if not os.path.exists(path):
        with open(path, "w") as f:
            for name, value in sorted(s.get("parameters", {}).items()):
                f.write("*.%s='%s'\n" % (name, value))


def write_summary(log_dir, container, failed, errors, start_time, started, spec, phases, aborted):
    path = os.path.join(log_dir, "upg_summary.log")
    with open(path, "w") as f:
        f.write("\nDatabase upgrade summary (stand-in driver)\n")
        f.write("Container:   %s\n" % (container or "database"))
        f.write("Version:     %s\n" % spec.get("set", {}).get("version", ""))
        f.write("Start time:  %s\n" % start_time)
        f.write("Phases:      %d\n" % phases)
        if aborted is not None:
            f.write("Status:      ABORTED before phase %d\n" % aborted)
        elif failed is None:
            f.write("Status:      VALID\n")
        else:
            f.write("Status:      ERRORS in phase %d\n" % failed)
            for line in errors:
                f.write("    %s\n" % line)
        f.write("Total Upgrade Time:          %s\n" % time.strftime("%H:%M:%S", time.gmtime(time.time() - started)))


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
