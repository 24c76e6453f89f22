/*
 * Tracks elapsed milliseconds across run segments. pause and stop fold the time since startTime
 * into elapsedMs, and subclasses supply onStart and onStop.
 */
package app.data;

public abstract class Stopwatch {
    public State   state = State.NOT_STARTED;
    public long    startTime; // Start time when running
    public long    elapsedMs; // Elapsed time so far

    public static enum State {
        NOT_STARTED,
        STOPPED,
        RUNNING,
        PAUSED;

        State() {
        }
    }

    public abstract void onStart ();

    public abstract void onStop ();

    /**
     * Only a running watch can pause, so a second pause call cannot add the same segment twice.
     */
    public void pause () {
        if (state != State.RUNNING) {
            return;
        }
        elapsedMs += System.currentTimeMillis() - startTime;
        startTime = 0;
        state = State.PAUSED;
    }

    /**
     * Pausing has already folded in the time, so only the RUNNING branch adds time. Stopping from
     * NOT_STARTED or PAUSED only changes the state.
     */
    public void stop () {
        if (state == State.STOPPED) {
            return;
        }
        else if (state == State.RUNNING) {
            elapsedMs += System.currentTimeMillis() - startTime;
            startTime = 0;
        }
        state = State.STOPPED;
    }
}
