/*
 * Runs a shooting mini-game on a fixed 176x220 screen, where the player steers a crosshair onto a
 * bouncing target sprite with a limited number of shots and must score a set number of hits.
 * startGame must be called first to load images, sounds and weapon limits; startGameThread then
 * runs run on its own thread, which draws every frame into an off-screen buffer that paint copies
 * to the screen. Key presses arrive on the UI thread and only set crosshair velocities or call
 * fire, which raises the volatile hitFlag and shotFired flags that the game loop consumes by
 * playing a hit or miss animation. When hits reach the requirement, or too few shots remain,
 * showResult plays the ending, and control passes either to a closing screen with the player's
 * name and scores or back to the QuizCanvas.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import velratia.VelraTiaMidlet;

public final class GameCanvas extends Canvas implements Runnable {

    private Display display;
    private QuizCanvas gameState;
    public VelraTiaMidlet midlet;
    private Image screenBuffer;
    private Graphics backBufferGraphics;
    private Image backgroundImage;
    private Image bottomImage;
    private Image targetImage;
    private Image cursorImage;
    private Image weaponImage;
    private Image effectImage;
    private Image infoBarImage;
    private Image barBackground;
    private Image textBarImage;
    private Graphics infoBarGraphics;
    private Graphics textBarGraphics;
    private Graphics effectGraphics;
    /**
     * While true and inGame is false, keyPressed sends keys to handleExitKey instead of the game
     * controls.
     */
    private boolean waitingForKey = false;
    /**
     * Set on the UI thread by handleExitKey and polled on the game thread by waitForContinue,
     * hence volatile.
     */
    private volatile boolean continueRequested = false;
    /**
     * Vertical position of the sliding text bar; each startGame call subtracts the bar height, so
     * it starts hidden above the screen.
     */
    private int textBarY;
    private boolean inGame;
    private boolean stopped = false;
    private Random random;
    private String playerName;
    /**
     * Weapon code 1, 2 or 3, which in startGame selects maxShots, requiredHits and the weapon
     * icon.
     */
    private byte weaponType;
    private byte maxShots;
    private byte requiredHits;
    private byte shots = 0;
    private byte hits = 0;
    /**
     * Velocities are pixels moved per frame; target velocities are rerolled to plus or minus 3 by
     * run, crosshair velocities are set to plus or minus 5 by handleKey.
     */
    private byte targetVelX = 0;
    private byte targetVelY = 0;
    private byte cursorVelX = 0;
    private byte cursorVelY = 0;
    private int targetY = 50;
    private int targetX = 0;
    private int cursorY = 0;
    private int cursorX = 0;
    private Renderer renderer;
    private Player fightMusic;
    private Player screamSound;
    /**
     * Written by fire on the UI thread and read and cleared by run on the game thread, so both
     * flags are volatile.
     */
    private volatile boolean hitFlag = false;
    private volatile boolean shotFired = false;
    /**
     * Top-left corner of the 24x24 hit or miss effect, placed by fire 16 px up and left of the
     * crosshair centre.
     */
    private int explosionX;
    private int explosionY;
    private Thread gameThread;

    public GameCanvas() {
        this.inGame = false;
        this.weaponType = 1;
        this.random = new Random();
    }

    /**
     * Drops every image, graphics, player, display and quiz reference so they can be collected;
     * run calls it after the menu has been made current, and no drawing method may run afterwards
     * because all graphics fields are null.
     */
    private final void releaseResources() {
        this.backBufferGraphics = null;
        this.effectGraphics = null;
        this.infoBarGraphics = null;
        this.textBarGraphics = null;
        this.cursorImage = null;
        this.backgroundImage = null;
        this.bottomImage = null;
        this.targetImage = null;
        this.weaponImage = null;
        this.screenBuffer = null;
        this.effectImage = null;
        this.infoBarImage = null;
        this.textBarImage = null;
        this.renderer = null;
        this.barBackground = null;
        this.playerName = null;
        this.fightMusic = null;
        this.screamSound = null;
        this.display = null;
        this.gameState = null;
    }

    /**
     * Resets counters and positions and loads everything run needs, so it must finish before
     * startGameThread; run reads bottomImage straight away.
     */
    public final void startGame(QuizCanvas gameState, Display display, byte weapon, String name, VelraTiaMidlet midlet) {
        this.shots = 0;
        this.hits = 0;
        this.targetVelX = 0;
        this.targetVelY = 0;
        this.cursorVelX = 0;
        this.cursorVelY = 0;
        this.targetY = 50;
        this.targetX = 0;
        this.cursorY = 0;
        this.cursorX = 0;
        this.midlet = midlet;
        this.display = display;
        this.setFullScreenMode(true);
        this.gameState = gameState;
        this.screenBuffer = Image.createImage(176, 220);
        this.backBufferGraphics = this.screenBuffer.getGraphics();
        this.renderer = new Renderer(display, this.backBufferGraphics);
        // Copies the sound and vibration settings from the quiz's renderer into this game's own
        // renderer.
        this.renderer.setSoundFlags(gameState.renderer.soundEnabled, gameState.renderer.vibrationEnabled);
        this.infoBarImage = Image.createImage(176, 44);
        this.infoBarGraphics = this.infoBarImage.getGraphics();
        this.infoBarGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        this.textBarImage = Image.createImage(176, 44);
        this.textBarGraphics = this.textBarImage.getGraphics();
        // On a fresh instance textBarY goes from 0 to -44, hiding the bar until drawTextBar slides
        // it in.
        this.textBarY -= this.textBarImage.getHeight();
        // Barely smaller than the bars so that, drawn at (2,2), it leaves a 2-px border of the
        // fill colour on each side.
        this.barBackground = Image.createImage(176 - 4, this.textBarImage.getHeight() - 4);
        Graphics bg = this.barBackground.getGraphics();
        bg.drawImage(this.renderer.loadImage("/background.png"), 0, -10, 0);
        this.weaponType = weapon;
        this.playerName = name;

        // Weapon table: 1 gives 30 shots for 10 hits, 2 gives 20 shots for 5 hits, 3 gives 1 shot
        // for 1 hit; other codes set none of these fields.
        if (this.weaponType == 1) {
            this.maxShots = 30;
            this.requiredHits = 10;
            this.weaponImage = this.renderer.loadImage("/rogatka.png");
        }
        else if (this.weaponType == 2) {
            this.maxShots = 20;
            this.requiredHits = 5;
            this.weaponImage = this.renderer.loadImage("/pistol.png");
        }
        else if (this.weaponType == 3) {
            this.maxShots = 1;
            this.requiredHits = 1;
            this.weaponImage = this.renderer.loadImage("/granade.png");
        }

        this.bottomImage = this.renderer.loadImage("/End_Down.png");
        this.backgroundImage = this.renderer.loadImage("/End_Up.png");
        this.targetImage = this.renderer.loadImage("/Dek_1.png");
        this.cursorImage = this.renderer.loadImage("/cel.png");

        // Exceptions are swallowed so the game continues without this sound; the renderer helpers
        // that use it skip a null player and catch their own errors.
        try {
            this.fightMusic = Manager.createPlayer(this.getClass().getResourceAsStream("/Fight.mid"), "audio/midi");
            this.fightMusic.realize();
            this.fightMusic.prefetch();
            // A loop count of -1 repeats the fight music indefinitely until it is stopped.
            this.fightMusic.setLoopCount(-1);
        }
        catch (Exception e) {
        }

        try {
            this.screamSound = Manager.createPlayer(this.getClass().getResourceAsStream("/Scream.amr"), "audio/amr");
            this.screamSound.realize();
            this.screamSound.prefetch();
        }
        catch (Exception e) {
        }
    }

    /**
     * Plays a 20-frame ending. The game counts as lost when the remaining required hits exceed the
     * remaining shots: with the pistol, needing 5 hits and having 2 after 18 shots gives 3 > 2, a
     * loss.
     */
    public final void showResult() {
        this.explosionX = 71;
        this.explosionY = 73;
        int bottomY = 220 - this.bottomImage.getHeight();
        int frameX = 0;
        this.renderer.stopPlayer(this.fightMusic);

        // Polls every 10 ms until the fight music has actually left the STARTED state; a null
        // player skips the wait.
        while (this.fightMusic != null && this.fightMusic.getState() == Player.STARTED) {
            this.sleepMs(10);
        }

        for (int i = 0; i < 20; ++i) {
            // lost: not enough shots left to reach the required hits
            if (this.requiredHits - this.hits > this.maxShots - this.shots) {
                // Frame 5 of the loss sequence plays the laugh once through the renderer's shared
                // music slot, as AMR with a loop count of 2.
                if (i == 5) {
                    this.renderer.playMusic("/Laugh.amr", 2, 2);
                }

                this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
                this.renderer.drawClippedImage(this.backBufferGraphics, this.targetImage, this.targetX, 50, frameX, 45, 102);
                this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);

                // Animation offsets through a 45-px-wide sprite strip: the draw uses the current
                // frameX, then it is reset at i = 0, 7 and 14 and advanced by 45, so the frames
                // are 0, 45, …, 315 and then repeat from 45.
                if (i % 7 == 0) {
                    frameX = 0;
                }

                frameX += 45;
                this.drawTextBar("Вы проиграли");
            }
            else {
                if (i == 2) {
                    this.renderer.startPlayer(this.screamSound);
                }

                this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
                // On a win the target sinks 3 px per frame, from y = 50 down to y = 107 at i = 19.
                this.renderer.drawClippedImage(this.backBufferGraphics, this.targetImage, this.targetX, 50 + i * 3, frameX, 45, 102);
                this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);

                if (i % 7 == 0) {
                    frameX = 0;
                }

                frameX += 45;
                this.drawTextBar("Вы выиграли!!!");
            }

            // Slides the status bar down off the screen: y = 176 + i * 220 / 50 in integer
            // arithmetic, so i = 19 gives 176 + 83 = 259.
            this.drawStatusBar(176 + i * 220 / 50);
            this.repaint();
            this.sleepMs(100);
        }

        this.renderer.stopPlayer(this.screamSound);
        this.renderer.startPlayer(this.fightMusic);

        // The explosion plays only when hits exactly equal requiredHits, stepping through the
        // effect strip in 50-px frames every 150 ms.
        if (this.hits == this.requiredHits) {
            this.effectImage = this.renderer.loadImage("/vzriv.png");

            for (int i = 0; i <= this.effectImage.getWidth(); i += 50) {
                this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
                this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);
                this.drawTextBar("Вы выиграли!!!");
                this.renderer.drawClippedImage(this.backBufferGraphics, this.effectImage, this.targetX, 43, i, 50, 60);
                this.repaint();
                this.sleepMs(150);
            }
        }

        // Clearing inGame makes keyPressed stop moving the crosshair; waitingForKey is still false
        // here, so keys are ignored until waitForContinue.
        this.inGame = false;
        this.sleepMs(2000);

        // On a loss both players are closed and the quiz canvas shows its final screen; on a win
        // this is skipped and run goes on to draw the closing screen.
        if (this.requiredHits - this.hits > this.maxShots - this.shots) {
            this.renderer.closePlayer(this.fightMusic);
            this.renderer.closePlayer(this.screamSound);
            this.display.setCurrent(this.gameState);
            this.gameState.showFinalScreen();
        }

        this.renderer.releaseMusic();
        System.gc();
    }

    /**
     * Redraws the 44-px info bar with hits over required and shots over maximum on the left and
     * the weapon icon on the right, then copies it into the back buffer at offsetY; 176 = 220 - 44
     * places it flush with the bottom.
     */
    public final void drawStatusBar(int offsetY) {
        this.infoBarGraphics.setColor(11849468);
        this.infoBarGraphics.fillRect(0, 0, 176, this.infoBarImage.getHeight());
        this.infoBarGraphics.drawImage(this.barBackground, 2, 2, 0);
        this.infoBarGraphics.setColor(135358);
        this.infoBarGraphics.drawString("" + this.hits + "/" + this.requiredHits, 10, 5, 0);
        this.infoBarGraphics.drawString("" + this.shots + "/" + this.maxShots, 10, 20, 0);
        this.infoBarGraphics.drawImage(this.weaponImage, this.infoBarImage.getWidth() - this.weaponImage.getWidth() - 10, 10, 0);
        this.backBufferGraphics.drawImage(this.infoBarImage, 0, offsetY, 0);
    }

    /**
     * Bakes a shot mark into a new copy of the background and replaces backgroundImage with it, so
     * every later frame keeps the mark. A hit draws a ring with a dark centre, a miss a solid dot,
     * both 2 px inside the crosshair's corner.
     */
    public final void markShot() {
        Image tmp = Image.createImage(176, 220);
        this.effectGraphics = tmp.getGraphics();
        this.effectGraphics.drawImage(this.backgroundImage, 0, 0, 0);

        if (this.hitFlag) {
            this.effectGraphics.setColor(11144961);
            this.effectGraphics.fillArc(this.cursorX + 2, this.cursorY + 2, 5, 5, 0, 360);
            this.effectGraphics.setColor(0);
            this.effectGraphics.fillArc(this.cursorX + 3, this.cursorY + 3, 3, 3, 0, 360);
        }
        else {
            this.effectGraphics.setColor(0);
            this.effectGraphics.fillArc(this.cursorX + 2, this.cursorY + 2, 5, 5, 0, 360);
        }

        this.backgroundImage = tmp;
    }

    /**
     * Repaints the text bar and moves it 3 px down per call until it reaches 0: starting from -44
     * it is at -2 after 14 calls, then 1, and from the next call on it stays at 0.
     */
    public final void drawTextBar(String text) {
        this.textBarGraphics.setColor(11849468);
        this.textBarGraphics.fillRect(0, 0, 176, this.textBarImage.getHeight());
        this.textBarGraphics.drawImage(this.barBackground, 2, 2, 0);
        this.textBarGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        this.textBarGraphics.setColor(135358);
        this.textBarGraphics.drawString(text, 15, 10, 0);

        if (this.textBarY < 0) {
            this.textBarY += 3;
        }
        else {
            this.textBarY = 0;
        }

        this.backBufferGraphics.drawImage(this.textBarImage, 0, this.textBarY, 0);
    }

    /**
     * An interruption does not propagate: an error message is drawn into the back buffer and the
     * method returns early.
     */
    public final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            this.backBufferGraphics.setColor(16385542);
            this.backBufferGraphics.drawString("Sorry, restart please program!", 10, 110, 0);
            this.backBufferGraphics.drawString(e.toString(), 10, 120, 0);
            this.repaint();
        }
    }

    /**
     * Twenty frames with the target animating in place, the crosshair and a 24-px effect strip at
     * explosionX/Y; i % 16 != 0 skips frames 0 and 16, so the effect advances 18 times, through
     * offsets 0 to 408. The fight music is paused for the scream and restarted afterwards.
     */
    public final void playBloodAnimation() {
        this.effectImage = this.renderer.loadImage("/blood.png");
        int bottomY = 220 - this.bottomImage.getHeight();
        int frameX = 0;
        int effectX = 0;
        this.renderer.stopPlayer(this.fightMusic);

        while (this.fightMusic != null && this.fightMusic.getState() == Player.STARTED) {
            this.sleepMs(10);
        }

        this.renderer.startPlayer(this.screamSound);

        for (int i = 0; i < 20; ++i) {
            this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
            this.renderer.drawClippedImage(this.backBufferGraphics, this.targetImage, this.targetX, this.targetY, frameX, 45, 102);
            this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);

            if (i % 7 == 0) {
                frameX = 0;
            }

            frameX += 45;
            this.renderer.drawImageSafely(this.cursorImage, this.cursorX, this.cursorY);

            if (i % 16 != 0) {
                this.renderer.drawClippedImage(this.backBufferGraphics, this.effectImage, this.explosionX, this.explosionY, effectX, 24, 24);
                effectX += 24;
            }

            this.drawStatusBar(176);
            this.repaint();
            this.sleepMs(100);
        }

        this.renderer.stopPlayer(this.screamSound);
        this.renderer.startPlayer(this.fightMusic);
    }

    /**
     * Input is ignored while shotFired is set, that is, until run has played the hit or miss
     * animation. A direction key sets a velocity that moveCursor keeps applying every frame, so
     * the crosshair drifts until it reaches an edge or the opposite key reverses it; two axes can
     * move at once.
     */
    public final void handleKey(int keyCode) {
        int action = this.getGameAction(keyCode);

        if (!this.shotFired) {
            switch (action) {
                case Canvas.UP:
                    this.cursorVelY = -5;
                    break;
                case Canvas.LEFT:
                    this.cursorVelX = -5;
                    break;
                case Canvas.RIGHT:
                    this.cursorVelX = 5;
                    break;
                case Canvas.DOWN:
                    this.cursorVelY = 5;
                    break;
                case Canvas.FIRE:
                    this.fire();
                    break;
                default:
                    break;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        if (this.inGame) {
            this.handleKey(keyCode);
        }
        else if (this.waitingForKey) {
            this.handleExitKey(keyCode);
        }
    }

    /**
     * Only key 5 or key code -7 ends the wait in waitForContinue.
     */
    public final void handleExitKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || keyCode == -7) {
            this.waitingForKey = false;
            this.continueRequested = true;
        }
    }

    /**
     * Nine frames like playBloodAnimation but without sounds; i % 8 != 0 skips frames 0 and 8, so
     * the effect shows 7 frames at offsets 0 to 144.
     */
    public final void playMissAnimation() {
        this.effectImage = this.renderer.loadImage("/pil.png");
        int bottomY = 220 - this.bottomImage.getHeight();
        int frameX = 0;
        int effectX = 0;

        for (int i = 0; i < 9; ++i) {
            this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
            this.renderer.drawClippedImage(this.backBufferGraphics, this.targetImage, this.targetX, this.targetY, frameX, 45, 102);
            this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);

            if (i % 7 == 0) {
                frameX = 0;
            }

            frameX += 45;
            this.renderer.drawImageSafely(this.cursorImage, this.cursorX, this.cursorY);

            if (i % 8 != 0) {
                this.renderer.drawClippedImage(this.backBufferGraphics, this.effectImage, this.explosionX, this.explosionY, effectX, 24, 24);
                effectX += 24;
            }

            this.drawStatusBar(176);
            this.repaint();
            this.sleepMs(100);
        }
    }

    /**
     * Only the current position is checked against 0, so a leftward step can overshoot: at x = 2
     * with velocity -5 the crosshair reaches -3, and the next frame clamps it to 0 and zeroes the
     * velocity. The lower limit subtracts the 44-px status bar so the crosshair stays above it.
     */
    public final void moveCursor() {
        if (this.cursorImage != null) {
            if (this.cursorX < 0 || this.cursorX + this.cursorVelX > 176 - this.cursorImage.getWidth()) {
                this.cursorVelX = 0;

                if (this.cursorX < 0) {
                    this.cursorX = 0;
                }
                else {
                    this.cursorX = 176 - this.cursorImage.getWidth();
                }
            }
            else {
                this.cursorX += this.cursorVelX;
            }

            if (this.cursorY < 0 || this.cursorY + this.cursorVelY > 220 - this.cursorImage.getHeight() - 44) {
                this.cursorVelY = 0;

                if (this.cursorY < 0) {
                    this.cursorY = 0;
                }
                else {
                    this.cursorY = 220 - this.cursorImage.getHeight() - 44;
                }
            }
            else {
                this.cursorY += this.cursorVelY;
            }

            this.renderer.drawImageSafely(this.cursorImage, this.cursorX, this.cursorY);
        }
    }

    /**
     * Bounces the target by reversing a velocity when the next step would leave the box: x must
     * stay within 0 to 131 (176 - 45), and y within 45 to 143 because of the -45 and -25 offsets.
     * Only strip frame 0 is drawn while moving.
     */
    public final void moveTarget() {
        if (this.targetImage != null) {
            if (this.targetX + this.targetVelX < 0 || this.targetX + this.targetVelX > 176 - 45) {
                this.targetVelX = (byte)(-1 * this.targetVelX);
            }

            if (this.targetY + this.targetVelY - 45 < 0 || this.targetY + this.targetVelY - 25 > 118) {
                this.targetVelY = (byte)(-1 * this.targetVelY);
            }

            this.targetX += this.targetVelX;
            this.targetY += this.targetVelY;
            this.renderer.drawClippedImage(this.backBufferGraphics, this.targetImage, this.targetX, this.targetY, 0, 45, 102);
        }

        this.backBufferGraphics.setColor(0);
    }

    public final void paint(Graphics g) {
        g.drawImage(this.screenBuffer, 0, 0, 0);
    }

    /**
     * Game loop at about one frame per 20 ms of sleep; every 10 frames the target gets a new
     * random diagonal direction. Each frame first checks for a win, then plays a pending hit or
     * miss animation or else moves the target and crosshair, and then stops the loop once a loss
     * can no longer be avoided.
     */
    public final void run() {
        int bottomY = 220 - this.bottomImage.getHeight();
        this.renderer.releaseMusic();
        this.renderer.startPlayer(this.fightMusic);
        this.inGame = true;
        this.stopped = false;

        while (!this.stopped) {
            // Only the sign of a random byte is kept; the two checks below turn it into a velocity
            // of 3 or -3.
            this.targetVelX = (byte)this.random.nextInt();
            this.targetVelY = (byte)this.random.nextInt();

            if (this.targetVelX >= 0) {
                this.targetVelX = 3;
            }
            else {
                this.targetVelX = -3;
            }

            if (this.targetVelY >= 0) {
                this.targetVelY = 3;
            }
            else {
                this.targetVelY = -3;
            }

            for (int frame = 0; frame < 10 && !this.stopped; ++frame) {
                if (this.hits != this.requiredHits) {
                    // Checked before shotFired because fire sets hitFlag first; clearing shotFired
                    // afterwards re-enables the controls in handleKey.
                    if (this.hitFlag) {
                        this.playBloodAnimation();
                        this.hitFlag = false;
                        this.shotFired = false;
                    }
                    else if (this.shotFired) {
                        this.playMissAnimation();
                        this.hitFlag = false;
                        this.shotFired = false;
                    }
                    else {
                        this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
                        this.moveTarget();
                        this.renderer.drawImageSafely(this.bottomImage, 0, bottomY);
                        this.moveCursor();
                    }

                    this.drawStatusBar(176);
                }
                else {
                    // After the ending, draws a closing screen from several images with the
                    // player's name and the six entries of gameState.scores at fixed positions,
                    // then waits for the continue key and hands over to a fresh QuizCanvas and
                    // MenuScreen before releasing this canvas's resources.
                    this.showResult();
                    this.backgroundImage = this.renderer.loadImage("/background.png");
                    this.renderer.drawImageSafely(this.backgroundImage, 0, 0);
                    this.renderer.drawImageSafely(this.renderer.loadImage("/Diplom.png"), 4, 4);
                    this.renderer.drawImageSafely(this.renderer.loadImage("/Stamp.png"), 120, 150);
                    this.renderer.drawImageSafely(this.renderer.loadImage("/Podpisi.png"), 0, 2);
                    this.backBufferGraphics.setColor(5717109);
                    this.backBufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    this.backBufferGraphics.drawString("" + this.playerName, 62, 40, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[0], 127, 56, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[1], 70, 71, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[2], 70, 85, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[3], 70, 102, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[4], 70, 118, 0);
                    this.backBufferGraphics.drawString("" + this.gameState.scores[5], 70, 133, 0);
                    this.repaint();
                    this.renderer.closePlayer(this.fightMusic);
                    this.renderer.closePlayer(this.screamSound);
                    this.renderer.playMusic("/Menu.mid", 1, -1);
                    this.waitForContinue();
                    this.renderer.releaseMusic();
                    this.gameState = new QuizCanvas(this.display, this.midlet);
                    MenuScreen menu = new MenuScreen(this.display, false, this.midlet, this.gameState);
                    menu.startThread();
                    this.display.setCurrent(menu);
                    this.releaseResources();
                    this.stopped = true;
                }

                // Same loss test as in showResult; inGame is cleared at once so no more shots are
                // accepted.
                if (this.requiredHits - this.hits > this.maxShots - this.shots) {
                    this.inGame = false;
                    this.stopped = true;
                    break;
                }

                this.repaint();
                this.sleepMs(20);
            }
        }

        // Reached after the loop ends; the loss ending plays here, while the win path has already
        // shown its result inside the loop.
        if (this.requiredHits - this.hits > this.maxShots - this.shots) {
            this.showResult();
        }

        System.gc();
        this.sleepMs(1000);
    }

    /**
     * Runs on the UI thread from handleKey. A hit needs the crosshair centre strictly inside the
     * 45-px-wide target box and above y = 105: with the target at (60, 50), a crosshair at (70,
     * 60) and 10x10 in size has its centre at (75, 65), which is a hit.
     */
    public final void fire() {
        ++this.shots;
        if (this.renderer.vibrationEnabled) {
            this.display.vibrate(300);
        }

        if (this.cursorImage != null && this.targetImage != null) {
            int cursorCenterX = this.cursorX + this.cursorImage.getWidth() / 2;
            int cursorCenterY = this.cursorY + this.cursorImage.getHeight() / 2;

            // the grenade always hits
            if (this.weaponType == 3) {
                ++this.hits;
                this.hitFlag = true;
            }
            else if (cursorCenterX > this.targetX && cursorCenterX < this.targetX + 45 && cursorCenterY > this.targetY && cursorCenterY < this.targetY + this.targetImage.getHeight() && cursorCenterY < 105) {
                ++this.hits;
                this.hitFlag = true;
            }

            // The mark is drawn before the effect position is set; both use the crosshair position
            // at the moment of firing.
            this.markShot();
            this.explosionX = cursorCenterX - 16;
            this.explosionY = cursorCenterY - 16;
        }
        // Set last so that hitFlag is already visible when run sees the shot, and so that further
        // keys are blocked until the animation ends.
        this.shotFired = true;
    }

    /**
     * Each call creates and starts a new thread running run.
     */
    public final void startGameThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
        this.repaint();
    }

    /**
     * Blocks the calling game thread, polling every 100 ms, until handleExitKey sets
     * continueRequested; the flag is then cleared so a later wait blocks again.
     */
    public final void waitForContinue() {
        this.backBufferGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.waitingForKey = true;
        this.renderer.drawButtonRow("Дальше", 126, 206, (byte)5);
        this.repaint();

        while (!this.continueRequested) {
            this.sleepMs(100);
        }

        this.continueRequested = false;
    }
}
