/*
 * Runs the game's front-end menus on a canvas: a main menu, an options menu, sound and vibration
 * settings, saved-player stats and a scrollable help viewer. Each screen is drawn into an
 * offscreen image on a worker thread, which polls flags until key presses on the event thread end
 * the loop. The flags that hand control back are loopDone, menuActive and scrollActive. Screens
 * pass control by calling one another directly, so the call stack deepens as the player moves
 * between menus. The player's progress is kept in the "Level" record store as a name, course,
 * gender, unlock flag and six score bytes. When run() returns without quitting, it hands the
 * display to the game canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import velratia.VelraTiaMidlet;

public final class MenuScreen extends Canvas implements Runnable {

   /**
    * Set only when the exit item is chosen, so run() skips switching to the game canvas after the
    * menus return.
    */
   private boolean quitting = false;
   public VelraTiaMidlet midlet;
   private Display display;
   private QuizCanvas game;
   private Image buffer;
   private Graphics graphics;
   private Renderer ui;
   private Image background;
   private Image frame;
   /**
    * True when the menu was opened from a running game. The first item then reads as a resume
    * label, loading and the splash are skipped, and exit saves progress first.
    */
   public boolean resumeMode;
   private boolean soundOn = true;
   private boolean vibrationOn = true;
   private final Font plainFont;
   private final Font boldFont;
   /**
    * Lets the splash logo show only once per instance, even though showMainMenu is re-entered from
    * submenus.
    */
   private boolean firstRun;
   /**
    * Number of items in the current menu. handleMenuKey wraps menuIndex within 1..menuCount.
    */
   private byte menuCount;
   private TextLayout helpPager;
   public boolean hasSave;
   /**
    * Volatile because the drawing thread spins on it while the key handler clears it to ask for a
    * redraw of the help page.
    */
   private volatile boolean scrollActive;
   /**
    * 1-based index of the highlighted menu item.
    */
   private byte menuIndex;
   /**
    * Index of the first help line shown. It is public and is reset to 0 when the help viewer is
    * left with key code -6.
    */
   public int scrollOffset;
   private boolean menuActive;
   private String helpText;
   private Thread loopThread;
   /**
    * Volatile stop flag for the current screen's drawing loop, set from the key handler.
    */
   private volatile boolean loopDone;

   /**
    * Builds a fixed 176x220 offscreen buffer that every screen draws into and that paint only
    * copies. The sound and vibration flags start from the game's renderer, so both sides begin
    * with the same settings. The help pager gets a placeholder text until real help is wrapped
    * into it.
    */
   public MenuScreen(Display display, boolean resumeMode, VelraTiaMidlet midlet, QuizCanvas game) {
      this.scrollOffset = 0;
      this.loopThread = new Thread(this);
      this.loopDone = false;
      this.scrollActive = false;
      this.menuActive = false;
      this.firstRun = true;
      this.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.midlet = midlet;
      this.display = display;
      this.game = game;
      this.resumeMode = resumeMode;
      this.setFullScreenMode(true);
      this.buffer = Image.createImage(176, 220);
      this.graphics = this.buffer.getGraphics();
      this.graphics.setFont(this.plainFont);
      this.ui = new Renderer(this.display, this.graphics);
      this.ui.setSoundFlags(game.renderer.soundEnabled, game.renderer.vibrationEnabled);
      this.helpPager = new TextLayout("Empty", this.graphics.getFont(), 171);
      this.hasSave = false;
      this.soundOn = this.ui.soundEnabled;
      this.vibrationOn = this.ui.vibrationEnabled;
   }

   /**
    * Opens the store with create set to true, so a missing store is created rather than raising an
    * error. It then closes the store, because RMS refuses to delete a store that is still open,
    * and then deletes it. All record-store errors are ignored.
    */
   public final void deleteSave() {
      try {
         RecordStore save = RecordStore.openRecordStore("Level", true);
         try {
            if (save != null) {
               save.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
         }

         RecordStore.deleteRecordStore("Level");
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Reads help.txt one byte at a time into helpText. It then runs a three-item submenu for the
    * rules section, the controls section and back. If the file cannot be read, an error is shown
    * for five seconds and the program exits.
    */
   public final void showHelp() {
      InputStream helpFile = this.getClass().getResourceAsStream("/help.txt");
      try {
         // available() is only a capacity hint, and the loop below reads until end of stream
         // whatever its value.
         StringBuffer sb = new StringBuffer(helpFile.available());
         int i;
         while(-1 != (i = helpFile.read())) {
            // help.txt bytes are XOR-masked with 0x57 and encoded as Windows-1251; map Cyrillic to Unicode
            char c = (char)i;
            i = (char)(c ^ 87);
            // Decoded values above 191 are shifted into the Unicode block: 192 becomes 1040 and
            // 255 becomes 1103. Only 168 and 184 are remapped among 128..191. Every other value
            // passes through unchanged.
            if (i > 191) {
               i += 848;
            } else if (i >= 128) {
               if (i == 184) {
                  i = 1105;
               } else if (i == 168) {
                  i = 1025;
               }
            }

            sb.append((char)i);
         }

         this.helpText = sb.toString();
         helpFile.close();
      } catch (Exception e) {
         this.ui.showError("Sorry, file 'help.txt' is incorrect!");
         this.pause(5000);
         this.exitGame();
      }

      // Re-arms the menu state, because reaching here means an earlier FIRE left menuActive false
      // and loopDone true.
      this.menuCount = 3;
      this.menuActive = true;
      this.loopDone = false;
      this.menuIndex = 1;
      this.ui.drawImageSafely(this.background, 0, 0);
      this.ui.drawImageSafely(this.frame, 3, 165);

      // Polls every 100 ms; only the highlight moves between passes. handleMenuKey sets loopDone
      // on FIRE, and the chosen menuIndex decides the branch below.
      while(!this.loopDone) {
         if (this.menuIndex == 1) {
            this.ui.drawSelectableButtons("   Правила", 10, 10, true, (byte) 7);
            this.ui.drawSelectableButtons("Управление", 10, 30, false, (byte) 7);
            this.ui.drawSelectableButtons("    Назад", 10, 50, false, (byte) 7);
         } else if (this.menuIndex == 2) {
            this.ui.drawSelectableButtons("   Правила", 10, 10, false, (byte) 7);
            this.ui.drawSelectableButtons("Управление", 10, 30, true, (byte) 7);
            this.ui.drawSelectableButtons("    Назад", 10, 50, false, (byte) 7);
         } else if (this.menuIndex == 3) {
            this.ui.drawSelectableButtons("   Правила", 10, 10, false, (byte) 7);
            this.ui.drawSelectableButtons("Управление", 10, 30, false, (byte) 7);
            this.ui.drawSelectableButtons("    Назад", 10, 50, true, (byte) 7);
         }

         this.repaint();
         this.pause(100);
      }

      if (this.menuIndex == 1) {
         this.showHelpSection("ПРАВИЛА");
      } else if (this.menuIndex == 2) {
         this.showHelpSection("УПРАВЛЕНИЕ");
      } else if (this.menuIndex == 3) {
         // Drops the decoded text so it can be collected. showHelp reads the file again next time.
         this.helpText = null;
         this.menuActive = true;
         this.loopDone = false;
         this.showOptions();
      }

   }

   /**
    * Loads the shared background and frame images. On a fresh start it also reads the save and,
    * once, shows the splash for about five seconds in total. It then loops on a three-item menu
    * until FIRE is pressed. Returning from here with quitting unset leads run() into the game.
    */
   public final void showMainMenu() {
      String options = "    Опции";
      String exit = "    Выход";
      this.frame = this.ui.loadImage("/Ubej_dekana.png");
      this.background = this.ui.loadImage("/Screen.png");
      // A resumed session already holds live game data, so it is not reloaded from the store.
      if (!this.resumeMode) {
         this.loadGame();
         if (this.firstRun) {
            this.firstRun = false;
            Image splashScreen = this.ui.loadImage("/Logo_1.png");
            this.graphics.setColor(16777215);
            this.graphics.fillRect(0, 0, 176, 220);
            this.ui.drawImageSafely(splashScreen, 0, 60);
            this.repaint();
            this.pause(3000);
            this.ui.drawImageSafely(this.background, 0, 0);
            this.ui.drawImageSafely(this.frame, 3, 5);
            this.repaint();
            this.pause(2000);
         }
      }

      this.menuIndex = 1;
      this.menuCount = 3;
      String resume;
      if (!this.resumeMode) {
         // hasSave comes from loadGame. Without a save, the player fields are cleared so a new
         // game starts from defaults.
         if (this.hasSave) {
            resume = "     Игра";
         } else {
            resume = " Новая игра";
            this.game.playerName = "";
            this.game.course = 0;
            this.game.gender = 0;
            this.game.unlocked = false;
         }
      } else {
         resume = "Продолжить";
      }

      this.ui.drawImageSafely(this.background, 0, 0);
      this.ui.drawImageSafely(this.frame, 3, 165);

      while(!this.loopDone) {
         if (this.menuIndex == 1) {
            this.ui.drawSelectableButtons(resume, 10, 10, true, (byte) 7);
            this.ui.drawSelectableButtons(options, 10, 30, false, (byte) 7);
            this.ui.drawSelectableButtons(exit, 10, 50, false, (byte) 7);
         } else if (this.menuIndex == 2) {
            this.ui.drawSelectableButtons(resume, 10, 10, false, (byte) 7);
            this.ui.drawSelectableButtons(options, 10, 30, true, (byte) 7);
            this.ui.drawSelectableButtons(exit, 10, 50, false, (byte) 7);
         } else if (this.menuIndex == 3) {
            this.ui.drawSelectableButtons(resume, 10, 10, false, (byte) 7);
            this.ui.drawSelectableButtons(options, 10, 30, false, (byte) 7);
            this.ui.drawSelectableButtons(exit, 10, 50, true, (byte) 7);
         }

         this.repaint();
         this.pause(100);
      }

      // With no save, item 1 falls through and the method simply returns, so run() starts a new
      // game. With a save, it opens the stats screen first.
      if (this.menuIndex == 1 && this.hasSave) {
         this.showStats();
      } else if (this.menuIndex == 2) {
         this.showOptions();
      } else if (this.menuIndex == 3) {
         // Only a resumed session has progress in memory worth writing back before exit.
         if (this.resumeMode) {
            this.saveGame();
         }

         this.quitting = true;
         this.game.done = true;
         this.ui.releaseMusic();
         this.exitGame();
      }

      System.gc();
      this.pause(20);
   }

   /**
    * Cuts the text between "[TITLE]" and "[/TITLE]" out of helpText. The start is the tag index
    * plus title.length() + 2; for "AB" found at 0 that gives 4, the first character after "[AB]".
    * A missing closing tag makes end -1, so substring throws and the catch exits.
    */
   public final void showHelpSection(String title) {
      String content = "Error";
      try {
         int start = this.helpText.indexOf("[" + title + "]") + 2 + title.length();
         int end = this.helpText.indexOf("[/" + title + "]");
         content = this.helpText.substring(start, end);
      } catch (Exception e) {
         this.ui.showError("Sorry, file 'help.txt' have incorrect formatting!");
         this.pause(5000);
         this.exitGame();
      }

      // Re-wraps the section to a 166-pixel width. lineCount and getLine below read the result.
      this.helpPager.wrap(content, this.plainFont, 166);

      this.loopDone = false;
      // Each pass redraws the page and then waits for scrollActive to be cleared. UP and DOWN
      // clear it to redraw at the new offset; key -6 also sets loopDone, which ends the viewer.
      while(!this.loopDone) {
         Image background = this.ui.loadImage("/background.png");
         this.ui.drawImageSafely(background, 0, 0);
         this.graphics.setColor(9474192);
         this.graphics.drawLine(0, 15, 171, 15);
         this.graphics.setColor(0);
         this.graphics.setFont(this.boldFont);
         this.graphics.drawString(title, 35, 2, 0);
         this.graphics.setFont(this.plainFont);

         // Shows at most 19 lines, at y = 15 + 10*i, starting from scrollOffset. It stops early
         // when the text runs out.
         for(int i = 0; i <= 18 && this.scrollOffset + i < this.helpPager.lineCount; ++i) {
            this.graphics.drawString(this.helpPager.getLine(this.scrollOffset + i), 5, i * 10 + 15, 0);
         }

         if (this.scrollOffset != 0) {
            this.graphics.setColor(8618234);
            this.graphics.fillTriangle(61, 211, 67, 211, 64, 205);
            this.graphics.setColor(2828417);
            this.graphics.fillTriangle(60, 211, 66, 211, 63, 205);
         }

         if (this.scrollOffset + 18 < this.helpPager.lineCount - 1) {
            this.graphics.setColor(8618234);
            this.graphics.fillTriangle(61, 213, 67, 213, 64, 219);
            this.graphics.setColor(2828417);
            this.graphics.fillTriangle(60, 213, 66, 213, 63, 219);
         }

         this.ui.drawButtonRow("Назад", 0, 206, (byte) 4);
         this.repaint();
         this.scrollActive = true;

         while(this.scrollActive) {
            this.pause(50);
         }
      }

      System.gc();
      // Returns to the help submenu by calling it again rather than by unwinding.
      this.showHelp();
   }

   /**
    * Toggles sound or vibration and then calls itself again so the labels show the new state.
    * menuIndex is not reset here, so the highlight stays on the item just toggled.
    */
   public final void showSettings() {
      this.menuCount = 3;
      this.menuActive = true;
      this.loopDone = false;
      String soundLabel = "Звук    ";
      String vibroLabel = "Вибро  ";
      String backLabel = "      Назад";
      String soundState;
      if (this.soundOn) {
         soundState = soundLabel + "ВКЛ";
      } else {
         soundState = soundLabel + "ВЫКЛ";
      }

      String vibroState;
      if (this.vibrationOn) {
         vibroState = vibroLabel + "ВКЛ";
      } else {
         vibroState = vibroLabel + "ВЫКЛ";
      }

      this.ui.drawImageSafely(this.background, 0, 0);
      this.ui.drawImageSafely(this.frame, 3, 165);

      while(!this.loopDone) {
         if (this.menuIndex == 1) {
            this.ui.drawSelectableButtons(soundState, 10, 10, true, (byte) 8);
            this.ui.drawSelectableButtons(vibroState, 10, 30, false, (byte) 8);
            this.ui.drawSelectableButtons(backLabel, 10, 50, false, (byte) 8);
         } else if (this.menuIndex == 2) {
            this.ui.drawSelectableButtons(soundState, 10, 10, false, (byte) 8);
            this.ui.drawSelectableButtons(vibroState, 10, 30, true, (byte) 8);
            this.ui.drawSelectableButtons(backLabel, 10, 50, false, (byte) 8);
         } else if (this.menuIndex == 3) {
            this.ui.drawSelectableButtons(soundState, 10, 10, false, (byte) 8);
            this.ui.drawSelectableButtons(vibroState, 10, 30, false, (byte) 8);
            this.ui.drawSelectableButtons(backLabel, 10, 50, true, (byte) 8);
         }

         this.repaint();
         this.pause(100);
      }

      if (this.menuIndex == 1) {
         if (this.soundOn) {
            this.soundOn = false;
         } else {
            this.soundOn = true;
         }

         // Both renderers get the same flags, so the setting applies in the menu and in the game.
         this.game.renderer.setSoundFlags(this.soundOn, this.vibrationOn);
         this.ui.setSoundFlags(this.soundOn, this.vibrationOn);
         this.showSettings();
      } else if (this.menuIndex == 2) {
         if (this.vibrationOn) {
            this.vibrationOn = false;
         } else {
            this.vibrationOn = true;
         }

         this.game.renderer.setSoundFlags(this.soundOn, this.vibrationOn);
         this.ui.setSoundFlags(this.soundOn, this.vibrationOn);
         this.showSettings();
      } else if (this.menuIndex == 3) {
         this.helpText = null;
         this.menuActive = true;
         this.loopDone = false;
         this.showOptions();
      }

   }

   /**
    * Shows the loaded player's data under a three-item menu. The data panel is drawn only while
    * the first item is highlighted. Choosing the first item just returns, leading run() into the
    * game.
    */
   public final void showStats() {
      this.menuActive = true;
      this.menuIndex = 1;
      this.menuCount = 3;
      this.loopDone = false;
      String character = "Не определен";
      if (this.game.gender == 0) {
         character = "Женский";
      } else if (this.game.gender == 1) {
         character = "Мужской";
      }

      String resume = " Продолжить";
      String startGame = "  Новая игра";
      String back = "     Назад";
      Image sheet = this.ui.createBackground(162, 56);

      while(!this.loopDone) {
         this.ui.drawImageSafely(this.background, 0, 0);
         this.ui.drawImageSafely(this.frame, 3, 165);
         if (this.menuIndex == 1) {
            this.graphics.setColor(8530688);
            this.graphics.fillRect(5, 160, 166, 220);
            this.ui.drawImageSafely(sheet, 7, 162);
            this.helpPager.drawText(this.graphics, 0, "Имя: " + this.game.playerName, 10, 165);
            this.helpPager.drawText(this.graphics, 0, "Пол: " + character, 10, 175);
            // course counts from 1 once play has begun, so one less than it is shown as exams
            // passed. A course of 0 is shown as 0.
            if (this.game.course != 0) {
               this.helpPager.drawText(this.graphics, 0, "Сдано экзаменов: " + (this.game.course - 1), 10, 185);
            } else {
               this.helpPager.drawText(this.graphics, 0, "Сдано экзаменов: " + this.game.course, 10, 185);
            }

            this.helpPager.drawText(this.graphics, 0, "За курсы: ", 10, 195);
            // scores[0] is the total, and scores[1..5] are listed after it, 8 pixels apart from x
            // = 58.
            this.helpPager.drawText(this.graphics, 0, "Всего балов: " + this.game.scores[0], 10, 205);

            for(int i = 1; i < 6; ++i) {
               if (i != 5) {
                  this.helpPager.drawText(this.graphics, 0, "" + this.game.scores[i] + ", ", 50 + i * 8, 195);
               } else {
                  this.helpPager.drawText(this.graphics, 0, "" + this.game.scores[i] + ". ", 50 + i * 8, 195);
               }
            }

            this.ui.drawSelectableButtons(resume, 10, 10, true, (byte) 8);
            this.ui.drawSelectableButtons(startGame, 10, 30, false, (byte) 8);
            this.ui.drawSelectableButtons(back, 10, 50, false, (byte) 8);
         } else if (this.menuIndex == 2) {
            this.ui.drawSelectableButtons(resume, 10, 10, false, (byte) 8);
            this.ui.drawSelectableButtons(startGame, 10, 30, true, (byte) 8);
            this.ui.drawSelectableButtons(back, 10, 50, false, (byte) 8);
         } else if (this.menuIndex == 3) {
            this.ui.drawSelectableButtons(resume, 10, 10, false, (byte) 8);
            this.ui.drawSelectableButtons(startGame, 10, 30, false, (byte) 8);
            this.ui.drawSelectableButtons(back, 10, 50, true, (byte) 8);
         }

         this.repaint();
         this.pause(100);
      }

      // A new game clears every field and all six scores and deletes the store. It then sets
      // loopDone and returns, so the menus unwind to run(), which starts the game.
      if (this.menuIndex == 2) {
         this.game.playerName = "";
         this.game.course = 0;
         this.game.gender = 0;
         this.game.unlocked = false;

         for(int i = 0; i < 6; ++i) {
            this.game.scores[i] = 0;
         }

         this.deleteSave();
         this.menuActive = false;
         this.loopDone = true;
      } else if (this.menuIndex == 3) {
         this.menuActive = true;
         this.loopDone = false;
         this.showMainMenu();
      }

   }

   /**
    * Runs the options submenu: settings, help or back to the main menu. Each choice hands off by
    * calling the target screen directly.
    */
   public final void showOptions() {
      this.menuActive = true;
      this.loopDone = false;
      this.menuIndex = 1;
      this.menuCount = 3;
      String settings = "Настройки";
      String help = "  Помощь";
      String back = "   Назад";
      this.ui.drawImageSafely(this.background, 0, 0);
      this.ui.drawImageSafely(this.frame, 3, 165);

      while(!this.loopDone) {
         if (this.menuIndex == 1) {
            this.ui.drawSelectableButtons(settings, 10, 10, true, (byte) 6);
            this.ui.drawSelectableButtons(help, 10, 30, false, (byte) 6);
            this.ui.drawSelectableButtons(back, 10, 50, false, (byte) 6);
         } else if (this.menuIndex == 2) {
            this.ui.drawSelectableButtons(settings, 10, 10, false, (byte) 6);
            this.ui.drawSelectableButtons(help, 10, 30, true, (byte) 6);
            this.ui.drawSelectableButtons(back, 10, 50, false, (byte) 6);
         } else if (this.menuIndex == 3) {
            this.ui.drawSelectableButtons(settings, 10, 10, false, (byte) 6);
            this.ui.drawSelectableButtons(help, 10, 30, false, (byte) 6);
            this.ui.drawSelectableButtons(back, 10, 50, true, (byte) 6);
         }

         this.repaint();
         this.pause(100);
      }

      if (this.menuIndex == 1) {
         this.menuIndex = 1;
         this.showSettings();
      } else if (this.menuIndex == 2) {
         this.showHelp();
      } else if (this.menuIndex == 3) {
         this.menuActive = true;
         this.loopDone = false;
         this.showMainMenu();
      }

      this.pause(20);
   }

   /**
    * Sleeps the menu thread. An interrupt is treated as fatal: a message is drawn and the program
    * exits.
    */
   public final void pause(int ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         this.graphics.setColor(16385542);
         this.graphics.drawString("Sorry, restart please program!", 10, 110, 0);
         this.graphics.drawString(e.toString(), 10, 120, 0);
         this.repaint();
         this.exitGame();
      }

   }

   /**
    * Key code -6 leaves the viewer from any scroll position. The game-action switch still runs
    * afterwards but only changes scrollActive again. UP stops at offset 0, and DOWN uses the same
    * end limit as the down arrow.
    */
   public final void handleScrollKey(int keyCode) {
      if (keyCode == -6) {
         this.scrollOffset = 0;
         this.scrollActive = false;
         this.loopDone = true;
      }

      switch (this.getGameAction(keyCode)) {
         case Canvas.UP:
            if (this.scrollOffset != 0) {
               --this.scrollOffset;
            }

            this.scrollActive = false;
            break;
         case Canvas.DOWN:
            if (this.scrollOffset + 18 < this.helpPager.lineCount - 1) {
               ++this.scrollOffset;
            }

            this.scrollActive = false;
      }

   }

   /**
    * Moves the highlight with wrap-around: with menuCount 3, UP from 1 goes to 3 and DOWN from 3
    * goes to 1. FIRE ends the current screen's loop and turns off menu handling until the next
    * screen re-arms it.
    */
   public final void handleMenuKey(int keyCode) {
      switch (this.getGameAction(keyCode)) {
         case Canvas.UP:
            --this.menuIndex;
            if (this.menuIndex == 0) {
               this.menuIndex = this.menuCount;
            }
            break;
         case Canvas.DOWN:
            ++this.menuIndex;
            if (this.menuIndex == this.menuCount + 1) {
               this.menuIndex = 1;
            }
            break;
         case Canvas.FIRE:
            this.loopDone = true;
            this.menuActive = false;
      }

   }

   /**
    * Runs on the event thread. Menu handling takes priority, and scroll keys act only while the
    * help viewer waits for input.
    */
   public final void keyPressed(int keyCode) {
      if (this.menuActive) {
         this.handleMenuKey(keyCode);
      } else if (this.scrollActive) {
         this.handleScrollKey(keyCode);
      }

   }

   /**
    * Reads record 1 in the order saveGame writes it: name, course, gender, unlock flag, then
    * scores. Six scores are read when course is 6; otherwise as many as course. A store with
    * records whose first record is empty leaves hasSave unchanged. Errors are printed and the
    * finally block still closes the store.
    */
   public final void loadGame() {
      RecordStore save = null;
      try {
         save = RecordStore.openRecordStore("Level", true);
         if (save.getNumRecords() != 0) {
            if (save.getRecordSize(1) > 0) {
               this.hasSave = true;
               ByteArrayInputStream bais = new ByteArrayInputStream(save.getRecord(1));
               DataInputStream dis = new DataInputStream(bais);
               this.game.playerName = dis.readUTF();
               this.game.course = dis.readByte();
               this.game.gender = dis.readByte();
               this.game.unlocked = dis.readBoolean();
               if (this.game.course == 6) {
                  for(int i = 0; i < 6; ++i) {
                     this.game.scores[i] = dis.readByte();
                  }
               } else {
                  for(int i = 0; i < this.game.course; ++i) {
                     this.game.scores[i] = dis.readByte();
                  }
               }

               dis.close();
               bais.close();
            }
         } else {
            this.hasSave = false;
         }
      } catch (IOException e) {
         System.out.println("IOException: " + e);
         return;
      } catch (RecordStoreException e) {
         System.out.println("RSException: " + e);
         return;
      } catch (Exception e) {
         System.out.println("Exception: " + e);
         return;
      } finally {
         try {
            if (save != null) {
               save.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
         } catch (RecordStoreException e) {
         }

      }

   }

   /**
    * Only copies the offscreen buffer; all drawing happens on the menu thread.
    */
   public final void paint(Graphics g) {
      g.drawImage(this.buffer, 0, 0, 0);
   }

   /**
    * Entry point of loopThread. It plays the menu music with a loop count of -1 and runs the main
    * menu until it returns. Unless exit was chosen, it starts a new game when not resuming and
    * shows the game canvas.
    */
   public final void run() {
      this.ui.playMusic("/Menu.mid", 1, -1);
      this.loopDone = false;
      this.menuActive = true;
      this.showMainMenu();
      if (!this.quitting) {
         this.scrollActive = false;
         this.menuActive = false;
         this.ui.releaseMusic();
         // The flag is set before the display switch, so the game canvas can see it has come back
         // from the menu.
         this.game.backFromMenu = true;
         if (!this.resumeMode) {
            this.game.startGame();
         }

         this.display.setCurrent(this.game);
      }

      this.ui.releaseMusic();
   }

   /**
    * Deletes the old store first, so the reopened store starts with no records. setRecord(1) then
    * throws InvalidRecordIDException and addRecord writes the data instead. All six scores are
    * always written. Returns false on an I/O or record-store error, and the store is closed either
    * way.
    */
   public final boolean saveGame() {
      RecordStore state = null;
      try {
         try {
            RecordStore.deleteRecordStore("Level");
         } catch (RecordStoreNotFoundException e) {
         }

         state = RecordStore.openRecordStore("Level", true);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         dos.writeUTF(this.game.playerName);
         dos.writeByte(this.game.course);
         dos.writeByte(this.game.gender);
         dos.writeBoolean(this.game.unlocked);

         for(int i = 0; i < 6; ++i) {
            dos.writeByte(this.game.scores[i]);
         }

         dos.flush();
         byte[] buffer = baos.toByteArray();
         try {
            state.setRecord(1, buffer, 0, buffer.length);
         } catch (InvalidRecordIDException e) {
            state.addRecord(buffer, 0, buffer.length);
         }

         dos.close();
         baos.close();
         return true;
      } catch (IOException e) {
         System.out.println("IOException: " + e);
         return false;
      } catch (RecordStoreException e) {
         System.out.println("RSException: " + e);
         return false;
      } finally {
         try {
            if (state != null) {
               state.closeRecordStore();
            }
         } catch (RecordStoreNotOpenException e) {
         } catch (RecordStoreException e) {
         }

      }
   }

   /**
    * A Thread can be started only once, so a second call throws IllegalThreadStateException.
    */
   public final void startThread() {
      this.loopThread.start();
   }

   /**
    * Pauses 50 ms after a garbage collection and then asks the midlet to quit. Any exception from
    * that is ignored.
    */
   public final void exitGame() {
      try {
         System.gc();
         this.pause(50);
         this.midlet.quit();
      } catch (Exception e) {
      }

   }
}
