/**
 * Runs execute, an empty hook for subclasses, between the listener's onActivate and attach calls.
 * Any exception is passed to onError, or dropped when no listener is set.
 */
class TaskRunner implements Runnable {

    protected final MidletApp app;
    private CommandHandler listener;

    public TaskRunner(final MidletApp app) {
        this.app = app;
    }

    public final void run() {
        try {
            if (listener != null) {
                listener.onActivate();
            }

            execute();

            if (listener != null) {
                listener.attach();
            }
        } catch (final Exception ex) {
            if (listener != null) {
                listener.onError(ex);
            }
        }
    }

    protected void execute() {
    }

    public final void setListener(final CommandHandler listener) {
        this.listener = listener;
    }
}
