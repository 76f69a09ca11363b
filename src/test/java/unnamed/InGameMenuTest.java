/*
 * Opens the in-game menu from the welcome code dialog, resumes the same running quiz, then reopens
 * the menu and exits. The test checks that nothing is stored before exit and that the record
 * written on exit starts with the default name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void menuFromADialogResumesThenSavesAndExits() throws Exception {
        QuizCanvas quiz = Phone.newGame();
        // RIGHT picks gender 1, the first RIGHT_SOFT confirms it and the second leaves the name
        // empty.
        Phone.press(Phone.RIGHT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitUntil(() -> (Boolean) Phone.get(quiz, "enteringCode"));

        Phone.press(Phone.LEFT_SOFT);
        MenuScreen menu = Phone.mainMenu();
        // A menu opened from a running game is in resume mode.
        assertTrue(menu.resumeMode);
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> Phone.current() == quiz);
        assertTrue(quiz.thread.isAlive());

        // Opening the in-game menu writes nothing to the store.
        assertNull(Phone.savedRecord());
        Phone.press(Phone.LEFT_SOFT);
        Phone.mainMenu();
        // UP from the first item wraps to the last one, which saves and ends the MIDlet.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitUntil(Phone::midletEnded);
        byte[] record = Phone.savedRecord();
        assertNotNull(record);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record));
        // The empty name is stored as "Аноним", followed by the bytes 0 and 1.
        assertEquals("Аноним", saved.readUTF());
        assertEquals(0, saved.readByte());
        assertEquals(1, saved.readByte());
    }
}
