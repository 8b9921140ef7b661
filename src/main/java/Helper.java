/**
 * Holds the title string that MidletApp passes to its Form constructor.
 */
final class Helper {

	public static final String STR_APP_TITLE = "Game Menu";

}
