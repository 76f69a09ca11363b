/*
 * Checks that a saved finished game restores all six scores into the quiz, and that starting a new
 * game clears the scores, the name and the stored record.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FinishedSaveTest {

    @Test
    public void allSixScoresComeBackAndNewGameClearsThem() throws Exception {
        MenuScreen menu = Phone.start();
        QuizCanvas quiz = Phone.quiz(menu);
        Phone.saveAndReload(menu, 6, 0, "Оля", 24, 5, 5, 5, 5, 4);
        // saveAndReload zeroed these scores after saving, so these values can only have come back
        // from the record.
        assertArrayEquals(new byte[] {24, 5, 5, 5, 5, 4}, quiz.scores);

        // The second entry of the stats sheet starts a new game; continueGame takes the first.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitUntil(() -> (Boolean) Phone.get(quiz, "choosingGender"));
        assertArrayEquals(new byte[6], quiz.scores);
        assertTrue(quiz.playerName.isEmpty());
        assertNull(Phone.savedRecord());
    }
}
