/*
 * Plays the shooting round of a finished game twice from the same save. The grenade hits with its
 * one shot, and after any key a fresh main menu appears that is not in resume mode. The pistol
 * then misses every shot, which returns to the quiz's final menu. chooseWeapon continues the save
 * and picks a weapon by its menu position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ShootingTest {

    @Test
    public void grenadeWinsTheDiplomaAndMissingLoses() throws Exception {
        MenuScreen menu = Phone.start();
        // A first score of 25 puts every weapon within reach.
        Phone.saveAndReload(menu, 6, 0, "Оля", 25, 5, 5, 5, 5, 5);
        GameCanvas grenade = chooseWeapon(menu, 3);
        Phone.press(Phone.FIRE);
        assertEquals((byte) 1, Phone.get(grenade, "shots"));
        assertEquals((byte) 1, Phone.get(grenade, "hits"));
        // After the grenade's one shot and one hit, the canvas waits for a key, and '5' leads to a
        // new MenuScreen.
        Phone.waitUntil(() -> (Boolean) Phone.get(grenade, "waitingForKey"));
        Phone.press('5');
        MenuScreen fresh = Phone.mainMenu();
        assertNotSame(menu, fresh);
        assertFalse(fresh.resumeMode);

        // the save is still there: the pistol this time, fired at the corner far above the target
        QuizCanvas quiz = Phone.quiz(fresh);
        GameCanvas pistol = chooseWeapon(fresh, 2);
        Phone.pressUntil(Phone.FIRE, () -> Phone.current() == quiz);
        // FIRE is pressed until the quiz returns, which happens after 16 shots with no hit.
        assertEquals((byte) 16, Phone.get(pistol, "shots"));
        assertEquals((byte) 0, Phone.get(pistol, "hits"));
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> quiz.inFinalMenu);
    }

    /** Continues the saved finished game to the weapon list and takes the weapon. */
    private static GameCanvas chooseWeapon(MenuScreen menu, int weapon) throws Exception {
        QuizCanvas quiz = Phone.continueGame(menu);
        Phone.pressUntil(Phone.RIGHT_SOFT, () -> quiz.inFinalMenu);
        // Weapon n is n - 1 DOWNs below the first item.
        for (int i = 1; i < weapon; ++i) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        // Waits for inGame as well, since the canvas becomes current before a shot can count.
        Phone.waitUntil(() -> Phone.current() instanceof GameCanvas && (Boolean) Phone.get(Phone.current(), "inGame"));
        return (GameCanvas) Phone.current();
    }
}
