/*
 * Runs a J2ME game's full-screen canvas. A background thread in run loads text tables, a banner,
 * images, level data and sprites, reads the saved record, builds the main and pause menus, and
 * then shows the main menu. After loading, initStage decides where paint and key events go: the
 * static playfield while a level runs, otherwise the current ItemList form. handleCommand is the
 * listener callback for menu items; it starts or restores levels and opens the settings, help,
 * score and save-slot screens. Options, profile strings, five scrambled save slots and five high
 * scores share record 1 of the "s" store, written by saveProgress and read back at the end of run.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Runnable side is the one-time loading sequence. Menu and slot state sits in instance fields,
 * while playfield, mode, restoring, levelName, playTime and stateBytes are static and are also
 * read or replaced by the level code.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
   public static String[] texts;
   public final GMIDlet midlet;
   public static GameLevel playfield;
   public final Display display;
   public ListItem startItem;
   public ListItem backItem;
   public ListItem settingsItem;
   public ListItem exitItem;
   public ListItem resumeItem;
   public ListItem helpItem;
   public ListItem aboutItem;
   public ListItem scoresItem;
   public ListItem mainMenuItem;
   public ListItem mainMenuLink;
   public ListItem closeItem;
   private ListItem continueItem;
   private ListItem slotsItem;
   private ListItem recordsItem;
   private ListItem playItem;
   private ListItem levelItem;
   private ListItem soundToggle;
   private ListItem flashToggle;
   private ListItem vibrationToggle;
   private ListItem musicToggle;
   private ListItem clearScoresItem;
   private ListItem retryItem;
   public ListItem loadingBar;
   private byte[] levelData;
   public ItemList mainMenu;
   public ItemList pauseMenu;
   private ItemList currentForm;
   /**
    * -1 until loading finishes (forms are painted on black), 1 while a level runs and receives
    * keys, and 2 while a form is shown over a paused or stopped level.
    */
   private int initStage = -1;
   private ItemList continueForm;
   private ItemList slotForm;
   /**
    * Vertical offset at which forms start, below the title image; run replaces it with the height
    * of image 0 plus 2.
    */
   public int topOffset = 20;
   /**
    * Index of the level being played; a new level is read from the resource named "/" plus this
    * number.
    */
   public int levelCounter;
   public int selectedRank = -1;
   public int selectedTurn;
   public long startTime;
   private short[] bannerData;
   /**
    * run does its loading work only while this is 0.
    */
   private int initStage_ = 0;
   private String playerName;
   private String playerNote;
   private boolean soundEnabled;
   private final Random random;
   public String[] labels;
   /**
    * Bytes per save slot, set in run to 23: a mode byte, a long, three progress bytes, three
    * stateBytes and a long (1+8+3+3+8).
    */
   private static int recordSize;
   public static long playTime;
   public static boolean restoring;
   public static String levelName;
   /**
    * 1 for the normal sequence of levels read from resources, 2 when a level is restored from
    * stored data.
    */
   public static int mode = 1;
   public String playerTag = "";
   /**
    * When non-null, a restoring start reads the level from these bytes instead of from the record
    * store; they are cleared after each start.
    */
   private byte[] savedBytes;
   private boolean hasSavedLevel;
   private ItemList lastForm;
   /**
    * Three level-state bytes copied from the playfield when a level is completed and written into
    * save slots.
    */
   public static byte[] stateBytes = new byte[3];
   public int levelCount = 1;
   /**
    * Five scores in descending order with names in scoreNames at the same index; a score of 0
    * marks the end of the filled entries.
    */
   private long[] scores;
   private String[] scoreNames;
   private long scoreTime;

   static {
      String[] propertyNames = new String[]{"microedition.configuration", "microedition.profiles", "microedition.PLATFORM", "microedition.locale", "microedition.encoding"};
   }

   /**
    * The clock-seeded random supplies the scrambling key and rotation that saveProgress draws for
    * each save.
    */
   public GameCanvas(GMIDlet midlet) {
      char[] chars = new char[]{'H', 'L', 'A', 'i', '`', 'q', '(', 'O', 'd', 'w', '(', 'P', 'W', 'I'};
      new StringBuffer(10);
      new StringBuffer(10);
      this.midlet = midlet;
      this.display = Display.getDisplay(midlet);
      this.playerNote = this.playerName = "";
      this.random = new Random(System.currentTimeMillis());
   }

   /**
    * Translation and clip are reset first because the Graphics object may arrive with state left
    * by an earlier paint.
    */
   public final void paint(Graphics graphics) {
      GMIDlet.directGraphics = DirectUtils.getDirectGraphics(graphics);
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      if (this.initStage == 1) {
         playfield.render(graphics);
      } else if (this.currentForm != null) {
         if (this.initStage != -1) {
            // Background tiles, the title image and a border are drawn only once loading is done;
            // during loading the form sits on plain black.
            int tileSize = GMIDlet.imageWidth(5);

            // tile the background image over the whole screen
            for(int x = 0; x < this.getWidth() + tileSize; x += tileSize) {
               for(int y = 0; y < this.getHeight() + tileSize; y += tileSize) {
                  GMIDlet.drawImage(5, x, y, 20);
               }
            }

            // The last argument equals Graphics.TOP | Graphics.HCENTER, and the value 20 in the
            // loop above equals Graphics.TOP | Graphics.LEFT.
            GMIDlet.drawImage(0, this.getWidth() >> 1, 4, 17);
            graphics.setColor(0);
            graphics.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
            // Moves the origin down by topOffset so that forms are painted below the title image.
            graphics.translate(-graphics.getTranslateX(), this.topOffset - graphics.getTranslateY());
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         }

         // The 3-pixel inset matches the form width of getWidth() - 6 used wherever forms are
         // created.
         graphics.translate(3 - graphics.getTranslateX(), 0);
         this.currentForm.paint(graphics);
      } else if (this.bannerData != null) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         // The banner is shown only between the banner load and the first form, while run sleeps
         // for two seconds.
         GMIDlet.drawImageData(this.bannerData, this.getWidth() >> 1, this.getHeight() >> 1, 3);
      }

      // Leaves the origin at 0,0 for whatever draws with this Graphics next.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   public final void showNotify() {
      // Only a running level is resumed; forms need nothing when the canvas returns.
      if (this.initStage == 1) {
         playfield.resume();
      }

      GMIDlet.onShow();
   }

   public final void hideNotify() {
      // If the canvas is hidden during play, the level is paused and the pause menu replaces it,
      // so the player returns to a menu and not to a running game.
      if (this.initStage == 1) {
         playfield.pause();
         this.showForm(this.pauseMenu);
         this.initStage = 2;
         this.repaint();
      }

      GMIDlet.onHide();
   }

   /**
    * The resource holds a short count followed by that many UTF strings, each added as an entry of
    * type 2. Any exception is swallowed and the current form stays on screen.
    */
   private final void loadScreen(String name) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + name));
         ItemList list = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset);
         list.anchor = Graphics.LEFT | Graphics.TOP;
         list.originX = 1;
         short count = stream.readShort();

         for(int index = 0; index < count; ++index) {
            list.addEntry(2, stream.readUTF());
         }

         stream.close();
         // The about screen ("ab") also gets a line with the MIDlet-Version attribute from the
         // application descriptor.
         if (name.equals("ab")) {
            list.addEntry(1, texts[37] + ": " + ((MIDlet)this.midlet).getAppProperty("MIDlet-Version"));
         }

         list.rightItem = ItemList.backItem;
         list.layout();
         this.showForm(list);
      } catch (Exception e) {
      }

   }

   /**
    * Record layout: options byte, player name, note, sound flag, tag, key byte, shift byte, the
    * levelData bytes scrambled and written last to first, then five pairs of score long and name
    * UTF, with a null name stored as "". The run method reads the fields in this same order, so
    * both must change together. I/O and record-store errors are swallowed, which leaves the
    * previous record in place.
    */
   public final void saveProgress() {
      try {
         RecordStore store = null;
         ByteArrayOutputStream bos = new ByteArrayOutputStream(150);
         DataOutputStream dos;
         (dos = new DataOutputStream(bos)).writeByte(GMIDlet.options);
         dos.writeUTF(this.playerName);
         dos.writeUTF(this.playerNote);
         dos.writeBoolean(this.soundEnabled);
         dos.writeUTF(this.playerTag);
         // save slots are stored scrambled with a random key and rotation
         int key = 1 + (Math.abs(this.random.nextInt() % 253));
         int shift = 1 + (Math.abs(this.random.nextInt() % 7));
         dos.writeByte((byte)key);
         dos.writeByte((byte)shift);

         for(int index = this.levelData.length - 1; index >= 0; --index) {
            dos.writeByte((byte)scramble(key, shift, this.levelData[index]));
            // key is truncated to a byte and shift cycles through 0 to 7 after each byte, which is
            // exactly what the reader in run does, so each position is unscrambled with the key
            // and shift it was scrambled with.
            ++key;
            key = (byte)key;
            shift = (shift + 1) % 8;
            shift = (byte)shift;
         }

         for(int index = 0; index < 5; ++index) {
            dos.writeLong(this.scores[index]);
            if (this.scoreNames[index] != null) {
               dos.writeUTF(this.scoreNames[index]);
            } else {
               dos.writeUTF("");
            }
         }

         bos.close();
         dos.close();
         byte[] dataArray = bos.toByteArray();

         try {
            // An empty store gets its first record added (id 1); otherwise record 1 is
            // overwritten.
            if ((store = RecordStore.openRecordStore("s", true)).getNumRecords() == 0) {
               store.addRecord(dataArray, 0, dataArray.length);
            } else {
               store.setRecord(1, dataArray, 0, dataArray.length);
            }
         } catch (RecordStoreException e) {
         } finally {
            try {
               if (store != null) {
                  store.closeRecordStore();
               }
            } catch (RecordStoreException e) {
            }

         }
      } catch (IOException e) {
      }
   }

   /**
    * Called when a level ends, with list as the result screen. A completed level in mode 1
    * advances levelCounter and keeps score, rank, turn and level state for saving. If more levels
    * remain, the left item is backItem, which handleCommand treats as "play next", and the right
    * item opens the slot form for saving. After the last level the right item returns to the main
    * menu.
    */
   public final void enterLevel(ItemList list, boolean completed, long score, int rank, int turn) {
      if (completed && mode == 1) {
         ++this.levelCounter;
         this.startTime = score;
         this.selectedRank = rank;
         this.selectedTurn = turn;
         System.arraycopy(playfield.levelState, 0, stateBytes, 0, stateBytes.length);
         if (this.levelCounter < this.levelCount) {
            list.leftItem = this.backItem;
            list.rightItem = this.slotsItem;
            list.listener = this;
         } else {
            list.rightItem = this.mainMenuLink;
            if (this.levelCount == 1) {
               list.leftItem = this.resumeItem;
               list.listener = this;
            }
         }
      } else {
         // A failed level, or any level outside mode 1, offers resume unless a saved level exists.
         if (!this.hasSavedLevel) {
            list.leftItem = this.resumeItem;
         }

         list.rightItem = this.mainMenuLink;
         list.listener = this;
      }

      this.initStage = 2;
      // The level is stopped and released before any form appears, so keyPressed never reaches it
      // again.
      playfield.stop();
      playfield = null;
      ItemList shown = list;
      if (mode == 1) {
         this.scoreTime = score;
         System.currentTimeMillis();
         int position;
         // A score enters the table only when the run is over: on failure, or when the last level
         // is completed. For example, with levelCount 3, completing the first level gives
         // levelCounter 1, which is below 3, so nothing is inserted.
         if ((!completed || completed && this.levelCounter >= this.levelCount) && (position = this.insertScore(this.scoreTime)) >= 0) {
            this.saveProgress();
            shown = this.buildScoreForm(position);
         }

         if (shown != list) {
            // When the score table is shown first, its left item is a type-5 item carrying the
            // result list, the same form as mainMenuLink, which leads on to that list.
            shown.leftItem = new ListItem(5, new Object[]{texts[0], list});
            shown.rightItem = null;
            shown.listener = this;
         }
      }

      this.showForm(shown);
      GMIDlet.playSound(completed ? 2 : 3);
   }

   public final void run() {
      long deadline = 0L;
      // Loading runs only once, guarded by initStage_.
      if (this.initStage_ == 0) {
         try {
            DataInputStream textStream;
            // The "/st" resource holds two string tables read one after the other: texts, then
            // labels.
            texts = GMIDlet.readStrings(textStream = new DataInputStream(this.getClass().getResourceAsStream("/st")));
            this.labels = GMIDlet.readStrings(textStream);
            textStream.close();

            try {
               DataInputStream bannerStream = new DataInputStream(this.getClass().getResourceAsStream("/br"));
               this.bannerData = GMIDlet.loadImage(bannerStream, -1);
               bannerStream.close();
               if (this.display.getCurrent() != this) {
                  this.display.setCurrent(this);
               } else {
                  this.repaint();
               }

               Thread.sleep(2000L);
               this.bannerData = null;
            } catch (Exception e) {
            }

            // The loading screen stays up for at least three seconds counted from here; any time
            // left over is slept off before the main menu appears.
            deadline = System.currentTimeMillis() + 3000L;
            ItemList.display = this;
            DataInputStream levelStream = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            // "/l" layout: slot count byte, image count short, images, level count byte, one
            // ignored byte, level name, then data read by GMIDlet.readLevelInfo. Image slots start
            // at -1.
            Sprite.imageSlots = new byte[levelStream.readByte()];

            for(int index = 0; index < Sprite.imageSlots.length; ++index) {
               Sprite.imageSlots[index] = -1;
            }

            short imageCount = levelStream.readShort();
            GMIDlet.initImages(Sprite.imageSlots.length + imageCount);
            Sprite.imageCount = imageCount;
            int imageIndex = 0;
            ++imageIndex;
            // Image 0 is loaded first because topOffset and the loading-screen logo depend on its
            // height.
            GMIDlet.loadImage(levelStream, 0);
            this.bannerData = null;
            this.topOffset = GMIDlet.imageHeight(0) + 2;
            ItemList loadingList;
            (loadingList = new ItemList(this.getWidth() - 6, this.getHeight())).topMargin = 0;
            ListItem logo = new ListItem(6, new byte[]{0, 17});
            loadingList.addItem(logo);
            // The margin splits the space left around the logo into thirds to space the logo and
            // the bar.
            logo.margin = (this.getHeight() - GMIDlet.imageHeight(0) - 8) / 3;
            this.loadingBar = new ListItem(7, new byte[]{0, 80, 8});
            this.loadingBar.margin = logo.margin;
            loadingList.addItem(this.loadingBar);
            loadingList.layout();
            if (this.display.getCurrent() != this) {
               this.display.setCurrent(this);
            }

            this.showForm(loadingList);

            try {
               Thread.sleep(200L);
            } catch (InterruptedException e) {
            }

            // Spreads 60 progress units over the remaining images, e.g. 7 images gives step 10 and
            // the bar reaches 60 after the sixth load.
            int step = 60 / (Sprite.imageCount - 1);

            while(imageIndex < Sprite.imageCount) {
               GMIDlet.loadImage(levelStream, imageIndex++);
               ((byte[])this.loadingBar.data)[0] += step;
               this.repaint();

               try {
                  Thread.sleep(200L);
               } catch (InterruptedException e) {
               }
            }

            this.levelCount = levelStream.readByte();
            levelStream.readByte();
            levelName = levelStream.readUTF();
            GameLevel.setScreenSize(this.getWidth(), this.getHeight(), this.isDoubleBuffered(), this.levelCount);
            recordSize = 23;
            // Five save slots of recordSize bytes each, so 115 bytes in total.
            this.levelData = new byte[5 * recordSize];
            GMIDlet.readLevelInfo(levelStream);
            levelStream.close();
            DataInputStream spriteStream;
            short spriteCount;
            // "/spr" holds a short count, then each sprite reads its own data from the stream, and
            // its array position is stored in it.
            Sprite.sprites = new Sprite[spriteCount = (spriteStream = new DataInputStream(this.getClass().getResourceAsStream("/spr"))).readShort()];

            for(int index = 0; index < spriteCount; ++index) {
               Sprite sprite = new Sprite();
               sprite.load(spriteStream);
               sprite.index = index;
               Sprite.sprites[index] = sprite;
            }

            spriteStream.close();
            ItemList.display = this;
         } catch (IOException e) {
         }

         ((byte[])this.loadingBar.data)[0] = 90;
         Runtime.getRuntime().freeMemory();
         DataInputStream stream = null;
         RecordStore record = null;
         boolean failed = false;

         // Any failure, such as a missing store or record, deletes the store. stream then stays
         // null, so the reads below throw and the catch resets the score table.
         try {
            record = RecordStore.openRecordStore("s", false);
            stream = new DataInputStream(new ByteArrayInputStream(record.getRecord(1)));
         } catch (Exception e) {
            failed = true;
         } finally {
            if (record != null) {
               try {
                  record.closeRecordStore();
               } catch (RecordStoreException e) {
               }
            }

            if (failed) {
               try {
                  RecordStore.deleteRecordStore("s");
               } catch (RecordStoreException e) {
               }
            }

         }

         this.scores = new long[5];
         this.scoreNames = new String[5];

         try {
            // The fields are read in the order saveProgress writes them; levelData is unscrambled
            // from its last byte back to its first with the same key and shift sequence.
            GMIDlet.options = stream.readByte();
            this.playerName = stream.readUTF();
            this.playerNote = stream.readUTF();
            this.soundEnabled = stream.readBoolean();
            this.playerTag = stream.readUTF();
            byte key = stream.readByte();
            byte shift = stream.readByte();

            for(int index = this.levelData.length - 1; index >= 0; --index) {
               this.levelData[index] = (byte)unscramble(key, shift, stream.readByte());
               ++key;
               shift = (byte)((shift + 1) % 8);
            }

            for(int index = 0; index < 5; ++index) {
               this.scores[index] = stream.readLong();
               this.scoreNames[index] = stream.readUTF();
            }
         } catch (Exception e) {
            // Only the score table is reset on failure; fields that were read before the failure
            // keep their read values.
            for(int index = 0; index < 5; ++index) {
               this.scores[index] = 0L;
               this.scoreNames[index] = null;
            }
         } finally {
            if (stream != null) {
               try {
                  stream.close();
               } catch (IOException e) {
               }
            }

         }

         ((byte[])this.loadingBar.data)[0] = 95;
         this.repaint();
         // The menus are built only here, because their item labels come from texts.
         this.mainMenu = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset);
         this.mainMenu.animating = true;
         this.startItem = new ListItem(0, texts[4]);
         this.playItem = new ListItem(0, texts[4]);
         this.continueItem = new ListItem(0, texts[31]);
         this.slotsItem = new ListItem(0, texts[32]);
         this.scoresItem = new ListItem(0, texts[39]);
         this.recordsItem = new ListItem(0, texts[40]);
         this.settingsItem = new ListItem(0, texts[3]);
         this.helpItem = new ListItem(0, texts[7]);
         this.aboutItem = new ListItem(0, texts[8]);
         this.exitItem = new ListItem(0, texts[1]);
         new ListItem(0, texts[45]);
         new ListItem(0, texts[43]);
         this.mainMenu.addItem(this.playItem);
         this.mainMenu.addItem(this.continueItem);
         this.mainMenu.addItem(this.scoresItem);
         this.mainMenu.addItem(this.settingsItem);
         this.mainMenu.addItem(this.helpItem);
         this.mainMenu.addItem(this.aboutItem);
         this.mainMenu.addItem(this.exitItem);
         this.mainMenu.layout();
         this.mainMenu.listener = this;
         this.closeItem = new ListItem(0, texts[28]);
         this.backItem = new ListItem(0, texts[6]);
         this.mainMenuLink = new ListItem(5, new Object[]{texts[2], this.mainMenu});
         new ListItem(5, new Object[]{texts[15], this.mainMenu});
         this.resumeItem = new ListItem(0, texts[5]);
         this.mainMenuItem = new ListItem(0, texts[14]);
         this.pauseMenu = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset);
         this.pauseMenu.animating = true;
         this.pauseMenu.addItem(this.resumeItem);
         this.pauseMenu.addItem(this.settingsItem);
         this.pauseMenu.addItem(this.helpItem);
         this.pauseMenu.addItem(this.mainMenuItem);
         this.pauseMenu.rightItem = this.closeItem;
         this.pauseMenu.animating = true;
         this.pauseMenu.layout();
         this.pauseMenu.listener = this;
         ((byte[])this.loadingBar.data)[0] = 97;
         this.repaint();
         // All four toggles share one label pair; selectedIndex 0 (texts[25]) means the option bit
         // is set, as the settings code below maps it.
         String[] onOff = new String[]{texts[25], texts[26]};
         this.soundToggle = new ListItem(0, onOff);
         this.vibrationToggle = new ListItem(0, onOff);
         this.flashToggle = new ListItem(0, onOff);
         this.musicToggle = new ListItem(0, onOff);
         ((byte[])this.loadingBar.data)[0] = 100;
         this.repaint();
         long remaining;
         if ((remaining = deadline - System.currentTimeMillis()) > 0L) {
            try {
               Thread.sleep(remaining);
            } catch (InterruptedException e) {
            }
         }

         // Switching to stage 2 paints the forms over the tiled background from now on.
         this.initStage = 2;
         this.showForm(this.mainMenu);
         GMIDlet.onLoaded();
      }

   }

   public static final String formatTime(long value) {
      return Long.toString(value);
   }

   /**
    * Key code -6 during play pauses the level and opens the pause menu; other keys go to the
    * level. Outside play, every key goes to the current form.
    */
   public final void keyPressed(int keyCode) {
      if (this.initStage == 1) {
         if (keyCode == -6) {
            playfield.pause();
            this.pauseMenu.layout();
            this.showForm(this.pauseMenu);
            this.initStage = 2;
            Thread.yield();
         } else {
            playfield.onKeyPressed(keyCode);
         }
      } else if (this.currentForm != null) {
         this.currentForm.onKey(keyCode);
      }
   }

   public final void keyReleased(int keyCode) {
      if (this.initStage == 1) {
         playfield.onKeyReleased(keyCode);
      }

   }

   /**
    * Dispatches on the identity of the chosen item. startItem, backItem, resumeItem and levelItem
    * all start a level; the other items open screens, change options or read and write save slots.
    */
   public final void handleCommand(ListItem item, ItemList list) {
      if (item == null) {
         return;
      }

      ItemList form;
      // The main menu's play entry behaves exactly like startItem.
      if (item == this.playItem) {
         this.handleCommand(this.startItem, list);
      } else if (item != this.startItem && item != this.backItem && item != this.resumeItem && item != this.levelItem) {
         if (item == this.closeItem) {
            this.showForm((ItemList)null);
         } else if (item == this.aboutItem) {
            this.loadScreen("ab");
         } else if (item == this.helpItem) {
            this.loadScreen("he");
         } else if (item == this.recordsItem) {
            (form = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset)).addEntry(2, texts[49]);
            if (this.retryItem == null) {
               this.retryItem = new ListItem(0, texts[35]);
            }

            form.leftItem = this.retryItem;
            form.rightItem = new ListItem(5, new Object[]{texts[36], list});
            form.listener = this;
            form.layout();
            this.showForm(form);
         } else if (item == this.retryItem) {
            this.scores = new long[5];
            this.scoreNames = new String[5];
            this.scoreTime = 0L;
            this.saveProgress();
            (form = this.buildScoreForm(-1)).leftItem = list.parentList.leftItem;
            form.rightItem = null;
            this.showForm(form);
         }
      } else {
         // Progress resets on a fresh start, on levelItem, or whenever the game has a single
         // level. Otherwise back and resume continue from levelCounter; e.g. after completing
         // level 0 of 3, backItem loads resource "/1".
         if (item == this.startItem || item == this.levelItem || this.levelCount == 1) {
            this.levelCounter = 0;
            this.selectedRank = -1;
            stateBytes = new byte[3];
            this.startTime = 0L;
         }

         // levelItem, or resume while already restoring, keeps mode 2 and takes the level name
         // from the item data; everything else returns to mode 1.
         if (item != this.levelItem && (item != this.resumeItem || !restoring)) {
            restoring = false;
            mode = 1;
         } else {
            restoring = true;
            levelName = (String)item.data;
            mode = 2;
         }

         // The play clock restarts on a new game, or on a resume while levelCounter is still 0.
         if (item == this.startItem || item == this.resumeItem && this.levelCounter == 0) {
            playTime = System.currentTimeMillis();
         }

         if (playfield != null) {
            playfield.stop();
            playfield = null;
         }

         playfield = new GameLevel(this);
         // The shared loadingBar is reused inside the loading menu shown while the level starts.
         this.showForm(this.buildMenu(this.loadingBar));
         // Makes sure the pause menu offers resume at position 1; a restoring start with a saved
         // level removes it again.
         if (!this.pauseMenu.items.contains(this.resumeItem)) {
            this.pauseMenu.items.insertElementAt(this.resumeItem, 1);
            this.resumeItem.parentList = this.pauseMenu;
            this.pauseMenu.selectedIndex = 0;
            this.pauseMenu.layout();
         }

         DataInputStream stream;
         if (restoring) {
            if (this.hasSavedLevel) {
               this.pauseMenu.items.removeElement(this.resumeItem);
               this.pauseMenu.selectedIndex = 0;
               this.pauseMenu.layout();
            }

            // Level source: savedBytes if present, else record 2 of the "Level" store (null when
            // that fails), else the resource for levelCounter.
            if (this.savedBytes != null) {
               stream = new DataInputStream(new ByteArrayInputStream(this.savedBytes));
            } else {
               stream = openLevelStream();
            }
         } else {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/" + this.levelCounter));
         }

         this.savedBytes = null;
         playfield.start(stream, levelName, this.levelCounter);
      }

      // The records entry is offered on the score screen only when there is at least one score.
      if (item == this.scoresItem) {
         (form = this.buildScoreForm(-1)).leftItem = new ListItem(5, new Object[]{texts[0], this.mainMenu});
         if (this.scores[0] == 0L) {
            form.rightItem = null;
         } else {
            form.rightItem = this.recordsItem;
         }

         this.showForm(form);
      }

      if (item == this.exitItem) {
         this.midlet.exit();
      } else if (item == this.mainMenuItem) {
         playfield.stop();
         playfield = null;
         this.showForm(this.mainMenu);
      } else if (item == this.settingsItem) {
         (form = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset)).animating = true;
         form.addEntry(1, texts[53]);
         this.musicToggle.selectedIndex = GMIDlet.isOptionSet(16) ? 0 : 1;
         form.addItem(this.musicToggle);
         form.addEntry(1, texts[22]);
         this.soundToggle.selectedIndex = GMIDlet.isOptionSet(1) ? 0 : 1;
         form.addItem(this.soundToggle);
         form.addEntry(1, texts[23]);
         this.vibrationToggle.selectedIndex = GMIDlet.isOptionSet(4) ? 0 : 1;
         form.addItem(this.vibrationToggle);
         this.flashToggle.selectedIndex = GMIDlet.isOptionSet(8) ? 0 : 1;
         form.addEntry(1, texts[24]);
         form.addItem(this.flashToggle);
         this.clearScoresItem = new ListItem(0, texts[15]);
         form.rightItem = this.clearScoresItem;
         form.listener = this;
         form.layout();
         this.showForm(form);
      } else if (item == this.soundToggle) {
         // Toggles change the option bit at once; it becomes persistent on the next saveProgress,
         // for example through clearScoresItem.
         GMIDlet.setOption(1, this.soundToggle.selectedIndex == 0);
      } else if (item == this.vibrationToggle) {
         GMIDlet.setOption(4, this.vibrationToggle.selectedIndex == 0);
      } else if (item == this.flashToggle) {
         GMIDlet.setOption(8, this.flashToggle.selectedIndex == 0);
      } else if (item == this.musicToggle) {
         GMIDlet.setOption(16, this.musicToggle.selectedIndex == 0);
      } else if (item == this.clearScoresItem) {
         // This saves progress, which includes the current option bits, and returns to the form
         // that opened the settings.
         this.clearScoresItem = null;
         this.saveProgress();
         this.showForm(list.parentList);
      } else if (item == this.continueItem) {
         // The same slot list serves loading (continueForm) and saving (slotForm); the list
         // identity tells the two apart below.
         this.continueForm = this.buildRecordForm(true);
         this.showForm(this.continueForm);
      } else if (item == this.slotsItem) {
         this.slotForm = this.buildRecordForm(false);
         this.showForm(this.slotForm);
      } else {
         if (this.continueForm != null && list == this.continueForm) {
            if (item == null) {
               return;
            }

            // Each slot is a recordSize window of levelData. For example, slot 2 starts at byte
            // 46.
            DataInputStream slotStream = new DataInputStream(new ByteArrayInputStream(this.levelData, list.selectedIndex * recordSize, recordSize));

            try {
               // Fields are read in the order the save branch below writes them, then the level
               // starts through backItem so the loaded counter is kept.
               mode = slotStream.readByte();
               if (mode != 1) {
                  restoring = true;
               }

               this.startTime = slotStream.readLong();
               this.levelCounter = slotStream.readByte();
               this.selectedRank = slotStream.readByte();
               this.selectedTurn = slotStream.readByte();

               for(int index = 0; index < stateBytes.length; ++index) {
                  stateBytes[index] = slotStream.readByte();
               }

               playTime = slotStream.readLong();
            } catch (IOException e) {
            }

            this.handleCommand(this.backItem, list);
         } else if (this.slotForm != null && list == this.slotForm && item != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            try {
               dos.writeByte(mode);
               dos.writeLong(this.startTime);
               dos.writeByte(this.levelCounter);
               dos.writeByte(this.selectedRank);
               dos.writeByte(this.selectedTurn);

               for(int index = 0; index < stateBytes.length; ++index) {
                  dos.writeByte(stateBytes[index]);
               }

               dos.writeLong(playTime);
               dos.close();
               // The serialized slot fills its recordSize bytes of levelData.
               System.arraycopy(bos.toByteArray(), 0, this.levelData, list.selectedIndex * recordSize, recordSize);
            } catch (IOException e) {
            }

            this.saveProgress();
            list.parentList.rightItem = this.mainMenuLink;
            this.showForm(list.parentList);
         }
      }

   }

   /**
    * Builds the loading screen with a title and a progress bar reset to 0. When no bar is passed,
    * a new one with four data bytes is created and the list is animated.
    */
   private final ItemList buildMenu(ListItem bar) {
      ItemList menu = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset);
      ListItem title = new ListItem(1, texts[10]);
      menu.addItem(title);
      if (bar == null) {
         bar = new ListItem(7, new byte[]{0, 80, 8, 10});
         menu.animating = true;
      }

      // Splits the free height into thirds, e.g. height 160, top margin 10, title height 20 and
      // bar height 10 with zero margins gives (160-10-20-10)/3 = 40.
      title.margin = (menu.height - menu.topMargin - title.margin - title.getHeight() - bar.margin - bar.getHeight()) / 3;
      bar.margin = title.margin;
      menu.addItem(bar);
      ((byte[])bar.data)[0] = 0;
      menu.listener = this;
      menu.layout();
      return menu;
   }

   /**
    * Negative device codes and digit keys share results, e.g. -4 and '6' both give 2, and -5, -10
    * and '5' give 9; unlisted keys give 0.
    */
   public final int mapKeyCode(int keyCode) {
      switch (keyCode) {
         case -10:
         case -5:
         case '5':
            return 9;
         case -4:
         case '6':
            return 2;
         case -3:
         case '4':
            return 1;
         case -2:
         case '8':
            return 8;
         case -1:
         case '2':
            return 7;
         case '#':
         case '*':
            return 3;
         default:
            return 0;
      }
   }

   /**
    * The new form's parentList is set to the previous form, and the previous form's own parent
    * link is cleared first, so only one step back is kept. A form gets the full-screen sprite
    * clip; null hands the screen back to the level with its viewport clip and resumes it through
    * showNotify.
    */
   public final void showForm(ItemList form) {
      if (this.currentForm != null) {
         if (this.currentForm.parentList != null) {
            this.currentForm.parentList = null;
         }
      }

      if (this.lastForm == form) {
         this.lastForm = null;
      }

      if (form != null) {
         form.parentList = this.currentForm;
         // Sound 0 plays each time the main menu is shown.
         if (form == this.mainMenu) {
            GMIDlet.playSound(0);
         }

         this.currentForm = form;
         this.currentForm.updateLabels();
         Sprite.clipX = 0;
         Sprite.clipY = 0;
         Sprite.clipWidth = this.getWidth();
         Sprite.clipHeight = this.getHeight();
         if (form != this.continueForm) {
            this.continueForm = null;
         } else if (form != this.slotForm) {
            this.slotForm = null;
         }

         this.repaint();
      } else {
         // no form: hand the screen back to the running level
         GMIDlet.playSound(1);
         ItemList.scrollThread = null;
         this.initStage = 1;
         Sprite.clipX = GameLevel.viewX;
         Sprite.clipY = GameLevel.viewY;
         Sprite.clipWidth = GameLevel.screenWidth;
         Sprite.clipHeight = GameLevel.screenHeight;
         this.showNotify();
      }

   }

   /**
    * Returns -1 for a non-positive score, or for one not above the fifth entry when the table is
    * full. Otherwise it walks down the table carrying the displaced score and name. Example:
    * [50,30,20,0,0] with 25 becomes [50,30,25,20,0] and returns 2, the first index where a swap
    * happened. A tie stays below the equal entry because the comparison is strict.
    */
   public final int insertScore(long score) {
      if (score <= 0L || score <= this.scores[4] && this.scores[4] != 0L) {
         return -1;
      } else {
         int position = Integer.MAX_VALUE;
         String name = this.playerName;

         for(int index = 0; index < 5; ++index) {
            if (score > this.scores[index]) {
               long previousScore = this.scores[index];
               this.scores[index] = score;
               score = previousScore;
               String previousName = this.scoreNames[index];
               this.scoreNames[index] = name;
               name = previousName;
               position = Math.min(index, position);
            }
         }

         if (position == Integer.MAX_VALUE) {
            position = -1;
         }

         return position;
      }
   }

   /**
    * highlight -1 means view only. Rows stop at the first zero score. The just-inserted row gets
    * its own color; in view-only mode, rows whose name equals a non-empty playerName are marked
    * instead.
    */
   public final ItemList buildScoreForm(int highlight) {
      boolean viewOnly = highlight == -1;
      ItemList form = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset);
      if (this.scores[0] == 0L) {
         form.addEntry(1, texts[46]);
      } else {
         for(int index = 0; index < 5 && this.scores[index] != 0L; ++index) {
            String name = this.scoreNames[index];
            int color = 13882323;
            if (index == highlight) {
               color = viewOnly ? 16765441 : 16777215;
            } else if (viewOnly && this.playerName.length() > 0 && this.playerName.equals(this.scoreNames[index])) {
               color = 16765441;
            }

            // Each row reads "rank: name score", e.g. "1: ANN 120", and is wrapped to the form
            // width as one or more entries.
            String[] lines = ItemList.wrapText((index + 1) + ": " + (name != null ? name : "") + " " + formatTime(this.scores[index]), form.width, form.font);

            for(int line = 0; line < lines.length; ++line) {
               form.addEntry(1, lines[line]).color = color;
            }
         }
      }

      form.rightItem = ItemList.backItem;
      form.layout();
      form.listener = this;
      return form;
   }

   /**
    * Lists the five slots. Each 23-byte slot is read as a mode byte, a long time, a level byte,
    * then 13 skipped bytes. A time of 0 marks an empty slot.
    */
   public final ItemList buildRecordForm(boolean loading) {
      ItemList form;
      (form = new ItemList(this.getWidth() - 6, this.getHeight() - this.topOffset)).animating = true;
      int slot = 0;
      DataInputStream stream = new DataInputStream(new ByteArrayInputStream(this.levelData));

      try {
         for(; slot < 5; ++slot) {
            stream.skipBytes(1);
            long score;
            if ((score = stream.readLong()) == 0L) {
               stream.skipBytes(1);
               // Empty slots are type-1 items in the loading list but type 0 in the saving list.
               form.addItem(new ListItem(loading ? 1 : 0, slot + ": " + texts[33]));
            } else {
               // The label for a used slot reads, e.g., "0: l2 5000" for slot 0 at level 2 with
               // time 5000.
               form.addItem(new ListItem(0, slot + ": l" + stream.readByte() + " " + score));
            }

            stream.skipBytes(recordSize - 10);
         }
      } catch (IOException e) {
      }

      form.rightItem = ItemList.backItem;
      form.layout();
      form.listener = this;
      return form;
   }

   public static final int scramble(int key, int shift, int value) {
      int mixed = value ^ key;
      // XORs with key, then rotates the low 8 bits right by shift, e.g. value 1, key 3, shift 1
      // gives 2 rotated to 1. A shift of 0 leaves the XOR result unchanged.
      return 255 & ((255 & mixed) >> shift | mixed << 8 - shift);
   }

   public static final int unscramble(int key, int shift, int value) {
      // Rotates left by shift and XORs with key, undoing scramble, e.g. 1 with key 3 and shift 1
      // gives 2 and then 1. The caller keeps the low byte.
      int rotated = 255 & ((255 & value) >> 8 - shift | value << shift);
      return rotated ^ key;
   }

   /**
    * Returns record 2 of the "Level" store as a stream, or null on any failure. getRecord returns
    * a copy of the bytes, so closing the store does not affect the stream.
    */
   public static final DataInputStream openLevelStream() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("Level", false);
         return new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
      } catch (Exception e) {
         return null;
      } finally {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
         }

      }
   }
}
