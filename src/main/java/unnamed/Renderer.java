/*
 * Drawing and sound helpers bound to the Graphics and Display given at construction; all drawing
 * methods except drawClippedImage write to that stored graphics. Buttons.png is split into a
 * normal and a selected button sprite, which are used to lay out button rows and a seven-slot name
 * entry, and speech panels wrap their text with TextLayout. A missing image or a null draw shows
 * an error Alert instead of throwing. One shared music Player slot is managed by playMusic,
 * stopMusic, resumeMusic and releaseMusic, and the other helpers act on players owned by the
 * caller; only the starting calls check soundEnabled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Renderer {

    /**
     * Screen size used to restore the clip in drawClippedImage and to centre rows in
     * drawSelectableButtons.
     */
    private static int screenWidth = 176;
    private static int screenHeight = 220;
    private Alert errorAlert;
    private final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Display display;
    private Image selectedButtonImage;
    private Image buttonImage;
    private int charOffset;
    public Image background;
    private Graphics graphics;
    private TextLayout textBox;
    /**
     * Height of the last panel drawn by drawSpeechPanel, public so callers can place content below
     * it.
     */
    public int panelHeight;
    private Player music = null;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;

    public Renderer(Display display, Graphics graphics) {
        this.display = display;
        this.graphics = graphics;
        this.errorAlert = new Alert("Error", "Sorry", null, null);
        this.errorAlert.setTimeout(4000);
        // Buttons.png holds two button frames side by side: normal and selected
        Image raw = loadImage("/Buttons.png");
        // The sprite width is half the source image, and the selected sprite is drawn from the
        // right half by shifting the source left by btnW.
        byte btnW = (byte)(raw.getWidth() / 2);
        byte btnH = (byte)raw.getHeight();
        this.buttonImage = Image.createImage(btnW, btnH);
        Graphics g1 = this.buttonImage.getGraphics();
        g1.drawImage(raw, 0, 0, 0);
        this.selectedButtonImage = Image.createImage(btnW, btnH);
        Graphics g2 = this.selectedButtonImage.getGraphics();
        g2.drawImage(raw, -btnW, 0, 0);
    }

    /**
     * Tiles the button sprite width times, 10 px apart, so wider sprites overlap into one bar, and
     * writes the label 2 px in from its left end.
     */
    public final void drawButtonRow(String label, int x, int y, byte width) {
        for (int i = 0; i < width; ++i)
            this.graphics.drawImage(this.buttonImage, x + i * 10, y, 0);
        this.graphics.setColor(218749);
        this.graphics.setFont(this.boldFont);
        this.graphics.drawString(label, x + 2, y, 0);
    }

    /**
     * Draws seven character slots 15 px apart; active is 1-based, so 0 highlights none. Each
     * character is centred in its button: a 14-px button and a 6-px glyph give (14 - 6) / 2 - 1 =
     * 3. chars must hold at least seven entries.
     */
    public final void drawNameEntry(char[] chars, byte active, int x, int y) {
        this.graphics.setFont(this.boldFont);

        this.graphics.setColor(8530688);
        this.graphics.fillRect(x - 15, y - 15, 150, 39);

        this.drawImageSafely(this.createBackground(146, 35), x - 13, y - 13);

        this.graphics.setColor(6881280);
        this.graphics.drawString("Введите Ваше имя: ", x - 5, y - 12, 0);

        for (int i = 0; i < 7; ++i) {

            if (i == active - 1) {
                this.graphics.drawImage(this.selectedButtonImage, x + i * 15, y, 0);
            }
            else {
                this.graphics.drawImage(this.buttonImage, x + i * 15, y, 0);
            }

            this.charOffset = (this.buttonImage.getWidth() - this.boldFont.charWidth(chars[i])) / 2 - 1;
            this.graphics.drawString("" + chars[i], x + i * 15 + this.charOffset, y + 2, 0);
        }
    }

    public final void drawSelectableButtons(String label, int x, int y, boolean selected, byte width) {
        // Centres the row assuming a 10-px step and a 14-px last tile: width 5 gives a 54-px row
        // and a margin of (176 - 54) / 2 = 61.
        int margin = (screenWidth - ((width - 1) * 10 + 14)) / 2;
        Image btn = selected ? this.selectedButtonImage : this.buttonImage;

        for (int i = 0; i < width; ++i)
            this.graphics.drawImage(btn, margin + i * 10, y, 0);

        this.graphics.setFont(this.boldFont);
        this.graphics.setColor(218749);
        this.graphics.drawString(label, margin + 1, y, 0);
    }

    public final void drawSpeechPanel(int x, int y, int width, int tailSide, String text) {
        this.textBox = new TextLayout(text, this.plainFont, width - 2);
        // 4 px of padding plus 12 px per line, so three lines give 40; a single line's 16 is
        // raised to 20.
        this.panelHeight = 4 + this.textBox.lineCount * 12;

        if (this.panelHeight == 16) {
            this.panelHeight = 20;
        }

        this.graphics.setColor(0);
        this.graphics.fillRoundRect(x, y, width, this.panelHeight, 10, 10);
        this.graphics.setColor(16777215);
        this.graphics.fillRoundRect(x + 1, y + 1, width - 2, this.panelHeight - 2, 10, 10);
        int centerX = width / 2;

        // The tail is a black triangle with a smaller white one over it to form an outline: 1
        // points up near the left, 2 down from the centre, 3 up near the right, 4 down on the
        // right side; other values draw no tail.
        if (tailSide == 1) {
            this.graphics.setColor(0);
            this.graphics.fillTriangle(x + 30 - 12, y - 22, x + 30 + 22, y, x + 30, y);
            this.graphics.setColor(16777215);
            this.graphics.fillTriangle(x + 30 - 10, y - 20, x + 30 + 20, y, x + 30 + 3, y + 1);
        }
        else if (tailSide == 2) {
            this.graphics.setColor(0);
            this.graphics.fillTriangle(x + centerX - 12, y + this.panelHeight + 22, x + centerX + 22, y + this.panelHeight, x + centerX, y + this.panelHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillTriangle(x + centerX - 10, y + this.panelHeight + 20, x + centerX + 20, y + this.panelHeight - 1, x + centerX + 3, y + this.panelHeight - 1);
        }
        else if (tailSide == 3) {
            this.graphics.setColor(0);
            this.graphics.fillTriangle(x - 30 + width + 12, y - 22, x - 30 + width - 22, y, x - 30 + width, y);
            this.graphics.setColor(16777215);
            this.graphics.fillTriangle(x - 30 + width + 10, y - 20, x - 30 + width - 20, y, x - 30 + width - 3, y + 1);
        }
        else if (tailSide == 4) {
            this.graphics.setColor(0);
            this.graphics.fillTriangle(x - centerX + width + 12, y + this.panelHeight + 22, x - centerX + width - 22, y + this.panelHeight, x - centerX + width, y + this.panelHeight);
            this.graphics.setColor(16777215);
            this.graphics.fillTriangle(x - centerX + width + 10, y + this.panelHeight + 20, x - centerX + width - 20, y + this.panelHeight - 2, x - centerX + width - 3, y + this.panelHeight - 1);
        }

        for (int i = 0; i < this.textBox.lineCount; ++i) {
            this.graphics.setColor(255);
            this.textBox.drawText(this.graphics, 1, this.textBox.getLine(i), x + 2, y + 4 + i * 10);
        }
    }

    /**
     * Shows a width x height window of a sprite strip by shifting the image left by offset under a
     * clip; the clip is then reset to the full screen, not to whatever it was before the call.
     */
    public final void drawClippedImage(Graphics g, Image img, int x, int y, int offset, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(img, x - offset, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Crops background.png, shifted up 10 px, to the given size and also keeps the result in the
     * public background field.
     */
    public final Image createBackground(int width, int height) {
        this.background = Image.createImage(width, height);
        Graphics g = this.background.getGraphics();
        Image tile = this.loadImage("/background.png");
        g.drawImage(tile, 0, -10, 0);
        return this.background;
    }

    public final void showError(String msg) {
        this.errorAlert.setString(msg);
        this.display.setCurrent(this.errorAlert);
    }

    /**
     * On IOException an alert names the path and a 1x1 blank image is returned, so this path never
     * hands a null image to callers.
     */
    public final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            this.errorAlert.setString("Sorry, " + path + " is not found or incorrect format!");
            this.display.setCurrent(this.errorAlert);
            return Image.createImage(1, 1);
        }
    }

    public final void stopPlayer(Player p) {
        try {
            if (p != null) p.stop();
        }
        catch (Exception e) {}
    }

    public final void stopMusic() {
        try {
            if (this.music != null) this.music.stop();
        }
        catch (Exception e) {}
    }

    /**
     * Replaces the shared slot without stopping the previous player; type 1 creates a MIDI player
     * and type 2 an AMR player. Preparation failures are swallowed, and the track starts only when
     * sound is enabled.
     */
    public final void playMusic(String resource, int type, int loops) {
        try {
            InputStream is = this.getClass().getResourceAsStream(resource);
            if (type == 1) this.music = Manager.createPlayer(is, "audio/midi");
            if (type == 2) this.music = Manager.createPlayer(is, "audio/amr");
            this.music.realize();
            this.music.prefetch();
        }
        catch (Exception e) {}
        if (this.soundEnabled && this.music != null) {
            try {
                this.music.setLoopCount(loops);
                this.music.start();
            }
            catch (MediaException e) {}
        }
    }

    /**
     * A player that is already running is rewound to 0 first, so repeated calls restart the sound
     * from the beginning.
     */
    public final void startPlayer(Player p) {
        if (this.soundEnabled && p != null) {
            try {
                if (p.getState() == Player.STARTED) {
                    p.setMediaTime(0L);
                }
                p.start();
            }
            catch (MediaException e) {}
        }
    }

    /**
     * A null image surfaces as a NullPointerException from drawImage, which is turned into an
     * error alert.
     */
    public final void drawImageSafely(Image img, int x, int y) {
        try {
            this.graphics.drawImage(img, x, y, 0);
        }
        catch (NullPointerException e) {
            this.errorAlert.setString("Sorry, file is not load or is null!");
            this.display.setCurrent(this.errorAlert);
        }
    }

    /**
     * Applies the new settings to the shared track at once: it is stopped when sound is turned off
     * and restarted when sound is turned on.
     */
    public final void setSoundFlags(boolean sound, boolean vibration) {
        this.soundEnabled = sound;
        this.vibrationEnabled = vibration;

        if (!this.soundEnabled) {
            this.stopMusic();
        }
        else {
            this.resumeMusic();
        }
    }

    public final void resumeMusic() {
        try {
            if (this.music != null) this.music.start();
        }
        catch (Exception e) {}
    }

    public final void closePlayer(Player p) {
        try {
            if (p != null) p.close();
        }
        catch (Exception e) {}
    }

    /**
     * The slot is cleared whether or not stop or close throws.
     */
    public final void releaseMusic() {
        try {
            if (this.music != null) {
                this.music.stop();
                this.music.close();
            }
        }
        catch (Exception e) {
            this.music = null;
            return;
        }

        this.music = null;
    }
}
