import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: it runs M's frame loop on its own thread and shows
// the canvas that Lib_touch installs again when the phone resumes it.
public class FW extends MIDlet {

  public static FW fw;
  // The current canvas, set by Lib_touch.init().
  public static Displayable CD;

  public void startApp() {
    if (fw == null) {
      fw = this;
      new Thread(new M()).start();
    } else {
      Display.getDisplay(this).setCurrent(CD);
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

}
