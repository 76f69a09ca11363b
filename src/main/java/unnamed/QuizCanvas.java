/*
 * Runs a quiz game on a fixed 176×220 offscreen image. A worker thread started by startGame steps
 * through hero choice, name entry and a welcome scene. For each course 1 to 5 it then plays a
 * story scene, five random questions read from an encoded resource file, and a result screen, and
 * it ends with a score summary and a menu that hands off to GameCanvas. All drawing goes to the
 * offscreen Graphics, directly or through Renderer, and paint only copies that image to the
 * screen. Worker loops poll the volatile done flag, which keyPressed sets on the UI thread, and
 * the mode flags decide which key handler runs, so each screen must set its flag before it waits.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import velratia.VelraTiaMidlet;

/**
 * run drives every screen in order on its own thread, while keyPressed only changes fields;
 * course, scores, sprites and savedBackground carry state from one screen to the next.
 */
public final class QuizCanvas extends Canvas implements Runnable {

    /**
     * Frame counts per sprite set for the girl hero (gender 0); run copies them into frameSteps,
     * and a loop using step s restarts its frame offset every s - 1 ticks.
     */
    private static final int[] girlFrameSteps = {0xa, 0x8, 0x8, 0x8};
    /**
     * Frame counts per sprite set for the boy hero (gender 1); run copies them into frameSteps
     * when gender is 1, and showIntroAnimation reads index 2 directly.
     */
    private static final int[] boyFrameSteps = {0x8, 0x8, 0xd, 0xa};
    /**
     * Only index 1 is read: 12 gives the Dek_2 idle loops an 11-tick cycle of 73-pixel frames.
     */
    private static final int[] idleFrameSteps = new int[]{8,12};
    /**
     * showAnswerFeedback reads index 1 (9) for courses 1, 3 and 5 and index 0 (11) for the others;
     * the remaining entries are not read here.
     */
    private static final int[] answerFrameSteps = new int[]{11,9,10,8};
    /**
     * Final-menu row, kept in 1..3 by handleMenuKey; the marker is drawn at y = menuItem * 30,
     * matching rows at 30, 60 and 90.
     */
    public byte menuItem;
    /**
     * 1-based number of the current question within a course (1..5); answerResults and the marks
     * use questionIndex - 1.
     */
    private byte questionIndex;
    /**
     * -1 means nothing picked yet; otherwise the 1-based answer number chosen by key or cursor.
     */
    private byte chosenAnswer;
    /**
     * 1-based number of the answer marked with '*'; 0 means none found, and handleAnswerKey then
     * rejects every choice.
     */
    private byte correctAnswer;
    /**
     * Reset to 5 for each question and lowered by loadQuestion to the number of answers actually
     * parsed.
     */
    private byte answerCount;
    /**
     * 1-based position in nameChars under edit, wrapped within 1..nameLength by handleNameKey.
     */
    public byte cursor;
    /**
     * 0-based highlighted answer row; choosing it with FIRE gives chosenAnswer = answerCursor + 1.
     */
    private byte answerCursor;
    /**
     * Seven editable name slots, all blanks at start; blanks are trimmed when the name is built.
     */
    public char[] nameChars;
    private final int width;
    public String playerName;
    public byte nameLength;
    private final Font font;
    /**
     * Volatile because keyPressed writes it on the UI thread while the worker thread polls it in
     * every wait loop.
     */
    public volatile boolean done;
    public boolean enteringName;
    private boolean choosingGender;
    private boolean enteringCode;
    public boolean inFinalMenu;
    private boolean inDialog;
    private boolean choosingAnswer;
    /**
     * Read and cleared by the animation loops to restart their tick count, and by the question
     * loop to restart the course music.
     */
    public boolean backFromMenu = false;
    /**
     * Digits typed during the welcome dialog; showQuestion compares it with a fixed string to set
     * unlocked.
     */
    private String codeInput;
    /**
     * Decoded text of the current course file; loadQuestion cuts question blocks out of it.
     */
    private String fileContent;
    private String[] answers;
    private String questionTitle;
    public Thread thread;
    private Image boyFrames;
    private Image girlFrames;
    private Image background;
    private Image dekSprite;
    /**
     * Stage scene drawn by showCourseStart, redrawn under answer feedback and the course result.
     */
    private Image savedBackground;
    private Image persSprite;
    private Image profSprite;
    private Image canvasImage;
    public Image heroTitleImage;
    /**
     * 0 selects the girl hero and 1 the boy hero, as run maps them to genderPrefix.
     */
    public byte gender;
    /**
     * X offset of the current frame in the boy strip, stepped by 51 pixels.
     */
    private int boyAnimOffset;
    /**
     * X offset of the current frame in the girl strip (intro) or the Dek_2 strip (story loops).
     */
    private int animOffset;
    /**
     * Heights per sprite set, filled by run for the chosen gender; only indexes 0..3 are written
     * and read.
     */
    private static final int[] frameHeights = new int[5];
    private static final int[] frameWidths = new int[5];
    private static final int[] frameSteps = new int[4];
    /**
     * One entry per question of the current course, true when answered correctly; entries past
     * questionIndex - 1 are stale and drawAnswerMarks skips them.
     */
    private boolean[] answerResults;
    private Random random;
    private Graphics offscreen;
    /**
     * Parsed from the last <n> tag of the course file; bounds the random question number.
     */
    private int totalQuestions;
    private final int height;
    /**
     * Marks question numbers already drawn in this course, so a question is never asked twice;
     * rebuilt by loadQuestions for each course.
     */
    private boolean[] questionUsed;
    /**
     * Once set it stays set, so the correct answer is drawn in style 0 for the rest of the game.
     */
    public boolean unlocked;
    /**
     * 0 for the intro, 1..5 for the courses, and 6 briefly after graduation.
     */
    public byte course;
    /**
     * Path prefix for hero images; later code compares it with == against the same literals, so it
     * must hold one of them.
     */
    public String genderPrefix;
    private Display display;
    private MenuScreen menuScreen;
    private GameCanvas gameCanvas;
    private VelraTiaMidlet midlet;
    public Renderer renderer;
    /**
     * Index 0 is the running total, indexes 1..5 the per-course counts of correct answers.
     */
    public byte[] scores;
    /**
     * Hero positions for showCourseStart, indexed by course - 1.
     */
    private final int[] spriteX;
    private final int[] spriteY;
    /**
     * Speech-panel tail side per course, passed to drawSpeechPanel.
     */
    private final int[] tailSides;
    private final String[] courseTexts;
    private TextLayout questionText;


    /**
     * Builds fixed 176×220 offscreen buffers and the Renderer over them; the thread is created
     * here but only startGame starts it.
     */
    public QuizCanvas(Display display, VelraTiaMidlet midlet) {
        this.inFinalMenu = false;
        this.menuItem = 1;
        this.nameChars = new char[]{' ', ' ', ' ', ' ', ' ', ' ', ' '};
        this.enteringName = false;
        this.cursor = 1;
        this.nameLength = 7;
        this.unlocked = false;
        this.course = 0;
        this.genderPrefix = "";
        this.playerName = "";
        this.scores = new byte[]{0, 0, 0, 0, 0, 0};
        this.gender = 0;
        this.answerCount = 5;
        this.correctAnswer = 0;
        this.questionIndex = 0;
        this.chosenAnswer = -1;
        this.done = false;
        this.fileContent = "null";
        this.questionTitle = "null";
        this.answers = new String[this.answerCount];
        this.random = new Random();
        this.thread = new Thread(this);
        this.choosingGender = false;
        this.inDialog = false;
        this.choosingAnswer = false;
        this.enteringCode = false;
        this.codeInput = "";
        this.answerCursor = 0;
        this.answerResults = new boolean[] {false,false,false,false,false};
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.spriteX =new int[]{5,10,30,60,0};
        this.spriteY =new int[]{50,95,50,65,135};
        this.tailSides =new int[]{2,4,2,4,2};
        this.courseTexts =new String[5];
        this.midlet = midlet;
        this.display = display;
        this.setFullScreenMode(true);
        // The size is fixed rather than read from the canvas, so all screen layout assumes
        // 176×220.
        this.width = 176;
        this.height = 220;
        this.canvasImage = Image.createImage(width, height);
        this.offscreen = this.canvasImage.getGraphics();
        this.offscreen.setFont(this.font);
        this.renderer = new Renderer(this.display, this.offscreen);
        // Placeholder layout; showQuestion replaces it, and showFinalScreen uses it only for
        // drawText.
        this.questionText = new TextLayout("Empty", this.offscreen.getFont(), width - 5);
    }

    /**
     * Scores the choice, then animates the professor with a verdict panel until a key sets done;
     * it relies on profSprite and savedBackground left by showCourseStart.
     */
    public final void showAnswerFeedback() {
        int frameOffset = 0;
        int frameCount;
        int frameWidth;
        int frameHeight;
        // Odd courses load the 105×171 Prof_2 strip and even courses the 56×150 Prof_1 strip, so
        // the frame size must follow the same parity.
        if (course == 1 || course == 3 || course == 5) {
            frameWidth = 105;
            frameHeight = 171;
            frameCount = answerFrameSteps[1];
        } else {
            frameWidth = 56;
            frameHeight = 150;
            frameCount = answerFrameSteps[0];
        }
        this.done = false;
        this.inDialog = true;
        int tick = 0;
        if (this.chosenAnswer == this.correctAnswer) {
            scores[course]++;
            // questionIndex is 1-based, so question 1 fills slot 0.
            answerResults[questionIndex - 1] = true;
            while (!this.done) {
                this.renderer.drawImageSafely(this.savedBackground, 0, 0);
                this.renderer.drawSpeechPanel(15, 20, 100, 4, "Молодец - верно!");
                this.renderer.drawClippedImage(this.offscreen, this.profSprite, 30, 65, frameOffset, frameWidth, frameHeight);
                // Example for an odd course with frameCount 9: ticks 0..7 draw offsets 0, 105, …,
                // 735, tick 8 draws 840 then resets, and later cycles run 105..840.
                if (tick % (frameCount - 1) == 0) {
                    frameOffset = 0;
                }
                frameOffset += frameWidth;
                this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                this.repaint();
                this.pause(150);
                ++tick;
            }
            System.gc();
        } else {
            answerResults[questionIndex - 1] = false;
            while (!this.done) {
                this.renderer.drawImageSafely(this.savedBackground, 0, 0);
                this.renderer.drawSpeechPanel(40, 20, 90, 2, "Не угадал!");
                this.renderer.drawClippedImage(this.offscreen, this.profSprite, 0, 40, frameOffset, frameWidth, frameHeight);
                if (tick % (frameCount - 1) == 0) {
                    frameOffset = 0;
                }
                frameOffset += frameWidth;
                this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                this.repaint();
                this.pause(150);
                ++tick;
            }
            System.gc();
        }
        // Clearing chosenAnswer lets handleAnswerKey start the next question with no choice made.
        this.chosenAnswer = -1;
        this.done = false;
    }

    /**
     * Draws five blue outline boxes 10 pixels apart at y = height - 15, then fills one per
     * finished question, green for right and red for wrong.
     */
    public final void drawAnswerMarks() {
        for (int i = 0; i < 5; i++) {
            this.offscreen.setColor(0x0000FF);
            offscreen.drawRect(10 + i * 10, height - 15, 5, 5);
        }
        // Only questions before the current one are finished, so the loop stops at questionIndex -
        // 1.
        for (int i = 0; i < questionIndex - 1; i++) {
            if (answerResults[i]) {
                this.offscreen.setColor(0x00FF00); // зелёный
                offscreen.fillRect(10 + i * 10, height - 15, 5, 5);
            } else {
                this.offscreen.setColor(0xFF0000); // красный
                offscreen.fillRect(10 + i * 10, height - 15, 5, 5);
            }
        }
    }

    /**
     * Shows the course verdict over savedBackground and waits for a key; the profSprite frame
     * offsets 3 and 6 pick different poses.
     */
    public final void showCourseResult() {
        int frameWidth;
        int frameHeight;
        this.offscreen.setColor(0x93052D);
        if (course == 1 || course == 3 || course == 5) {
            frameWidth = 105;
            frameHeight = 171;
        } else {
            frameWidth = 56;
            frameHeight = 150;
        }
        this.renderer.drawImageSafely(savedBackground, 0, 0);
        // Two or fewer correct answers fail the course: its score is cleared and course drops by
        // one, so run's following increment repeats it; for example course 3 with score 2 becomes
        // 2 and then 3 again.
        if (this.scores[this.course] <= 2) {
            this.renderer.drawClippedImage(this.offscreen, this.profSprite, 60, 60, frameWidth * 3, frameWidth, frameHeight);
            this.showMessage(5, 5, 120, 4, "Правильных ответов: " + this.scores[this.course] + ". Вам следует еще подучиться.");
            this.scores[this.course] = 0;
            course -= 1;
        } else {
            if (this.course != 5) {
                this.renderer.drawClippedImage(this.offscreen, this.profSprite, -10, 60, frameWidth * 6, frameWidth, frameHeight);
                this.showMessage(5, 0, 115, 2, "Поздравляю, правильных ответов: " + this.scores[this.course] + " . Вы переведены на " + (course + 1) + " курс.");
            } else if (this.course == 5) {
                this.renderer.drawClippedImage(this.offscreen, this.profSprite, -10, 60, frameWidth * 6, frameWidth, frameHeight);
                this.showMessage(5, 0, 115, 2, "Поздравляю, правильных ответов: " + this.scores[this.course] + " .");
            }

            // Only passed courses add to the total in scores[0], which the final menu compares
            // with 18 and 23.
            this.scores[0] += this.scores[this.course];
        }

        this.repaint();
        // Both images are dropped here; showCourseStart loads them again for the next course.
        savedBackground = null;
        profSprite = null;
        this.done = false;
        this.waitForKey();
    }

    /**
     * Redraws the name editor every 200 ms until handleNameKey sets done; run sets enteringName
     * before calling this.
     */
    public final void enterName() {
        this.background = this.renderer.loadImage("/Choice_pers.png");
        // Centres seven 15-pixel slots: (176 - 15 * 7) / 2 = 35.
        int nameX = (this.width - 15 * this.nameLength) / 2;
        int nameY = this.height / 2;

        while (!this.done) {
            this.renderer.drawImageSafely(this.background, 0, 0);
            this.renderer.drawNameEntry(this.nameChars, this.cursor, nameX, nameY);
            this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
            this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
            this.repaint();
            this.pause(200);
        }

        System.gc();
    }

    /**
     * Lays out the question and its answers on the offscreen image and draws the marker at the
     * highlighted answer; run calls it every 200 ms while choosingAnswer is set.
     */
    public final void showQuestion() {
        this.renderer.drawImageSafely(this.background, 0, 0);
        this.offscreen.setColor(2950547);
        int[] answerY = new int[answerCount];
        this.questionText = new TextLayout(this.questionTitle, this.offscreen.getFont(), this.width - 10 - 5);

        Graphics graphics;
        int line;
        // Title lines start at y = 30 and step 10 pixels; when the loop ends, line holds the
        // title's line count.
        for (graphics = this.canvasImage.getGraphics(), line = 0; line < this.questionText.lineCount; ++line) {
            this.questionText.drawText(graphics, 1, this.questionText.getLine(line), 5, (line + 3) * 10);
        }

        line = line + 2;
        this.offscreen.setColor(0);
        this.offscreen.drawLine(5, (line + 2) * 10, this.width - 5, (line + 2) * 10);
        this.offscreen.setColor(0x848484);
        this.offscreen.drawLine(5, (line + 2) * 10 + 1, this.width - 5, (line + 2) * 10 + 1);
        line = line + 1;
        byte style;
        // a secret code entered during the intro highlights the correct answer
        if (this.codeInput.equals("922663")) {
            this.unlocked = true;
        }

        int answer;
        // The same TextLayout is rewrapped for each answer, so the title lines it held are gone
        // after this loop starts.
        for (answer = 0; answer < this.answerCount; ++answer) {
            graphics = this.canvasImage.getGraphics();
            this.questionText.wrap(this.answers[answer], this.width - 20);
            // correctAnswer is 1-based while answer is 0-based, hence answer + 1.
            if (this.unlocked && answer + 1 == correctAnswer) {
                style = 0;
            } else {
                style = 1;
            }

            // answerY keeps each answer's first line so the marker lines up even after earlier
            // answers wrapped.
            answerY[answer] = (line + 2 + answer) * 10;
            this.questionText.drawText(graphics, style, (answer + 1) + ".", 10, (line + 2 + answer) * 10);
            if (this.questionText.lineCount >= 2) {
                for (int wrapped = 0; wrapped < this.questionText.lineCount; ++wrapped) {
                    this.questionText.drawText(this.offscreen, style, this.questionText.getLine(wrapped), 20, (line + 2 + answer + wrapped) * 10);
                }

                // Wrapped answers push every later answer down by their extra lines.
                line += this.questionText.lineCount - 1;
            } else {
                this.questionText.drawText(this.offscreen, style, this.answers[answer], 20, (line + 2 + answer) * 10);
            }
        }

        // answerCursor stays below answerCount, because handleAnswerKey wraps it within that
        // range.
        this.renderer.drawImageSafely(this.renderer.loadImage("/Marker.png"), 0, answerY[answerCursor]);
    }

    /**
     * Draws one frame of the hero choice: the chosen hero animates and the other shows its last
     * frame, because only the chosen offset advances.
     */
    public final void showIntroAnimation(int tick) {
        this.renderer.drawImageSafely(this.background, 0, 0);
        this.renderer.drawImageSafely(this.heroTitleImage, 2, 2);

        try {
            if (this.gender == 0) {
                // The boy is drawn on the right at x 100 with 51×159 frames and the girl on the
                // left with 73×160 frames, matching LEFT for girl and RIGHT for boy in
                // handleIntroKey.
                this.renderer.drawClippedImage(this.offscreen, this.boyFrames, 100, 40, this.boyAnimOffset, 51, 159);
                this.renderer.drawClippedImage(this.offscreen, this.girlFrames, 0, 40, this.animOffset, 73, 160);
                // girlFrameSteps[2] is 8, so the girl offset resets every 7 ticks.
                if (tick % (girlFrameSteps[2] - 1) == 0) {
                    this.animOffset = 0;
                }

                this.animOffset += 73;
            } else if (this.gender == 1) {
                this.renderer.drawClippedImage(this.offscreen, this.boyFrames, 100, 40, this.boyAnimOffset, 51, 159);
                // boyFrameSteps[2] is 13, so the boy offset resets every 12 ticks.
                if (tick % (boyFrameSteps[2] - 1) == 0) {
                    this.boyAnimOffset = 0;
                }

                this.boyAnimOffset += 51;
                this.renderer.drawClippedImage(this.offscreen, this.girlFrames, 0, 40, this.animOffset, 73, 160);
            }

            this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
            this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
        } catch (NullPointerException e) {
            this.offscreen.setColor(255);
            this.offscreen.drawString("Sorry, file is not found!", 10, this.height / 2 + 10, 0);
            this.repaint();
            System.gc();
            this.pause(2000);
        }

    }

    /**
     * Plays the story scene for the current course before its lessons: nothing for course 1,
     * static dialogs that wait for a key for courses 2 and 3, and animated loops ending on a key
     * for 4, 5 and 6.
     */
    public final void showStory() {
        int tick;
        if (this.course != 1) {
            Image topImage = this.renderer.loadImage("/End_Up.png");
            Image bottomImage = this.renderer.loadImage("/End_Down.png");
            if (this.course == 2) {
                this.dekSprite = this.renderer.loadImage("/Dek_1.png");
                this.persSprite = this.renderer.loadImage("/Pers_stat.png");
                this.renderer.drawImageSafely(topImage, 0, 0);
                this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 85, 40, 180, 45, 102);
                this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                // == works because showCourseStart stores one of these literals in genderPrefix
                // before calling this method.
                if (this.genderPrefix == "/Girl_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 60, 55, 55, 160);
                } else if (this.genderPrefix == "/Boy_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 60, 0, 55, 160);
                }

                this.showMessage(10, 5, 110, 4, "Что, все еще учитесь? Не обольщайтесь - это не надолго.");
                this.repaint();
                this.inDialog = false;
                this.waitForKey();
            } else if (this.course == 3) {
                this.dekSprite = this.renderer.loadImage("/Dek_1.png");
                this.persSprite = this.renderer.loadImage("/Pers_stat.png");
                this.renderer.drawImageSafely(topImage, 0, 0);
                this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 0, 40, 180, 45, 102);
                this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                if (this.genderPrefix == "/Girl_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 90, 70, 55, 55, 160);
                    this.showMessage(5, 5, 115, 2, "Что-то Вы чересчур умная! Может пора домой?");
                } else if (this.genderPrefix == "/Boy_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 90, 70, 0, 55, 160);
                    this.showMessage(5, 5, 115, 2, "Что-то Вы чересчур умный! Может пора домой?");
                }

                this.repaint();
                this.inDialog = false;
                this.waitForKey();
            } else if (this.course == 4) {
                this.done = false;
                this.inDialog = true;

                for (this.dekSprite = this.renderer.loadImage("/Dek_2.png"), this.animOffset = 0, tick = 0; !this.done; ++tick) {
                    this.renderer.drawImageSafely(topImage, 0, 0);
                    this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                    // The panel appears from tick 4, after the idle animation has started.
                    if (tick > 3) {
                        this.renderer.drawSpeechPanel(15, 100, 100, 1, "Если так дело дальше пойдет - придется диплом отдавать, ужас.");
                    }

                    this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 0, 10, this.animOffset, 73, 70);
                    if (tick % (idleFrameSteps[1] - 1) == 0) {
                        this.animOffset = 0;
                    }

                    this.animOffset += 73;
                    this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                    this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                    this.repaint();
                    this.pause(150);
                }

                System.gc();
            } else if (this.course == 5) {
                this.done = false;
                this.inDialog = true;

                for (this.dekSprite = this.renderer.loadImage("/Dek_2.png"), this.animOffset = 0, tick = 0; !this.done; ++tick) {
                    // Returning from the menu restarts the scene, so the panel delay and the laugh
                    // at tick 5 happen again.
                    if(this.backFromMenu){
                        tick = 0;
                        this.animOffset = 0;
                        backFromMenu = false;
                    }
                    this.renderer.drawImageSafely(topImage, 0, 0);
                    this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                    if (tick > 3) {
                        this.renderer.drawSpeechPanel(10, 1, 100, 2, "Даже если сдаст последний экзамен, диплом не отдам.");
                    }

                    this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 10, 70, this.animOffset, 73, 70);
                    if (tick % (idleFrameSteps[1] - 1) == 0) {
                        this.animOffset = 0;
                    }

                    this.animOffset += 73;
                    this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                    this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                    if (tick == 5) {
                        this.renderer.playMusic("/Laugh.amr", 2, 3);
                    }

                    this.repaint();
                    this.pause(150);
                }

                System.gc();
            } else if (this.course == 6) {
                this.dekSprite = this.renderer.loadImage("/Dek_1.png");
                this.persSprite = this.renderer.loadImage("/Pers_stat.png");
                this.renderer.drawImageSafely(topImage, 0, 0);
                this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 0, 40, 180, 45, 102);
                this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                if (this.genderPrefix == "/Girl_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, this.width - 45, 70, 55, 55, 160);
                } else if (this.genderPrefix == "/Boy_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, this.width - 45, 70, 0, 55, 160);
                }

                this.done = false;
                this.inDialog = true;
                tick = 0;


                // Runs after graduation with course 6; leaving decrements course to 5.
                while (true) {
                    if (this.done) {
                        System.gc();
                        --this.course;
                        break;
                    }
                    if (this.backFromMenu) {
                        tick = 0;
                        this.backFromMenu = false;
                    }
                    if (tick > 3) {
                        this.renderer.drawSpeechPanel(0, 110, 100, 1, "Я Вас недооценил, но Вы мне сразу не понравились, так что диплом я Вам не отдам.");
                    }

                    if (tick == 5) {
                        this.renderer.playMusic("/Laugh.amr", 2, 3);
                    }

                    this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                    this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                    this.repaint();
                    this.pause(150);
                    ++tick;
                }
            }

            // Sprites and music are released for every course except 1, where nothing was loaded.
            this.persSprite = null;
            this.dekSprite = null;
            this.renderer.releaseMusic();
        }
    }

    /**
     * Shows per-course and total scores, waits for a key, then runs a three-item menu that either
     * rejects a choice for low score or starts gameCanvas, which run must have created first.
     */
    public final void showFinalScreen() {
        this.offscreen.setColor(0x93052D);
        this.background = this.renderer.loadImage("/background.png");
        this.renderer.drawImageSafely(this.background, 0, 0);
        this.offscreen.drawString("Вы набрали: ", 5, 30, 0);
        this.offscreen.drawString("I курс:   " + this.scores[1] + " баллов.", 5, 50, 0);
        this.offscreen.drawString("II курс:  " + this.scores[2] + " баллов.", 5, 62, 0);
        this.offscreen.drawString("III курс: " + this.scores[3] + " баллов.", 5, 74, 0);
        this.offscreen.drawString("IV курс: " + this.scores[4] + " баллов.", 5, 86, 0);
        this.offscreen.drawString("V курс:  " + this.scores[5] + " баллов.", 5, 98, 0);
        this.offscreen.drawString("Всего:   " + this.scores[0] + " баллов.", 5, 110, 0);
        this.repaint();
        this.waitForKey();
        // inFinalMenu makes keyPressed route keys to handleMenuKey; waitForKey has already cleared
        // inDialog's effect by setting done.
        this.inFinalMenu = true;
        this.done = false;
        Image slingshotImage = this.renderer.loadImage("/rogatka.png");
        Image pistolImage = this.renderer.loadImage("/pistol.png");
        Image grenadeImage = this.renderer.loadImage("/granade.png");
        Image markerImage = this.renderer.loadImage("/Marker.png");

        while (!this.done) {
            while (!this.done) {
                this.renderer.drawImageSafely(this.background, 0, 0);
                this.offscreen.setColor(0x93052D);
                this.offscreen.drawString("У Вас " + this.scores[0] + " баллов.", 30, 5, 0);
                this.renderer.drawImageSafely(slingshotImage, 15, 30);
                this.questionText.drawText(this.offscreen, 1, "15 - 17 баллов", 50, 30);
                this.renderer.drawImageSafely(pistolImage, 15, 60);
                this.questionText.drawText(this.offscreen, 1, "18 - 22 баллов", 50, 60);
                this.renderer.drawImageSafely(grenadeImage, 15, 90);
                this.questionText.drawText(this.offscreen, 1, "23 - 25 баллов", 50, 90);
                this.renderer.drawImageSafely(markerImage, 0, this.menuItem * 30);
                this.repaint();
                this.pause(200);
            }

            System.gc();
            // Row 2 needs a total of at least 18 and row 3 at least 23; row 1 is not checked here.
            if ((menuItem == 2 && scores[0] < 18) || (menuItem == 3 && scores[0] < 23)) {
                this.questionText.drawText(this.offscreen, 0, "У Вас недостаточно баллов.", 2, this.height - 20);
                this.repaint();
                System.gc();
                this.pause(2000);
                // Resetting done and inFinalMenu sends control back into the menu loop for another
                // choice.
                this.done = false;
                this.inFinalMenu = true;
            } else {
                System.gc();
                // After this branch done stays true, so the outer loop ends and the method
                // returns.
                this.gameCanvas.startGame(this, this.display, menuItem, playerName, this.midlet);
                this.gameCanvas.startGameThread();
                this.display.setCurrent(this.gameCanvas);
            }
        }

    }

    /**
     * Plays a course's opening: story scene, the hero's room animation until a key, then the exam
     * stage with a professor line; it leaves profSprite and savedBackground set for answer
     * feedback and the course result.
     */
    public final void showCourseStart() {
        int frameOffset;
        int tick;
        int profFrameX;
        int profHeight;
        // Reassigning the literal ensures genderPrefix is the same String object that the later ==
        // checks compare against.
        if (this.genderPrefix.equals("/Girl_")) {
            this.genderPrefix = "/Girl_";
        } else {
            this.genderPrefix = "/Boy_";
        }

        this.courseTexts[0] = "Да, это сложно для 1 курса.";
        this.courseTexts[1] = "Посмотрим, что нам тут задали.";
        this.courseTexts[2] = "Пойти погулять, что ли!";
        this.courseTexts[3] = "Не так уж и сложно учиться.";
        this.courseTexts[4] = "Учеба? А ну ее!";
        this.showStory();
        if (this.course != 1 && this.course != 3) {
            this.background = this.renderer.loadImage("/Room_2.png");
        } else {
            this.background = this.renderer.loadImage("/Room_1.png");
        }

        frameOffset = 0;
        // Course maps to a hero sprite set: courses 1, 2 and 3 keep their number, 4 uses set 3 and
        // 5 uses set 4, giving files like /Girl_3.png; frameWidths, frameHeights and frameSteps
        // are indexed by set - 1.
        byte spriteSet = this.course;
        if (this.course == 4) {
            spriteSet = 3;
        } else if (this.course == 5) {
            spriteSet = 4;
        }
        this.persSprite = this.renderer.loadImage(this.genderPrefix + spriteSet + ".png");
        // Course 2 plays the keyboard sound only for gender 0, the girl; courses 3 and 4 play the
        // menu tune.
        if (this.course == 2 && this.gender == 0) {
            this.renderer.playMusic("/Keyboard.amr", 2, -1);
        } else if (this.course == 3 || this.course == 4) {
            this.renderer.playMusic("/Menu.mid", 1, -1);
        }

        for (this.done = false, this.inDialog = true, tick = 0; !this.done; ++tick) {
            this.renderer.drawImageSafely(this.background, 0, 0);
            if (tick > 3) {
                // Panel text, tail side and hero position come from the per-course tables at index
                // course - 1, so course must be 1..5 here.
                this.renderer.drawSpeechPanel(10, 5, 115, tailSides[this.course - 1], courseTexts[this.course - 1]);
            }

            this.renderer.drawClippedImage(this.offscreen, this.persSprite, spriteX[this.course - 1], spriteY[this.course - 1], frameOffset, frameWidths[spriteSet - 1], frameHeights[spriteSet - 1]);
            // Example for the girl in course 2: frameSteps[1] is 8, so with 125-pixel frames the
            // offset resets every 7 ticks.
            if (tick % (frameSteps[spriteSet - 1] - 1) == 0) {
                frameOffset = 0;
            }

            frameOffset += frameWidths[spriteSet - 1];
            this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
            this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
            this.repaint();
            this.pause(150);
        }

        System.gc();
        // The room music stops before the exam stage; run starts the course music after the file
        // is loaded.
        this.renderer.releaseMusic();
        this.done = false;
        this.persSprite = null;
        // Courses 2 and 4 use a prepared stage image; courses 1, 3 and 5 build one from the top
        // and bottom halves.
        if (this.course != 1 && this.course != 3 && this.course != 5) {
            this.background = this.renderer.loadImage("/Stage_2.png");
        } else {
            this.background = Image.createImage(this.width, this.height);
            Graphics g = this.background.getGraphics();
            Image stageTop = this.renderer.loadImage("/Stage_1_Up.png");
            Image stageBottom = this.renderer.loadImage("/End_Down.png");
            g.drawImage(stageTop, 0, 0, 0);
            g.drawImage(stageBottom, 0, this.height - stageBottom.getHeight(), 0);
        }

        this.persSprite = this.renderer.loadImage("/Pers_stat.png");
        this.renderer.drawImageSafely(this.background, 0, 0);
        if (this.course == 1) {
            this.profSprite = this.renderer.loadImage("/Prof_2.png");
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -10, 50, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -10, 50, 0, 55, 160);
            }

            // Prof_2 frames are 105 pixels wide, so 735 is frame 7; courses 3 and 5 use 630 and
            // 525, frames 6 and 5.
            profFrameX = 735;
            byte profWidth = 105;
            profHeight = 171;
            this.renderer.drawClippedImage(this.offscreen, this.profSprite, 75, 60, profFrameX, profWidth, profHeight);
            this.showMessage(25, 5, 100, 4, "Проверим, чему вы научились за год обучения.");
        } else if (this.course == 2) {
            this.profSprite = this.renderer.loadImage("/Prof_1.png");
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 70, 50, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 70, 50, 0, 55, 160);
            }

            this.renderer.drawImageSafely(this.renderer.loadImage("/Book.png"), 44, 87);
            // Prof_1 frames are 56 pixels wide, so 168 is frame 3.
            this.renderer.drawClippedImage(this.offscreen, this.profSprite, -10, 40, 168, 56, 150);
            this.showMessage(10, 5, 90, 2, "Надеюсь, вы знаете, какого цвета учебник?");
        } else if (this.course == 3) {
            this.profSprite = this.renderer.loadImage("/Prof_2.png");
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -10, 60, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -10, 60, 0, 55, 160);
            }

            profFrameX = 630;
            byte profWidth = 105;
            profHeight = 171;
            this.renderer.drawClippedImage(this.offscreen, this.profSprite, 70, 70, profFrameX, profWidth, profHeight);
            this.showMessage(15, 5, 110, 4, "Вы пропустили много занятий. Как Вы собираетесь сдавать экзамен?");
        } else if (this.course == 4) {
            this.profSprite = this.renderer.loadImage("/Prof_1.png");
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 80, 50, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 80, 50, 0, 55, 160);
            }

            this.renderer.drawClippedImage(this.offscreen, this.profSprite, -10, 40, 168, 56, 150);
            this.showMessage(10, 1, 90, 2, "Вы не ходили в университет! Для Вас специальные вопросы.");
        } else if (this.course == 5) {
            this.profSprite = this.renderer.loadImage("/Prof_2.png");
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -5, 50, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, -5, 50, 0, 55, 160);
            }

            profFrameX = 525;
            byte profWidth = 105;
            profHeight = 171;
            this.renderer.drawClippedImage(this.offscreen, this.profSprite, 70, 60, profFrameX, profWidth, profHeight);
            this.showMessage(10, 5, 125, 4, "Вы так хорошо учитесь, может, останетесь у нас работать?");
        }

        this.repaint();
        this.persSprite = null;
        // The stage is kept as savedBackground and background is cleared; run then loads the
        // question background.
        this.savedBackground = this.background;
        this.background = null;
        System.gc();
        this.waitForKey();
    }

    /**
     * Wipes in background from the left: 36 steps (i from 0 to 176 / 5) each cover x from 5i to
     * the right edge, about 1.8 seconds at 50 ms each.
     */
    public final void transitionWipe() {
        for (int i = 0; i <= this.width / 5; i++) {
            this.renderer.drawImageSafely(this.background, 0, 0);
            this.offscreen.setColor(14013907);
            this.offscreen.fillRect(0 + i * 5, 0, this.width - i * 5, this.height);
            this.pause(50);
            this.repaint();
        }
        System.gc();
    }

    /**
     * Sleeps the calling thread; on interruption it draws an error message and returns early
     * without rethrowing.
     */
    public final void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            this.offscreen.setColor(16385542);
            this.offscreen.drawString("Sorry, restart please program!", 10, this.height / 2, 0);
            this.offscreen.drawString(e.toString(), 10, this.height / 2 + 10, 0);
            this.repaint();
        }

    }

    /**
     * Hero choice keys: -7 or 5 ends the choice, -6 opens the menu, LEFT picks gender 0 and RIGHT
     * gender 1; a new choice restarts both animations at frame 0.
     */
    public final void handleIntroKey(int keyCode) {
        if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
            choosingGender = false;
            done = true;
        } else if (keyCode == -6) {
            menuScreen = new MenuScreen(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
        }
        int action = getGameAction(keyCode);
        if (action == Canvas.LEFT) {
            gender = 0;
            boyAnimOffset = 0;
            animOffset = 0;
        } else if (action == Canvas.RIGHT) {
            gender = 1;
            boyAnimOffset = 0;
            animOffset = 0;
        }
    }

    /**
     * Name editor keys: -7 or 5 finish, -6 opens the menu and stops music, LEFT and RIGHT move the
     * cursor with wraparound, UP and DOWN cycle the character under it.
     */
    public final void handleNameKey(int keyCode) {
        if (keyCode == -7 || keyCode == Canvas.KEY_NUM5) {
            enteringName = false;
            done = true;

        } else if (keyCode == -6) {
            menuScreen = new MenuScreen(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
            renderer.releaseMusic();
        }

        int action = getGameAction(keyCode);

        switch (action) {
            case LEFT:
                cursor--;
                if (cursor <= 0) cursor = nameLength;
                break;

            case RIGHT:
                cursor++;
                if (cursor >= nameLength + 1) cursor = 1;
                break;

            case UP:
                // Slot 1 cycles through blank and capitals, the others through blank and lower
                // case: blank + 1 is '!' which becomes 'А' or 'а', and one past 'Я' or 'я' goes
                // back to blank.
                nameChars[cursor - 1]++;
                if (cursor == 1) {
                    if (nameChars[cursor - 1] == '\u0430') nameChars[cursor - 1] = ' ';
                    else if (nameChars[cursor - 1] == '!') nameChars[cursor - 1] = '\u0410';
                } else {
                    if (nameChars[cursor - 1] == '\u0450') nameChars[cursor - 1] = ' ';
                    else if (nameChars[cursor - 1] == '!') nameChars[cursor - 1] = '\u0430';
                }
                break;

            case DOWN:
                // Going down mirrors this: blank - 1 is 31, which becomes 'Я' or 'я', and one
                // below 'А' or 'а' becomes blank.
                nameChars[cursor - 1]--;
                if (cursor == 1) {
                    if (nameChars[cursor - 1] == '\u040f') nameChars[cursor - 1] = ' ';
                    else if (nameChars[cursor - 1] == 31) nameChars[cursor - 1] = '\u042f';
                } else {
                    if (nameChars[cursor - 1] == '\u042f') nameChars[cursor - 1] = ' ';
                    else if (nameChars[cursor - 1] == 31) nameChars[cursor - 1] = '\u044f';
                }
                break;
        }
    }

    /**
     * Only the first true mode flag gets the key, so a screen must clear earlier flags, as the
     * handlers do when they set done.
     */
    public final void keyPressed(int keyCode) {
        if (choosingGender) {
            handleIntroKey(keyCode);
        } else if (enteringName) {
            handleNameKey(keyCode);
        } else if (choosingAnswer) {
            handleAnswerKey(keyCode);
        } else if (inDialog) {
            handleDialogKey(keyCode);
        } else if (inFinalMenu) {
            handleMenuKey(keyCode);
        }
    }

    /**
     * Number keys 1..5 pick an answer directly; otherwise UP and DOWN move the cursor with
     * wraparound and FIRE picks it. A pick counts only when it is within answerCount and a correct
     * answer is known, and then done is set.
     */
    public final void handleAnswerKey(int key) {
        switch (key) {
            case KEY_NUM1:
                chosenAnswer = 1;
                break;
            case KEY_NUM2:
                chosenAnswer = 2;
                break;
            case KEY_NUM3:
                chosenAnswer = 3;
                break;
            case KEY_NUM4:
                chosenAnswer = 4;
                break;
            case KEY_NUM5:
                chosenAnswer = 5;
                break;
        }

        // выборка по строке
        if (chosenAnswer == -1 && key != -6) {
            int action = getGameAction(key);
            switch (action) {
                case UP:
                    if (answerCursor != 0) {
                        answerCursor -= 1;
                    } else {
                        answerCursor = (byte) (answerCount - 1);
                    }
                    break;
                case DOWN:
                    if (answerCursor != (answerCount - 1)) {
                        answerCursor += 1;
                    } else {
                        answerCursor = 0;
                    }
                    break;
                case FIRE:
                    chosenAnswer = (byte) (answerCursor + 1);
                    break;
            }
        }

        // Example: with three answers, key 4 gives 4 > 3, so chosenAnswer returns to -1 and the
        // question stays open.
        if ((chosenAnswer <= answerCount) && (chosenAnswer > 0) && (correctAnswer != 0)) {
            choosingAnswer = false;
            done = true;
        } else {
            chosenAnswer = -1;
        }
    }

    /**
     * UP and DOWN wrap menuItem within 1..3, and FIRE ends the menu loop in showFinalScreen.
     */
    public final void handleMenuKey(int key) {
        // Финальная менюшка
        int action = getGameAction(key);
        switch (action) {
            case Canvas.UP:
                menuItem -= 1;
                if (menuItem == 0) {
                    menuItem = 3;
                }
                break;
            case Canvas.DOWN:
                menuItem += 1;
                if (menuItem == 4) {
                    menuItem = 1;
                }
                break;
            case Canvas.FIRE:
                done = true;
                inFinalMenu = false;
                break;

        }
    }

    /**
     * Dialog keys: # or -7 end the dialog, * or -6 open the menu (only -6 also stops music); while
     * enteringCode is set, digits are appended to codeInput, 0 clears it and 5 is ignored.
     */
    public final void handleDialogKey(int key) {
        if (key == Canvas.KEY_POUND) {
            inDialog = false;
            done = true;
        } else if (key == Canvas.KEY_STAR) {
            menuScreen = new MenuScreen(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
        } else if (enteringCode) {
            switch (key) {
                case Canvas.KEY_NUM1:
                    codeInput += "1";
                    break;
                case Canvas.KEY_NUM2:
                    codeInput += "2";
                    break;
                case Canvas.KEY_NUM3:
                    codeInput += "3";
                    break;
                case Canvas.KEY_NUM4:
                    codeInput += "4";
                    break;
                case Canvas.KEY_NUM6:
                    codeInput += "6";
                    break;
                case Canvas.KEY_NUM7:
                    codeInput += "7";
                    break;
                case Canvas.KEY_NUM8:
                    codeInput += "8";
                    break;
                case Canvas.KEY_NUM9:
                    codeInput += "9";
                    break;
                case Canvas.KEY_NUM0:
                    codeInput = "";
                    break;
            }
        }

        if (key == -7) {
            inDialog = false;
            done = true;
        } else if (key == -6) {
            renderer.releaseMusic();
            menuScreen = new MenuScreen(display, true, midlet, this);
            menuScreen.startThread();
            display.setCurrent(menuScreen);
        }
    }



    /**
     * Decodes the whole course file into fileContent, reads the question count from its last <n>
     * tag, clears the used marks and closes the stream; a null stream, a bad tag or a non-numeric
     * count throws to run.
     */
    public final void loadQuestions(InputStream stream) throws IOException {
        // available() is only a capacity hint; the buffer grows as needed.
        StringBuffer buffer = new StringBuffer(stream.available());

        int read;
        char decoded;
        // question files are XOR-encoded single-byte Cyrillic (cp1251)
        while (-1 != (read = stream.read())) {
            decoded = (char) (read ^ 87);
            int code;
            // Decoded values 192..255 move to 1040..1103, 184 and 168 become 1105 and 1025, other
            // values 128..191 become '?' (63), and values below 128 pass through.
            if (decoded > 191) {
                code = decoded + 848;
            } else if (decoded >= 128) {
                if (decoded == 184) {
                    code = 1105;
                } else {
                    if (decoded == 168) {
                        code = 1025;
                    } else {
                        code = 63;
                    }
                }
            } else {
                code = decoded;
            }

            buffer.append((char) code);
        }

        this.fileContent = buffer.toString();
        int countStart = this.fileContent.lastIndexOf('<');
        int countEnd = this.fileContent.lastIndexOf('>');
        // Example: a file ending in "<12>" followed by its text gives totalQuestions 12.
        String countText = this.fileContent.substring(countStart + 1, countEnd);
        this.totalQuestions = Integer.parseInt(countText);
        this.questionUsed = new boolean[this.totalQuestions];

        for (int i = 0; i < totalQuestions; ++i) {
            this.questionUsed[i] = false;
        }


        stream.close();
    }

    /**
     * All drawing happens on canvasImage, so painting only copies it.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.canvasImage, 0, 0, 0);
    }

    /**
     * The unsigned shift already makes the value non-negative, so the result lies in 0..bound - 1;
     * bound must be positive.
     */
    public final int randomIndex(int bound) {
        return Math.abs(this.random.nextInt() >>> 1) % bound;
    }

    /**
     * Picks a random unused question, cuts its block and parses the title and answers. It returns
     * false for a repeat or a malformed question, and run then retries the same question slot.
     */
    public final boolean loadQuestion() {
        String block = null;
        this.answerCount = 5;
        this.correctAnswer = 0;

        int start = 0;
        int end = 0;
        // Questions are numbered from 1 in the file, so the random index is shifted by one.
        int number = this.randomIndex(this.totalQuestions) + 1;

        if(this.questionUsed[number - 1]) {
            return false;
        }
        this.questionUsed[number - 1] = true;

        // A block runs from "<n>" to "<n+1>"; only the last question, number totalQuestions, may
        // run to the end of the file.
        start = this.fileContent.indexOf("<" + number + ">", 0);
        end = this.fileContent.indexOf("<" + (number + 1) + ">", 0);

        try {
            if (end != -1) {
                block = fileContent.substring(start, end);
            } else {
                if (number != this.totalQuestions) {
                    this.offscreen.setColor(14013907);
                    this.offscreen.fillRect(0, 0, this.width, this.height);
                    this.offscreen.setColor(16385542);
                    this.offscreen.drawString("Sorry, dont find " + (number + 1) + " question or", 5, this.height / 2, 0);
                    this.offscreen.drawString("incorrect format!", 5, this.height / 2 + 10, 0);
                    this.repaint();
                    System.gc();
                    this.pause(3000);
                    return false;
                }

                block = fileContent.substring(start);
            }
        } catch (StringIndexOutOfBoundsException ex) {
            this.offscreen.setColor(14013907);
            this.offscreen.fillRect(0, 0, this.width, this.height);
            this.offscreen.setColor(16385542);
            this.offscreen.drawString("Sorry, dont find " + number + " question or", 5, this.height / 2, 0);
            this.offscreen.drawString("incorrect format!", 5, this.height / 2 + 10, 0);
            this.offscreen.drawString(ex.toString(), 0, this.height / 2 + 20, 0);
            this.repaint();
            System.gc();
            this.pause(3000);
            return false;
        }

        // Newlines become spaces so a question or answer can span lines in the file.
        block = block.replace('\n', ' ');
        // The title is the text between the first '>' and the first '{'.
        this.questionTitle = block.substring(block.indexOf(">") + 1, block.indexOf("{"));

        // the correct answer is marked with '*' right after its opening brace
        for (int pos = questionTitle.length(), index = 0; index < this.answerCount; ++index) {
            pos = block.indexOf("{", pos) + 1;
            if (block.charAt(pos) == '*') {
                this.correctAnswer = (byte) (index + 1);
                block = block.replace('*', ' ');
                break;
            }
        }

        if (this.correctAnswer == 0) {
            this.offscreen.setColor(14013907);
            this.offscreen.fillRect(0, 0, this.width, this.height);
            this.offscreen.setColor(16385542);
            this.offscreen.drawString("Sorry, dont find correct answer", 5, 10, 0);
            this.offscreen.drawString("in " + number + " question!", 5, 20, 0);
            this.repaint();
            System.gc();
            this.pause(3000);
            return false;
        } else {
            int pos = this.questionTitle.length();

            for (byte index = 0; index < this.answerCount; ++index) {
                // Each answer is the text after one "{ }" up to the next; with no further marker
                // the answer runs to the end and answerCount becomes its count, 3 in the example
                // above.
                pos = block.indexOf("{ }", pos) + 3;
                if (block.indexOf("{ }", pos) == -1) {
                    this.answers[index] = block.substring(pos);
                    this.answerCount = (byte) (index + 1);
                    break;
                }

                this.answers[index] = block.substring(pos, block.indexOf("{ }", pos));
            }

            // A question needs at least two answers, or it is rejected and another is drawn.
            if (this.answerCount < 2) {
                this.offscreen.setColor(14013907);
                this.offscreen.fillRect(0, 0, this.width, this.height);
                this.offscreen.setColor(16385542);
                this.offscreen.drawString("Sorry, number of answer < 2", 5, 10, 0);
                this.offscreen.drawString("Question " + number + " is incorrect!", 5, 20, 0);
                this.repaint();
                System.gc();
                this.pause(3000);
                return false;
            } else {
                this.questionTitle = this.questionTitle.trim();

                for (byte index = 0; index < this.answerCount; ++index) {
                    this.answers[index] = this.answers[index].trim();
                }

                return true;
            }
        }
    }

    /**
     * Drives the whole game. The first run, with course 0 and an empty name, asks for hero and
     * name. The welcome scene follows, then each course's opening, file load, five questions and
     * result, and then graduation, the last story scene and the final menu; any exception ends it
     * with an error message.
     */
    public final void run() {
        try {
            int tick;
            if (this.course == 0 && this.playerName.equals("")) {
                this.boyAnimOffset = 0;
                this.animOffset = 0;
                this.done = false;
                this.choosingGender = true;

                for (tick = 0, this.boyFrames = this.renderer.loadImage("/Boy_3.png"), this.girlFrames = this.renderer.loadImage("/Girl_3.png"), this.heroTitleImage = this.renderer.loadImage("/Viberete_geroja.png"), this.background = this.renderer.loadImage("/Choice_pers.png"); !this.done; ++tick) {
                    this.showIntroAnimation(tick);
                    this.repaint();
                    this.pause(150);
                }

                System.gc();
                this.done = false;
                this.enteringName = true;
                this.enterName();
                this.enteringName = false;
                this.playerName = String.valueOf(this.nameChars);
                // If all seven slots are blank the player gets a placeholder name; otherwise
                // blanks around the name are trimmed.
                if (this.nameChars[0] == ' ' && this.nameChars[1] == ' ' && this.nameChars[2] == ' ' && this.nameChars[3] == ' ' && this.nameChars[4] == ' ' && this.nameChars[5] == ' ' && this.nameChars[6] == ' ') {
                    this.playerName = "Аноним";
                } else {
                    this.playerName = this.playerName.trim();
                }

                this.boyFrames = null;
                this.girlFrames = null;
                this.background = null;
                this.done = false;
            }
            // The sprite tables are filled here for the chosen gender and later indexed by sprite
            // set in showCourseStart.
            if (this.gender == 1) {
                this.genderPrefix = "/Boy_";
                for(int i = 0; i<4;i++){
                    frameSteps[i] = boyFrameSteps[i];
                }
                frameWidths[0] = 93;
                frameWidths[1] = 109;
                frameWidths[2] = 51;
                frameWidths[3] = 116;
                frameHeights[0] = 155;
                frameHeights[1] = 155;
                frameHeights[2] = 159;
                frameHeights[3] = 140;
            } else if (this.gender == 0) {
                this.genderPrefix = "/Girl_";
                for(int i = 0; i<4;i++){
                    frameSteps[i] = girlFrameSteps[i];
                }
                frameWidths[0] = 73;
                frameWidths[1] = 125;
                frameWidths[2] = 73;
                frameWidths[3] = 147;
                frameHeights[0] = 140;
                frameHeights[1] = 141;
                frameHeights[2] = 160;
                frameHeights[3] = 110;
            }
            if (this.course == 0) {
                Image topImage = this.renderer.loadImage("/End_Up.png");
                Image bottomImage = this.renderer.loadImage("/End_Down.png");
                this.dekSprite = this.renderer.loadImage("/Dek_1.png");
                this.persSprite = this.renderer.loadImage("/Pers_stat.png");
                this.renderer.drawImageSafely(topImage, 0, 0);
                this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 85, 40, 180, 45, 102);
                this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                if (this.genderPrefix == "/Girl_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 60, 55, 55, 160);
                } else if (this.genderPrefix == "/Boy_") {
                    this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 60, 0, 55, 160);
                }

                this.showMessage(0, 100, 130, 3, "Добро пожаловать в университет. Надеюсь, Вы получите массу удовольствия от учебы в нашем университете!");
                this.repaint();
                this.dekSprite = null;
                // Digits typed during this welcome dialog are collected into codeInput.
                this.enteringCode = true;
                this.waitForKey();
                this.enteringCode = false;

                for (this.done = false, this.inDialog = true, this.dekSprite = this.renderer.loadImage("/Dek_2.png"), this.animOffset = 0, tick = 0; !this.done; ++tick) {
                    if(this.backFromMenu){
                        tick = 0;
                        this.animOffset = 0;
                        backFromMenu = false;
                    }
                    this.renderer.drawImageSafely(topImage, 0, 0);
                    this.renderer.drawImageSafely(bottomImage, 0, this.height - bottomImage.getHeight());
                    if (tick > 3) {
                        this.renderer.drawSpeechPanel(10, 90, 110, 1, "Наехало умников! Ну, ничего, все равно вылетишь на первом же экзамене.");
                    }

                    this.renderer.drawClippedImage(this.offscreen, this.dekSprite, 0, 10, this.animOffset, 73, 70);
                    if (tick % (idleFrameSteps[1] - 1) == 0) {
                        this.animOffset = 0;
                    }

                    this.animOffset += 73;
                    this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
                    this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
                    if (tick == 5) {
                        this.renderer.playMusic("/Laugh.amr", 2, 3);
                    }

                    this.repaint();
                    this.pause(150);
                }

                this.renderer.releaseMusic();
                this.dekSprite = null;
                System.gc();
                this.pause(20);
                this.course = 1;
            }

            // Courses run up to 5; a failed course lowers course in showCourseResult, so the
            // increment at the end of the loop repeats it.
            while (this.course <= 5) {
                this.showCourseStart();
                this.background = this.renderer.loadImage("/background.png");
                // Each course reads its own file, /Res1.txt to /Res5.txt.
                String fileName = "/Res" + this.course + ".txt";
                InputStream stream = this.getClass().getResourceAsStream(fileName);

                try {
                    this.loadQuestions(stream);
                } catch (Exception ex) {
                    this.offscreen.setColor(16385542);
                    this.offscreen.drawString("Sorry, file " + fileName + " is incorrect!", 5, 10, 0);
                    this.offscreen.drawString("What to do:", 5, 25, 0);
                    this.offscreen.drawString("1. Check the numbering of last", 5, 40, 0);
                    this.offscreen.drawString("question.", 5, 50, 0);
                    this.offscreen.drawString("2. Check the correctness and ", 5, 65, 0);
                    this.offscreen.drawString("presence of this file.", 5, 75, 0);
                    this.offscreen.drawString(ex.getClass().getName(), 5, 90, 0);
                    this.repaint();
                    this.pause(5000);
                    return;
                }

                this.transitionWipe();
                this.renderer.playMusic("/Kurs.mid", 1, -1);

                // Five questions per course; a failed loadQuestion decrements questionIndex so the
                // following increment retries the same slot.
                this.questionIndex = 1;
                while (this.questionIndex <= 5) {
                    if (this.backFromMenu) {
                        this.renderer.playMusic("/Kurs.mid", 1, -1);
                        this.backFromMenu = false;
                    }
                    if (!this.loadQuestion()) {
                        questionIndex--;
                    } else {
                        this.done = false;
                        this.choosingAnswer = true;
                        this.answerCursor = 0;
                        while (!this.done) {
                            this.showQuestion();
                            this.offscreen.setColor(2950547);
                            this.offscreen.drawString(this.course + " КУРС. " + this.questionIndex + " ВОПРОС.", 20, 10, 0);
                            drawAnswerMarks();

                            this.repaint();
                            this.pause(200);
                        }

                        System.gc();
                        // Runs after choosingAnswer is cleared and done is set, which happens only
                        // when handleAnswerKey accepts a choice.
                        this.showAnswerFeedback();
                    }
                    ++this.questionIndex;
                }
                this.background = null;
                this.persSprite = null;
                System.gc();
                this.showCourseResult();
                this.renderer.releaseMusic();
                this.course += 1;
            }

            this.background = this.renderer.loadImage("/Stage_2.png");
            this.persSprite = this.renderer.loadImage("/Pers_stat.png");
            this.renderer.drawImageSafely(this.background, 0, 0);


            this.renderer.drawClippedImage(this.offscreen, this.renderer.loadImage("/Prof_1.png"), this.width - 50, 50, 392, 56, 150);

            this.renderer.drawClippedImage(this.offscreen, this.renderer.loadImage("/Prof_2.png"), this.width - 110, 50, 0, 105, 171);
            if (this.genderPrefix == "/Girl_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 55, 55, 55, 160);
            } else if (this.genderPrefix == "/Boy_") {
                this.renderer.drawClippedImage(this.offscreen, this.persSprite, 0, 55, 0, 55, 160);
            }

            this.showMessage(35,0,130, 4,"Поздравляем, Вы успешно окончили курс обучения в нашем университете. Теперь можете забрать свой диплом.");
            this.repaint();
            this.waitForKey();
            // course is 6 here, so showStory plays the closing scene and lowers course back to 5.
            this.showStory();
            // Created before showFinalScreen because its menu starts this canvas.
            gameCanvas = new GameCanvas();
            this.profSprite = null;
            this.dekSprite = null;
            this.savedBackground = null;
            this.persSprite = null;
            this.background = null;
            this.showFinalScreen();
        } catch (Exception e) {
            System.out.println("Null");
            this.offscreen.setColor(16385542);
            this.offscreen.drawString("Sorry, restart please program!", 10, this.height / 2, 0);
            this.offscreen.drawString(e.toString(), 10, this.height / 2 + 10, 0);
            this.repaint();
        }

    }

    /**
     * Starts the worker thread created in the constructor; starting it a second time throws
     * IllegalThreadStateException.
     */
    public final void startGame() {

        this.thread.start();
    }

    /**
     * Draws the two buttons and blocks the worker until a dialog key sets done; setting inDialog
     * routes keys to handleDialogKey.
     */
    public final void waitForKey() {
        this.inDialog = true;
        this.done = false;
        this.renderer.drawButtonRow("Дальше", this.width - 50, this.height - 14, (byte) 5);
        this.renderer.drawButtonRow(" Меню", 0, this.height - 14, (byte) 4);
        this.repaint();

        while (!this.done) {
            this.pause(100);
        }

        System.gc();
        this.done = false;
    }

    /**
     * Shows the scene drawn so far for one second, then draws the panel; the caller must repaint
     * for the panel to appear.
     */
    public final void showMessage(int x, int y, int panelWidth, int tailSide, String text) {
        this.repaint();
        this.pause(1000);
        System.gc();
        this.renderer.drawSpeechPanel(x, y, panelWidth, tailSide, text);
    }
}
