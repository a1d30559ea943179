package core;

/**
 * A change sent to the server (model.ElementOps) whose answer is still to come. The answer is the
 * ResultMessage sent as message 15; it equals this operation once the operation has been answered
 * with it.
 */
public class PendingOperation {
    /** What is changed: "group_move", "group_delete", "user_remove", "user_move", ... */
    public final String kind;
    private volatile ResultMessage result;

    public PendingOperation(String kind) {
        this.kind = kind;
    }

    /** Records the server's answer (before it is sent to the screen). */
    public void answer(ResultMessage result) {
        this.result = result;
    }

    public ResultMessage getResult() {
        return result;
    }

    /** True for the ResultMessage that answered this operation (and for this operation itself). */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        return o instanceof ResultMessage && o == result;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
