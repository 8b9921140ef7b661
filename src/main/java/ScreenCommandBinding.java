/*
 * Binds one Command to a MidletApp: attach adds it to the screen, activation does nothing, and
 * errors go to the screen's showError.
 */
import javax.microedition.lcdui.Command;

final class ScreenCommandBinding implements CommandHandler {
    
	private final MidletApp screen;
	private final Command cmd;
	
	public ScreenCommandBinding(MidletApp screen, Command cmd) {
		this.screen = screen;
		this.cmd = cmd;
	}
	
	public final void attach() {
		screen.addCommand(cmd);
	}
	
	public final void onActivate() {			
	}
	
	public final void onError(Exception ex) {
		screen.showError(ex);
	}
	
}
