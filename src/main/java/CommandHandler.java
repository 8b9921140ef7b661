/**
 * Callbacks for one command: attaching it, reacting when activated, reporting errors.
 */
interface CommandHandler {
    
	public void attach();
	
	public void onActivate();
	
	public void onError(Exception ex) ;
		
}
