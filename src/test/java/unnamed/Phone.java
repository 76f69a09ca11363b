package unnamed;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import velratia.VelraTiaMidlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one MIDlet per JVM) and presses its keys.
 */
final class Phone {
    /**
     * Raw key codes the emulated device gives for the arrows, fire and the two soft keys. POUND is
     * the '#' character code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = 35;

    private Phone() {}

    /** Starts the MIDlet and waits until the main menu is up after the splash. */
    static MenuScreen start() throws Exception {
        // Set before the emulator starts, so AWT never tries to open a display.
        System.setProperty("java.awt.headless", "true");
        // With memory record stores every JVM starts with no save. The system class loader makes
        // the MIDlet's classes the same ones the tests cast to and read.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "velratia.VelraTiaMidlet"});
        return mainMenu();
    }

    /** Starts the MIDlet and a new game from the main menu; returns the game at its hero choice. */
    static QuizCanvas newGame() throws Exception {
        QuizCanvas quiz = quiz(start());
        press(FIRE);
        waitUntil(() -> (Boolean) get(quiz, "choosingGender"));
        return quiz;
    }

    /** "Игра", then "Продолжить" on the stats sheet; returns the resumed game. */
    static QuizCanvas continueGame(MenuScreen menu) throws Exception {
        QuizCanvas quiz = quiz(menu);
        press(FIRE, FIRE);
        waitUntil(() -> current() == quiz);
        return quiz;
    }

    /** Waits for a main menu (a new MenuScreen draws its splash first) and returns it. */
    static MenuScreen mainMenu() throws Exception {
        // A menuCount of 3 tells the main menu apart from a MenuScreen still showing its splash.
        waitUntil(() -> current() instanceof MenuScreen && ((Byte) get(current(), "menuCount")) == 3);
        Thread.sleep(300);
        return (MenuScreen) current();
    }

    /** Saves a game as the in-game menu's "Выход" does, then goes Опции, Назад so that the main menu reads it. */
    static void saveAndReload(MenuScreen menu, int course, int gender, String name, int... scores) throws Exception {
        QuizCanvas quiz = quiz(menu);
        // The values are set, saved, then zeroed, so anything read back later can only have come
        // from the record.
        quiz.course = (byte) course;
        quiz.gender = (byte) gender;
        quiz.playerName = name;
        for (int i = 0; i < 6; ++i) {
            quiz.scores[i] = (byte) scores[i];
        }
        menu.saveGame();
        quiz.course = 0;
        quiz.gender = 0;
        quiz.playerName = "";
        quiz.scores = new byte[6];
        press(DOWN, FIRE, UP, FIRE);
        waitUntil(() -> menu.hasSave);
        Thread.sleep(300);
    }

    /** The saved game record of the "Level" store, or null. */
    static byte[] savedRecord() throws Exception {
        try {
            // With false, a missing store throws instead of being created, and that counts as no
            // save.
            RecordStore store = RecordStore.openRecordStore("Level", false);
            // The game is record ID 1, the first ID a store hands out. An empty store means no
            // save.
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (RecordStoreNotFoundException e) {
            return null;
        }
    }

    static boolean midletEnded() {
        // Once the MIDlet is destroyed, the bridge no longer reports it as current.
        return !(MIDletBridge.getCurrentMIDlet() instanceof VelraTiaMidlet);
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static QuizCanvas quiz(MenuScreen menu) throws Exception {
        return (QuizCanvas) get(menu, "game");
    }

    /** Presses each key, giving the game's loops time to see it. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // The 350 ms pause lets the game's polling loops see each key before the next one
            // comes.
            Thread.sleep(350);
        }
    }

    /** Presses the key until the condition holds: it steps through dialogs that each wait for the key. */
    static void pressUntil(int key, Callable<Boolean> condition) throws Exception {
        // pressUntil allows 60 s because every press costs 350 ms. waitUntil polls every 50 ms for
        // up to 30 s.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out pressing " + key);
            }
            press(key);
        }
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields of the exact class, not inherited ones. setAccessible
        // lets the tests read private fields.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
