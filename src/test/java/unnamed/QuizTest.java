/*
 * Plays courses 1 and 2 through the real key handling. All five questions of course 1 are answered
 * right, alternating digit keys with cursor moves, which passes to course 2. Course 2 then gets
 * two right answers out of five, which repeats course 2 with score 0 and keeps the earlier score
 * of 5. nextQuestion presses RIGHT_SOFT through each dialog until the wanted question is open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class QuizTest {

    private QuizCanvas quiz;

    @Test
    public void threeRightPassTwoRightRepeat() throws Exception {
        quiz = Phone.newGame();
        // Two RIGHT_SOFTs accept the hero and the empty name, which becomes "Аноним".
        Phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        // a code of ten digits in the welcome dialog is no code, and the quiz goes on
        Phone.waitUntil(() -> (Boolean) Phone.get(quiz, "enteringCode"));
        Phone.press('9', '8', '7', '6', '4', '3', '2', '1', '9', '8');
        nextQuestion(1, 1);
        assertEquals("Аноним", quiz.playerName);

        Set<String> drawn = new HashSet<>();
        for (int question = 1; question <= 5; ++question) {
            nextQuestion(1, question);
            String title = (String) Phone.get(quiz, "questionTitle");
            // Each title must come from the loaded bank text and differ from the other four
            // titles.
            assertTrue(((String) Phone.get(quiz, "fileContent")).contains(title) && drawn.add(title));
            // Odd questions are answered with the digit key, even ones with the cursor.
            if (question % 2 == 1) {
                Phone.press('0' + correct());
                continue;
            }
            // A '5' is pressed only when there is no fifth answer.
            if ((Byte) Phone.get(quiz, "answerCount") < 5) {
                // a digit with no answer behind it is rejected and leaves the cursor working
                Phone.press('5');
                assertTrue((Boolean) Phone.get(quiz, "choosingAnswer"));
            }
            // The cursor starts at 0, so a correct answer of 3 takes two DOWNs and leaves
            // answerCursor at 2.
            for (int i = 1; i < correct(); ++i) {
                Phone.press(Phone.DOWN);
            }
            assertEquals((byte) (correct() - 1), Phone.get(quiz, "answerCursor"));
            Phone.press(Phone.FIRE);
        }
        nextQuestion(2, 1);
        // Five right answers store 5 for course 1 and 5 in scores[0].
        assertEquals(5, quiz.scores[1]);
        assertEquals(5, quiz.scores[0]);

        for (int question = 1; question <= 5; ++question) {
            nextQuestion(2, question);
            byte count = (Byte) Phone.get(quiz, "answerCount");
            // Questions 1 and 2 get the right digit; the others get the next answer, wrapping
            // around, so a correct 4 of 4 gives 4 % 4 + 1 = 1.
            Phone.press('0' + (question <= 2 ? correct() : correct() % count + 1));
        }
        nextQuestion(2, 1);
        // Two right out of five leaves course 2 at question 1 again, with scores[2] at 0 and
        // scores[0] unchanged.
        assertEquals(0, quiz.scores[2]);
        assertEquals(5, quiz.scores[0]);
    }

    private int correct() throws Exception {
        return (Byte) Phone.get(quiz, "correctAnswer");
    }

    /** Steps through the dialogs until the given question of the given course waits for an answer. */
    private void nextQuestion(int course, int question) throws Exception {
        // All three must hold at once, because questionIndex can match while a dialog is still
        // showing.
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> quiz.course == course && (Byte) Phone.get(quiz, "questionIndex") == question
                && (Boolean) Phone.get(quiz, "choosingAnswer"));
    }
}
