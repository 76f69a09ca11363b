/*
 * Checks that TextLayout wraps text to a pixel width without losing words and breaks at newlines.
 * width recomputes the drawn width of each line from TextLayout.glyphOffsets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void linesFitTheWidthKeepEveryWordAndBreakAtNewlines() {
        String text = "Добро пожаловать в университет. Надеюсь, Вы получите массу удовольствия от учебы!";
        // A 100-pixel width forces this text onto more than two lines.
        TextLayout layout = new TextLayout(text, Font.getDefaultFont(), 100);
        assertTrue(layout.lineCount > 2);
        StringBuffer words = new StringBuffer();
        for (int line = 0; line < layout.lineCount; ++line) {
            assertTrue(layout.getLine(line), width(layout.getLine(line).trim()) < 100);
            words.append(layout.getLine(line).trim()).append(' ');
        }
        // Joining the trimmed lines with single spaces must give back the original text, so no
        // word is lost or split.
        assertEquals(text, words.toString().trim());

        // wrap reuses the same layout, and the newline forces a break even though "Один Два три"
        // might fit on one line.
        layout.wrap("Один\nДва три", 100);
        assertEquals(2, layout.lineCount);
        assertEquals("Один", layout.getLine(0));
        assertEquals("Два три", layout.getLine(1));
    }

    /** The width drawText gives the line: 5 for a space, else the glyph's strip width. */
    private static int width(String line) {
        int width = 0;
        for (char c : line.toCharArray()) {
            // Characters from 'А' upward are numbered from glyph 31, the others from '!' as glyph
            // 0; for example 'А' maps to 31. A glyph's width is the gap between its offset and the
            // next one.
            int glyph = c >= 'А' ? c - 'А' + 31 : c - '!';
            width += c == ' ' ? 5 : TextLayout.glyphOffsets[glyph + 1] - TextLayout.glyphOffsets[glyph];
        }
        return width;
    }
}
