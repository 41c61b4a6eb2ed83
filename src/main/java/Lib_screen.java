// Screen insets, read from system properties. A missing or malformed value
// reports zero.

class Lib_screen
{
	public static int screen_inset_left() { return inset("left"); }
	public static int screen_inset_top() { return inset("top"); }
	public static int screen_inset_right() { return inset("right"); }
	public static int screen_inset_bottom() { return inset("bottom"); }

	static int inset(String side)
		{
		// Each side reads its own property; a negative number is returned as parsed, with no
		// clamping.
		String value = System.getProperty("anpaside.screen.inset." + side);
		if (value == null)
			return 0;
		try
			{
			return Integer.parseInt(value);
			}
		catch (NumberFormatException NumberFormatException_caught)
			{
			return 0;
			}
		}
}
