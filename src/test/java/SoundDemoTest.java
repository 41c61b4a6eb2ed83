/*
 * Starts the FW MIDlet under MicroEmulator's headless mode in this JVM and drives it with pointer
 * and key events through the emulator's display access. Jobs read the statics of M, Lib_touch and
 * Lib_sound directly, since FW is loaded by the system class loader. Sound channels are swapped
 * for a logging proxy so that the calls each job causes can be checked against the shared log.
 * Screen checks compare regions of the frame image M.I with images the test paints in the same
 * font, retrying until they match or about three seconds pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// The jobs run through the MIDlet FW as MicroEmulator's headless mode starts it, in this JVM;
// job10 ends the MIDlet, so the rules, which need no running MIDlet, sort after it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundDemoTest {

  /**
   * Expected ARGB colours: the status rows and pad labels are checked against these, and DARK also
   * fills the background of every expected image.
   */
  static final int BLUE = 0xff6ea8fe, GREY = 0xffc8c8d2, WHITE = 0xffe6e8f0, PAD = 0xff303644, KEY = 0xff242832, DARK = 0xff10121a;
  /**
   * Shared by all the proxies, and cleared each time fake() makes a new one, so a job's log starts
   * at its last fake().
   */
  static final List<String> log = new ArrayList<String>();

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("java.awt.headless", "true");
    // The system class loader makes FW share this test's classes, so the statics the jobs read are
    // the running MIDlet's own.
    Headless.main(new String[] {"--appclassloader", "system", "FW"});
    // M.line is the row height that status() uses, so the jobs wait for it to be set; a timeout
    // here is not asserted.
    waitFor(() -> M.line > 0);
  }

  @Test
  public void job01Start() throws Exception {
    assertTrue(status(0, "Sound demo", BLUE));
    assertTrue(status(1, "music: playing", GREY));
    assertTrue(status(2, "volume: 70", GREY));
    String[] names = {"laser", "coin", "boom", "jump", "power", "fanfare", "pause", "vol -", "vol +"};
    for (int pad = 0; pad < 9; pad++)
      assertTrue(names[pad], label(pad, names[pad], WHITE, pad < 6 ? PAD : KEY));
    // Channel 0 holds the music, and -1 is the player's endless loop count.
    assertEquals(-1, Lib_sound.loops[0]);
    MidiSystem.getSequence(FW.class.getResourceAsStream("/music.mid"));
  }

  @Test
  public void job02SoundPads() throws Exception {
    for (String name : new String[] {"laser", "coin", "boom", "jump", "power"})
      AudioSystem.getAudioInputStream(new BufferedInputStream(FW.class.getResourceAsStream("/" + name + ".wav")));
    MidiSystem.getSequence(FW.class.getResourceAsStream("/fanfare.mid"));
    // Pad n plays channel n + 1, so tapping pad 4, "power", restarts channel 5 from the start to
    // play once.
    Lib_sound.players[5] = fake();
    tap(4);
    assertEquals("[stop, setLoopCount[1], setMediaTime[0], start]", log.toString());
  }

  @Test
  public void job03PausePad() throws Exception {
    Lib_sound.players[0] = fake();
    tap(6);
    // The first tap stops channel 0 and relabels the pad "play"; the second starts it again.
    assertTrue(status(1, "music: paused", GREY) && label(6, "play", WHITE, KEY));
    tap(6);
    assertTrue(status(1, "music: playing", GREY) && label(6, "pause", WHITE, KEY));
    assertEquals("[stop, start]", log.toString());
  }

  @Test
  public void job04VolumePads() throws Exception {
    Lib_sound.players[0] = fake();
    for (int n = 0; n < 4; n++)
      tap(8);
    assertTrue(status(2, "volume: 100", GREY));
    tap(7);
    assertTrue(status(2, "volume: 90", GREY));
    for (int n = 0; n < 10; n++)
      tap(7);
    assertTrue(status(2, "volume: 0", GREY));
    // Volume starts at 70, and each tap sets the level even when it is clamped: four vol+ give 80
    // 90 100 100, then eleven vol- give 90 down to 0 and one more 0.
    assertEquals("80 90 100 100 90 80 70 60 50 40 30 20 10 0 0", calls("setLevel"));
  }

  @Test
  public void job05TouchDrawing() throws Exception {
    Lib_sound.players[1] = fake();
    int x = M.l + M.bw / 2, y = M.top + M.bh / 2, vol = M.vol;
    display().pointerPressed(x, y);
    // While the pad is held it is drawn inverted, with dark text on blue.
    assertTrue(label(0, "laser", DARK, BLUE));
    display().pointerReleased(x, y);
    assertTrue(label(0, "laser", WHITE, PAD));
    log.clear();
    tap(x, M.top - 1);
    // One pixel above the grid, and x at M.l + 3 * bw just right of the third column, both lie
    // outside every pad, so neither tap changes the volume or calls a player.
    tap(M.l + M.bw * 3, y);
    assertEquals(vol, M.vol);
    assertEquals("[]", log.toString());
  }

  @Test
  public void job06ScreenInsets() throws Exception {
    String[] sides = {"left", "top", "right", "bottom"}, values = {"12", "20", "x", "9"};
    for (int side = 0; side < 4; side++)
      System.setProperty("anpaside.screen.inset." + sides[side], values[side]);
    try {
      // The right inset "x" is not a number and counts as 0, so a 240-pixel-wide screen would give
      // bw = (240 - 12) / 3 = 76, and the bottom inset 9 is taken from the grid height.
      assertTrue(waitFor(() -> M.l == 12 && M.t == 20 && M.r == 0 && M.bw == (M.w - 12) / 3 && M.bh == (M.h - M.top - 9) / 3));
      assertTrue(status(0, "Sound demo", BLUE) && label(8, "vol +", WHITE, KEY));
      int vol = M.vol;
      tap(8);
      assertEquals(vol + 10, M.vol);
    } finally {
      // Cleared even on failure, so later jobs read no insets.
      for (String side : sides)
        System.clearProperty("anpaside.screen.inset." + side);
    }
  }

  @Test
  public void job07TouchApi() throws Exception {
    // The bitwise and is 1 only when both values are odd, here when both flags are 1.
    assertEquals(1, Lib_touch.has_pointer_events() & Lib_touch.has_pointer_motion_events());
    display().pointerPressed(3, 4);
    display().pointerDragged(5, 6);
    assertTrue(waitFor(() -> Lib_touch.pointer_dragged_y() == 6));
    System.setProperty("com.nokia.pointer.number", "9");
    display().pointerPressed(7, 8);
    assertTrue(waitFor(() -> Lib_touch.touch_down(9) == 1));
    System.clearProperty("com.nokia.pointer.number");
    assertEquals(2, Lib_touch.touch_count());
    // Areas are half-open: finger 0, dragged to (5, 6), and finger 9 at (7, 8) both lie in x 5..7,
    // y 6..8, but (0, 0, 6, 9) stops before x = 6 and (0, 0, 8, 7) stops before y = 7.
    assertEquals("1 1 1 2", Lib_touch.touch_area(6, 7, 2, 2) + " " + Lib_touch.touch_area(0, 0, 6, 9) + " " + Lib_touch.touch_area(0, 0, 8, 7) + " " + Lib_touch.touch_area(5, 6, 3, 3));
    display().pointerReleased(1, 2);
    assertTrue(waitFor(() -> Lib_touch.pointer_state() == 0));
    // The pointer readings keep finger 0's press at (3, 4), not finger 9's later press at (7, 8).
    assertEquals("3 4 5 6 1 2 7 8", Lib_touch.pointer_pressed_x() + " " + Lib_touch.pointer_pressed_y() + " " + Lib_touch.pointer_dragged_x() + " "
        + Lib_touch.pointer_dragged_y() + " " + Lib_touch.pointer_released_x() + " " + Lib_touch.pointer_released_y() + " " + Lib_touch.touch_x(9) + " " + Lib_touch.touch_y(9));
    // Finger 9 is still held: showing another screen hides the canvas and releases it.
    Display.getDisplay(FW.fw).setCurrent(new Form("other"));
    assertTrue(waitFor(() -> Lib_touch.touch_count() == 0));
    Display.getDisplay(FW.fw).setCurrent(M.T);
  }

  @Test
  public void job08SoundBank() throws Exception {
    Lib_sound.players[7] = fake();
    Lib_sound.sound_loop(7, 3);
    assertEquals(1, Lib_sound.sound_play(7));
    Lib_sound.sound_pause(7);
    assertEquals(1, Lib_sound.sound_resume(7));
    Lib_sound.sound_stop(7);
    assertEquals(1, Lib_sound.sound_playing(7));
    assertEquals(2500, Lib_sound.sound_duration(7));
    Lib_sound.sound_close(7);
    // Stop rewinds after stopping, while pause only stops; getState and getDuration come from the
    // proxy's fixed answers.
    assertEquals("[stop, setLoopCount[3], setMediaTime[0], start, stop, start, stop, setMediaTime[0], getState, getDuration, close]", log.toString());
    // After close the channel is empty, so these calls return 0 and the duration is -1.
    assertEquals(0, Lib_sound.sound_playing(7) + Lib_sound.sound_play(7) + Lib_sound.sound_resume(7));
    assertEquals(-1, Lib_sound.sound_duration(7));
  }

  @Test
  public void job09Keys() throws Exception {
    display().keyPressed(53);
    assertTrue(waitFor(() -> M.KC == 53 && M.KP == 53));
    display().keyReleased(53);
    assertTrue(waitFor(() -> M.KP == 0));
    // Releasing clears the held key M.KP but keeps the last key code M.KC.
    assertEquals(53, M.KC);
  }

  @Test
  public void job10PauseResumeExit() throws Exception {
    MIDletBridge.getMIDletAccess().pauseApp();
    Display.getDisplay(FW.fw).setCurrent(new Form("other"));
    // FW.fw is already set, so startApp shows the saved canvas again instead of starting a second
    // frame loop.
    MIDletBridge.getMIDletAccess().startApp();
    assertTrue(waitFor(() -> display().getCurrent() == M.T));
    FW.fw.destroyApp(true);
    assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != FW.fw));
  }

  // Channel range, reopen, refused content type, loop counts, and the level kept while closed.
  @Test
  public void rulesOfTheSoundBank() throws Exception {
    // Channels outside 0..7 are refused, and loop and volume calls on them must not throw.
    assertEquals(0, Lib_sound.sound_open(8, "/music.mid", "audio/midi") + Lib_sound.sound_open(-1, "/music.mid", "audio/midi"));
    Lib_sound.sound_loop(8, 2);
    Lib_sound.sound_volume(-1, 50);
    Lib_sound.players[7] = fake();
    assertEquals(0, Lib_sound.sound_open(7, "/music.mid", ""));
    // The failed open still closes the player that held the channel.
    assertEquals("[close]", log.toString());
    assertNull(Lib_sound.players[7]);
    Lib_sound.sound_volume(7, 130);
    Lib_sound.players[7] = fake();
    // A level set while the channel was closed is kept, clamped to 100 and applied later, and -20
    // clamps to 0.
    Lib_sound.applyLevel(7);
    Lib_sound.sound_volume(7, -20);
    Lib_sound.sound_loop(7, 4);
    Lib_sound.sound_play(7);
    Lib_sound.sound_loop(7, 0);
    Lib_sound.sound_play(7);
    Lib_sound.sound_loop(7, -4);
    Lib_sound.sound_play(7);
    assertEquals("100 0", calls("setLevel"));
    // A count of 0 keeps the earlier 4, and a negative count becomes -1.
    assertEquals("4 4 -1", calls("setLoopCount"));
  }

  // Press and release edges drain on read; finger ids outside 0..9 or not numbers are dropped.
  @Test
  public void rulesOfTheFingers() throws Exception {
    Lib_touch canvas = (Lib_touch) M.T;
    // While this thread holds the lock, no other thread that takes it can drain the edges between
    // these calls.
    synchronized (Lib_touch.LOCK) {
      canvas.pointerPressed(1, 1);
      canvas.pointerPressed(1, 1);
      canvas.pointerReleased(1, 1);
      // Two presses leave one pending press edge, so the second read gets 0, and the same holds
      // for release.
      assertEquals("1 0 1 0", Lib_touch.touch_pressed(0) + " " + Lib_touch.touch_pressed(0) + " " + Lib_touch.touch_released(0) + " " + Lib_touch.touch_released(0));
      for (String id : new String[] {"x", "10", "-1"}) {
        System.setProperty("com.nokia.pointer.number", id);
        canvas.pointerPressed(1, 1);
      }
      System.setProperty("com.nokia.pointer.number", "4");
      canvas.pointerPressed(1, 1);
      System.clearProperty("com.nokia.pointer.number");
      // Only finger 4 is down: finger 0 was released above, and the three bad ids added none.
      assertEquals(1, Lib_touch.touch_count());
      assertEquals(1, Lib_touch.touch_pressed(4));
      assertEquals(0, Lib_touch.touch_down(10) + Lib_touch.touch_pressed(-1) + Lib_touch.touch_x(10));
      canvas.hideNotify();
      // Hiding the canvas lifts finger 4 and leaves a release edge to read.
      assertEquals("0 1", Lib_touch.touch_down(4) + " " + Lib_touch.touch_released(4));
    }
  }

  // ---- helpers ----

  // A player of the test's own: it logs each call and reports that it is playing 2.5 s of sound.
  static Player fake() {
    log.clear();
    // The proxy is also its own VolumeControl, so setLevel calls made through getControl land in
    // the same log.
    return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class, VolumeControl.class}, (proxy, method, args) -> {
      String name = method.getName();
      // A call with arguments logs as "setLoopCount[1]", and one without as just "stop".
      log.add(name + (args == null ? "" : Arrays.toString(args)));
      Class<?> type = method.getReturnType();
      // Durations are in microseconds, so 2500000 is reported by sound_duration as 2500.
      return name.equals("getControl") ? proxy : name.equals("getState") ? Player.STARTED : name.equals("getDuration") ? 2500000L
          : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    });
  }

  // The argument of each logged call to the method.
  static String calls(String method) {
    // "setLevel[80]" yields "80" by dropping the name, the bracket and the final character.
    return log.stream().filter(call -> call.startsWith(method + "[")).map(call -> call.substring(method.length() + 1, call.length() - 1)).collect(Collectors.joining(" "));
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(FW.fw).getDisplayAccess();
  }

  static void tap(int pad) throws Exception {
    // Taps the pad's centre, at column pad % 3 and row pad / 3: pad 8 gives x = M.l + 2 * bw + bw
    // / 2.
    tap(M.l + (pad % 3) * M.bw + M.bw / 2, M.top + (pad / 3) * M.bh + M.bh / 2);
  }

  // A press, the frame that drains it, then the release.
  static void tap(int x, int y) throws Exception {
    display().pointerPressed(x, y);
    // Waits until finger 0 is down and the press count is back to 0, so a frame has taken the
    // press before the release comes.
    waitFor(() -> Lib_touch.touch_down(0) == 1 && Lib_touch.presses[0] == 0);
    Thread.sleep(50);
    display().pointerReleased(x, y);
    // Like the wait above, a timeout here returns quietly and is not asserted.
    waitFor(() -> Lib_touch.touch_down(0) == 0);
  }

  static boolean waitFor(BooleanSupplier done) throws Exception {
    // Checks before each 10 ms sleep, up to 300 times, so a condition that never holds costs about
    // three seconds.
    for (int n = 0; n < 300; n++, Thread.sleep(10))
      if (done.getAsBoolean())
        return true;
    return false;
  }

  static boolean status(int row, String text, int colour) throws Exception {
    // Row n starts at M.t + 4 + n * M.line, so with t = 20 and a line of 16, row 2 starts at 56.
    return shows(0, M.t + 4 + row * M.line, M.w, M.line, g -> {
      g.setColor(colour);
      g.drawString(text, M.l + 8, 0, Graphics.TOP | Graphics.LEFT);
    });
  }

  // The pad's cell: the gutter, the pad and its centred label.
  static boolean label(int pad, String text, int colour, int background) throws Exception {
    return shows(M.l + (pad % 3) * M.bw, M.top + (pad / 3) * M.bh, M.bw, M.bh, g -> {
      g.setColor(background);
      // The pad is inset 4 pixels on each side of its cell.
      g.fillRect(4, 4, M.bw - 8, M.bh - 8);
      g.setColor(colour);
      // The label is centred, so with bw = 76 and a 30-pixel-wide text it starts at x = 23.
      g.drawString(text, (M.bw - M.G.getFont().stringWidth(text)) / 2, (M.bh - M.line) / 2, Graphics.TOP | Graphics.LEFT);
    });
  }

  // Whether a frame shows at (x, y) what the painter draws in the frame loop's font on its
  // background, painted afresh at each try.
  static boolean shows(int x, int y, int width, int height, Consumer<Graphics> painter) throws Exception {
    // Both buffers are allocated once and reused at every try.
    int[] want = new int[width * height], got = new int[width * height];
    return waitFor(() -> {
      Image expected = Image.createImage(width, height);
      Graphics g = expected.getGraphics();
      // The font is taken from M.G so that the text widths and glyphs match the frame loop's.
      g.setFont(M.G.getFont());
      g.setColor(DARK);
      g.fillRect(0, 0, width, height);
      painter.accept(g);
      expected.getRGB(want, 0, width, 0, 0, width, height);
      M.I.getRGB(got, 0, width, x, y, width, height);
      // Every pixel must match exactly; a single difference makes waitFor try again.
      return Arrays.equals(want, got);
    });
  }
}
