/*
 * Checks that a finished game's weapon list refuses a weapon costing more than the saved first
 * score, keeping the quiz on screen, and starts the shooting canvas with the chosen weapon when it
 * is affordable.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class FinalTest {

    @Test
    public void resultsThenWeaponsWithinThePoints() throws Exception {
        MenuScreen menu = Phone.start();
        // Saves a finished course 6 whose first score is 20, so the third weapon is out of reach.
        Phone.saveAndReload(menu, 6, 1, "Петя", 20, 4, 4, 4, 4, 4);
        QuizCanvas quiz = Phone.continueGame(menu);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> quiz.inFinalMenu);

        // the grenade needs 23 points
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(3, quiz.menuItem);
        Phone.waitUntil(() -> quiz.inFinalMenu);
        // The refused choice leaves the same quiz displayed instead of switching to a GameCanvas.
        assertSame(quiz, Phone.current());

        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitUntil(() -> Phone.current() instanceof GameCanvas);
        // Menu item 2 arrives as weaponType 2.
        assertEquals((byte) 2, Phone.get(Phone.current(), "weaponType"));
    }
}
