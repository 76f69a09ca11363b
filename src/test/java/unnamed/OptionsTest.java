/*
 * Toggles sound and vibration in the options screen and checks both that the quiz renderer follows
 * at once and that a later in-game menu shows the same choices.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundAndVibrationReachTheGameAndAreKept() throws Exception {
        MenuScreen menu = Phone.start();
        QuizCanvas quiz = Phone.quiz(menu);
        // This sequence reaches the sound toggle; each FIRE on it flips soundEnabled.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(quiz.renderer.soundEnabled);
        Phone.press(Phone.FIRE);
        assertTrue(quiz.renderer.soundEnabled);
        Phone.press(Phone.DOWN, Phone.FIRE);
        // DOWN moves to vibration, and FIRE turns it off.
        assertFalse(quiz.renderer.vibrationEnabled);

        // back to the main menu, a new game, and its menu from the hero choice
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.FIRE);
        Phone.waitUntil(() -> Phone.current() == quiz);
        Phone.press(Phone.LEFT_SOFT);
        MenuScreen inGame = (MenuScreen) Phone.current();
        assertTrue(inGame.resumeMode);
        // The in-game menu reads its flags back from the renderer: vibration off and sound on.
        assertFalse((Boolean) Phone.get(inGame, "vibrationOn"));
        assertTrue((Boolean) Phone.get(inGame, "soundOn"));
    }
}
