/*
 * Checks that the splash gives way to the main menu and that its first item shows the quiz with
 * its thread running.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToMenuAndNewGameStartsTheQuiz() throws Exception {
        MenuScreen menu = Phone.start();
        QuizCanvas quiz = Phone.quiz(menu);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Phone.current() == quiz);
        assertTrue(quiz.thread.isAlive());
    }
}
