/*
 * A LCDUI Command that also carries a key and primary and secondary texts, read through getters.
 * The four-argument constructor leaves the key and secondary text null; both public constructors
 * pass label, type and priority straight to Command.
 */
import javax.microedition.lcdui.Command;

final class KeyedCommand extends Command
{
    private final String key;
    private final String secondaryText;
    private final String primaryText;
    private final Runnable action;

    /**
     * Used by both public constructors, which always pass a null action.
     */
    private KeyedCommand(final String key, final int commandType, final int priority, final String primaryText, final String secondaryText, final String label, final Runnable action) {
        super(label, commandType, priority);
        this.key = key;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.action = null;
    }

    public KeyedCommand(final String key, final int commandType, final int priority, final String primaryText, final String secondaryText, final String label) {
        this(key, commandType, priority, primaryText, secondaryText, label, null);
    }

    public KeyedCommand(final String primaryText, final String label, final int commandType, final int priority) {
        this(null, commandType, priority, primaryText, null, label, null);
    }

    public final String getKey() {
        return this.key;
    }

    public final String getSecondaryText() {
        return this.secondaryText;
    }

    public final String getPrimaryText() {
        return this.primaryText;
    }

    public final Runnable getAction() {
        return this.action;
    }
}
