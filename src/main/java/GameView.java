/*
 * Runs a Nokia full-screen game canvas that loads resources on its own thread, drives menu
 * screens, and hands drawing and keys to a GameEngine while a level is played. run fills the
 * texts, sprites, menus and stored data, and handleAction compares against items that run builds,
 * so run must finish first. gameMode chooses the path: in mode 1 paint and keys go to gameEngine,
 * otherwise to activeScreen. The parent link set by setScreen gives activeScreen its way back.
 * Settings, five save slots and a five-entry high-score table share one record in store "s",
 * written by saveData and read back in run.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameView extends FullCanvas implements Runnable
{
    /**
     * Strings read from "/st" in run; labels throughout are picked by fixed indexes into this
     * array, so it must be loaded before any menu is built.
     */
    public static String[] texts;
    public final GMIDlet midlet;
    public static GameEngine gameEngine;
    public final Display display;
    public Item newGameItem;
    public Item continueItem;
    public Item optionsItem;
    public Item exitItem;
    public Item backItem;
    public Item helpItem;
    public Item aboutItem;
    public Item scoresItem;
    public Item quitItem;
    public Item mainMenuItem;
    public Item levelsItem;
    public Item homeItem;
    private Item loadItem;
    private Item saveItem;
    private Item highScoresItem;
    private Item secondSpareItem;
    private ItemList previousScreen;
    private Item newGameMenuItem;
    private Item retryItem;
    private Item soundItem;
    private Item lightsItem;
    private Item vibrationItem;
    private Item storyItem;
    private Item restartItem;
    private Item confirmClearItem;
    private Item spareItem;
    public Item progressItem;
    /**
     * Five save slots of slotSize bytes each, held in memory and written to the record store
     * scrambled by saveData.
     */
    private byte[] saveSlots;
    public ItemList mainScreen;
    public ItemList menuScreen;
    private ItemList activeScreen;
    /**
     * -1 while loading (plain black background), 1 while a level runs and gameEngine owns painting
     * and keys, 2 for any menu screen.
     */
    private int gameMode = -1;
    private ItemList loadScreen;
    private ItemList saveScreen;
    /**
     * Height reserved above menu content for the title sprite; run resets it to sprite 0's height
     * plus 2, and screens built after that size themselves with it.
     */
    public int topOffset = 20;
    private final int progressSteps = 60;
    /**
     * Index of the campaign level to start; it names the resource "/<index>" read in handleAction
     * and is compared with levelCount to detect the last level.
     */
    public int goToLevel;
    /**
     * -1 marks a fresh game; handleAction resets it there, and levelEnded carries the value over
     * between levels.
     */
    public int playerLives;
    public int playerHealth;
    public long totalScore;
    /**
     * Raw sprite data drawn centred on black by paint while no screen is active, during the logo
     * and early loading.
     */
    private short[] splashImage;
    private int initState;
    private String playerName;
    private String playerCode;
    private boolean flagEditor;
    private final Random random;
    private final int screenMargin = 30;
    public String[] storyTexts;
    public char[] checkChars;
    /**
     * Bytes per save slot, set to 23 in run: type byte, score long, level, lives and health bytes,
     * three ammo bytes and a start-time long.
     */
    private static int slotSize;
    public static long gameStartTime;
    public static long freeMemory;
    /**
     * Set while a custom level is played; handleAction uses it to decide whether backItem restarts
     * a custom or a campaign level.
     */
    public static boolean customLevel;
    public static String levelTitle;
    /**
     * 1 for the campaign, 2 for a custom level; only type 1 advances levels and enters high
     * scores.
     */
    public static int gameType = 1;
    private static final String[] platformKeys = {
        "microedition.configuration", "microedition.profiles", "microedition.PLATFORM",
        "microedition.locale", "microedition.encoding"};
    public String playerInfo;
    private volatile boolean running;
    private volatile boolean stopping;
    /**
     * Level bytes used once by the next game start instead of the "Level" record, then cleared.
     */
    private byte[] customLevelData;
    /**
     * When set, result screens of lost or custom games get no back item, and the pause menu loses
     * its restart entry for custom levels.
     */
    private boolean hideRestart;
    private ItemList cachedScreen;
    /**
     * Filled from gameEngine.slotAmmo when a campaign level is finished and stored in each
     * save slot.
     */
    public static byte[] slotAmmo = new byte[3];
    private int counter;
    public int levelCount;
    /**
     * Five scores, highest first, with 0 for an empty entry; highScoreNames holds the matching
     * names, null when unset.
     */
    private long[] highScores;
    private String[] highScoreNames;
    /**
     * Score of the game just ended, checked against the table by levelEnded; cleared when the
     * scores are wiped.
     */
    private long lastScore;
    private long startedTime;
    private final StringBuffer firstBuffer;
    private final StringBuffer secondBuffer;

    /**
     * Only sets defaults; texts, screens, items and save storage stay null until run executes, and
     * the clock-seeded random source supplies the save scrambling key.
     */
    public GameView(GMIDlet midlet) {
        playerLives = -1;
        initState = 0;
        checkChars = new char[]{'H', 'L', 'A', 'i', '`', 'q', '(', 'O', 'd', 'w', '(', 'P', 'W', 'I'};
        playerInfo = "";
        running = false;
        stopping = false;
        counter = 0;
        levelCount = 1;
        firstBuffer = new StringBuffer(10);
        secondBuffer = new StringBuffer(10);
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        playerCode = "";
        playerName = "";
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Publishes the Graphics and its Nokia DirectGraphics in GMIDlet statics so the sprite helpers
     * draw into this frame, then clears any leftover translation and clip.
     */
    public final void paint(Graphics graphics) {
        GMIDlet.graphics = graphics;
        GMIDlet.directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, getWidth(), getHeight());
        if (gameMode == 1) {
            gameEngine.paint(graphics);
        } else if (activeScreen != null) {
            // Menu screens outside loading get the tiled background, centred title sprite and a
            // border, and their content is moved down by topOffset; the loading screen gets only
            // black.
            if (gameMode != -1) {
                // tile the background sprite over the whole screen
                int off = GMIDlet.getSpriteWidth(5);
                // The bounds run one sprite past the edges so a partial tile still covers the
                // right and bottom. Example: width 176 and tile width 16 draw columns at 0, 16 and
                // so on up to 176.
                for (int x = 0; x < getWidth() + off; x += off) {
                    for (int y = 0; y < getHeight() + off; y += off) {
                        GMIDlet.drawSprite(5, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
                GMIDlet.drawSprite(0, getWidth() >> 1, 4, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                graphics.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                graphics.translate(-graphics.getTranslateX(), topOffset - graphics.getTranslateY());
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            // A 3-pixel left inset matches screens built with width getWidth() - 6, leaving 3
            // pixels on each side.
            graphics.translate(3 - graphics.getTranslateX(), 0);
            activeScreen.draw(graphics);
        } else if (splashImage != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawSpriteImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Translation is reset so the next drawing starts from the origin.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    public final void showNotify() {
        if (gameMode == 1) {
            gameEngine.resumeGame();
        }
        GMIDlet.resumeSound();
    }

    /**
     * An interruption during play pauses the engine and leaves the pause menu up in mode 2, so the
     * following showNotify does not resume the game by itself.
     */
    public final void hideNotify() {
        if (gameMode == 1) {
            gameEngine.pause();
            setScreen(menuScreen);
            gameMode = 2;
            repaint();
        }
        GMIDlet.stopSound();
    }

    /**
     * The resource holds a short count followed by that many UTF strings, each becoming one text
     * item; any read failure is swallowed before setScreen, so the current screen stays.
     */
    private final void showTextFile(String filename) {
        try {
            DataInputStream input = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(filename).toString()));
            ItemList screen = new ItemList(getWidth() - 6, getHeight() - topOffset);
            screen.anchor = Graphics.LEFT | Graphics.TOP;
            screen.originX = 1;
            short itemCount = input.readShort();
            for (int i = 0; i < itemCount; i++) {
                screen.createItem(2, input.readUTF());
            }
            input.close();
            // The about text gets an extra line with the version from the MIDlet-Version property.
            if (filename.equals("ab")) {
                screen.createItem(1, new StringBuffer().append(texts[37]).append(": ")
                        .append(midlet.getAppProperty("MIDlet-Version")).toString());
            }
            screen.rightItem = ItemList.backItem;
            screen.layoutItems();
            setScreen(screen);
        } catch (Exception ex) {}
    }

    /**
     * Record layout: settings byte, player name, code, flag and info strings, the key and shift
     * bytes, every slot byte scrambled in reverse order, then five pairs of score long and name
     * string. run reads the same fields in the same order, so both must change together.
     */
    public final void saveData() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(150);
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeByte(GMIDlet.settings);
            output.writeUTF(playerName);
            output.writeUTF(playerCode);
            output.writeBoolean(flagEditor);
            output.writeUTF(playerInfo);
            // the slot data is stored scrambled with a random key and shift
            int key = 1 + Math.abs(random.nextInt() % 253);
            // key lands in 1..253 because the remainder is at most 252 in magnitude; shift lands
            // in 1..7.
            int shift = 1 + Math.abs(random.nextInt() % 7);
            output.writeByte(key);
            output.writeByte(shift);
            for (int i = saveSlots.length - 1; i >= 0; i--) {
                output.writeByte((byte) encodeByte(key, shift, saveSlots[i]));
                // key wraps as a byte and shift cycles through 0..7; the loader steps a byte key
                // and the same shift, so each byte is decoded with the pair it was encoded with.
                // Example: key 127 becomes -128 for the next byte.
                key = (byte) (key + 1);
                shift = (byte) ((shift + 1) % 8);
            }
            for (int i = 0; i < 5; i++) {
                output.writeLong(highScores[i]);
                // A null name is written as an empty string, so after a reload that entry holds ""
                // rather than null.
                if (highScoreNames[i] != null) {
                    output.writeUTF(highScoreNames[i]);
                } else {
                    output.writeUTF("");
                }
            }
            byteStream.close();
            output.close();
            byte[] data = byteStream.toByteArray();
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("s", true);
                // The first add creates record 1; later saves overwrite that same record. Record
                // store and I/O errors are dropped silently.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (RecordStoreException exception) {
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {}
            }
        } catch (IOException ex) {}
    }

    /**
     * Called with the result screen when a level ends: decides which softkeys it gets, drops the
     * engine, and for campaign games may put the high-score list in front of it before showing it.
     */
    public final void levelEnded(ItemList resultScreen, boolean finished, long score, int lives, int health) {
        // A finished campaign level moves to the next index and carries score, lives, health and
        // ammo into it.
        if (finished && gameType == 1) {
            goToLevel++;
            totalScore = score;
            playerLives = lives;
            playerHealth = health;
            System.arraycopy(gameEngine.slotAmmo, 0, slotAmmo, 0, slotAmmo.length);
            // More levels remain, so continue and save are offered. Example: with levelCount 5,
            // goToLevel now 3 gives continue, while 5 means the last level was finished.
            if (goToLevel < levelCount) {
                resultScreen.leftItem = continueItem;
                resultScreen.rightItem = saveItem;
                resultScreen.listener = this;
            } else {
                resultScreen.rightItem = mainMenuItem;
                if (levelCount == 1) {
                    resultScreen.leftItem = backItem;
                    resultScreen.listener = this;
                }
            }
        } else {
            // Lost or custom games: back restarts the level through handleAction unless
            // hideRestart is set.
            if (!hideRestart) {
                resultScreen.leftItem = backItem;
            }
            resultScreen.rightItem = mainMenuItem;
            resultScreen.listener = this;
        }
        gameMode = 2;
        gameEngine.destroy();
        gameEngine = null;
        ItemList screen = resultScreen;
        if (gameType == 1) {
            lastScore = score;
            startedTime = System.currentTimeMillis();
            int rank;
            // A score is entered when the game is lost or the last campaign level is finished. A
            // score that makes the table is saved at once, and the scores list is shown first with
            // a left item leading back to the results.
            if ((!finished || finished && goToLevel >= levelCount) && (rank = insertScore(lastScore)) >= 0) {
                saveData();
                screen = buildScoresMenu(rank);
            }
            // When the scores list took over, its left item pairs texts[0] with the result screen,
            // and the result screen is remembered in previousScreen.
            if (screen != resultScreen) {
                screen.leftItem = new Item(5, new Object[]{texts[0], resultScreen});
                screen.rightItem = null;
                screen.listener = this;
                previousScreen = resultScreen;
            }
        }
        setScreen(screen);
        // Sound 2 plays for a finished level, 3 otherwise.
        GMIDlet.playSound(finished ? 2 : 3);
    }

    /**
     * Loads everything in a fixed order while moving a progress bar, then shows the main menu. A
     * logo from "/br" stays for two seconds, and the main menu appears no sooner than three
     * seconds after the logo is gone.
     */
    public final void run() {
        running = false;
        long timeout = 0L;
        if (initState == 0) {
            try {
                DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/st"));
                texts = GMIDlet.readStringArray(inputStream);
                storyTexts = GMIDlet.readStringArray(inputStream);
                inputStream.close();
                try {
                    // The logo is optional: any failure here skips it and loading goes on.
                    DataInputStream logoStream = new DataInputStream(getClass().getResourceAsStream("/br"));
                    splashImage = GMIDlet.readSprite(logoStream, -1);
                    logoStream.close();
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    } else {
                        repaint();
                    }
                    Thread.sleep(2000L);
                    splashImage = null;
                } catch (Exception ex) {}
                // Deadline waited for near the end, so the loading screen shows for at least three
                // seconds.
                timeout = System.currentTimeMillis() + 3000L;
                ItemList.display = display;
                ItemList.view = this;
                DataInputStream splashStream = new DataInputStream(getClass().getResourceAsStream("/sp"));
                splashImage = GMIDlet.readSprite(splashStream, -1);
                splashStream.close();
                DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/l"));
                // Layout of "/l": a byte count of resource ids (all starting at -1), a short
                // sprite count, the sprites, then levelCount, one ignored byte, the title and the
                // sound data. Reads must keep this order.
                Sprite.resourceIds = new byte[levelStream.readByte()];
                // Every resource id starts unset as -1.
                for (int i = 0; i < Sprite.resourceIds.length; i++) {
                    Sprite.resourceIds[i] = -1;
                }
                short spriteCount = levelStream.readShort();
                // Sprite indexes 0 to spriteCount - 1 are filled from the stream; resourceOffset
                // marks the first index after them.
                GMIDlet.initSprites(Sprite.resourceIds.length + spriteCount);
                Sprite.resourceOffset = spriteCount;
                int loaded = 0;
                GMIDlet.readSprite(levelStream, loaded++);
                GMIDlet.readSprite(levelStream, loaded++);
                // Slot 1 is overwritten with the "/sp" image for the loading screen and cleared
                // again just before the main menu appears.
                GMIDlet.sprites[1] = splashImage;
                splashImage = null;
                topOffset = GMIDlet.getSpriteHeight(0) + 2;
                ItemList screen = new ItemList(getWidth() - 6, getHeight());
                screen.topMargin = 0;
                Item logoItem = new Item(6, new byte[]{1, 17});
                // Splits the height left after both sprites and 8 pixels into three equal gaps.
                // Example: height 208 and sprite heights 30 and 50 give (208 - 30 - 50 - 8) / 3 =
                // 40.
                logoItem.gap = (getHeight() - GMIDlet.getSpriteHeight(0) - GMIDlet.getSpriteHeight(1) - 8) / 3;
                screen.addItem(logoItem);
                Item titleItem = new Item(6, new byte[]{0, 17});
                titleItem.gap = 0;
                screen.addItem(titleItem);
                // The first byte of the value is the percentage shown; sprite loading adds up to
                // 60, then later steps set 90, 95, 97 and 100.
                progressItem = new Item(7, new byte[]{0, 80, 8});
                progressItem.gap = logoItem.gap;
                screen.addItem(progressItem);
                screen.layoutItems();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                setScreen(screen);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {}
                // Each remaining sprite adds an equal share of 60, truncated. Example: 14 sprites
                // leave 12 to load, step 5, reaching 60; 15 leave 13, step 4, ending at 52 before
                // the jump to 90.
                int step = 60 / (Sprite.resourceOffset - loaded);
                while (loaded < Sprite.resourceOffset) {
                    GMIDlet.readSprite(levelStream, loaded++);
                    ((byte[]) progressItem.value)[0] += step;
                    repaint();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {}
                }
                levelCount = levelStream.readByte();
                // This byte is read only to keep the stream aligned before the title.
                levelStream.readByte();
                levelTitle = levelStream.readUTF();
                GameEngine.initScreen(getWidth(), getHeight(),
                        isDoubleBuffered(), levelCount);
                slotSize = 23;
                // Five slots, all zero until the saved record is decoded into them; a slot with a
                // zero score lists as empty.
                saveSlots = new byte[5 * slotSize];
                GMIDlet.loadSounds(levelStream);
                levelStream.close();
                DataInputStream spriteStream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                short typeCount = spriteStream.readShort();
                // Each sprite type is loaded from "/spr" and keeps its position as typeIndex.
                Sprite.spriteTypes = new Sprite[typeCount];
                for (int i = 0; i < typeCount; i++) {
                    Sprite sprite = new Sprite();
                    sprite.loadGraphics(spriteStream);
                    sprite.typeIndex = i;
                    Sprite.spriteTypes[i] = sprite;
                }
                spriteStream.close();
                ItemList.display = display;
                ItemList.view = this;
            } catch (IOException ex) {}
            ((byte[]) progressItem.value)[0] = 90;
            // Reached even if resource loading stopped part-way, since the IOException above is
            // swallowed.
            freeMemory = Runtime.getRuntime().freeMemory();
            DataInputStream inputStream = null;
            RecordStore recordStore = null;
            boolean failed = false;
            try {
                // Opens the store without creating it; if it or record 1 is missing, the store is
                // deleted and inputStream stays null.
                recordStore = RecordStore.openRecordStore("s", false);
                inputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            } catch (Exception ex) {
                failed = true;
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.closeRecordStore();
                    } catch (RecordStoreException ex) {}
                }
                if (failed) {
                    try {
                        RecordStore.deleteRecordStore("s");
                    } catch (RecordStoreException ex) {}
                }
            }
            highScores = new long[5];
            highScoreNames = new String[5];
            try {
                // A null stream throws at once and lands in the reset below, as does a damaged
                // record; fields read before the failure keep their new values.
                GMIDlet.settings = inputStream.readByte();
                playerName = inputStream.readUTF();
                playerCode = inputStream.readUTF();
                flagEditor = inputStream.readBoolean();
                playerInfo = inputStream.readUTF();
                byte key = inputStream.readByte();
                byte shift = inputStream.readByte();
                // Slots are read back in reverse with the key stepped as a byte, mirroring
                // saveData.
                for (int i = saveSlots.length - 1; i >= 0; i--) {
                    saveSlots[i] = (byte) decodeByte(key, shift, inputStream.readByte());
                    key++;
                    shift = (byte) ((shift + 1) % 8);
                }
                for (int i = 0; i < 5; i++) {
                    highScores[i] = inputStream.readLong();
                    highScoreNames[i] = inputStream.readUTF();
                }
            } catch (Exception ex) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = 0L;
                    highScoreNames[i] = null;
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {}
                }
            }
            ((byte[]) progressItem.value)[0] = 95;
            repaint();
            // Main menu; newGameMenuItem is a separate item with the same label as newGameItem,
            // and handleAction forwards it.
            mainScreen = new ItemList(getWidth() - 6, getHeight() - topOffset);
            mainScreen.animated = true;
            newGameItem = new Item(0, texts[4]);
            newGameMenuItem = new Item(0, texts[4]);
            loadItem = new Item(0, texts[31]);
            saveItem = new Item(0, texts[32]);
            scoresItem = new Item(0, texts[39]);
            highScoresItem = new Item(0, texts[40]);
            optionsItem = new Item(0, texts[3]);
            helpItem = new Item(0, texts[7]);
            aboutItem = new Item(0, texts[8]);
            exitItem = new Item(0, texts[1]);
            spareItem = new Item(0, texts[45]);
            secondSpareItem = new Item(0, texts[43]);
            mainScreen.addItem(newGameMenuItem);
            mainScreen.addItem(loadItem);
            mainScreen.addItem(scoresItem);
            mainScreen.addItem(optionsItem);
            mainScreen.addItem(helpItem);
            mainScreen.addItem(aboutItem);
            mainScreen.addItem(exitItem);
            mainScreen.layoutItems();
            mainScreen.listener = this;
            homeItem = new Item(0, texts[28]);
            continueItem = new Item(0, texts[6]);
            // Type 5 items pair a label with a screen, here the main menu.
            mainMenuItem = new Item(5, new Object[]{texts[2], mainScreen});
            levelsItem = new Item(5, new Object[]{texts[15], mainScreen});
            backItem = new Item(0, texts[5]);
            quitItem = new Item(0, texts[14]);
            // Pause menu: backItem here restarts the level through handleAction, quitItem leaves
            // to the main menu, and the right item homeItem resumes play.
            menuScreen = new ItemList(getWidth() - 6, getHeight() - topOffset);
            menuScreen.animated = true;
            menuScreen.addItem(backItem);
            menuScreen.addItem(optionsItem);
            menuScreen.addItem(helpItem);
            menuScreen.addItem(quitItem);
            menuScreen.rightItem = homeItem;
            menuScreen.animated = true;
            menuScreen.layoutItems();
            menuScreen.listener = this;
            ((byte[]) progressItem.value)[0] = 97;
            repaint();
            // The four option toggles share these two labels; value 0 selects the first, which
            // handleAction treats as the option being on.
            String[] labels = {texts[25], texts[26]};
            soundItem = new Item(0, labels);
            vibrationItem = new Item(0, labels);
            lightsItem = new Item(0, labels);
            storyItem = new Item(0, labels);
            ((byte[]) progressItem.value)[0] = 100;
            repaint();
            // Waits out whatever is left of the three-second deadline.
            long remaining = timeout - System.currentTimeMillis();
            if (remaining > 0L) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException ex) {}
            }
            // Frees the loading image held in sprite slot 1.
            GMIDlet.sprites[1] = null;
            gameMode = 2;
            setScreen(mainScreen);
            GMIDlet.updateLights();
        }
    }

    /**
     * Plain decimal text, used for scores in the high-score list.
     */
    public static final String formatTime(long num) {
        return Long.toString(num);
    }

    /**
     * Key -6 during play pauses the engine and opens the pause menu, and every other key goes to
     * the engine; outside play, keys go to the shown screen.
     */
    public final void keyPressed(int key) {
        if (gameMode == 1) {
            if (key == -6) {
                gameEngine.pause();
                // Laid out again because handleAction may have inserted or removed the back entry.
                menuScreen.layoutItems();
                setScreen(menuScreen);
                gameMode = 2;
                Thread.yield();
            } else {
                gameEngine.onKeyPressed(key);
            }
        } else if (activeScreen != null) {
            activeScreen.handleKey(key);
        }
    }

    public final void keyReleased(int key) {
        if (gameMode == 1) {
            gameEngine.onKeyReleased(key);
        }
    }

    /**
     * Dispatches a selected item. New game, continue, back and retry share one branch that sets up
     * and starts a level; the rest open screens, change options, or read and write save slots.
     * Items are told apart by identity, so each must be the exact instance built in run.
     */
    public final void handleAction(Item item, ItemList screen) {
        if (item == null) {
            return;
        }
        if (item == newGameMenuItem) {
            handleAction(newGameItem, screen);
        } else if (item != newGameItem && item != continueItem && item != backItem && item != retryItem) {
            if (item == homeItem) {
                // A null screen resumes the paused game through setScreen.
                setScreen((ItemList) null);
            } else if (item == aboutItem) {
                showTextFile("ab");
            } else if (item == helpItem) {
                showTextFile("he");
            } else if (item == highScoresItem) {
                // Asks before clearing the scores; the right item returns to the scores screen it
                // came from.
                ItemList confirmScreen = new ItemList(getWidth() - 6, getHeight() - topOffset);
                confirmScreen.createItem(2, texts[49]);
                if (confirmClearItem == null) {
                    confirmClearItem = new Item(0, texts[35]);
                }
                confirmScreen.leftItem = confirmClearItem;
                confirmScreen.rightItem = new Item(5, new Object[]{texts[36], screen});
                confirmScreen.listener = this;
                confirmScreen.layoutItems();
                setScreen(confirmScreen);
            } else if (item == confirmClearItem) {
                highScores = new long[5];
                highScoreNames = new String[5];
                lastScore = 0L;
                saveData();
                ItemList scoreMenu = buildScoresMenu(-1);
                // screen is the confirmation list, whose parent is the scores list it was opened
                // from, so the rebuilt list keeps that list's way back.
                scoreMenu.leftItem = screen.parent.leftItem;
                scoreMenu.rightItem = null;
                setScreen(scoreMenu);
            }
        } else {
            // New game, retry, or any game with a single level starts from the first level with
            // fresh lives, ammo and score; continue and back keep the current progress.
            if (item == newGameItem || item == retryItem || levelCount == 1) {
                goToLevel = 0;
                playerLives = -1;
                slotAmmo = new byte[3];
                totalScore = 0L;
            }
            // Retry, or back while a custom level is loaded, keeps custom mode with the title from
            // the item's value; other starts switch to the campaign.
            if (item != retryItem && (item != backItem || !customLevel)) {
                customLevel = false;
                gameType = 1;
            } else {
                customLevel = true;
                levelTitle = (String) item.value;
                gameType = 2;
            }
            // The game clock starts on a new game or on a restart from the first level.
            if (item == newGameItem || item == backItem && goToLevel == 0) {
                gameStartTime = System.currentTimeMillis();
            }
            // Only one engine exists at a time, so the old one is destroyed first.
            if (gameEngine != null) {
                gameEngine.destroy();
                gameEngine = null;
            }
            gameEngine = new GameEngine(this);
            // The loading screen reuses progressItem, whose first byte createLoadingScreen sets
            // back to 0.
            setScreen(createLoadingScreen(progressItem));
            // Puts the restart entry back at position 1 if a custom game with hideRestart had
            // removed it.
            if (!menuScreen.items.contains(backItem)) {
                menuScreen.items.insertElementAt(backItem, 1);
                backItem.parent = menuScreen;
                menuScreen.selectedIndex = 0;
                menuScreen.layoutItems();
            }
            DataInputStream inputStream;
            if (customLevel) {
                if (hideRestart) {
                    menuScreen.items.removeElement(backItem);
                    menuScreen.selectedIndex = 0;
                    menuScreen.layoutItems();
                }
                // Custom level bytes come from customLevelData once, or else from record 2 of
                // store "Level", which may give null.
                if (customLevelData != null) {
                    inputStream = new DataInputStream(new ByteArrayInputStream(customLevelData));
                } else {
                    inputStream = openLevelRecord();
                }
            } else {
                // Campaign levels are resources named by their index: "/0", "/1" and so on.
                inputStream = new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/").append(goToLevel).toString()));
            }
            customLevelData = null;
            gameEngine.startGame(inputStream, levelTitle, goToLevel);
        }
        // Scores opened from the main menu: left returns there, and clearing is offered only when
        // the table has a first entry.
        if (item == scoresItem) {
            ItemList scoreMenu = buildScoresMenu(-1);
            scoreMenu.leftItem = new Item(5, new Object[]{texts[0], mainScreen});
            if (highScores[0] == 0L) {
                scoreMenu.rightItem = null;
            } else {
                scoreMenu.rightItem = highScoresItem;
            }
            setScreen(scoreMenu);
        }
        if (item == exitItem) {
            midlet.exit();
        } else if (item == quitItem) {
            // Quitting ends the engine and returns to the main menu.
            gameEngine.destroy();
            gameEngine = null;
            setScreen(mainScreen);
        } else if (item == optionsItem) {
            // The options screen is built fresh each time from the current option bits.
            ItemList optionsScreen = new ItemList(getWidth() - 6, getHeight() - topOffset);
            optionsScreen.animated = true;
            optionsScreen.createItem(1, texts[53]);
            // Option bits 16, 1, 4 and 8 map to the story, sound, vibration and lights toggles;
            // value 0 shows the bit as set.
            storyItem.setValue(GMIDlet.isOptionSet(16) ? 0 : 1);
            optionsScreen.addItem(storyItem);
            optionsScreen.createItem(1, texts[22]);
            soundItem.setValue(GMIDlet.isOptionSet(GMIDlet.OPT_SOUND) ? 0 : 1);
            optionsScreen.addItem(soundItem);
            optionsScreen.createItem(1, texts[23]);
            vibrationItem.setValue(GMIDlet.isOptionSet(GMIDlet.OPT_VIBRATION) ? 0 : 1);
            optionsScreen.addItem(vibrationItem);
            lightsItem.setValue(GMIDlet.isOptionSet(GMIDlet.OPT_ILLUMINATION) ? 0 : 1);
            optionsScreen.createItem(1, texts[24]);
            optionsScreen.addItem(lightsItem);
            // A new restartItem each time; choosing it saves the settings and returns to the
            // screen the options were opened from.
            restartItem = new Item(0, texts[15]);
            optionsScreen.rightItem = restartItem;
            optionsScreen.listener = this;
            optionsScreen.layoutItems();
            setScreen(optionsScreen);
        } else if (item == soundItem) {
            // Toggles write straight into the option bits; they are saved only when restartItem is
            // chosen.
            GMIDlet.setOption(GMIDlet.OPT_SOUND, soundItem.getValue() == 0);
        } else if (item == vibrationItem) {
            GMIDlet.setOption(GMIDlet.OPT_VIBRATION, vibrationItem.getValue() == 0);
        } else if (item == lightsItem) {
            GMIDlet.setOption(GMIDlet.OPT_ILLUMINATION, lightsItem.getValue() == 0);
        } else if (item == storyItem) {
            GMIDlet.setOption(16, storyItem.getValue() == 0);
        } else if (item == restartItem) {
            restartItem = null;
            saveData();
            setScreen(screen.parent);
        } else if (item == loadItem) {
            loadScreen = buildSaveMenu(true);
            setScreen(loadScreen);
        } else if (item == saveItem) {
            saveScreen = buildSaveMenu(false);
            setScreen(saveScreen);
        } else if (loadScreen != null && screen == loadScreen) {
            if (item != null) {
                DataInputStream inputStream = new DataInputStream(
                        new ByteArrayInputStream(saveSlots, screen.selectedIndex * slotSize, slotSize));
                try {
                    gameType = inputStream.readByte();
                    if (gameType != 1) {
                        customLevel = true;
                    }
                    totalScore = inputStream.readLong();
                    goToLevel = inputStream.readByte();
                    playerLives = inputStream.readByte();
                    playerHealth = inputStream.readByte();
                    for (int i = 0; i < slotAmmo.length; i++) {
                        slotAmmo[i] = inputStream.readByte();
                    }
                    gameStartTime = inputStream.readLong();
                } catch (IOException ex) {}
                handleAction(continueItem, screen);
            }
        } else if (saveScreen != null && screen == saveScreen && item != null) {
            // Writes the 23 slot bytes for the current progress into the selected slot, persists
            // everything, and returns to the result screen with its save entry replaced by main
            // menu.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            try {
                output.writeByte(gameType);
                output.writeLong(totalScore);
                output.writeByte(goToLevel);
                output.writeByte(playerLives);
                output.writeByte(playerHealth);
                for (int i = 0; i < slotAmmo.length; i++) {
                    output.writeByte(slotAmmo[i]);
                }
                output.writeLong(gameStartTime);
                output.close();
                System.arraycopy(byteStream.toByteArray(), 0, saveSlots, screen.selectedIndex * slotSize, slotSize);
            } catch (IOException ex) {}
            saveData();
            screen.parent.rightItem = mainMenuItem;
            setScreen(screen.parent);
        }
    }

    /**
     * Builds a screen with a texts[10] label and a progress item; without a given item a new one
     * is made and the screen animates. The spacing splits the free height into three equal gaps
     * using the label's gap before it is overwritten, and the progress byte is reset to 0 either
     * way.
     */
    private final ItemList createLoadingScreen(Item item) {
        ItemList screen = new ItemList(getWidth() - 6, getHeight() - topOffset);
        Item mark = new Item(1, texts[10]);
        screen.addItem(mark);
        if (item == null) {
            item = new Item(7, new byte[]{0, 80, 8, 10});
            screen.animated = true;
        }
        mark.gap = (screen.height - screen.topMargin - mark.gap - mark.getHeight() - item.gap - item.getHeight()) / 3;
        item.gap = mark.gap;
        screen.addItem(item);
        ((byte[]) item.value)[0] = 0;
        screen.listener = this;
        screen.layoutItems();
        return screen;
    }

    /**
     * Maps key codes to action numbers. The digit keys 2, 4, 5, 6 and 8 each share an action
     * with a negative device key code; '#' and '*' share one; anything else
     * gives 0.
     */
    public int toGameAction(int key) {
        switch (key) {
            case -10:
            case -5:
            case Canvas.KEY_NUM5:
                return 9;
            case -4:
            case Canvas.KEY_NUM6:
                return 2;
            case -3:
            case Canvas.KEY_NUM4:
                return 1;
            case -2:
            case Canvas.KEY_NUM8:
                return 8;
            case -1:
            case Canvas.KEY_NUM2:
                return 7;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Shows a screen, or resumes the game when given null. The new screen's parent becomes the one
     * it replaces, which back navigation and handleAction rely on; the old screen's parent is
     * cleared, so the link reaches only one step back.
     */
    public final void setScreen(ItemList screen) {
        if (activeScreen != null && activeScreen.parent != null) {
            activeScreen.parent = null;
        }
        if (cachedScreen == screen) {
            cachedScreen = null;
        }
        if (screen != null) {
            screen.parent = activeScreen;
            if (screen == mainScreen) {
                GMIDlet.playSound(GMIDlet.SND_MENU);
            }
            activeScreen = screen;
            activeScreen.updateLabels();
            // Menus clip sprites to the whole canvas; the null branch clips to the engine's play
            // area.
            Sprite.clipX = 0;
            Sprite.clipY = 0;
            Sprite.clipWidth = getWidth();
            Sprite.clipHeight = getHeight();
            // loadScreen is dropped as soon as another screen appears, so handleAction's load
            // branch matches only while that list is showing.
            if (screen != loadScreen) {
                loadScreen = null;
            } else if (screen != saveScreen) {
                saveScreen = null;
            }
            repaint();
        } else {
            // a null screen hands the display back to the running game
            GMIDlet.playSound(GMIDlet.SND_INGAME);
            ItemList.scrollThread = null;
            gameMode = 1;
            Sprite.clipX = GameEngine.screenOffsetX;
            Sprite.clipY = GameEngine.screenOffsetY;
            Sprite.clipWidth = GameEngine.screenWidth;
            Sprite.clipHeight = GameEngine.screenHeight;
            showNotify();
        }
    }

    /**
     * Scores are kept highest first and 0 marks an empty entry. The new score is carried down the
     * table, pushing lower entries one place down. Example: {50, 40, 30, 0, 0} with 35 becomes
     * {50, 40, 35, 30, 0} and returns 2. Returns -1 when the score does not qualify or is not
     * positive.
     */
    public final int insertScore(long score) {
        int lastPosition = Integer.MAX_VALUE;
        if (score > 0L && (score > highScores[4] || highScores[4] == 0L)) {
            // The current player's name travels with the score and is carried down the same way,
            // so names stay paired with their scores.
            String currentPlayer = playerName;
            for (int i = 0; i < 5; i++) {
                if (score > highScores[i]) {
                    long tempScore = highScores[i];
                    highScores[i] = score;
                    score = tempScore;
                    String tempPlayer = highScoreNames[i];
                    highScoreNames[i] = currentPlayer;
                    currentPlayer = tempPlayer;
                    // The first swap gives the rank; later swaps only shift lower entries down.
                    lastPosition = Math.min(i, lastPosition);
                }
            }
        }
        return lastPosition == Integer.MAX_VALUE ? -1 : lastPosition;
    }

    /**
     * Lists the table, or a texts[46] line when it is empty; -1 means opened from a menu rather
     * than after a game.
     */
    public final ItemList buildScoresMenu(int scoreToShow) {
        boolean fromMenu = scoreToShow == -1;
        ItemList scoreMenu = new ItemList(getWidth() - 6, getHeight() - topOffset);
        if (highScores[0] == 0L) {
            scoreMenu.createItem(1, texts[46]);
        } else {
            // Stops at the first empty entry.
            for (int i = 0; i < 5 && highScores[i] != 0L; i++) {
                String name = highScoreNames[i];
                // After a game the entry at scoreToShow is drawn in 16777215; from a menu, entries
                // whose name equals the current non-empty player name use 16765441; the rest use
                // 13882323.
                int color = 13882323;
                if (i == scoreToShow) {
                    color = fromMenu ? 16765441 : 16777215;
                } else if (fromMenu && playerName.length() > 0 && playerName.equals(highScoreNames[i])) {
                    color = 16765441;
                }
                // Each entry reads rank, name and score and is wrapped to the list width, with
                // every line getting the same colour.
                String[] lines = ItemList.wrapText(new StringBuffer().append(i + 1).append(": ")
                        .append(name != null ? name : "").append(" ")
                        .append(formatTime(highScores[i])).toString(), scoreMenu.width, scoreMenu.font);
                for (int j = 0; j < lines.length; j++) {
                    scoreMenu.createItem(1, lines[j]).color = color;
                }
            }
        }
        scoreMenu.rightItem = ItemList.backItem;
        scoreMenu.layoutItems();
        scoreMenu.listener = this;
        return scoreMenu;
    }

    /**
     * Each slot is walked as 1 + 8 + 1 + 13 = 23 bytes, matching slotSize. A slot is shown as empty
     * when its long is 0.
     */
    public final ItemList buildSaveMenu(boolean isLoad) {
        ItemList saveMenu = new ItemList(getWidth() - 6, getHeight() - topOffset);
        saveMenu.animated = true;
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(saveSlots));
        try {
            for (int i = 0; i < 5; i++) {
                inputStream.skipBytes(1);
                // This long is the saved totalScore, so a slot saved with score 0 also lists as
                // empty.
                long time = inputStream.readLong();
                if (time == 0L) {
                    inputStream.skipBytes(1);
                    saveMenu.addItem(new Item(isLoad ? 1 : 0,
                            new StringBuffer().append(i).append(": ").append(texts[33]).toString()));
                } else {
                    // Filled slots show the index, "l" with the saved level index, and the score.
                    saveMenu.addItem(new Item(0,
                            new StringBuffer().append(i).append(": l").append(inputStream.readByte()).append(" ")
                            .append(time).toString()));
                }
                // Skips the remaining 13 bytes to reach the next slot: 23 minus the 10 already
                // consumed.
                inputStream.skipBytes(slotSize - 10);
            }
        } catch (IOException ex) {}
        saveMenu.rightItem = ItemList.backItem;
        saveMenu.layoutItems();
        saveMenu.listener = this;
        return saveMenu;
    }

    // XOR with the key, then rotate the byte right by shift bits
    public static final int encodeByte(int key, int shift, int value) {
        // Example: key 1, shift 1, value 3: 3 ^ 1 = 2, and rotating right by one gives 1.
        int mixed = value ^ key;
        return 0xff & ((0xff & mixed) >> shift | mixed << 8 - shift);
    }

    // rotate the byte left by shift bits, then XOR with the key
    public static final int decodeByte(int key, int shift, int value) {
        // Example: key 1, shift 1, value 1: rotating left gives 2, and 2 ^ 1 = 3, undoing
        // encodeByte.
        return 0xff & ((0xff & value) >> 8 - shift | value << shift) ^ key;
    }

    /**
     * Returns record 2 of store "Level" as a stream, or null on any failure such as a missing
     * store. getRecord hands back a copy, so the stream stays readable after the store closes.
     */
    public static final DataInputStream openLevelRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("Level", false);
            return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(2)));
        } catch (Exception ex) {
            return null;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex) {}
            }
        }
    }
}
