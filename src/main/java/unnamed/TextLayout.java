/*
 * Splits a string into lines that fit a pixel width, and draws text with a bitmap font strip
 * loaded from a resource image. The constructor loads that image and wraps the text using
 * glyphOffsets widths, so the measured widths match what drawText draws. The Font overload of wrap
 * measures with the platform font instead. Both wraps copy the text into a char array and record
 * begin/end index pairs in lineBounds, which getLine turns back into strings.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Распределение текста по строкам
 */
public final class TextLayout {
    public char[] text;
    /**
     * Line n occupies slots 2n (begin, inclusive) and 2n+1 (end, exclusive) as indexes into text.
     */
    public int[] lineBounds;
    public int lineCount;

    public final void addLine(int begin, int end) {
        // When the array is full it grows to twice its length plus 2, so lengths go 2, 6, 14, 30.
        if (lineCount * 2 >= lineBounds.length) {
            int[] newLineBounds = new int[lineBounds.length * 2 + 2];
            System.arraycopy(lineBounds, 0, newLineBounds, 0, lineBounds.length);
            lineBounds = newLineBounds;
        }
        lineBounds[lineCount * 2] = begin;
        lineBounds[lineCount * 2 + 1] = end;
        lineCount++;
    }

    // Load the font image and wrap the text to the given width
    public TextLayout(String text, Font font, int maxWidth) {
        try {
            // An IOException is swallowed, so construction continues with fontImage left null.
            fontImage = Image.createImage("/small_font.png");
        } catch (IOException e) {
            // Do nothing
        }

        wrap(text, maxWidth);
    }

    public final void clear() {
        text = null;
        lineBounds = null;
        lineCount = 0;
    }

    private Image fontImage;
    /**
     * Glyph i spans x from glyphOffsets[i] to glyphOffsets[i+1] in the image, and its width is the
     * difference; for example, glyph 0 ('!') is 3 - 1 = 2 wide.
     */
    public static final short[] glyphOffsets = {
        1, 3, 7, 14, 20, 27, 34,
        36, 40, 44, 50, 56, 58,
        63, 65, 70, 75, 78, 83, 88, 94, 99, 104, 109, 114, 119, 121, 123, 128, 133, 138, 143, 148, 153, 158, 163, 170,
        175, 181, 186, 192, 198, 203, 208, 214, 219, 224, 229, 234, 239, 245, 250, 256, 262, 268, 273, 279, 286, 292,
        299, 304, 309, 315, 320, 325, 330, 335, 339, 344, 349, 355, 360, 366, 372, 377, 382, 388, 393, 398, 403, 408,
        413, 419, 424, 430, 435, 441, 446, 452, 459, 464, 470, 474, 479, 485, 490
    };

    /**
     * Draw text
     */
    public final void drawText(Graphics g, int style, String subString, int offsetX, int offsetY) {
        for (int i = 0; i < subString.length(); i++) {
            char c;
            // A space draws nothing and only advances the pen by 5 pixels.
            if ((c = subString.charAt(i)) == ' ') {
                offsetX += 5;
                continue;
            }
            int glyphIndex;
            // 'А'..'я' map from index 31 up, '!'..'@' map to 0..31, and any other character falls
            // back to glyph 30.
            if (c >= 'А' && c <= 'я') {
                glyphIndex = c - 'А' + 31;
            } else if (c >= '!' && c <= '@') {
                glyphIndex = c - '!';
            } else if (c == 13) {
                continue;
            } else {
                glyphIndex = 30;
            }

            int glyphWidth = glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];
            // The clip limits drawing to one 12-pixel-high cell. The whole strip is then shifted
            // so this glyph's column lands at offsetX, and style picks which 12-pixel row band
            // shows.
            g.setClip(offsetX, offsetY, glyphWidth, 12);
            g.drawImage(fontImage, offsetX - glyphOffsets[glyphIndex] + 1, offsetY - style * 12, 0);

            offsetX += glyphWidth;
        }
        // Resets the clip to a 176x220 area after drawing.
        g.setClip(0, 0, 176, 220);
    }

    public final void wrap(String text, Font font, int maxWidth) {
        clear();
        if (text == null || font == null || maxWidth <= 0) {
            return;
        }
        int charIndex;
        char ch;
        int begin = 0;
        int lastSpaceIndex = -1;
        int lineWidth = 1;
        int textLength = text.length();
        setText(text);

        for (charIndex = 0; charIndex < textLength; charIndex++) {
            ch = this.text[charIndex];

            if (ch == '\n') {
                addLine(begin, charIndex);

                lineWidth = 1;
                this.text[charIndex] = ' ';
                begin = charIndex + 1;
                // After a newline, no earlier space can count, so a forced break falls at the
                // current character until a new space appears.
                lastSpaceIndex = begin;
                continue;
            }

            if (ch == ' ') {
                lastSpaceIndex = charIndex;
                // Spaces at the start of a line are dropped by moving begin past them.
                if (begin == charIndex) {
                    begin++;
                    continue;
                }
            }

            lineWidth += font.charWidth(ch);
            // lineWidth starts at 1 and the line breaks once it reaches maxWidth - 1. The break
            // goes just after the last space if one lies past begin; otherwise it falls before the
            // current character. The loop then restarts at end.
            if (lineWidth >= maxWidth - 1) {
                int end = (lastSpaceIndex > begin) ? lastSpaceIndex + 1 : charIndex;
                addLine(begin, end);
                lineWidth = 1;
                begin = lastSpaceIndex = end;
                charIndex = end - 1;
                continue;
            }
        }
        addLine(begin, textLength);
    }

    private void setText(String text) {
        // Every wrap starts with room for one line.
        this.text = text.toCharArray();
        lineBounds = new int[2];
        lineCount = 0;
    }

    public final void wrap(String text, int maxWidth) {
        clear();
        if (text == null || maxWidth <= 0) {
            return;
        }
        int charIndex;
        char ch;
        int begin = 0;
        int lastSpaceIndex = -1;
        int lineWidth = 1;
        // Widths as drawText draws them: a space is 5 wide, characters outside the font ranges use glyph 30
        int glyphIndex = 0;
        int textLength = text.length();
        int charWidth;
        setText(text);

        for (charIndex = 0; charIndex < textLength; charIndex++) {
            ch = this.text[charIndex];

            if (ch == '\n') {
                addLine(begin, charIndex);

                lineWidth = 1;
                this.text[charIndex] = ' ';
                begin = charIndex + 1;
                lastSpaceIndex = begin;
                continue;
            }

            if (ch == ' ') {
                lastSpaceIndex = charIndex;
                if (begin == charIndex) {
                    // Unlike the Font overload, a leading space is kept in the line and counted as
                    // 5 wide.
                    lineWidth += 5;
                    continue;
                }
            }

            if (ch >= 'А' && ch <= 'я') {
                glyphIndex = ch - 'А' + 31;
            } else if (ch >= '!' && ch <= '@') {
                glyphIndex = ch - '!';
            } else {
                glyphIndex = 30;
            }
            charWidth = (ch == ' ') ? 5 : glyphOffsets[glyphIndex + 1] - glyphOffsets[glyphIndex];

            lineWidth += charWidth;
            if (lineWidth >= maxWidth - 1) {
                int end = (lastSpaceIndex > begin) ? lastSpaceIndex + 1 : charIndex;
                addLine(begin, end);
                lineWidth = 1;
                begin = lastSpaceIndex = end;
                charIndex = end - 1;
                continue;
            }
        }
        addLine(begin, textLength);
    }

    public final String getLine(int lineNo) {
        // Returns null past the last line. Each call builds a new String from the stored copy.
        if (lineNo >= lineCount) {
            return null;
        }
        int begin = lineBounds[lineNo * 2];
        int end = lineBounds[lineNo * 2 + 1];
        int size = end - begin;
        return new String(text, begin, size);
    }
}
