package app.stat;

public final class FieldSetTask implements java.lang.Runnable {
    public final StatCore owner;
    public final PageInfo value;
    public final boolean isLocal;

    /**
     * Stores the page info in the local or the remote slot, chosen by isLocal, on whatever thread
     * runs this.
     */
    @Override
    public final void run() {
        PageViewSession pageSession = owner.pageTracker;
        PageInfo info = this.value;
        if (isLocal) {
            pageSession.localPageInfo = info;
        } else {
            pageSession.remotePageInfo = info;
        }
    }

    public FieldSetTask(StatCore core, PageInfo info, boolean postNow) {
        owner = core;
        value = info;
        isLocal = postNow;
    }
}
