/*
 * Checks that the three-item main menu wraps at both ends and that its last item ends the MIDlet
 * with the quiz marked done.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void selectionWrapsAndExitEndsTheMidlet() throws Exception {
        MenuScreen menu = Phone.start();
        Phone.press(Phone.DOWN, Phone.DOWN);
        // menuIndex counts from 1, so two DOWNs from 1 reach 3.
        assertEquals((byte) 3, Phone.get(menu, "menuIndex"));
        Phone.press(Phone.DOWN);
        // DOWN past 3 wraps to 1, and UP from 1 wraps back to 3.
        assertEquals((byte) 1, Phone.get(menu, "menuIndex"));
        Phone.press(Phone.UP);
        assertEquals((byte) 3, Phone.get(menu, "menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitUntil(Phone::midletEnded);
        assertTrue(Phone.quiz(menu).done);
    }
}
