/*
 * Runnable that, when run, stores a PageInfo on the core's page tracker. The value goes into the
 * local slot when isLocal is set and into the remote slot otherwise.
 */
package app.stat;

public final class FieldSetTask implements Runnable {
    public final StatCore owner;
    public final PageInfo value;
    public final boolean isLocal;

    @Override
    public final void run() {
        PageViewSession pageSession = owner.pageTracker;
        if (isLocal) {
            pageSession.localPageInfo = value;
        } else {
            pageSession.remotePageInfo = value;
        }
    }

    public FieldSetTask(StatCore core, PageInfo info, boolean isLocal) {
        owner = core;
        value = info;
        this.isLocal = isLocal;
    }
}
