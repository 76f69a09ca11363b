/*
 * Walks a new game through the hero choice, letter-by-letter name entry and the welcome dialog's
 * secret code, checking the state each step leaves in QuizCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void heroNameWelcomeAndSecretCode() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        Phone.press(Phone.RIGHT);
        // RIGHT and LEFT switch gender between 1 and 0.
        assertEquals(1, quiz.gender);
        Phone.press(Phone.LEFT);
        assertEquals(0, quiz.gender);

        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(quiz.enteringName);
        // UP and DOWN change the letter at the cursor and LEFT and RIGHT move the cursor. Two UPs
        // give Б in slot 0, one DOWN gives я in slot 1, then RIGHT, RIGHT, LEFT returns to slot 2
        // and UP gives а there. The unused slots of the seven-character buffer stay spaces.
        Phone.press(Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.UP);
        assertEquals("Бяа    ", new String(quiz.nameChars));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> (Boolean) Phone.get(quiz, "enteringCode"));
        assertEquals("Бяа", quiz.playerName.trim());
        // Gender 0 gives the "/Girl_" prefix; SavedGameTest shows gender 1 giving "/Boy_".
        assertEquals("/Girl_", quiz.genderPrefix);

        Phone.press('9', '2', '2', '6', '6', '3');
        // The six digits do not unlock anything by themselves.
        assertFalse(quiz.unlocked);
        Phone.pressUntil(Phone.POUND, () -> (Boolean) Phone.get(quiz, "choosingAnswer"));
        assertEquals(1, quiz.course);
        // The code takes effect only after the dialogs, once course 1 has reached a question.
        Phone.waitUntil(() -> quiz.unlocked);
    }
}
