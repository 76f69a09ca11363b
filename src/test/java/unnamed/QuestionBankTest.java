/*
 * Feeds question banks to QuizCanvas.loadQuestions and parses them with loadQuestion. Hand-written
 * banks are encoded the same way as the shipped ones before loading. The shipped Res1 to Res5
 * resources must parse every question they contain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuestionBankTest {

    private static QuizCanvas quiz;

    @BeforeClass
    public static void start() throws Exception {
        quiz = Phone.quiz(Phone.start());
    }

    @Test
    public void starredAnswerIsFoundAndBadQuestionsAreRefused() throws Exception {
        // After the "<1>" header comes the question, then "{ }" or "{*}" before each answer; the
        // star marks the correct one.
        load("<1>Вопрос?{ }Да{ }Нет{*}Может быть\n");
        assertTrue(quiz.loadQuestion());
        // correctAnswer counts from 1, so the starred third answer gives 3, while the answers
        // array counts from 0, so index 1 holds the second answer, "Нет".
        assertEquals((byte) 3, Phone.get(quiz, "correctAnswer"));
        assertEquals((byte) 3, Phone.get(quiz, "answerCount"));
        assertEquals("Нет", ((String[]) Phone.get(quiz, "answers"))[1]);

        load("<1>Вопрос?{ }Да{ }Нет\n");
        // A question with no starred answer is refused.
        assertFalse(quiz.loadQuestion());
        load("<1>Вопрос?{*}Да\n");
        // A question with a single answer is refused even though it is starred.
        assertFalse(quiz.loadQuestion());
    }

    @Test
    public void everyShippedBankParses() throws Exception {
        for (int course = 1; course <= 5; ++course) {
            quiz.loadQuestions(getClass().getResourceAsStream("/Res" + course + ".txt"));
            int total = (Integer) Phone.get(quiz, "totalQuestions");
            assertTrue(total >= 5);
            int parsed = 0;
            // Up to 1000 loadQuestion calls, stopping after as many successes as the bank has
            // questions; any refused question leaves parsed short of total.
            for (int drawn = 0; drawn < 1000 && parsed < total; ++drawn) {
                if (quiz.loadQuestion()) {
                    ++parsed;
                }
            }
            assertEquals(total, parsed);
        }
    }

    /** Loads a bank as the shipped ones are stored: cp1251, every byte XOR 0x57. */
    private static void load(String bank) throws Exception {
        byte[] bytes = bank.getBytes("windows-1251");
        for (int i = 0; i < bytes.length; ++i) {
            // XOR is its own inverse, so this encodes the text the same way the game decodes the
            // shipped files.
            bytes[i] ^= 0x57;
        }
        quiz.loadQuestions(new ByteArrayInputStream(bytes));
    }
}
