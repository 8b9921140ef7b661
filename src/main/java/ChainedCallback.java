/**
 * Forwards each CommandHandler callback to a MidletApp first and then, when one is set, to a
 * fallback handler. attach and onError both end the primary's task, and onActivate activates it.
 * On an error with no fallback, the primary shows the error itself.
 */
final class ChainedCallback implements CommandHandler {
    private final MidletApp primary;
    private final CommandHandler fallback;

    public ChainedCallback(MidletApp primary, CommandHandler fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public final void attach() {
        this.primary.onTaskEnded();
        if (this.fallback != null) {
            this.fallback.attach();
        }

    }

    public final void onError(Exception e) {
        this.primary.onTaskEnded();
        if (this.fallback != null) {
            this.fallback.onError(e);
        } else {
            this.primary.showError(e);
        }

    }

    public final void onActivate() {
        this.primary.onTaskActivated();
        if (this.fallback != null) {
            this.fallback.onActivate();
        }

    }
}
