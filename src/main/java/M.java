import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Sound demo: a music bed loops on channel 0, and the nine pads play short sounds,
// pause or resume the music, and step its volume.
public class M extends GameCanvas implements Runnable {

  public static Random RNG;
  public static Image I;
  public static M T;
  public static Graphics G;

  // Set by keyPressed; KP is cleared again by keyReleased.
  public static int KC, KP;

  public static int[] IC;
  public static int w, h, b, bw, bh, f, l, i, held, t, r, ok, line;
  public static String[] names;
  public static int paused, top, vol, x, y;

  public M() {
    super(false);
    setFullScreenMode(true);
  }

  public void paint(Graphics g) {
    // Present the composed frame.
    g.drawImage(I, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Any exception ends the frame loop silently.
   */
  public void run() { try { R(); } catch (Exception ignored) { } }

  // ---- input ----

  public void keyPressed(int key) {
    KC = key;
    KP = key;
  }

  public void keyReleased(int key) {
    KP = 0;
  }

  // ---- the app ----

  // Pads 0..5 play channels 1..6; pad 6 toggles the music between paused and
  // playing; pads 7 and 8 step the music volume.
  public static void press(int pad) throws Exception {
    if (pad < 6) {
      ok = Lib_sound.sound_play(pad + 1);
    } else if (pad == 6) {
      // paused drives both the status line and pad 6's label.
      if (paused == 0) { Lib_sound.sound_pause(0); paused = 1; } else { ok = Lib_sound.sound_resume(0); paused = 0; }
    } else if (pad == 7) {
      // Steps of 10 kept within 0..100, matching Lib_sound's own clamp.
      vol -= 10;
      if (vol < 0) vol = 0;
      Lib_sound.sound_volume(0, vol);
    } else {
      vol += 10;
      if (vol > 100) vol = 100;
      Lib_sound.sound_volume(0, vol);
    }
  }

  public static void R() throws Exception {
    // ---- init: run-once setup, before the frame loop ----
    RNG = new Random();
    IC = new int[25];
    KC = 0;
    KP = 0;
    w = 0;
    h = 0;
    l = 0;
    t = 0;
    r = 0;
    b = 0;
    top = 0;
    bw = 0;
    bh = 0;
    i = 0;
    f = 0;
    x = 0;
    y = 0;
    ok = 0;
    vol = 0;
    paused = 0;
    held = 0;
    line = 0;
    names = new String[9];
    IC[0] = 0;
    // IC[0] serves as the loop index over the nine names.
    do {
      names[IC[0]] = new String();
      IC[0]++;
    } while (IC[0] <= 8);
    Lib_touch.init();
    G.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
    names[0] = "laser";
    names[1] = "coin";
    names[2] = "boom";
    names[3] = "jump";
    names[4] = "power";
    names[5] = "fanfare";
    names[6] = "pause";
    names[7] = "vol -";
    names[8] = "vol +";
    // The music bed is channel 0; the pads' sounds are channels 1..6.
    ok = Lib_sound.sound_open(0, "/music.mid", "audio/midi");
    ok = Lib_sound.sound_open(1, "/laser.wav", "audio/x-wav");
    ok = Lib_sound.sound_open(2, "/coin.wav", "audio/x-wav");
    ok = Lib_sound.sound_open(3, "/boom.wav", "audio/x-wav");
    ok = Lib_sound.sound_open(4, "/jump.wav", "audio/x-wav");
    ok = Lib_sound.sound_open(5, "/power.wav", "audio/x-wav");
    ok = Lib_sound.sound_open(6, "/fanfare.mid", "audio/midi");
    vol = 70;
    paused = 0;
    // Loop count and level are set before play, since sound_play applies the loop count only when
    // it starts.
    Lib_sound.sound_loop(0, -1);
    Lib_sound.sound_volume(0, vol);
    ok = Lib_sound.sound_play(0);
    while (true) {
      w = I.getWidth();
      h = I.getHeight();
      // Device content bounds.
      l = Lib_screen.screen_inset_left();
      t = Lib_screen.screen_inset_top();
      r = Lib_screen.screen_inset_right();
      b = Lib_screen.screen_inset_bottom();
      line = G.getFont().getHeight();
      top = t + line * 3 + 16;
      // Three columns across the inset width, with the remainder left unused: 241 wide gives 80.
      bw = (w - l - r) / 3;
      bh = (h - top - b) / 3;
      f = 0;
      // Covers all ten fingers Lib_touch tracks.
      while (9 >= f) {
        // touch_pressed drains the press even when it lands outside the grid, and the position
        // tested is the finger's latest, not where it went down.
        if ((Lib_touch.touch_pressed(f) == 1) && ((Lib_touch.touch_x(f) >= l) & (Lib_touch.touch_x(f) < l + bw * 3) & (Lib_touch.touch_y(f) >= top) & (Lib_touch.touch_y(f) < top + bh * 3)))
          press(((Lib_touch.touch_y(f) - top) / bh) * 3 + ((Lib_touch.touch_x(f) - l) / bw));
        f++;
      }
      // Clear, then the status lines, then the pads.
      G.setColor(16, 18, 26);
      G.fillRect(0, 0, w, h);
      G.setColor(110, 168, 254);
      G.drawString("Sound demo", l + 4 * 2, t + 4, Graphics.TOP | Graphics.LEFT);
      G.setColor(200, 200, 210);
      if (paused == 1) {
        G.drawString("music: paused", l + 4 * 2, t + 4 + line, Graphics.TOP | Graphics.LEFT);
      } else {
        G.drawString("music: playing", l + 4 * 2, t + 4 + line, Graphics.TOP | Graphics.LEFT);
      }
      G.drawString("volume: " + vol, l + 4 * 2, t + 4 + line * 2, Graphics.TOP | Graphics.LEFT);
      i = 0;
      while (8 >= i) {
        x = l + ((i % 3) * bw);
        y = top + ((i / 3) * bh);
        if (Lib_touch.touch_area(x, y, bw, bh) > 0) {
          held = 1;
        } else {
          held = 0;
        }
        // Held pads draw blue with dark text.
        if (held == 1) {
          G.setColor(110, 168, 254);
        } else if (i < 6) {
          G.setColor(48, 54, 68);
        } else {
          G.setColor(36, 40, 50);
        }
        // The 4-pixel inset on each side leaves an 8-pixel gutter between neighbouring pads.
        G.fillRect(x + 4, y + 4, bw - 8, bh - 8);
        if (held == 1) {
          G.setColor(16, 18, 26);
        } else {
          G.setColor(230, 232, 240);
        }
        // Pad 6 names the action a tap will take.
        if ((i == 6) & (paused == 1)) {
          // The offsets centre the label in the pad.
          G.drawString("play", x + (bw - G.getFont().stringWidth("play")) / 2, y + (bh - line) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
          G.drawString(names[i], x + (bw - G.getFont().stringWidth(names[i])) / 2, y + (bh - line) / 2, Graphics.TOP | Graphics.LEFT);
        }
        i++;
      }
      // -- flush the back buffer to the display
      T.repaint();
      T.serviceRepaints();
      // Adds about 20 ms per frame on top of the drawing time.
      Thread.sleep(20);
      if (0 != 0) {
        FW.fw.destroyApp(true);
        return;
      }
    }
  }

}
