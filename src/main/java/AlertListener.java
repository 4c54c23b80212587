import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Dismisses an alert shown by Platform.showAlert by making the main screen current again.
 */
public final class AlertListener implements CommandListener {

    /**
     * Any command of the alert leads back to the main screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        PlatformMIDlet.display.setCurrent(PlatformMIDlet.mainScreen);
    }
}
