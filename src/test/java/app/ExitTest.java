/*
 * Opens the sixth row of the main menu, then waits until the canvas instance is cleared.
 */
package app;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.Phone;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.menu();
        Phone.open(5);
        Phone.waitFor("the MIDlet to end", () -> GameCanvas.instance == null);
    }
}
