/*
 * Base class for screens: update, paint and stop are empty hooks for subclasses to override, the
 * background is grey by default, and an int bit set is read and changed only through the final
 * flag helpers.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {

	private int flags = 0;

	public void update() {
	}

	public void paintContent(Graphics g) {
	}

	public void paintOverlay(Graphics g) {
	}

	public void stop() {
	}

	public int getBackgroundColor() {
		return 0x808080;
	}

	/**
	 * True only when every bit of query is set, so a query of 0 is always true.
	 */
	public final boolean hasFlags(int query) {
		if ((flags & query) == query)
			return true;
		return false;
	}

	public final boolean hasFlagsAndNot(int required, int excluded) {
		if ((flags & required) == required && (flags & excluded) == 0)
			return true;
		return false;
	}

	public final boolean hasAnyFlag(int mask) {
		if ((flags & mask) != 0)
			return true;
		return false;
	}

	public final void setFlag(int flag, boolean set) {
		if (set)
			flags |= flag;
		else
			flags &= ~flag;
	}

	public final void replaceFlags(int set, int remove) {
		flags |= set;
		flags &= ~remove;
	}

	public void clearFlags() {
		flags = 0;
	}
}
