/*
 * Entry point that attaches a MainCanvas to the display, sets the canvas resource base URL from
 * the application property or a built-in fallback, and on each start shows the canvas and runs it
 * on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public Display display = Display.getDisplay(this);
    public MainCanvas canvas = new MainCanvas(this, display);
    public Thread thread;

    public Main() {
        // The descriptor property takes priority, and the fallback applies only when the property
        // is absent.
        canvas.resourceUrl = getAppProperty("Game-Resource-URL");
        if (canvas.resourceUrl == null) {
            canvas.resourceUrl = "http://203.0.113.42:8080/games/Resource/SW3/7210";
        }
    }

    public final void startApp() {
        thread = new Thread(canvas);
        display.setCurrent(canvas);
        thread.start();
    }

    public final void pauseApp() {
                /* no action needed */ }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
