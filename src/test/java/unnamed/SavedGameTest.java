/*
 * Checks that continuing a saved game restores the name, gender and scores and that play resumes
 * at the saved course with the matching gender prefix.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavedGameTest {

    @Test
    public void continueResumesAtTheSavedCourse() throws Exception {
        MenuScreen menu = Phone.start();
        // Course 3 is saved with a score of 2 at index 3.
        Phone.saveAndReload(menu, 3, 1, "Вася", 8, 4, 4, 2, 0, 0);
        QuizCanvas quiz = Phone.continueGame(menu);
        assertTrue(quiz.thread.isAlive());
        assertEquals("Вася", quiz.playerName);
        assertEquals(1, quiz.gender);
        // The scores from index 3 onward come back as 0, so the 2 saved for the course being
        // resumed is dropped.
        assertArrayEquals(new byte[] {8, 4, 4, 0, 0, 0}, quiz.scores);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> (Boolean) Phone.get(quiz, "choosingAnswer"));
        assertEquals((byte) 3, quiz.course);
        // Gender 1 gives "/Boy_".
        assertEquals("/Boy_", quiz.genderPrefix);
    }
}
