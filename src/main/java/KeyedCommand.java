import javax.microedition.lcdui.Command;

final class KeyedCommand extends Command
{
    private final String key;
    private final String secondaryText;
    private final String primaryText;
    private final Runnable action;

    private KeyedCommand(final String key, final int n, final int n2, final String primaryText, final String secondaryText, final String s, final Runnable action) {
        super(s, n, n2);
        this.key = key;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.action = null;
    }

    public KeyedCommand(final String s, final int n, final int n2, final String s2, final String s3, final String s4) {
        this(s, n, n2, s2, s3, s4, null);
    }

    public KeyedCommand(final String s, final String s2, final int n, final int n2) {
        this(null, n, n2, s, null, s2, null);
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
