/*
 * Opens two help sections from the main menu and checks their text, scrolling and return. The
 * pager's first line and line count identify each section, and textDrawn samples the off-screen
 * buffer to confirm text was painted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {

    @Test
    public void sectionsOpenScrollAndReturn() throws Exception {
        MenuScreen menu = Phone.start();
        TextLayout pager = (TextLayout) Phone.get(menu, "helpPager");
        // This key sequence ends in the first help section.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        assertTrue(pager.getLine(0).startsWith("Вы - студент"));
        // More than 19 lines, so the section is long enough to scroll.
        assertTrue(pager.lineCount > 19);
        assertTrue(textDrawn(menu));
        Phone.press(Phone.DOWN, Phone.DOWN);
        // Each DOWN scrolls one line and UP scrolls one back.
        assertEquals(2, menu.scrollOffset);
        Phone.press(Phone.UP);
        assertEquals(1, menu.scrollOffset);

        // LEFT_SOFT leaves the section with the scroll offset reset to 0 and the menu active
        // again.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, menu.scrollOffset);
        assertTrue((Boolean) Phone.get(menu, "menuActive"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(pager.getLine(0).startsWith("Меню:"));
        // This section fits in at most 18 lines.
        assertTrue(pager.lineCount <= 18);
        assertTrue(textDrawn(menu));
    }

    /** Whether anything but the plain background stands between the title line and the "Назад" row. */
    private static boolean textDrawn(MenuScreen menu) throws Exception {
        // Reads a 166 by 180 block at 5, 20 and takes its last pixel, the bottom-right one, as the
        // background colour; any other colour counts as text.
        Image buffer = (Image) Phone.get(menu, "buffer");
        int[] pixels = new int[166 * 180];
        buffer.getRGB(pixels, 0, 166, 5, 20, 166, 180);
        for (int pixel : pixels) {
            if (pixel != pixels[pixels.length - 1]) {
                return true;
            }
        }
        return false;
    }
}
