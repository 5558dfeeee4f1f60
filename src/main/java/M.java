import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class M extends MIDlet {
    public static M instance;
    public static Display display;

    public M() {
        instance = this;
    }

    protected void startApp() {
        // The canvas is created once; a resume after pauseApp keeps it.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(new C());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
