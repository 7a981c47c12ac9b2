/*
 * Runs one level of a side-view platform game on its own thread. startGame keeps the level stream
 * and starts run. run waits until the static gameActive flag is clear, then reads from the stream,
 * in this order: scripts, tile map, header options, blocks, hazards, decorations, player, enemies,
 * slot table, shot template and waypoints. It then loops in frames of about 80 ms. Key callbacks
 * from the canvas only set flags, and the loop consumes them once per frame before it steps
 * scripts, map objects, player physics, camera, shots and enemies, repaints and checks collisions.
 * Many fields are static so other classes reach the player, shots and script arrays, and run
 * clears them when it ends.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameEngine implements Runnable {

    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    private int pollInterval = 200;
    /**
     * Static and taken from the canvas in the constructor, so the most recently constructed engine
     * sets it for every user.
     */
    public static GMIDlet midlet;
    /** Reference na Canvas */
    private GameView canvas;
    /** TileMapa */
    private TileMap tileMap;
    /** Hrdina */
    public static Creature player;
    /** Enemáci */
    private Creature enemies[];
    /** Objekty pro výstrely */
    public static Sprite shots[];
    /**
     * Counts per slot, sized one below the slot count read from the level. While a slot is active
     * its live count is player.ammo and this entry may lag behind; switchSlot, endLevel and script
     * command 12 write the live value back or adjust both.
     */
    public byte slotAmmo[];
    /**
     * Shot delay per slot, read from the level as a byte times 100, so a byte of 5 gives 500;
     * switchSlot copies the entry into player.shotDelay.
     */
    private short slotDelays[];
    /**
     * Speed per slot, 2 unless the level sets it; static so code outside the engine can index it,
     * and run sets it to null on exit.
     */
    public static byte slotSpeeds[];
    /**
     * Damage per slot, 30 unless the level sets it; hitByShots indexes it with half of the hitting
     * shot's sequence index.
     */
    private byte slotDamage[];
    /** Hra pozastavena nebo ne */
    private boolean paused;
    /** Je zakázán vstup */
    private boolean inputLocked;
    /** Ukládáme souřadnice hráče pro blikání a kolize */
    private int savedX, savedY;
    /** Score total */
    private long score;
    /** Aktuální level */
    private int levelIndex;
    /** Aktuální čas */
    public static int currentTime;
    /** Počet snímků od startu levelu */
    public static int frameCount;
    /** Posun vykreslování herní plochy */
    public static int screenOffsetX, screenOffsetY;
    /** Šířka a výška herní plochy */
    public static int screenWidth, screenHeight;
    /** Stisknutá klávesa */
    private int lastKeyCode, lastReleasedKey;
    /**
     * pressLeft and pressRight record held directions for the ladder code. keyPending and
     * keyReleasePending pass one press and one release from the input callbacks to the game loop,
     * which handles at most one of each per frame. lastKeyCode holds the raw key code until the
     * loop replaces it with its game action.
     */
    private boolean pressLeft, pressRight, keyPending, keyReleasePending;
    /** Herní vlákno */
    private Thread gameThread;
    /** Začátek levelu */
    private int startTime;
    /** Začátek pauzy */
    private int pauseStart;
    /** Čas na level */
    private int levelTimeLimit = 2000;
    /**
     * Points subtracted per elapsed second from levelTimeLimit when endLevel computes the time
     * bonus; header option 1 replaces it.
     */
    private int pointInterval = 20;
    /** Blikající hráč */
    private int invulnTimer;
    /**
     * Set on respawn together with invulnTimer = 15. While it is true, paint skips the player on
     * frames where invulnTimer % 3 is not 0. Shot and contact damage to the player are skipped
     * while invulnTimer is above 0.
     */
    private boolean invulnerable;
    /**
     * True from the moment an engine's run starts loading until its cleanup finishes. A newly
     * started run polls it every 200 ms, so a new engine waits for the previous one to release the
     * shared static fields.
     */
    public static boolean gameActive;
    /** Předsunutí kamery */
    private int marginX = screenWidth / 4;
    /**
     * Negative quarter of the play height, used only when resetLevel places the camera at the
     * level start.
     */
    private int marginY = -screenHeight / 4;
    /** Warning sprite index a délka zobrazení */
    private int messageSprite = -1;
    private int messageTimer = -1;
    /**
     * A sprite drawn centred at effectX that rises from effectY; an effectY below 0 means no
     * effect is shown.
     */
    private int effectSprite = -1;
    private int effectX;
    private int effectY = -1;
    /**
     * Frames of score blinking left. It is set to 15 on each score gain and counted down in paint,
     * which keeps repainting the game bar while it is 0 or above.
     */
    private int scoreBlink = -1;
    private static int viewBounds[];

    /**
     * Must run before any engine is constructed, since the camera margins and the tile map view
     * size derive from these values. The game bar sprite's height is taken off the play height: a
     * 176 by 208 canvas with a 28-pixel bar leaves a 176 by 180 play area.
     */
    public static void initScreen(int w, int h, boolean large, int mode) {
        screenWidth = w;
        screenHeight = h;
        // Odeberu výšku herní lišty
        screenHeight -= GMIDlet.getSpriteHeight(SPRITE_GAMEBAR);
        viewBounds = new int[]{
            0, screenWidth,
            screenWidth, 0,
            0, 0,
            screenHeight, screenHeight};
        // TileMap receives the reduced height, so its view excludes the game bar.
        TileMap.setViewSize(screenWidth, screenHeight);
    }
    /** Hodnota získaných bodů z bonusů a odstřelených nepřátel */
    private int bonusPoints;
    private int killPoints;
    private int spawnTimer = 0;
    /** Odkazy na dynamické objekty */
    private Sprite blocks[], hazards[], decorations[];
    /**
     * Used twice in the ground check. It is the number of one-pixel steps the player may fall in
     * one frame. It is also the upward speed beyond which 0x10 tiles stop counting as ground, so a
     * player rising faster than 5 passes through them.
     */
    private int lookAhead = 5;
    private Waypoint waypoints[];
    /**
     * Requests a game bar repaint on the next paint; paint clears it after drawing the bar.
     */
    private boolean redrawRequested;
    /**
     * Enemies are activated in array order. activeCount is one past the highest index activated so
     * far and bounds the update, draw and collision loops. nextSpawnIndex is where the search for
     * the next enemy resumes. activeEnemies counts enemies currently active, and maxActive caps it
     * and is set by header option 3.
     */
    private int activeCount, nextSpawnIndex, activeEnemies, maxActive = 5;
    /**
     * Starts at the number of enemies loaded and drops by one each time an enemy's sequence 3
     * ends, so endLevel reports enemies.length minus it as the kill count.
     */
    private int enemyCount;
    /**
     * Set when run starts and cleared when it ends; the static refreshSlot reaches selectNextSlot
     * through it.
     */
    public static GameEngine instance;
    /** Properties */
    private DataInputStream levelStream;
    private String levelTitle;
    /** Konstanty */
    private final int pageLines = 6, gridRows = 20, lineSpacing = 2;
    private final Font font =
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Holds exactly pageLines lines. With a 12 px font: 6 * 14 + 2 = 86 px.
     */
    private final int textBoxHeight =
            pageLines * (font.getHeight() + lineSpacing) + lineSpacing;
    /**
     * Index of the first message line shown; it moves by pageLines when the player pages.
     */
    private int scrollOffset;
    /** Zobrazený text */
    public String[] messageLines;
    /**
     * Pixels per frame the camera moves toward its target. Every script command resets it to 3
     * before running, and commands 0 and 1 may then set it. A value of 0 or less becomes
     * Integer.MAX_VALUE, so the camera jumps to the target in one frame.
     */
    private static int scrollSpeed = 3;
    /**
     * When true, the camera target follows the player each frame. Command 0 clears it so the
     * camera travels to a fixed point, and command 1 sets it again.
     */
    private boolean followPlayer = true;
    private int cameraTargetX, cameraTargetY;
    /**
     * Centre of the view in map pixels, kept between the min and max limits, which loadLevel sets
     * half a screen in from each map edge. With a 640-pixel map and a 176-pixel view, cameraX
     * stays within 88 to 552.
     */
    private int cameraX, cameraY;
    private int maxCameraX, maxCameraY;
    private int minCameraX = 0, minCameraY = 0;
    /** Skripty spouštěné z hlavičky levelu */
    private int introScript = -1, commandKeyB = -1;
    /** Script */
    public static short scriptData[][];
    /**
     * Holds the parameter passed to startScript for each script; commands 9 and 18 cast it to a
     * short[] holding a tile position.
     */
    public static Object scriptValues[];
    /**
     * Chooses how a shown message behaves. False freezes the game and scripts until the player
     * pages past the text. True lets both run, and the next script command that runs clears the
     * text.
     */
    private boolean textScrolling = false;
    // </editor-fold>

    public GameEngine(GameView canvas) {
        this.canvas = canvas;
        midlet = canvas.midlet;
    }

    // <editor-fold defaultstate="collapsed" desc=" loadLevel ">
    public final void loadLevel(DataInputStream levelStream)
            throws IOException {
        // <editor-fold defaultstate="collapsed" desc=" Load script from level file ">
        scriptData = new short[levelStream.readShort()][];
        // One parameter entry per script, filled by startScript.
        scriptValues = new Object[scriptData.length];
        for (int i = 0; i < scriptData.length; i++) {
            // Each stored length is a byte count, halved into shorts and placed after three header
            // entries for program counter, wait counter and run count. The fill starts at index 3,
            // so the first stored short becomes the repeat limit S_LIMIT, and commands begin at
            // index 4, where startScript points the counter. A length of 10 gives an array of 8,
            // with the limit at 3 and four command shorts at 4 to 7.
            short[] data = new short[3 + levelStream.readShort() / 2];
            for (int j = 3; j < data.length; j++) {
                data[j] = levelStream.readShort();
            }
            scriptData[i] = data;
        }
        // </editor-fold>
        tileMap =  new TileMap(screenWidth, GameEngine.screenHeight);
        // The map data follows the scripts in the stream, and every later section is read in
        // sequence, so the read order here has to match the level data exactly.
        tileMap.load(levelStream);
        tileMap.setViewport(0, 0, 1, 1);
        // update level - progress bar
        ((byte[]) canvas.progressItem.value)[0] +=
                20;
        // Progress credits during loading are 20 after the map, 10 after the header, 40 divided
        // among the enemies and 10 after the shots; run sets 100 once loading finishes. Integer
        // division can leave the total short: 3 enemies get 13 each.
        canvas.repaint();
        // Static, so every Creature tests against this level's map.
        Creature.tileMap = tileMap;
        // Načti hlavičku
        for (short i = levelStream.readShort(); --i >= 0;) {
            // The header is a count followed by tagged entries. Tags 0, 1, 3, 4 and 5 each consume
            // one payload byte, and any other tag consumes only itself.
            switch (levelStream.readByte()) {
                case 0:
                    // Časový limit
                    levelTimeLimit = levelStream.readByte() * 1000;
                    break;
                case 1:
                    // Option 1 divides the current levelTimeLimit, so it uses option 0's value
                    // only when option 0 came earlier. With limit byte 60 and option byte 60 the
                    // interval is 60000 / 600 = 100, and the time bonus reaches 0 after 600
                    // seconds.
                    pointInterval =
                            levelTimeLimit / (levelStream.readByte() * 10);
                    break;
                case 3:
                    maxActive = levelStream.readByte();
                    break;
                case 4:
                    // Spouštěč eventu
                    introScript = levelStream.readByte();
                    break;
                case 5:
                    // Spouštěč eventu
                    commandKeyB = levelStream.readByte();
                    break;
            }
        }
        ((byte[]) canvas.progressItem.value)[0] +=
                10;
        canvas.repaint();
        Sprite tempSprite;
        // Blocks are the sprites the ground check lets the player stand on and ride, and the ones
        // script command 16 sets moving; each is made visible at load.
        short blockCount = levelStream.readShort();
        blocks = new Sprite[blockCount];
        for (int i = 0; i < blockCount; i++) {
            tempSprite = new Sprite();
            tempSprite.load(levelStream);
            tempSprite.setVisible(true);
            tempSprite.sequences[1][5] |= 0x10;
            blocks[i] = tempSprite;
        }
        // Hazards are drawn after the player, so they cover it. resetLevel restarts only the
        // visible ones, and command 19 places, shows and starts one.
        short hazardCount = levelStream.readShort();
        hazards = new Sprite[hazardCount];
        for (int i = 0; i < hazardCount; i++) {
            tempSprite = new Sprite();
            tempSprite.load(levelStream);
            for (int j = 0; j < tempSprite.sequences.length; j++) {
                tempSprite.sequences[j][5] |= 2 | 4;
            }
            hazards[i] = tempSprite;
        }
        // Decorations are drawn first, behind blocks and characters, and resetLevel restarts each
        // visible one at sequence 0.
        short decoCount = levelStream.readShort();
        decorations = new Sprite[decoCount];
        for (int i = 0; i < decoCount; i++) {
            tempSprite = new Sprite();
            tempSprite.load(levelStream);
            for (int j = 0; j < tempSprite.sequences.length; j++) {
                tempSprite.sequences[j][5] |= 2 | 4;
            }
            decorations[i] = tempSprite;
        }
        // Hrdina
        player = new Creature();
        // Player sequence indices used below: 15 on a survivable hit, 16 on a lethal one, 22 while
        // falling, and 7, 19 and 23 on ladders. 21 and 18 enter and leave move state 3, 17 enters
        // state 4 and 20 leaves the ladder. The flag bits set in entry 5 of these sequences are
        // not read in this class.
        player.load(levelStream);
        // Aktivuji a zobrazim hrdinu
        player.setVisible(true);
        player.sequences[22][3] = -1;
        player.sequences[16][5] |= 4;
        player.sequences[15][5] |= 8;
        player.sequences[20][5] |= 8;
        player.sequences[17][5] |= 8;
        player.sequences[21][5] |= 8;
        player.sequences[18][5] |= 8;
        player.sequences[4][5] |= 8;
        player.sequences[5][5] |= 8;
        player.sequences[6][5] |= 8;
        player.sequences[12][5] |= 8;
        player.sequences[13][5] |= 8;
        player.sequences[14][5] |= 8;
        // These four are exactly the sequences the input and ladder code pass to testSequence
        // before applying them.
        player.precomputeSequence(20);
        player.precomputeSequence(17);
        player.precomputeSequence(21);
        player.precomputeSequence(18);
        // Score is taken from the canvas, so each level continues the running total.
        score = canvas.totalScore;
        canvas.repaint();
        tileMap.player = player;
        // Načti Enemáky
        enemyCount = levelStream.readShort();
        enemies = new Creature[enemyCount];
        // Díl progress baru na jednoho enemáka
        int round =
                40 / enemyCount;
        // Each enemy adds 40 / enemyCount to progress and targets the player. Flags go only on
        // sequences the enemy has, so an enemy with just sequences 0 and 1 loads without indexing
        // past its table.
        for (short i = 0; i < enemyCount; i++) {
            Creature enemy = new Creature();
            enemy.load(levelStream);
            enemy.target = player;
            // damageActor applies sequence 2 on a survivable hit and sequence 3 on a lethal one.
            if (enemy.sequences.length > 3) {
                enemy.sequences[3][5] |=
                        2 | 4 | 8;
            }
            if (enemy.sequences.length > 2) {
                enemy.sequences[2][5] |= 8;
            }
            enemy.sequences[1][5] |= 8;
            if (enemy.sequences.length > 4) {
                enemy.sequences[4][5] |= 8;
            }
            // Pridam do pole
            enemies[i] = enemy;
            ((byte[]) canvas.progressItem.value)[0] +=
                    round;
            canvas.repaint();
        }
        // Nastavení statických vlastností Sprite
        Sprite.boundsMaxX = tileMap.mapWidth;
        Sprite.boundsMaxY = tileMap.mapHeight;
        // The stored slot count is one higher than the number of slots created: a value of 4 gives
        // three slots.
        slotAmmo = new byte[levelStream.readShort() - 1];
        slotDelays = new short[slotAmmo.length];
        slotSpeeds = new byte[slotAmmo.length];
        slotDamage = new byte[slotAmmo.length];
        // A fixed pool of seven shot sprites: the template in slot 0 and six copies.
        shots = new Sprite[7];
        for (int i = 0; i < slotAmmo.length; i++) {
            slotSpeeds[i] = 2;
            slotDamage[i] = 30;
            // Each slot carries its own tagged property list, like the header. Tag 0 sets the
            // count, 1 the delay, 2 the speed and 3 the damage; other tags consume only
            // themselves.
            for (short j = levelStream.readShort(); --j >= 0;) {
                switch (levelStream.readByte()) {
                    case 0x00:
                        slotAmmo[i] = levelStream.readByte();
                        break;
                    case 0x01:
                        slotDelays[i] =
                                (short) (levelStream.readByte() * 100);
                        break;
                    case 0x02:
                        slotSpeeds[i] = levelStream.readByte();
                        break;
                    case 0x03:
                        slotDamage[i] =
                                levelStream.readByte();
                        break;
                }
            }
        }
        // The shot template is the next sprite in the stream. It starts hidden, and every sequence
        // gets the same flag bits as hazards and decorations.
        tempSprite = new Sprite();
        tempSprite.load(levelStream);
        tempSprite.visible = false;
        for (int i = 0; i < tempSprite.sequences.length; i++) {
            tempSprite.sequences[i][5] |= 2 | 4;
        }
        shots[0] = tempSprite;
        // shots[0] is the loaded template and slots 1..6 are built from it. The loop stops before
        // 0.
        for (int i = shots.length; --i > 0;) {
            shots[i] = new Sprite(tempSprite);
        }
        // Continuing a saved game: lives, health and the slot table replace the loaded values.
        // GameView.slotAmmo must hold at least slotAmmo.length bytes.
        if (canvas.playerLives != -1) {
            player.lives = (byte) canvas.playerLives;
            player.health = (byte) canvas.playerHealth;
            System.arraycopy(GameView.slotAmmo, 0, slotAmmo, 0,
                    slotAmmo.length);
        }
        ((byte[]) canvas.progressItem.value)[0] +=
                10;
        canvas.repaint();
        // Jednotlivé body, které musí kreatura projít
        short waypointCount = levelStream.readShort();
        waypoints = new Waypoint[waypointCount];
        Waypoint.waypoints = waypoints;
        for (int i = 0; i < waypointCount; i++) {
            Waypoint waypoint = new Waypoint();
            waypoint.load(levelStream);
            waypoint.target = player;
            waypoints[i] = waypoint;
        }
        // Inicializuj parametry kamery
        minCameraX = screenWidth >> 1;
        minCameraY = screenHeight >> 1;
        maxCameraX = tileMap.mapWidth - (screenWidth >> 1);
        maxCameraY = tileMap.mapHeight - (screenHeight >> 1);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" resetLevel ">
    public void resetLevel() {
        // Vynuluji polohu hrdiny a zobrazim
        player.activate();
        // Nastav aktivní slot
        player.ammo = slotAmmo[player.activeSlot];
        // ammo was just loaded from the current slot, so the save step inside switchSlot writes
        // back an unchanged value before slot 0 is loaded.
        switchSlot(0);
        // All blocks are restarted, while hazards and decorations below are restarted only when
        // visible.
        for (int i = blocks.length - 1; i >= 0; i--) {
            blocks[i].activate();
            blocks[i].reset();
        }
        for (int i = hazards.length - 1; i >= 0; i--) {
            if (!hazards[i].visible) {
                continue;
            }
            hazards[i].activate();
            hazards[i].reset();
        }
        // Decorations
        for (int i = decorations.length - 1; i >= 0; i--) {
            if (!decorations[i].visible) {
                continue;
            }
            decorations[i].activate();
            decorations[i].reset();
            // Entry 3 of decoration sequence 0 is zeroed before the sequence is set again.
            decorations[i].sequences[0][3] = 0;
            decorations[i].setSequence(0, false);
        }
        player.reset();
        player.velocityX = 0;
        player.velocityY = 0;
        // forcedDirection 1 is the value the camera code reads as facing +x, so the look-ahead
        // starts to the right.
        player.forcedDirection = 1;
        // Vycentruji kameru na zacatku
        cameraX = player.x + marginX - 20;
        cameraY = player.y + marginY - 20;
        // Pause
        paused = true;
        // Aktivuji první viditelné nepřátele až do limitu
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].visible) {
                continue;
            }
            enemies[i].activate();
            nextSpawnIndex = i + 1;
            if (++activeEnemies == maxActive) {
                break;
            }
        }
        activeCount = nextSpawnIndex;
        // startPath runs for each index below activeCount, including invisible enemies the loop
        // above skipped.
        for (int i = activeCount - 1; i >= 0; i--) {
            enemies[i].startPath(waypoints);
        }
        // Reset scriptů
        for (int i = 0; i < GameEngine.scriptData.length; i++) {
            short[] script = GameEngine.scriptData[i];
            script[S_PC] = 0;
            script[S_WAIT] = 0;
            script[S_RUNS] = 0;
        }
    }

    // </editor-fold>
    /** Spawnuj enemáka */
    public final void spawnEnemy(int index, int x, int y) {
        // Called by script command 5. activeCount grows to cover the index: spawning enemy 6 while
        // activeCount is 3 raises it to 7, so indices 3 to 6 enter the update, draw and collision
        // loops, which process only visible enemies.
        Creature enemy = enemies[index];
        // Ignored when the enemy is dead (isAlive false) or already active.
        if (!enemy.isAlive() || enemy.isActive()) {
            return;
        }
        // Aktivuji
        enemy.x = x;
        enemy.y = y;
        enemy.setVisible(true);
        enemy.activate();
        enemy.startPath(waypoints);
        activeEnemies++;
        if (activeCount <= index) {
            activeCount = index + 1;
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" endLevel ">
    private void endLevel() {
        // Clearing gameThread makes run leave its loop at its next check, after which run's
        // cleanup runs; the result list is built here before that.
        gameThread = null;
        // Milliseconds since the level started, without pauses, since resumeGame moves startTime
        // forward by each pause.
        int levelTime = currentTime - startTime;
        int totalSeconds = levelTime / 1000;
        if (player.isAlive()) {
            // Za zbývající čas se přičtou body
            int timeLeft = levelTimeLimit - totalSeconds * pointInterval;
            if (timeLeft > 0) {
                score += timeLeft;
                System.out.println("celkove score: " + score);
            }
        }
        boolean won = player.isAlive();
        ItemList hudItems =
                new ItemList(canvas.getWidth() - 6,
                      canvas.getHeight() - canvas.topOffset);
        hudItems.createItem(1, levelTitle + ":");
        // Custom levels show no level number.
        if (!GameView.customLevel) {
            hudItems.createItem(1, GameView.texts[11] +
                          " " + levelIndex);
        }
        hudItems.createItem(1, won ? GameView.texts[12] : GameView.texts[13]);
        hudItems.createItem(1, GameView.texts[29] + ": " + score);
        hudItems.createItem(1, GameView.texts[30] +
                ": " + (enemies.length - enemyCount));
        // Formatuj levelTime
        int seconds = totalSeconds % 60;
        // Shows minutes, two-digit seconds and tenths: a levelTime of 125340 ms shows 2:05:3.
        hudItems.createItem(1, GameView.texts[16] + ": " + totalSeconds / 60 +
                ":" + (seconds < 10 ? "0" : "") + seconds + ":" +
                levelTime / 100 % 10);
        hudItems.layoutItems();
        // The active slot's count lives in ammo; store it so the slot table handed on is current.
        slotAmmo[player.activeSlot] = player.ammo;
        canvas.levelEnded(hudItems, won, score, player.lives,
                player.health);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" resumeGame ">
    public void resumeGame() {
        // Pause time is added to startTime so it doesn't count: pausing at 10000 and resuming at
        // 13000 moves startTime 3000 later. A pauseStart of 0 means there is no pause to account
        // for, which covers the call run makes before the timer starts. The bar repaints on the
        // next paint.
        redrawRequested = true;
        paused = false;
        if (pauseStart > 0) {
            startTime += currentTime - pauseStart;
            pauseStart = 0;
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" pauseGame ">
    public void pause() {
        // The player is stopped so it doesn't keep moving when play resumes. player is null once
        // run's cleanup has finished, hence the check.
        paused = true;
        pauseStart = currentTime;
        // Zastavím hrdinu
        if (player != null) {
            player.velocityX = 0;
            player.velocityY = 0;
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" onKeyPressed ">
    private static final int S_PC = 0;
    private static final int S_WAIT = 1;
    private static final int S_RUNS = 2;
    private static final int S_LIMIT = 3;

    /**
     * Runs on the input thread and only records the press for the loop. Input is dropped while
     * paused. While input is locked it is also dropped, unless a freezing message is waiting to be
     * paged, so the player can still close it.
     */
    public void onKeyPressed(int keyCode) {
        // Pokud je hra pozastavena, vstup nepovolen
        if (paused || inputLocked && (messageLines == null || textScrolling)) {
            return;
        }
        lastKeyCode = keyCode;
        int action = canvas.toGameAction(keyCode);
        keyPending = true;
        // Held-direction flags are rebuilt on every press and cleared by onKeyReleased. They are
        // read only while player.moveState is 2.
        pressLeft = pressRight = false;
        // A dead or dying player keeps the pending key but gets no held direction.
        if (!player.isAlive() || player.health <= 0) {
            return;
        }
        switch (action) {
            case 7:
                pressLeft = true;
                break;
            case 8:
                pressRight = true;
                break;
        }
    }

    /**
     * Runs in the game loop with the game action derived from the pending key. Here state 1 is set
     * while falling and state 2 on ladders, while states 3 and 4 are entered through sequences 21
     * and 17.
     */
    private void handleAction(int action) {
        if (!player.isAlive() || player.health <= 0) {
            return;
        }
        switch (action) {
            case 1:
            case 2:
                // Actions 1 and 2 start a pose sequence only when the player is idle in state 0 or
                // is in state 3. The index is 0 or 8 by state, plus the active slot plus one when
                // ammo remains, so state 3 and slot 1 with ammo give 10. Action 1 forces direction
                // 3 and action 2 direction 1, and releasing the key clears the sequence.
                if (player.sequenceIndex == -1 && player.moveState == 0 ||
                        player.moveState == 3) {
                    player.forcedDirection = action == 1 ? 3 : 1;
                    int seqIndex = player.moveState == 3 ? 8 : 0;
                    if (player.ammo != 0) {
                        seqIndex += player.activeSlot + 1;
                    }
                    player.applySequence(seqIndex);
                }
                break;
            // Action 3 cycles to the next slot with a non-zero count, wrapping once.
            case 3:
                if (player.moveState == 0 ||
                        player.moveState == 3) {
                    selectNextSlot(true, true);
                }
                break;
            case 7:
                if (player.moveState == 0) {
                    // First looks for a ladder at head height. If one is found, the player is
                    // moved onto its x and enters state 2 when sequence 7 applies.
                    int edge = tileMap.findLadderX(player.x, player.y - player.getTopExtent());
                    if (edge != Integer.MAX_VALUE) {
                        player.x = edge;
                        if (player.applySequence(7)) {

                            player.moveState = 2;
                        }
                        break;
                    }
                    // Otherwise it probes 5 pixels ahead in the facing direction. If the map
                    // reports bit 1 there, sequence 17 is tried, and when its own test shows no
                    // bit 1 the player enters state 4. x is restored in both branches, so the
                    // probe itself leaves x unchanged.
                    int offsetX = 5;

                    if (player.direction == 3) {
                        offsetX = -offsetX;
                    }

                    player.x += offsetX;
                    if ((tileMap.checkCollision(player, true) & 1) !=
                            0) {
                        player.x -= offsetX;
                        if ((player.testSequence(17,
                                tileMap) & 1) ==
                                0 &&
                                player.applySequence(17)) {
                            player.moveState = 4;
                        }
                    } else {
                        player.x -= offsetX;
                    }
                } else if (player.moveState == 3 &&
                        (player.testSequence(18,
                        tileMap) & 1) ==
                        0 &&
                        player.applySequence(18)) {
                    // From state 3 the same action leaves that state through sequence 18 when that
                    // sequence's test finds no bit 1.
                    player.moveState = 0;
                }
                break;
            case 8:
                if (player.moveState == 0) {
                    // Action 8 first looks for a ladder one pixel below the feet and enters state
                    // 2 through sequence 23.
                    int edge = tileMap.findLadderX(player.x,
                            player.y + player.getBottomExtent() + 1);
                    if (edge != Integer.MAX_VALUE) {
                        player.x = edge;
                        if (player.applySequence(23)) {
                            player.moveState = 2;
                        }
                        break;
                    }
                }

                // Without a ladder, a player standing in state 0 enters state 3 through sequence
                // 21 if its test finds no bit 1.
                if (player.moveState == 0 &&
                        (player.testSequence(21,
                        tileMap) & 1) ==
                        0 &&
                        player.applySequence(21)) {
                    player.moveState = 3;
                }

                break;
            case 9:
                // Firing needs state 0 or 3 and a shot returned by player.shoot; a null result
                // skips the sound and bar repaint.
                if ((player.moveState != 0 &&
                        player.moveState != 3) ||
                        // Vytvoř projektil
                        player.shoot(player.direction) == null) {
                    return;
                }
                redrawRequested = true;
                GMIDlet.playSound(5);
                break;
        }
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" onKeyReleased ">
    public void onKeyReleased(int keyCode) {
        // The held flags are cleared here at once, so the ladder code stops on the next frame; the
        // loop handles the rest of the release.
        lastReleasedKey = keyCode;
        keyReleasePending = true;
        switch (canvas.toGameAction(keyCode))  {
            case 7:
                pressLeft = false;
                break;
            case 8:
                pressRight = false;
                break;
        }
    }

    private void handleKeyRelease(int keyCode) {
        switch (canvas.toGameAction(keyCode)) {
            case 1:
            case 2:
                if (player.moveState != 0 &&
                        player.moveState != 3) {
                    return;
                }
                // Releasing action 1 or 2 in state 0 or 3 clears the pose started by the press.
                player.applySequence( -1);
                break;
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" game view painting ">

    public void paint(Graphics g) {
        // While paused, nothing of the game is drawn.
        if (paused) {
            return;
        }
        // Camera koordinaty
        int offsetX = cameraX - (screenWidth >> 1) ;
        int offsetY = cameraY - (screenHeight >> 1);
        // Translating by the difference from the current translation sets it to exactly
        // screenOffsetX and screenOffsetY, whatever translation the Graphics had before.
        g.translate(screenOffsetX - g.getTranslateX(),
                screenOffsetY - g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        // Tilemap
        tileMap.draw(offsetX, offsetY);
        // Draw order decides overlap: decorations, blocks, shots, enemies, the player, then
        // hazards on top.
        Sprite.drawAll(decorations, -offsetX, -offsetY);
        Sprite.drawAll(blocks, -offsetX, -offsetY);
        // Definuj ořezovou oblast při vykreslování postav a střel
        g.setClip(0, 0, screenWidth, screenHeight);
        // Střely
        Sprite.drawAll(shots, -offsetX, -offsetY);
        // Nepřátelé
        for (int i = activeCount - 1; i >= 0; i--) {
            Creature enemy = enemies[i];
            if (enemy == null || !enemy.visible) {
                continue;
            }
            enemy.draw(-offsetX, -offsetY);
        }
        // Hrdina - blikající
        if (invulnTimer % 3 < 1 || !invulnerable) {
            player.draw(-offsetX, -offsetY);
        }
        // Hazards
        Sprite.drawAll(hazards, -offsetX, -offsetY);
        // Reset nastavení
        g.translate( -g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        // Efekty
        if (effectY >= 0) {
            GMIDlet.drawSprite(effectSprite, effectX, effectY,
                    Graphics.HCENTER | Graphics.TOP);
            // The effect rises 2 pixels per painted frame until it leaves the top, so its length
            // depends on how often paint runs.
            effectY -=  2 ;
        }
        // Varování
        if (--messageTimer >= 0 && (messageTimer % 6) < 4) {
            // The warning shows for 4 of every 6 painted frames while its timer counts down.
            GMIDlet.drawSprite(messageSprite, screenWidth >> 1,
                    screenHeight >> 2, Graphics.HCENTER |
                    Graphics.TOP);
        }
        // Paint GameBar
        if (redrawRequested || scoreBlink >= 0) {
            // Anchored bottom left, so the bar hangs from the bottom of
            // the canvas. It is repainted only on request or while the score blinks.
            GMIDlet.drawSprite(SPRITE_GAMEBAR, 0, canvas.getHeight(),
                    Graphics.BOTTOM | Graphics.LEFT);
            // The score is hidden on every third blink frame. After scoreBlink is set to 15, the
            // paints see 14 hidden, 13 and 12 shown, and 11 hidden, and the score stays shown once
            // the counter is negative.
            if ( --scoreBlink < 0 || scoreBlink % 3 < 2) {
                GMIDlet.drawNumber(SPRITE_BARFONT, (int) score, 5, 27,
                        screenHeight + 2,
                        1, false);
            }
            GMIDlet.drawNumber(SPRITE_BARFONT, levelIndex, 1, 21,
                    screenHeight + 11, 0, false);
            GMIDlet.drawNumber(SPRITE_BARFONT, player.ammo, 2, 79,
                    screenHeight + 11, 1, false);
            g.setColor(0);
            // The black bar covers the missing health, growing leftward from x 79: health 40 gives
            // 38 * 60 / 100 = 22 pixels, from 57 to 79.
            int bar = 38 * (100 - player.health) / 100;
            g.fillRect(79 - bar, screenHeight + 5, bar, 3);
            // Vypnu
            redrawRequested = false;
        }
        // Textové okno
        if (messageLines == null) {
            return;
        }
        g.setFont(font);
        g.translate(screenOffsetX - g.getTranslateX(), screenOffsetY -
                g.getTranslateY());
        int textStartY = 5;
        // Okno dám mimo hráče
        if (player.y - offsetY < (screenHeight >> 1)) {
            textStartY = screenHeight - 5 - textBoxHeight;
        }
        int currentY = textStartY + lineSpacing;
        int bgColor = 0x000040;
        int outlineColor = 0xD3D3D3;
        int textColor = 0xFFFFC0;

        // Background rectangle
        g.setColor(bgColor);
        // The box spans the play width minus 10 pixels on each side, and the clip below keeps the
        // lines inside it.
        g.fillRect(10, textStartY, screenWidth - 20, textBoxHeight);
        g.setColor(outlineColor);
        g.drawRect(10, textStartY, screenWidth - 20, textBoxHeight);

        g.setClip(0, textStartY, screenWidth, textBoxHeight);

        g.setColor(textColor);
        // Shows one page of at most pageLines lines, starting at scrollOffset.
        for (int i = scrollOffset;
                i < Math.min(
                messageLines.length, scrollOffset + pageLines);
                i++) {
            g.drawString(messageLines[i], 20, currentY, Graphics.LEFT | Graphics.TOP);
            currentY += g.getFont().getHeight() + lineSpacing;
        }

        // A marker tile at the top shows when earlier pages exist.
        if (scrollOffset > 0) {
            GMIDlet.drawSpriteTile(6, screenWidth - 20,
                    textStartY + lineSpacing,
                    1, 3,
                    0,
                    0);
        }

        // The bottom marker uses tile 1 while more lines follow and tile 2 on the last page.
        GMIDlet.drawSpriteTile(6, screenWidth - 20,
                textStartY + textBoxHeight - lineSpacing -
                (GMIDlet.getSpriteHeight(7) >> 1),
                1, 3, 0,
                scrollOffset < messageLines.length - pageLines
                ? 1 : 2);
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" run ">
    public void run() {
        // An Exception or InterruptedException ends the run quietly and falls through to the
        // cleanup at the end, so the shared fields are released even when loading fails.
        try {
            try {
                // nech Canvas nakresli
                canvas.serviceRepaints();
                // Počkám, až doběhne předchozí instance
                while (gameActive) {
                    // Waits for a previous engine's cleanup; only after it does this engine
                    // replace the static instance.
                    Thread.sleep(200L);
                }
                instance = this;
                gameActive = true;
                // Načtu level, updatuju progress bar
                try {
                    Sprite.resourceCount = 0;
                    loadLevel(levelStream);
                    levelStream.close();
                    levelStream = null;
                    // Nahraji nezbytny obsah do RAM
                    Sprite.loadResources();
                    // Ukažu na 100%
                    ((byte[]) canvas.progressItem.value)[0] = 100;
                    canvas.repaint();
                } catch (Exception ioe) {
                    // A level that fails to load is not played: the stream is closed and the error
                    // ends the run, whose cleanup below frees the shared fields for the next engine.
                    if (levelStream != null) levelStream.close();
                    throw ioe;
                }
                // resetLevel leaves the game paused. resumeGame unpauses it, and with pauseStart
                // still 0 it leaves startTime alone before the timer starts below.
                resetLevel();
                resumeGame();
                canvas.repaint();
                // Zapnu timer
                startTime = (int) (System.currentTimeMillis() & 0x7fffffff);
                frameCount = 0;
                // Stays 0 until the intro step has run once.
                int index = 0;
                Thread current = Thread.currentThread();
                long gameTime;
                // Exits when destroy or endLevel clears gameThread.
                while (gameThread == current) {
                    // Po prvních snímcích spustím úvodní skript
                    if (index == 0 && frameCount > 1) {
                        // The intro step runs on the third pass, when frameCount has reached 2. It
                        // clears the loading screen and starts the intro script.
                        index = 1;
                        canvas.setScreen(null);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        if (introScript >= 0) {
                            startScript(introScript, null);
                        }
                    }
                    // Nastav globalní frame čas
                    gameTime = System.currentTimeMillis();
                    currentTime = (int) (gameTime & 0x7fffffff);
                    // Zvetšuj cislo framu
                    frameCount++;
                    // Zobrazený text zastaví hru
                    if (!paused && messageLines != null && !textScrolling) {
                        // Ovladani
                        if (keyPending) {
                            // Vypnu
                            keyPending = false;
                            // A freezing message stops all game updates, and only paging keys are
                            // read, compared as raw key codes. Codes grouped with KEY_NUM2 go back
                            // a page, clamped at 0. Those with KEY_NUM8 go forward and close the
                            // box past the end, so 14 lines show at offsets 0, 6 and 12 and the
                            // next press closes it. Those with KEY_NUM5 close it at once.
                            switch (lastKeyCode) {
                                case -1:
                                case Canvas.KEY_NUM2:
                                    if ((scrollOffset -= pageLines) < 0) {
                                        scrollOffset = 0;
                                    }
                                    break;
                                case -2:
                                case Canvas.KEY_NUM8:
                                    if ((scrollOffset += pageLines) >=
                                            messageLines.length) {
                                        messageLines = null;
                                        scrollOffset = 0;
                                    }
                                    break;
                                case -10:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    messageLines = null;
                                    scrollOffset = 0;
                                    break;
                            }
                        }
                        // Draw
                        canvas.repaint();
                        canvas.serviceRepaints();
                        // Kontrola casu
                        gameTime +=
                                80L - System.currentTimeMillis();
                        // gameTime now holds the frame's start plus 80 minus the current time,
                        // which is the time left in the frame. A frame that took 30 ms waits 50,
                        // and a slower one doesn't wait.
                        if (gameTime > 0) {
                            synchronized (this) {
                                wait(gameTime);
                            }
                        }
                        // Skips the game update, so the world stays frozen while the text is open.
                        continue;
                    }
                    if (keyPending) {
                        // The raw key is converted to its game action only here, after the message
                        // branch has had its chance to read the raw code.
                        lastKeyCode = canvas.toGameAction(lastKeyCode);
                        handleAction(lastKeyCode);
                        keyPending = false;
                    }
                    if (!paused) {
                        // Scripts run while no freezing message is shown; a scrolling one lets
                        // them continue.
                        if (messageLines == null || textScrolling) {
                            for (int t = 0; t < scriptData.length; t++) {
                                runScript(t);
                            }
                        }
                        // State 2 leaves sequence 7 through sequence 20 when that sequence
                        // finds no 0x20 flag. In sequence 19 it returns to state 0 when there
                        // is no 0x20 ground below the feet. Otherwise held left or right picks
                        // sequence 7 or 19.
                        if (player.moveState == 2) {
                            if (player.sequenceIndex == 7 && (player.testSequence(
                                    20, tileMap) &
                                    0x20) ==
                                    0) {
                                player.applySequence( -1);
                                player.applySequence(20);
                            } else if (player.sequenceIndex == 19 &&
                                    (tileMap.getFlags(player.x,
                                    player.y +
                                    player.getBottomExtent() + 1) &
                                    0x20) == 0) {
                                player.applySequence( -1);
                                player.moveState = 0;
                                // Leaving the ladder re-selects the slot variant, as landing from
                                // a fall does.
                                refreshSlot();
                            } else if (pressLeft) {
                                player.applySequence(7);
                            } else if (pressRight) {
                                player.applySequence(19);
                            }
                        }
                        // A pending release is handled once per frame, after the press and the
                        // ladder step.
                        if (keyReleasePending) {
                            handleKeyRelease(lastReleasedKey);
                            keyReleasePending = false;
                        }
                        // <editor-fold defaultstate="collapsed" desc=" Update map objects ">
                        for (int i = blocks.length - 1; i >= 0; i--) {
                            blocks[i].update();
                        }
                        for (int i = hazards.length - 1; i >= 0; i--) {
                            hazards[i].update();
                        }
                        for (int i = decorations.length -
                                1; i >= 0; i--) {
                            decorations[i].update();
                        }
                        // </editor-fold>
                        if (player.visible && player.health > 0) {
                            // <editor-fold defaultstate="collapsed" desc=" Update hero ">
                            if (invulnTimer > 0) {
                                // Konec blikání hrdiny
                                if ( --invulnTimer == 0) {
                                    if (invulnerable) {
                                        invulnerable = false;
                                    }
                                }
                            }
                            // The position before the update, used to undo blocked moves and as
                            // the respawn point after a survivable death.
                            savedX = player.x;
                            savedY = player.y;
                            player.update();
                            // Map collision and the ground search are skipped in states 2 and 4.
                            if (player.moveState != 4 && player.moveState != 2) {
                                // A result with bit 2 set undoes the move and stops the player.
                                // Bit 1 only undoes the position and keeps the velocity.
                                int away = tileMap.checkCollision(player, false);
                                if ((away & 2) > 0) {
                                    if (invulnTimer == 0) {
                                        player.x = savedX;
                                        player.y = savedY;
                                        player.velocityX = 0;
                                        player.velocityY = 0;
                                    } else {
                                        // Vrat se
                                        player.x = savedX;
                                        player.y = savedY;
                                        player.velocityX = 0;
                                        player.velocityY = 0;
                                    }
                                }
                                // Náraz do zdi
                                if ((away & 1) > 0 &&
                                        player.moveState != 2) {
                                    player.x = savedX;
                                    player.y = savedY;
                                }
                                // Hledám pevnou zem pod hrdinou, jinak padá
                                for (int rate = lookAhead; rate-- > 0;) {
                                    boolean onGround = false;
                                    int blockIndex = -1;
                                    // The first probe is one pixel below the left edge of the
                                    // feet, or below the centre while falling. Tiles with 0x20
                                    // count as ground, and 0x10 tiles only when the player is not
                                    // rising fast. Failing those, a block containing the point
                                    // counts.
                                    int checkX = player.x -
                                            ((player.moveState != 1) ? player.getLeftExtent() : 0);
                                    int checkY = player.y +
                                            player.getBottomExtent() + 1;
                                    int groundFlags = tileMap.getFlags(checkX, checkY);
                                    onGround |=
                                            (groundFlags & 0x20) > 0 ||
                                            (player.velocityY >= -lookAhead &&
                                            (groundFlags & 0x10) > 0);
                                    if (!onGround) {
                                        for (int i = blocks.length;
                                                --i >= 0;) {
                                            if (!blocks[i].containsPoint(
                                                    checkX, checkY)) {
                                                continue;
                                            }
                                            onGround = true;
                                            blockIndex = i;
                                            break;
                                        }
                                    }
                                    // Outside the falling state, a second probe below the right
                                    // edge also accepts bit 1.
                                    if (!onGround &&
                                            player.moveState != 1) {
                                        checkX = player.x + player.getRightExtent();
                                        checkY = player.y + player.getBottomExtent() +
                                                1;
                                        groundFlags |= tileMap.getFlags(checkX, checkY);
                                        onGround |=
                                                (groundFlags & 1) > 0
                                                ||
                                                (groundFlags & 0x20) > 0 ||
                                                (player.velocityY >= -lookAhead &&
                                                (groundFlags & 0x10) > 0);
                                        if (!onGround) {
                                            for (int i = blocks.length;
                                                    --i >= 0;) {
                                                if (!blocks[i].containsPoint(
                                                        checkX, checkY)) {
                                                    continue;
                                                }
                                                onGround = true;
                                                blockIndex = i;
                                                break;
                                            }
                                        }
                                    }
                                    // Bit 1 under the feet counts as ground on its own. If a block
                                    // was found and it is moving down, it is dropped, so the
                                    // player isn't snapped onto it in this pass.
                                    if ((groundFlags & 1) > 0) {
                                        if (blockIndex >= 0) {
                                            if (blocks[blockIndex].velocityY >
                                                    0) {
                                                blockIndex = -1;
                                            }
                                        } else {
                                            onGround = true;
                                        }
                                    }
                                    // Player has landed on sprite/thing
                                    if (onGround) {
                                        // Landing from a fall clears the fall sequence, returns to
                                        // state 0 and refreshes the slot variant.
                                        if (player.moveState == 1) {
                                            // Konec pádu
                                            player.applySequence( -1);
                                            player.moveState = 0;
                                            refreshSlot();
                                        }

                                        // Standing on a block puts the feet one pixel above the
                                        // block's top and carries the player by the block's
                                        // horizontal speed. With block y 200, block top extent 8
                                        // and player bottom extent 15, player.y becomes 176.
                                        if (blockIndex >= 0) {
                                            player.y =
                                                    blocks[blockIndex].y -
                                                    player.getBottomExtent() - 1 -
                                                    blocks[blockIndex].
                                                    getTopExtent();
                                            player.x +=
                                                    blocks[blockIndex].velocityX;
                                        }
                                        break;
                                    } else {
                                        // The first step without ground starts fall sequence 22
                                        // and state 1.
                                        if (player.moveState != 1) {
                                            player.applySequence( -1);
                                            player.applySequence(22);
                                            player.moveState = 1;
                                        }
                                        player.y++;
                                    }
                                }
                            }
                            // <editor-fold defaultstate="collapsed" desc=" Bounds check ">
                            int boundLeft = player.getLeftExtent();
                            if (player.x < boundLeft) {
                                player.x = boundLeft;
                                player.velocityX = 0;
                                player.velocityY = 0;
                            }
                            int boundRight = tileMap.mapWidth -
                                    player.getRightExtent();
                            if (player.x > boundRight) {
                                player.x = boundRight;
                                player.velocityX = 0;
                                player.velocityY = 0;
                            }
                            int boundTop = player.getTopExtent();
                            if (player.y < boundTop) {
                                player.y = boundTop;
                                player.velocityX = 0;
                                player.velocityY = 0;
                            }
                            int boundBottom =
                                    tileMap.mapHeight -
                                    player.getBottomExtent();
                            if (player.y > boundBottom) {
                                player.y = boundBottom;
                                player.velocityX = 0;
                                player.velocityY = 0;
                            }
                            // </editor-fold>
                            // <editor-fold defaultstate="collapsed" desc=" Update camera ">
                            // Centruj na hrace...
                            if (followPlayer) {
                                // Unless entry 0 of the current variant's frame data is 1, the
                                // target leads by marginX in the forced direction, or in the
                                // facing direction when none is forced. Player x 300 facing +x
                                // with marginX 44 gives 344.
                                cameraTargetX = player.x;
                                // Předsunu kameru ve směru pohybu
                                if (player.frameData[player.variant][0]
                                        != 1) {
                                    cameraTargetX += (player.forcedDirection !=
                                            -1 ? player.forcedDirection : player.direction) ==
                                            1 ? marginX : -marginX;
                                }
                            }
                            // X
                            int xdiff = cameraTargetX - cameraX;
                            // The camera steps scrollSpeed pixels toward the target and snaps to
                            // it when closer than one step: 300 toward 344 at speed 3 gives 303.
                            // The clamp applies only on frames when the camera moves.
                            if (xdiff != 0) {
                                if (Math.abs(xdiff) < scrollSpeed) {
                                    cameraX = cameraTargetX;
                                } else {
                                    if (xdiff > 0) {
                                        cameraX += scrollSpeed;
                                    } else {
                                        cameraX -= scrollSpeed;
                                    }
                                }
                                if (cameraX < minCameraX) {
                                    cameraX = minCameraX;
                                } else if (cameraX > maxCameraX) {
                                    cameraX = maxCameraX;
                                }
                            }
                            // Y
                            if (followPlayer) {
                                // Vertically the target is the player itself, with no look-ahead.
                                cameraTargetY = player.y;
                            }
                            int ydiff = cameraTargetY - cameraY;
                            if (ydiff != 0) {
                                if (Math.abs(ydiff) < scrollSpeed) {
                                    cameraY = cameraTargetY;
                                } else {
                                    if (ydiff > 0) {
                                        cameraY += scrollSpeed;
                                    } else {
                                        cameraY -= scrollSpeed;
                                    }
                                }
                                if (cameraY < minCameraY) {
                                    cameraY = minCameraY;
                                } else if (cameraY > maxCameraY) {
                                    cameraY = maxCameraY;
                                }
                            }
                            // </editor-fold>
                            // </editor-fold>
                        }
                        // <editor-fold defaultstate="collapsed" desc=" Update shots ">
                        // Střely
                        Sprite.updateAll(
                                shots, tileMap);
                        // </editor-fold>
                        // <editor-fold defaultstate="collapsed" desc=" Update enemies ">
                        for (int i = activeCount - 1;
                                i >= 0;
                                i--) {
                            // Visible enemies that are dead still update, so their death sequence
                            // plays; moving ones without a sequence get sequence 0.
                            Creature enemy = enemies[i];
                            if (!enemy.visible) {
                                continue;
                            }
                            if (!enemy.isAlive()) {
                                enemy.update();
                                continue;
                            } else if ((enemy.velocityX != 0 || enemy.velocityY != 0) &&
                                    !Sprite.hasSequence(enemy.sequence)) {
                                // Pohybuje se a nemá sekvenci, spustím výchozí
                                enemy.setSequence(0, false);
                            }
                            enemy.update();
                        }
                        // </editor-fold>
                        if (gameThread != current) {
                            // endLevel or destroy may have run during this frame, and leaving here
                            // skips the repaint and the collision checks.
                            break;
                        }
                        // Prednastavime offsety
                        tileMap.setPosition(cameraX - (screenWidth >> 1), cameraY - (screenHeight >> 1));
                        // Kresli
                        canvas.repaint();
                        // Collisions are checked after the frame is drawn, against the positions
                        // just painted.
                        canvas.serviceRepaints();
                        // <editor-fold defaultstate="collapsed" desc=" Check collisions ">
                        if (player.visible && player.health > 0) {
                            // S hráčem střel
                            if (invulnTimer == 0) {
                                // Shots can hurt the player only while it is not blinking.
                                hitByShots(shots, player);
                            }
                            // Nepřátelé s hráčem
                            for (int i = activeCount - 1; i >= 0;
                                    i--) {
                                // Touching an enemy hurts the player by 20, unless the player is
                                // blinking or falling, and deals 1000 to the enemy.
                                Creature enemy = enemies[i];
                                if (enemy == null || !enemy.visible ||
                                        !enemy.isAlive()) {
                                    continue;
                                } else if (enemy.collidesWith(player)) {
                                    // Zraním se
                                    if (invulnTimer == 0 &&
                                            player.moveState != 1) {
                                        damageActor(player, 20);
                                    }
                                    // Zabij
                                    damageActor(enemy, 1000);
                                }
                                // Shot checks run for each live, visible, active enemy, whether or
                                // not it touched the player.
                                hitByShots(shots, enemies[i]);
                            }
                        } else {
                            // With the player dead or hidden, it keeps updating so its sequence
                            // plays out. Once it is inactive, a player with no life left is
                            // hidden, and endLevel runs after the warning timer has expired.
                            // Otherwise it respawns at the saved position with 15 blink frames.
                            player.update();
                            if (!player.active) {
                                if (!player.isAlive()) {
                                    player.setVisible(false);
                                    if (messageTimer < 0) {
                                        endLevel();
                                    }
                                } else {
                                    invulnerable = true;
                                    invulnTimer = 15;
                                    player.x = savedX;
                                    player.y = savedY;
                                    player.activate();
                                    player.setVisible(true);
                                }
                            }
                        }
                        // </editor-fold>
                    }
                    // Same pacing as the message branch: the rest of the 80 ms frame is waited
                    // out.
                    gameTime += 80L - System.currentTimeMillis();
                    if (gameTime > 0) {
                        synchronized (this) {
                            wait(gameTime);
                        }
                    }
                }
            } catch (InterruptedException ie) {
            }
        } catch (Exception e) {
        }
        // Uvolni paměť
        player = null;
        // Level data in static and instance fields is released, so the next engine finds these
        // fields empty.
        enemies = null;
        // shots is still null when loading failed before the slot tables.
        for (int i = 0; shots != null && i < shots.length; i++) {
            shots[i] = null;
        }
        shots = null;
        slotSpeeds = null;
        // Nastav instanceCount na nulu, plus vynuluj sprites
        for (int i = 0; i < Sprite.spriteTypes.length; i++) {
            // Sprite type instance counts go to zero, and every sprite slot from resourceOffset up
            // is dropped, keeping the slots below it.
            Sprite.spriteTypes[i].instanceCount = 0;
        }
        for (int i = Sprite.resourceOffset; i < GMIDlet.sprites.length;
                i++) {
            GMIDlet.sprites[i] = null;
        }
        waypoints = null;
        instance = null;
        GameEngine.scriptData = null;
        GameEngine.scriptValues = null;
        // Cleared last, so a waiting engine proceeds only after everything above is released.
        gameActive = false;
    }

    // </editor-fold>
    private static final int SPRITE_BARFONT = 2;
    private static final int SPRITE_GAMEBAR = 3;

    /**
     * Subtracts power from health.
     */
    private void damageActor(Creature actor, int power) {
        // For the player, health 100 and power 20 leave 80, with a 100 ms vibration and sequence
        // 15, or 10 blink frames if sequence 15 can't be applied.
        actor.health -= power;
        // A negative lives count resets health to 100 after every hit.
        if (actor.lives < 0) {
            actor.health = 100;
        }
        // With negative lives, health is reset before this test, so such an actor can't die from a
        // hit.
        if (actor.health <= 0) {
            if (actor == player) {
                GMIDlet.vibrate(200);
            } else {
                // Body za nepřítele přidej ke score
                scoreBlink = 15;
                // A killed enemy's points are added to the score
                // and the kill total, and the score blinks.
                score += actor.points;
                killPoints += actor.points;
            }
            actor.health = 0;
            actor.velocityX = 0;
            actor.velocityY = 0;
            // A lethal hit costs a life while lives are above 0; if the actor still counts as
            // alive afterwards, its health is restored to 100.
            if (actor.lives > 0) {
                actor.lives--;
            }
            if (actor.isAlive())
            {
                actor.health = 100;
            }
            // 16 for the player, 3 for an enemy; onSequenceEnd counts the enemy as killed when
            // sequence 3 ends.
            actor.applySequence(actor == player ? 16 : 3);
        } else {
            GMIDlet.vibrate(100);
            if (actor == player) {
                if (!actor.applySequence(15)) {
                    actor.blinkFrames = 10;
                }
            } else if (actor.sequences.length > 2) {
                actor.applySequence(2);
            }
        }
        redrawRequested = true;
    }

    private boolean hitByShots(Sprite[] actorList, Creature target) {
        // A shot's tag holds its shooter. Shots without one, shots hitting their own shooter, and
        // shots where neither shooter nor target is the player are ignored, so enemies don't hurt
        // each other.
        if (!target.visible) {
            return false;
        }
        boolean damage = false;
        for (int j = actorList.length - 1; j >= 0; j--) {
            Sprite actor = actorList[j];
            if (!actor.visible || actor.tag == null || actor.tag == target ||
                    !(actor.tag == player || target == player) ||
                    !actor.collidesWith(target)) {
                continue;
            }
            // Every hitting shot is disarmed and stopped, but only the first one in a call deals
            // damage and changes to its next sequence.
            actor.tag = null;
            actor.velocityX = 0;
            actor.velocityY = 0;
            // Zraníme jen jednou za snímek
            if (!damage) {
                damage = true;

                // Damage comes from slotDamage per slot. Sequences 2k and 2k+1 both map to slot k,
                // so 4 and 5 both read slotDamage[2]. The next sequence index is the explosion.
                damageActor(target, slotDamage[actor.sequenceIndex >> 1]);

                // Zmen animaci na vybuch
                actor.setSequence(actor.sequenceIndex + 1, false);
            }
        }
        return damage;
    }

    // <editor-fold defaultstate="collapsed" desc=" Runnable ">
    public void destroy() {
        // The loop exits at its next check, and the cleanup at the end of run releases the level.
        gameThread = null;
    }

    public final void startGame(DataInputStream levelStream, String levelTitle,
            int index) {
        this.levelStream = levelStream;
        this.levelTitle = levelTitle;
        levelIndex = index;
        // Spust thread
        gameThread = new Thread(this);
        // Each call starts a new thread; run's wait on gameActive keeps it from loading until the
        // previous run has finished its cleanup.
        gameThread.start();
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Turn utils ">
    private void selectNextSlot(boolean forceTurn, boolean loop) {
        // With forceTurn it walks upward from the active slot, wrapping to 0 once when loop is
        // set, and switches to the first other slot with a non-zero count. With three slots, slot
        // 1 active and counts 5, 0, 0, slot 2 is skipped, the walk wraps and it switches to 0.
        // Without forceTurn it walks downward, wrapping to the last slot once when loop is set. If
        // no slot qualifies, nothing switches.
        int last = player.activeSlot;
        if (forceTurn) {
            do {
                if (++last >= slotAmmo.length) {
                    if (!loop) {
                        return;
                    }
                }

                if (last == slotAmmo.length) {
                    last = 0;
                    loop = false;
                }
            } while (last == player.activeSlot || slotAmmo[last] == 0);

            switchSlot(last);
            redrawRequested = true;
            return;
        }

        while (--last >= 0 || loop) {
            if (last == -1) {
                last = slotAmmo.length - 1;
                loop = false;
            }
            if (last != player.activeSlot &&
                    slotAmmo[last] != 0) {
                switchSlot(last);
                redrawRequested = true;
                break;
            }
        }
    }

    /**
     * Saves the live count into the old slot before loading the new one. The new slot's delay is
     * its slotDelays entry.
     */
    private void switchSlot(int index) {
        // Uloz
        slotAmmo[player.activeSlot] = player.ammo;
        // Nacti
        player.activeSlot = (short) index;
        player.ammo = slotAmmo[index];
        player.shotDelay = slotDelays[index];
        player.lastShotTime = currentTime - 2000; // posun o 2 s zpět
        refreshSlot();
    }

    public final static void refreshSlot() {
        // Static, so it works through instance. An empty active slot is replaced by a lower
        // non-empty one, else by a higher one without wrapping. switchSlot calls back here, and
        // the chain ends because the chosen slot has a non-zero count. The variant then comes from
        // entry 12 of the pose sequence picked as in handleAction: state 0 and slot 2 with ammo
        // use sequence 3.
        int seqIndex = player.moveState == 3 ? 8 : 0;
        if (player.ammo == 0) {
            instance.selectNextSlot(false, false);
            if (player.ammo == 0) {
                instance.selectNextSlot(true, false);
            }
        }
        if (player.ammo != 0) {
            seqIndex += player.activeSlot + 1;
        }
        player.variant = player.sequences[seqIndex][12];
    }

    // </editor-fold>
    public final void onSequenceEnd(Sprite object) {
        // When a player sequence ends, 17 or 20 return to state 0 and 15 grants 6 blink frames;
        // every end re-selects the slot variant.
        if (object == player) {
            if (object.sequenceIndex == 17 || object.sequenceIndex ==
                    20) {
                object.moveState = 0;
            }
            if (object.sequenceIndex == 15) {
                player.blinkFrames = 6;
            }
            refreshSlot();
        } else if (object.sequenceIndex == 2 ||
                object.sequenceIndex == 1 ||
                object.sequenceIndex == 4) {
            // Enemy sequences 1, 2 and 4 end by restoring the variant stored in entry 9 of
            // sequence 0.
            object.variant = object.sequences[0][9];
        } else if (object.sequenceIndex == 3 &&
                --enemyCount != 0 && --activeEnemies < maxActive) {
            // Aktivuj dalšího nepřítele na řadě
            while (nextSpawnIndex < enemies.length) {
                // When an enemy's sequence 3 ends, it is counted dead. If enemies remain and fewer
                // than maxActive are still active, the search resumes at nextSpawnIndex for the
                // next visible living enemy. Both counts are decremented inside the condition, and
                // once enemyCount reaches 0, activeEnemies is left as it is.
                Creature enemy = enemies[nextSpawnIndex];
                nextSpawnIndex++;
                if (enemy.visible && enemy.isAlive()) {
                    enemy.activate();
                    enemy.startPath(waypoints);
                    activeEnemies++;
                    if (activeCount < nextSpawnIndex) {
                        activeCount = nextSpawnIndex;
                    }
                    break;
                }
            }
        }
        Sprite actor = null;
        // When any sequence of a creature ends, its pending spawned sprite is shown and the
        // reference is cleared.
        if (object instanceof Creature &&
                (actor = ((Creature) object).spawned) != null) {
            actor.setVisible(true);
            ((Creature) object).spawned = null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc=" Event related ">
    public static void startScript(int event, Object param) {

        // A start request for a running script is ignored. Otherwise its parameter is stored and
        // the counter is set to 4, the first command.
        if (!isScriptRunning(scriptData[event])) {
            scriptValues[event] = param;
            scriptData[event][S_PC] = 4;
            scriptData[event][S_RUNS] = 0;
            scriptData[event][S_WAIT] = 0;
        }
    }

    public static boolean isScriptRunning(short[] data) {
        return data != null && data[S_PC] > 0;
    }

    /**
     * Advances one script by at most one wait step per call. Layout of a script array: [0] is the
     * program counter (S_PC, 0 or less means stopped), [1] the wait counter, [2] the
     * number of completed runs, [3] the repeat limit, and commands from index 4 onward. Each
     * command is a code and a wait value, followed by that code's arguments.
     */
    public final void runScript(int currentEvent) {
        short[] event = scriptData[currentEvent];
        if (event == null || event[S_PC] <= 0) {
            return;
        }

        // Script wait counter: every call decrements S_WAIT, and a command runs only when it
        // drops from 0 to -1. A wait of 0 therefore runs the next command in the same call, and a
        // wait of n runs it n calls later.
        for (;
                --event[S_WAIT] ==
                -1;) {
            // Each command that runs closes a scrolling message.
            if (textScrolling) {
                messageLines = null;
                textScrolling = false;
            }
            // Reaching the end counts a run. A positive limit stops the script once it is reached,
            // and a limit of 0 or less repeats it forever. With limit 2 the first end restarts at
            // 4 and runs the first command in the same call, and the second end stops the script.
            if (event[S_PC] == event.length) {
                // Konec skriptu - opakovat?
                if (++event[S_RUNS] >= event[S_LIMIT] &&
                        event[S_LIMIT] > 0) {
                    event[S_PC] = 0;
                    return;
                } else {
                    event[S_PC] = 4;
                    event[S_WAIT] = 0;
                }
            }
            // Kód příkazu a čekání
            short code = event[event[S_PC]++];
            event[S_WAIT] = event[event[S_PC]++];
            scrollSpeed = 3;
            switch (code) {
                case 0:
                    // Startuj posun kamery
                    if (!GMIDlet.isOptionSet(16)) {
                        // Without option 16, the command's three arguments are skipped and its
                        // wait is replaced by 1, so the next command runs on the following call.
                        event[S_PC] += 3;
                        event[S_WAIT] = 1;
                        continue;
                    }
                    // The camera leaves the player and moves to the given map point at the given
                    // speed.
                    followPlayer = false;
                    cameraTargetX = event[event[S_PC]++];
                    cameraTargetY = event[event[S_PC]++];
                    scrollSpeed = event[event[S_PC]++];
                    if (scrollSpeed <= 0) {
                        scrollSpeed = Integer.MAX_VALUE;
                    }
                    break;
                case 1:
                    // Stopuj posun kamery
                    followPlayer = true;
                    // The camera follows the player again; without option 16, only the speed
                    // argument is skipped.
                    if (!GMIDlet.isOptionSet(16)) {
                        event[S_PC]++;
                        event[S_WAIT] = 1;
                        continue;
                    }
                    scrollSpeed = event[event[S_PC]++];
                    if (scrollSpeed <= 0) {
                        scrollSpeed = Integer.MAX_VALUE;
                    }
                    break;
                case 2:
                    // Vypne keyboard
                    if (GMIDlet.isOptionSet(16)) {
                        // Input is locked and unlocked only with option 16 set; otherwise the
                        // command does nothing but wait.
                        inputLocked = true;
                    }
                    break;
                case 3:
                    // Zapne keyboard
                    if (GMIDlet.isOptionSet(16)) {
                        inputLocked = false;
                    }
                    break;
                // The other script starts only if it isn't already running.
                case 4:
                    // Spusť jiný skript
                    startScript(event[event[S_PC]++],
                            null);
                    break;
                // The arguments are the enemy index, x and y.
                case 5:
                    // Spawn nepřítele
                    spawnEnemy(event[event[S_PC]++],
                            event[event[S_PC]++],
                            event[event[S_PC]++]);
                    break;
                case 6:
                    // Zobraz text
                    if (GMIDlet.isOptionSet(16)) {
                        // Text comes from canvas.storyTexts by index. The second argument picks
                        // the mode: 0 freezes the game until the player pages through the text,
                        // and 1 lets the game and scripts keep running.
                        messageLines = ItemList.wrapText(
                                canvas.storyTexts[event[event[S_PC]++]],
                                screenWidth - 40, font);
                        // With option 16 the text's own wait then applies; without it, both
                        // arguments are skipped and the wait becomes 1.
                        switch (event[event[S_PC]++]) {
                            case 0:
                                textScrolling = false;
                                break;
                            case 1:
                                textScrolling = true;
                                break;
                        }
                        continue;
                    }
                    event[S_PC] += 2;
                    event[S_WAIT] = 1;
                    break;
                // endLevel runs in the middle of the script, and run's loop leaves at its next
                // gameThread check.
                case 7:
                    // Konec levelu
                    endLevel();
                    break;
                // The arguments are x, y and tile. Each tile value in a script is stored three
                // below the value passed to setTile.
                case 8:
                    // Změň jednu dlaždici
                    tileMap.setTile(event[event[S_PC]++],
                            event[event[S_PC]++],
                            (byte) (event[event[S_PC]++] + 3));
                    break;
                case 9: {
                    // Změň dlaždici na předané pozici
                    short[] pos = (short[]) scriptValues[currentEvent];
                    // Takes the position from the parameter given to startScript; only the tile
                    // value is an argument.
                    tileMap.setTile(pos[0], pos[1],
                            (byte) (event[event[S_PC]++] + 3));
                    break;
                }
                case 11:
                    // Změna počtu životů
                    player.lives += event[event[S_PC]++];
                    // A change that would make lives negative leaves 0.
                    if (player.lives < 0) {
                        player.lives = 0;
                    }
                    redrawRequested = true;
                    GMIDlet.playSound(11);
                    GMIDlet.vibrate(100);
                    break;
                case 12: {
                    // Změna hodnoty slotu
                    short slot = event[event[S_PC]++],
                            amount = event[event[S_PC]++];
                    // Adds to the slot's stored count. The live value in player.ammo is changed
                    // too when this slot is the active one.
                    slotAmmo[slot] += amount;
                    if (slot == player.activeSlot) {
                        player.ammo += amount;
                        redrawRequested = true;
                    }
                    // An emptied active slot is saved and reloaded. refreshSlot then moves
                    // to a neighbouring slot that still has a non-zero count.
                    if (player.ammo == 0) {
                        switchSlot(slot);
                        redrawRequested = true;
                        refreshSlot();
                    }
                    GMIDlet.playSound(12);
                    GMIDlet.vibrate(100);
                    break;
                }
                case 13: {
                    // Bonusové body
                    short points = event[event[S_PC]++];
                    // Bonus points add to score and bonusPoints and start the score blink.
                    scoreBlink = 15;
                    score += points;
                    bonusPoints += points;
                    GMIDlet.playSound(9);
                    GMIDlet.vibrate(100);
                    break;
                }
                case 14: {
                    // Uprav část TileMapy
                    short ax = event[event[S_PC]++];
                    short cx = event[event[S_PC]++];
                    short dx = event[event[S_PC]++];
                    short gx = event[event[S_PC]++];
                    // The arguments are the left, top, right and bottom of an inclusive rectangle,
                    // followed by one tile per cell, row by row. Left 2, top 5, right 4 and bottom
                    // 6 read six tiles.
                    for (int yc = cx; yc <= gx; yc++) {
                        for (int xc = ax; xc <= dx; xc++) {
                            tileMap.setTile(xc, yc,
                                    (byte) (event[event[S_PC]++] + 3));
                        }
                    }
                    break;
                }
                case 16: {
                    // Nastav pohyb bloku
                    Sprite item =
                            blocks[event[event[S_PC]++]];
                    short distance =
                            event[event[S_PC]++];
                    short[] seqData = item.sequences[1];

                    // setSize is derived from the length of the block's sequence 1: a length of 18
                    // gives 9 + 3 - 3 = 9, so the count is read from index 11.
                    int setSize =
                            9 + (seqData.length - 9 - 3) / 2 - 3;
                    int trCount =
                            seqData[setSize + 2];

                    // When distance and count differ in sign, the count and every third entry from
                    // index 11 are negated. The entry at setSize then gets distance over count:
                    // distance -60 with count 20 makes the count -20 and the entry 3. Setting
                    // sequence 0 and then 1 makes the rewritten sequence current.
                    if ((distance < 0 && trCount > 0) || (distance > 0 &&
                            trCount < 0)) {
                        trCount =  -trCount;
                        for (int sv = 11; sv < seqData.length; sv += 3) {
                            seqData[sv] = (short) ( -seqData[sv]);
                        }
                    }
                    seqData[setSize] = (short) (distance / trCount);
                    item.setSequence(0, true);
                    item.setSequence(1, false);
                    break;
                }
                case 17: {
                    // Doplnění zdraví
                    short value = event[event[S_PC]++];
                    // A value of 0 or less restores full health. A positive value adds up to the
                    // cap of 100, so 70 plus 50 gives 100.
                    if (value <= 0) {
                        player.health = 100;
                    } else {
                        player.health += value;
                        if (player.health > 100) {
                            player.health = 100;
                        }
                    }
                    redrawRequested = true;
                    GMIDlet.playSound(13);
                    GMIDlet.vibrate(100);
                    break;
                }
                case 18: {
                    // Uprav část TileMapy relativně k předané pozici
                    short[] pos = (short[]) scriptValues[currentEvent];
                    // The same rectangle as command 14, but each bound is offset from the
                    // parameter position. Position (10, 4) with offsets -1, 0, 1, 0 covers x 9 to
                    // 11 on row 4.
                    int ax = pos[0] + event[event[S_PC]++];
                    int cx = pos[1] + event[event[S_PC]++];
                    int dx = pos[0] + event[event[S_PC]++];
                    int gx = pos[1] + event[event[S_PC]++];
                    for (int yc = cx; yc <= gx; yc++) {
                        for (int xc = ax; xc <= dx; xc++) {
                            tileMap.setTile(xc, yc,
                                    (byte) (event[event[S_PC]++] + 3));
                        }
                    }
                    break;
                }
                case 19: {
                    // Umísti a spusť překážku
                    Sprite hazard =
                            hazards[event[event[S_PC]++]];
                    // The arguments are the hazard index, x, y and the sequence to start.
                    hazard.reset();
                    hazard.x =
                            event[event[S_PC]++];
                    hazard.y =
                            event[event[S_PC]++];
                    hazard.setVisible(true);
                    hazard.setSequence(event[event[S_PC]++],
                            false);
                    hazard.activate();
                    break;
                }
            }
        }
    }

    // </editor-fold>

}
