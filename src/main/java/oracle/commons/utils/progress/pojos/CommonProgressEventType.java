/*
 * Enumerates kinds of progress events, each with a numeric code grouped by hundreds: 0 to 5 for
 * general events, 101 to 104 for check events, 201 to 203 for fixup events, and 301 for writing
 * the status JSON.
 */
package oracle.commons.utils.progress.pojos;

public enum CommonProgressEventType {
    //Generic Event
    COMMONEVENT(0),
    //Event is to update percentage complete
    UPDATEPERCENTAGE(1),
    //Event is to write to json file
    WRITEJSONFILE(2),
    //Event is to set job no
    SETJOBNO(3),
    //Event is to set the queue of job stages
    SETJOBSTAGEQUEUE(4),
    //Event to resume progress
    RESUMEPROGRESS(5),
    //Check stage events
    CHECKSTART(101),
    CHECKFINSH(102),
    CHECKFAILED(103),
    CHECKEXECUTIONERROR(104),

    //Fixup stage events
    FIXUPSTART(201),
    FIXUPFINSH(202),
    FIXUPEXECUTIONERROR(203),

    //Event to write to json status file
    WRITESTATUSJSON(301);

    private int val;

    CommonProgressEventType(int val) {
        this.val = val;
    }

    public int getVal() {
        return val;
    }

    /**
     * Compares the numeric codes; because every code is distinct, this is true for exactly the
     * four 1xx kinds.
     */
    public boolean isCheckEvent() {
        return this.val == CHECKSTART.val ||
                this.val == CHECKFINSH.val ||
                this.val == CHECKFAILED.val ||
                this.val == CHECKEXECUTIONERROR.val;
    }

    /**
     * True for exactly the three 2xx kinds.
     */
    public boolean isFixupEvent() {
        return this.val == FIXUPSTART.val ||
                this.val == FIXUPFINSH.val ||
                this.val == FIXUPEXECUTIONERROR.val;
    }
}
