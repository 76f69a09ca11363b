/*
 * Entry point of the MIDlet: each startApp builds a QuizCanvas and a MenuScreen that share the
 * display, starts the menu's thread and shows the menu.
 */
package velratia;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MenuScreen;
import unnamed.QuizCanvas;

public class VelraTiaMidlet extends MIDlet
{
    private MenuScreen menuScreen = null;
    private Display display = Display.getDisplay(this);

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    /**
     * Ends the MIDlet directly; destroyApp does nothing.
     */
    public final void quit()
    {
        notifyDestroyed();
    }

    public final void pauseApp() {}

    public final void startApp() throws MIDletStateChangeException
    {
        QuizCanvas quizCanvas = new QuizCanvas(display, this);
        this.menuScreen = new MenuScreen(display, false, this, quizCanvas);
        this.menuScreen.startThread();
        display.setCurrent(this.menuScreen);
    }
}
