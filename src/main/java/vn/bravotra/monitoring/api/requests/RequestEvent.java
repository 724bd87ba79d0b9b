/*
 * Times one request to a named target: the start is stamped at construction, and a finished call
 * stamps the end. The finished form that takes a throwable also stores it, which is what marks the
 * event as failed.
 */
package vn.bravotra.monitoring.api.requests;

/**
 * Timing and outcome of a request to a target
 * 
 */
public class RequestEvent {
    private final String target;
    private Throwable throwable = null;
    private long started = System.currentTimeMillis();
    private long finished;

    public RequestEvent(String target) {
        super();
        this.target = target;
    }

    public String getTarget() {
        return target;
    }

    public boolean isFailed() {
        if (throwable == null) {
            return false;
        }
        return true;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public long getStarted() {
        return started;
    }

    public long getFinished() {
        return finished;
    }

    /**
     * This is only meaningful after a finished call, because until then finished is 0 and the
     * result is the negated start time.
     */
    public long getDuration() {
        return finished - started;
    }

    public RequestEvent finished() {
        finished = System.currentTimeMillis();
        return this;
    }

    public RequestEvent finished(Throwable throwable) {
        this.throwable = throwable;
        finished = System.currentTimeMillis();
        return this;
    }

}
