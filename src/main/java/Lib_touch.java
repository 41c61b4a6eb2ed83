import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Touch and pointer input. The canvas installed by init() records each finger's
// state from its pointer callbacks, and the demos poll it as plain ints.

class Lib_touch extends M
{
	static final int FINGERS = 10;

	/**
	 * Guards the finger arrays and edge counters, which the pointer callbacks write on the event
	 * thread while the frame loop polls them.
	 */
	static final Object LOCK = new Object();

	static final boolean down[] = new boolean[FINGERS];
	static final int fingerX[] = new int[FINGERS];
	static final int fingerY[] = new int[FINGERS];
	// Edge counters, bumped by the pointer callbacks and drained by the polling
	// calls, so a tap landing between two frames is still counted.
	static final int presses[] = new int[FINGERS];
	static final int releases[] = new int[FINGERS];

	// Set when the canvas is built: 1 when the device reports pointer (motion) events.
	static int pointerEvents;
	static int motionEvents;

	static int pressedX;
	static int pressedY;
	static int draggedX;
	static int draggedY;
	static int releasedX;
	static int releasedY;

	Lib_touch()
		{
		// Capability is sampled once, when the canvas is built.
		pointerEvents = hasPointerEvents() ? 1 : 0;
		motionEvents = hasPointerMotionEvents() ? 1 : 0;
		}

	// Install the touch canvas as the current display and build the back buffer
	// the demos draw on at its size.
	public static void init()
		{
		synchronized (LOCK)
			{
			// A new canvas starts with no fingers down and no pending presses or releases.
			for (int i = 0; i < FINGERS; i += 1)
				{
				down[i] = false;
				fingerX[i] = 0;
				fingerY[i] = 0;
				presses[i] = 0;
				releases[i] = 0;
				}
			pressedX = 0;
			pressedY = 0;
			draggedX = 0;
			draggedY = 0;
			releasedX = 0;
			releasedY = 0;
			}
		// The back buffer takes the canvas size at creation and is not rebuilt later.
		M.T = new Lib_touch();
		M.I = Image.createImage(M.T.getWidth(), M.T.getHeight());
		M.G = M.I.getGraphics();
		FW.CD = M.T;
		Display.getDisplay(FW.fw).setCurrent(M.T);
		}

	public static int touch_count()
		{
		int held = 0;
		for (int i = 0; i < FINGERS; i += 1)
			if (down[i])
				held += 1;
		return held;
		}

	public static int touch_down(int finger)
		{
		if (!isFinger(finger))
			return 0;
		return down[finger] ? 1 : 0;
		}

	public static int touch_x(int finger)
		{
		return isFinger(finger) ? fingerX[finger] : 0;
		}

	public static int touch_y(int finger)
		{
		return isFinger(finger) ? fingerY[finger] : 0;
		}

	// 1 once for a new press of this finger since the last time it was asked. Reading
	// clears it, so call it once per frame per finger instead of polling the state.
	public static int touch_pressed(int finger)
		{
		if (!isFinger(finger))
			return 0;
		synchronized (LOCK)
			{
			// Several presses between two reads collapse into a single 1.
			int count = presses[finger];
			presses[finger] = 0;
			return count > 0 ? 1 : 0;
			}
		}

	public static int touch_released(int finger)
		{
		if (!isFinger(finger))
			return 0;
		synchronized (LOCK)
			{
			int count = releases[finger];
			releases[finger] = 0;
			return count > 0 ? 1 : 0;
			}
		}

	// How many fingers are currently held inside a rectangle.
	public static int touch_area(int x, int y, int width, int height)
		{
		int held = 0;
		synchronized (LOCK)
			{
			for (int i = 0; i < FINGERS; i += 1)
				if (down[i] && fingerX[i] >= x && fingerX[i] < x + width && fingerY[i] >= y && fingerY[i] < y + height)
					held += 1;
			}
		return held;
		}

	public static int has_pointer_events() { return pointerEvents; }
	public static int has_pointer_motion_events() { return motionEvents; }
	/**
	 * Only finger 0 feeds pointer_state and the pressed, dragged and released coordinates, and
	 * those coordinates are kept, not cleared on read.
	 */
	public static int pointer_state() { return down[0] ? 1 : 0; }
	public static int pointer_pressed_x() { return pressedX; }
	public static int pointer_pressed_y() { return pressedY; }
	public static int pointer_dragged_x() { return draggedX; }
	public static int pointer_dragged_y() { return draggedY; }
	public static int pointer_released_x() { return releasedX; }
	public static int pointer_released_y() { return releasedY; }

	protected void pointerPressed(int x, int y)
		{
		// Ids outside 0..9 are dropped, including the -1 returned for an unparseable one.
		int finger = finger();
		if (!isFinger(finger))
			return;
		synchronized (LOCK)
			{
			down[finger] = true;
			fingerX[finger] = x;
			fingerY[finger] = y;
			// Only the polling calls reset this counter.
			presses[finger] += 1;
			if (finger == 0)
				{
				pressedX = x;
				pressedY = y;
				}
			}
		}

	protected void pointerDragged(int x, int y)
		{
		int finger = finger();
		if (!isFinger(finger))
			return;
		synchronized (LOCK)
			{
			fingerX[finger] = x;
			fingerY[finger] = y;
			if (finger == 0)
				{
				draggedX = x;
				draggedY = y;
				}
			}
		}

	protected void pointerReleased(int x, int y)
		{
		int finger = finger();
		if (!isFinger(finger))
			return;
		synchronized (LOCK)
			{
			down[finger] = false;
			fingerX[finger] = x;
			fingerY[finger] = y;
			releases[finger] += 1;
			if (finger == 0)
				{
				releasedX = x;
				releasedY = y;
				}
			}
		}

	// Hiding the canvas releases every finger still held.
	protected void hideNotify()
		{
		synchronized (LOCK)
			{
			// Counting a release keeps touch_released paired with presses that hiding cut short.
			for (int i = 0; i < FINGERS; i += 1)
				if (down[i])
					{
					down[i] = false;
					releases[i] += 1;
					}
			}
		super.hideNotify();
		}

	// The finger a callback reports, read from the com.nokia.pointer.number
	// property: 0 when it is unset, -1 when it is not a number.
	static int finger()
		{
		// Read afresh on every callback rather than cached.
		String id = System.getProperty("com.nokia.pointer.number");
		if (id == null)
			return 0;
		try
			{
			return Integer.parseInt(id);
			}
		catch (NumberFormatException NumberFormatException_caught)
			{
			return -1;
			}
		}

	static boolean isFinger(int finger)
		{
		return finger >= 0 && finger < FINGERS;
		}
}
