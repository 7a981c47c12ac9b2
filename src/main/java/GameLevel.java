/*
 * Runs one level of the game on a thread of its own and keeps its state. start stores the level
 * stream and starts run, which waits until no other level holds the static running flag, reads
 * scripts, tile map, sprites, slot tables and triggers from the stream, then calls prepareLevel
 * and resume and enters a frame loop of about 80 ms. Each frame either pages a blocking message
 * box or handles the queued key, steps the scripts, moving walls, doors and pads, player physics,
 * camera easing, projectiles and enemies, then repaints through the canvas, while render draws the
 * current state. Public static fields carry the player, projectiles, scripts, clock and view size
 * to other code, and run's cleanup nulls them and clears running. The loop ends as soon as thread
 * no longer refers to the running thread, which pauseGame and showResults bring about by nulling
 * it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable so that start can run the whole load and game loop on a separate thread,
 * while the key callbacks only record input for that loop to handle.
 */
public final class GameLevel implements Runnable {
    /**
     * Owner of the progress bar, the key mapping and the result screen; it is also the target of
     * every repaint and serviceRepaints call in the loop.
     */
    private GameCanvas canvas;
    /**
     * Tile map built in load; it is also stored in Enemy.world, and its width and height set the
     * camera limits and the player clamps.
     */
    private TileMap map;
    /**
     * Static so static helpers such as updateFrame can reach it; it is null before load and again
     * after run's cleanup, and most methods here use it without a null check.
     */
    public static Enemy player;
    /**
     * Every enemy read from the stream, in stream order; only indices below activeSprites are
     * updated, drawn and hit-tested.
     */
    private Enemy[] sprites;
    /**
     * Seven projectile sprites: index 0 is the prototype loaded from the stream and the other six
     * are copies of it.
     */
    public static Sprite[] projectiles;
    /**
     * Ammo count per weapon slot, indexed by slot; the player's live count is held in player.ammo
     * and written back here by selectSlot before a switch.
     */
    public byte[] variables;
    /**
     * Per-slot value read as a stream byte times 100 and copied into player.shotDelay when the
     * slot is selected.
     */
    private short[] slotScores;
    /**
     * Per-slot level, 2 unless the stream gives another value; it is static and is nulled in run's
     * cleanup.
     */
    public static byte[] slotLevels;
    /**
     * Damage per slot, 30 unless the stream gives another value; collideWithSprite indexes it with
     * a projectile's kind shifted right by one.
     */
    private byte[] slotDamage;
    /**
     * When true, render draws nothing and the loop skips all game updates; pause sets it, resume
     * clears it, and prepareLevel leaves it set until run calls resume.
     */
    private boolean paused;
    /**
     * Set and cleared by script opcodes 2 and 3; while set, onKeyPressed drops keys unless a
     * blocking message is on screen.
     */
    private boolean waitingInput;
    private int savedX;
    private int savedY;
    /**
     * Starts from canvas.startTime in load and grows with enemy points, coins and the time bonus
     * added in showResults.
     */
    private long score;
    private int levelNumber;
    /**
     * Low 31 bits of System.currentTimeMillis, refreshed at the top of each frame; the mask keeps
     * it non-negative when cast to int.
     */
    public static int clock;
    /**
     * Reset to zero before the loop; run uses a value above 1 to know the first frames have gone
     * by before it hides the loading form.
     */
    public static int frameCount;
    /**
     * Screen position of the view's top-left corner; render translates the Graphics to it before
     * drawing the map and sprites.
     */
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Last key code from onKeyPressed; it stays raw until the loop either compares it directly
     * (message mode) or maps it with mapKey before handleAction.
     */
    private int key;
    /**
     * Last released key, handed to handleReleaseAction by the loop once keyChanged is set.
     */
    private int heldKey;
    /**
     * Hold flags for mapped game keys 7 and 8; while the player is in action 2 the loop keeps
     * trying actions 7 or 19 for as long as one is held.
     */
    private boolean wantUp;
    private boolean wantDown;
    private boolean keyPending;
    private boolean keyChanged;
    private Thread thread;
    /**
     * Frame clock value at which timing began; resume moves it forward by the paused span so
     * showResults measures only play time.
     */
    private int startTime;
    private int pauseTime;
    /**
     * Time bonus base; showResults adds bonusBase minus elapsed seconds times bonusDecay, e.g.
     * 2000 - 30 * 20 = 1400 after 30 seconds.
     */
    private int bonusBase = 2000;
    private int bonusDecay = 20;
    /**
     * Frames of blinking left after the player loses a life; while it is above zero, projectiles
     * do not hit the player and enemy contact does not hurt.
     */
    private int shakeTimer;
    private boolean shaking;
    public static boolean running;
    /**
     * These initializers read viewWidth and viewHeight when the object is built, so setScreenSize
     * has to run first; stepX is the horizontal camera look-ahead.
     */
    private int stepX = viewWidth / 4;
    private int stepY = -viewHeight / 4;
    /**
     * Image drawn blinking while hintTimer is zero or more; showResults for a dead player waits
     * until hintTimer has dropped below zero.
     */
    private int hintId = -1;
    private int hintTimer = -1;
    /**
     * Image drawn at flashX, flashY while flashTimer is zero or more; render lowers flashTimer by
     * 2 each time it draws.
     */
    private int flashX = -1;
    private int flashY;
    private int flashTimer = -1;
    /**
     * Frames of score blinking after a kill or coins; set to 15 and counted down in render.
     */
    private int alertTimer = -1;
    private int coinsCollected;
    private int bonusAccum;
    /**
     * Platforms the player can stand on; load sets each one active and marks frame 1 with bit 16.
     */
    private Sprite[] walls;
    private Sprite[] doors;
    private Sprite[] pads;
    /**
     * Most pixels the player can fall in one frame, and also the rising speed beyond which bit-16
     * tiles stop supporting the feet.
     */
    private int maxSteps = 5;
    private Trigger[] triggers;
    private boolean redraw;
    /**
     * One past the highest enemy index that is updated, drawn and hit-tested; prepareLevel,
     * spawnSprite and onSpriteDone only ever raise it.
     */
    private int activeSprites;
    /**
     * Index where onSpriteDone resumes its search for the next enemy to bring in after one dies.
     */
    private int nextSprite;
    /**
     * Enemies now in play; kept at most maxLive by prepareLevel and onSpriteDone, though
     * spawnSprite adds without checking the cap.
     */
    private int liveCount;
    private int maxLive = 5;
    /**
     * Enemies not yet killed; showResults reports sprites.length minus this as the kill count.
     */
    private int remaining;
    public static GameLevel instance;
    private DataInputStream levelStream;
    private String levelName;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Height of the message box: six text lines of font height plus 2, and 2 more, e.g. 14 * 6 + 2
     * = 86 for a 12-pixel font.
     */
    private final int boxHeight = (this.font.getHeight() + 2) * 6 + 2;
    /**
     * First message line shown; it moves in steps of six, the number of lines that fit in the box.
     */
    private int scrollIndex;
    public String[] messageLines;
    /**
     * Camera pixels per frame on each axis; runScript sets it back to 3 before every opcode, and
     * Integer.MAX_VALUE makes the camera jump to its target in one frame.
     */
    private static int stepSpeed = 3;
    /**
     * When true the camera target follows the player each frame; opcode 0 clears it to pan to a
     * fixed point and opcode 1 sets it again.
     */
    private boolean followPlayer = true;
    private int targetX;
    private int targetY;
    /**
     * Camera position is the centre of the view, not its corner; render and map.follow subtract
     * half the view size to get the top-left.
     */
    private int camX;
    private int camY;
    /**
     * Camera clamps set at the end of load so the view never shows beyond the map edges.
     */
    private int maxCamX;
    private int maxCamY;
    private int minCamX = 0;
    private int minCamY = 0;
    /**
     * Script started once the game has run two frames; -1 means none, and load sets it from config
     * tag 4.
     */
    private int startScript = -1;
    /**
     * Each script is its four-word header followed by opcodes; load fills from index 3 on, so the
     * repeat limit comes from the stream and the opcodes start at index 4.
     */
    public static short[][] scripts;
    /**
     * Argument passed to setScript for each script; opcodes 9 and 18 read it as a short array
     * holding a tile x and y.
     */
    public static Object[] scriptData;
    /**
     * When true the current message does not block play and is cleared the next time any script
     * executes an opcode.
     */
    private boolean messageDismissable = false;

    /**
     * Sets the shared view size; the height excludes image 3, which render draws along the bottom
     * of the canvas as the status strip.
     */
    public static final void setScreenSize(int width, int height, boolean fullscreen, int mapHeight) {
        viewWidth = width;
        viewHeight = height;
        // The status strip sits below the view, so the playfield loses that image's height.
        viewHeight -= GMIDlet.imageHeight(3);
        int[] viewSize = {0, viewWidth, viewWidth, 0, 0, 0, viewHeight, viewHeight};
        // Passes the reduced size to TileMap before any level map is built.
        TileMap.setViewSize(viewWidth, viewHeight);
    }

    /**
     * Only stores the canvas; the level itself is read later by load on the game thread.
     */
    public GameLevel(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Reads one level from the stream in a fixed section order that must match the file: scripts,
     * tile map, config, walls, doors, pads, player, enemies, slot table, projectile prototype,
     * triggers. The progress bar gains 20 after the map, 10 after config, about 40 across the
     * enemies and 10 after the slots, and run sets it to 100 at the end.
     */
    public final void load(DataInputStream in) throws IOException {
        // Load scripts
        scripts = new short[in.readShort()][];
        // One argument slot per script, filled later by setScript.
        scriptData = new Object[scripts.length];
        for (int s = 0; s < scripts.length; s++) {
            // The stream gives the script's size in bytes, so halving it gives shorts, and 3 more
            // make room for the header words; e.g. 10 bytes give an array of 8 with indices 3 to 7
            // read.
            short[] script = new short[in.readShort() / 2 + 3];
            for (int i = 3; i < script.length; i++) {
                script[i] = in.readShort();
            }
            scripts[s] = script;
        }

        // Load tile map
        this.map = new TileMap(viewWidth, viewHeight);
        // The map reads its own section and leaves the stream where the config section starts.
        this.map.load(in);
        this.map.setBounds(0, 0, 1, 1);
        ((byte[]) this.canvas.progressBar.value)[0] = (byte) (((byte[]) this.canvas.progressBar.value)[0] + 20);
        ((Canvas) this.canvas).repaint();
        // Enemies reach the map through this static field.
        Enemy.world = this.map;

        // Load level configuration
        short paramCount = in.readShort();
        // Each entry is a tag byte; tags 0, 1, 3, 4 and 5 are followed by one value byte, while
        // tag 2 and any other tag read nothing more.
        while (--paramCount >= 0) {
            switch (in.readByte()) {
                case 0:
                    // Value in thousands, e.g. a byte of 3 gives a base of 3000.
                    this.bonusBase = in.readByte() * 1000;
                    break;
                case 1:
                    // Uses bonusBase as it stands at this point, so tag 0 must come earlier to
                    // matter; e.g. base 3000 and byte 5 give 3000 / 50 = 60 per second, so the
                    // bonus reaches zero after byte * 10 = 50 seconds.
                    this.bonusDecay = this.bonusBase / (in.readByte() * 10);
                    break;
                case 2:
                default:
                    break;
                case 3:
                    // Overrides the default cap of five enemies in play at once.
                    this.maxLive = in.readByte();
                    break;
                case 4:
                    // Script index that run starts once the game is showing.
                    this.startScript = in.readByte();
                    break;
                case 5:
                    in.readByte(); // ignored
                    break;
            }
        }

        ((byte[]) this.canvas.progressBar.value)[0] = (byte) (((byte[]) this.canvas.progressBar.value)[0] + 10);
        ((Canvas) this.canvas).repaint();

        // Load wall sprites
        short wallCount = in.readShort();
        // Walls are set active here and reset in every prepareLevel.
        this.walls = new Sprite[wallCount];
        for (int i = 0; i < wallCount; i++) {
            Sprite wall = new Sprite();
            wall.load(in);
            wall.active = true;
            // Sets bit 16 in word 5 of frame 1, the frame that opcode 16 later rewrites to move
            // the wall.
            wall.frames[1][5] |= 16;
            this.walls[i] = wall;
        }

        // Load door sprites
        short doorCount = in.readShort();
        // Doors keep the active state they loaded with; prepareLevel resets only the active ones,
        // and opcode 19 places and activates one.
        this.doors = new Sprite[doorCount];
        for (int i = 0; i < doorCount; i++) {
            Sprite door = new Sprite();
            door.load(in);
            for (int f = 0; f < door.frames.length; f++) {
                // Sets bits 2 and 4 (value 6) in word 5 of every door frame; pads and the
                // projectile prototype get the same bits.
                door.frames[f][5] |= 6;
            }
            this.doors[i] = door;
        }

        // Load pad sprites
        short padCount = in.readShort();
        this.pads = new Sprite[padCount];
        for (int i = 0; i < padCount; i++) {
            Sprite pad = new Sprite();
            pad.load(in);
            for (int f = 0; f < pad.frames.length; f++) {
                pad.frames[f][5] |= 6;
            }
            this.pads[i] = pad;
        }

        // Load player sprite
        player = new Enemy();
        // The player's sprite and frame data come from the stream; the flag changes below depend
        // on the player having at least 23 frame entries.
        player.load(in);
        player.active = true;
        int playerSet = 22;
        // Word 3 of frame 22 is set to -1; frame 22 is the one used by action 22, which the fall
        // code starts when the feet lose support.
        player.frames[playerSet][3] = -1;
        // Frame 16, used by action 16 when the player dies, gets bit 4 while the frames below get
        // bit 8.
        player.frames[16][5] |= 4;
        player.frames[15][5] |= 8;
        player.frames[20][5] |= 8;
        player.frames[17][5] |= 8;
        player.frames[21][5] |= 8;
        player.frames[18][5] |= 8;
        player.frames[4][5] |= 8;
        player.frames[5][5] |= 8;
        player.frames[6][5] |= 8;
        player.frames[12][5] |= 8;
        player.frames[13][5] |= 8;
        player.frames[14][5] |= 8;
        // Queues the action ids 20, 17, 21 and 18 that handleAction and the loop later pass to
        // tryAction.
        player.queueAction(20);
        player.queueAction(17);
        player.queueAction(21);
        player.queueAction(18);
        // Score continues from the canvas value rather than starting at zero.
        this.score = this.canvas.startTime;
        ((Canvas) this.canvas).repaint();
        // The map keeps its own reference to the player.
        this.map.player = player;

        // Load enemy sprites
        this.remaining = in.readShort();
        this.sprites = new Enemy[this.remaining];
        // Spreads 40 progress points over the enemies by integer division, e.g. 8 enemies give 5
        // each and 7 enemies also give 5, a total of 35.
        int progressStep = 40 / this.remaining;
        for (short i = 0; i < this.remaining; i++) {
            Enemy e = new Enemy();
            e.load(in);
            // Each enemy's triggers field is pointed at the player.
            e.triggers = player;
            if (e.frames.length > 3) e.frames[3][5] |= 14;
            if (e.frames.length > 2) e.frames[2][5] |= 8;
            // Frame 1 is set without a length check, so each enemy needs at least two frame
            // entries; frames 2 to 4 are marked only when present.
            e.frames[1][5] |= 8;
            if (e.frames.length > 4) e.frames[4][5] |= 8;
            this.sprites[i] = e;
            ((byte[]) this.canvas.progressBar.value)[0] = (byte) (((byte[]) this.canvas.progressBar.value)[0] + progressStep);
            ((Canvas) this.canvas).repaint();
        }

        // Sprites share the map size through static fields.
        Sprite.mapWidth = this.map.mapWidth;
        Sprite.mapHeight = this.map.mapHeight;

        // Load variables
        int varCount = in.readShort() - 1;
        // The stream count is one more than the number of slots, e.g. 5 gives four slots for ammo,
        // shot delay, level and damage.
        this.variables = new byte[varCount];
        this.slotScores = new short[varCount];
        slotLevels = new byte[varCount];
        this.slotDamage = new byte[varCount];
        // Fixed pool of seven projectiles shared by the player and enemies.
        projectiles = new Sprite[7];
        for (int v = 0; v < varCount; v++) {
            // Defaults that hold for any slot whose entry does not include tag 2 or tag 3.
            slotLevels[v] = 2;
            this.slotDamage[v] = 30;
            short fieldCount = in.readShort();
            // Same tag-and-byte scheme as the config section; tags 0 to 3 each read one byte and
            // other tags read none.
            while (--fieldCount >= 0) {
                switch (in.readByte()) {
                    case 0:
                        this.variables[v] = in.readByte();
                        break;
                    case 1:
                        // Hundreds, e.g. a byte of 5 gives 500.
                        this.slotScores[v] = (short)(in.readByte() * 100);
                        break;
                    case 2:
                        slotLevels[v] = in.readByte();
                        break;
                    case 3:
                        this.slotDamage[v] = in.readByte();
                        break;
                    default:
                        break;
                }
            }
        }

        // The projectile prototype follows the slot table in the stream.
        Sprite proto = new Sprite();
        proto.load(in);
        // Projectiles stay inactive until fired; onSpriteDone activates an enemy's pending
        // projectile when the enemy's animation ends.
        proto.active = false;
        for (int f = 0; f < proto.frames.length; f++) {
            proto.frames[f][5] |= 6;
        }
        projectiles[0] = proto;
        // Fills indices 6 down to 1 with copies built from the prototype, which keeps index 0.
        for (int v = projectiles.length - 1; v > 0; v--) {
            projectiles[v] = new Sprite(proto);
        }

        // When the canvas holds a selectedRank other than -1, lives, health and the slot ammo
        // table come from canvas values instead of the stream defaults.
        if (this.canvas.selectedRank != -1) {
            player.lives = (byte)this.canvas.selectedRank;
            player.maxHealth = (byte)this.canvas.selectedTurn;
            // Copies exactly variables.length bytes, so GameCanvas.stateBytes must be at least
            // that long.
            System.arraycopy(GameCanvas.stateBytes, 0, this.variables, 0, this.variables.length);
        }

        ((byte[]) this.canvas.progressBar.value)[0] = (byte) (((byte[]) this.canvas.progressBar.value)[0] + 10);
        ((Canvas) this.canvas).repaint();

        // Load triggers
        short triggerCount = in.readShort();
        this.triggers = new Trigger[triggerCount];
        // Triggers are shared statically and each one holds the player.
        Trigger.allTriggers = this.triggers;
        for (int i = 0; i < triggerCount; i++) {
            Trigger t = new Trigger();
            t.load(in);
            t.player = player;
            this.triggers[i] = t;
        }

        // The camera holds the view centre, so it is kept half a view in from each map edge; e.g.
        // a 176-pixel view on an 800-pixel map allows camX from 88 to 712.
        this.minCamX = viewWidth >> 1;
        this.minCamY = viewHeight >> 1;
        this.maxCamX = this.map.mapWidth - (viewWidth >> 1);
        this.maxCamY = this.map.mapHeight - (viewHeight >> 1);
    }

    /**
     * Puts the loaded level into its starting state: player, platforms, first batch of enemies,
     * camera and script headers. run calls it once after load and before resume.
     */
    public final void prepareLevel() {
        player.reset();
        // Loads the current slot's ammo first so that selectSlot, which writes player.ammo back
        // into that slot, keeps the table unchanged before switching to slot 0.
        player.ammo = this.variables[player.weaponSlot];
        selectSlot(0);

        // All walls reset, while doors and pads reset only when active.
        for (int i = this.walls.length - 1; i >= 0; i--) {
            this.walls[i].reset();
            this.walls[i].refresh();
        }
        for (int i = this.doors.length - 1; i >= 0; i--) {
            if (this.doors[i].active) {
                this.doors[i].reset();
                this.doors[i].refresh();
            }
        }
        for (int i = this.pads.length - 1; i >= 0; i--) {
            if (this.pads[i].active) {
                this.pads[i].reset();
                this.pads[i].refresh();
                // Word 3 of frame 0 goes back to zero and animation 0 restarts on each active pad.
                this.pads[i].frames[0][3] = 0;
                this.pads[i].setAnimation(0, false);
            }
        }

        player.refresh();
        player.speedX = 0;
        player.speedY = 0;
        player.direction = 1;
        // Starts the camera near the player, shifted by the look-ahead offsets and 20 pixels up
        // and left; the loop then eases it toward its target.
        this.camX = player.x + this.stepX - 20;
        this.camY = player.y + this.stepY - 20;
        // Stays paused until run calls resume once the level is ready.
        this.paused = true;

        // Brings in active enemies from index 0 until maxLive are live; e.g. with maxLive 5 and
        // ten active enemies, indices 0 to 4 are reset and nextSprite becomes 5.
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].active) {
                this.sprites[i].reset();
                this.nextSprite = i + 1;
                this.liveCount++;
                if (this.liveCount == this.maxLive) break;
            }
        }

        // Every index up to the last enemy taken gets a path from the trigger list.
        this.activeSprites = this.nextSprite;
        for (int i = this.activeSprites - 1; i >= 0; i--) {
            this.sprites[i].setPath(this.triggers);
        }

        // Program counter 0 marks a script as stopped; the repeat limit at index 3 came from the
        // stream and is kept.
        for (int i = 0; i < scripts.length; i++) {
            short[] script = scripts[i];
            script[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
    }

    /**
     * Script opcode 5: puts enemy index at x, y and brings it into play if isActive holds and it
     * has not been removed.
     */
    public final void spawnSprite(int index, int x, int y) {
        Enemy enemy = this.sprites[index];
        if (enemy.isActive() && !enemy.removed) {
            enemy.x = x;
            enemy.y = y;
            enemy.active = true;
            enemy.reset();
            enemy.setPath(this.triggers);
            this.liveCount++;
            // Raises the bound so the loops reach this enemy, e.g. spawning index 7 with
            // activeSprites 5 makes it 8.
            if (this.activeSprites <= index) {
                this.activeSprites = index + 1;
            }
        }
    }

    /**
     * Ends the level: stops the loop, adds the time bonus if the player is alive, builds the
     * result list and hands it to the canvas.
     */
    private final void showResults() {
        // Nulling thread makes run's loop stop at its next thread check.
        this.thread = null;
        int elapsed = clock - this.startTime;
        int seconds = elapsed / 1000;
        // Only a surviving player earns the time bonus, e.g. base 2000, decay 20 and 45 seconds
        // add 1100; a negative result adds nothing.
        if (player.isActive()) {
            int timeBonus = this.bonusBase - seconds * this.bonusDecay;
            if (timeBonus > 0) {
                this.score += timeBonus;
                System.out.println(new StringBuffer().append("celkove score: ").append(this.score).toString());
            }
        }

        boolean cleared = player.isActive();
        int itemsX = ((Canvas) this.canvas).getWidth() - 6;

        ItemList results = new ItemList(itemsX, ((Canvas) this.canvas).getHeight() - this.canvas.topOffset);
        results.addEntry(1, new StringBuffer().append(this.levelName).append(":").toString());
        // The level-number line is left out while the canvas is restoring.
        if (!GameCanvas.restoring) {
            results.addEntry(1, new StringBuffer().append(GameCanvas.texts[11]).append(" ").append(this.levelNumber).toString());
        }

        results.addEntry(1, cleared ? GameCanvas.texts[12] : GameCanvas.texts[13]);
        results.addEntry(1, new StringBuffer().append(GameCanvas.texts[29]).append(": ").append(this.score).toString());
        // Kills are the enemies whose death reduced remaining.
        results.addEntry(1, new StringBuffer().append(GameCanvas.texts[30]).append(": ").append(this.sprites.length - this.remaining).toString());

        // Formats elapsed milliseconds as minutes:seconds:tenths, e.g. 83450 ms gives 1:23:4, with
        // seconds padded to two digits.
        int totalSeconds = elapsed / 1000;
        int minutes = totalSeconds / 60;
        int secs = totalSeconds % 60;
        int tenths = (elapsed / 100) % 10;
        results.addEntry(1, new StringBuffer().append(GameCanvas.texts[16]).append(": ").append(minutes).append(":").append(secs < 10 ? "0" : "").append(secs).append(":").append(tenths).toString());

        results.layout();
        // Hands over the result list, whether the level was cleared, and the score, lives and
        // health to carry on.
        this.canvas.enterLevel(results, cleared, this.score, player.lives, player.maxHealth);
    }

    /**
     * Lets play continue and moves startTime by the paused span, e.g. paused at clock 10000 and
     * resumed at 13000 moves it 3000 later.
     */
    public final void resume() {
        this.redraw = true;
        this.paused = false;
        // pauseTime stays 0 when there was no pause, such as the first resume after loading.
        if (this.pauseTime > 0) {
            this.startTime += clock - this.pauseTime;
            this.pauseTime = 0;
        }
    }

    /**
     * Freezes play, notes when the pause began and stops the player's motion; the player check
     * covers calls before load or after cleanup.
     */
    public final void pause() {
        this.paused = true;
        this.pauseTime = clock;
        if (player != null) {
            player.speedX = 0;
            player.speedY = 0;
        }
    }

    /**
     * Runs on the UI thread and only records the key for the game loop; a second press before the
     * next frame replaces the first.
     */
    public final void onKeyPressed(int key) {
        // Keys count when not paused and either no script is waiting for input or a blocking
        // message needs paging.
        if (!this.paused && (!this.waitingInput || (this.messageLines != null && !this.messageDismissable))) {
            this.key = key;
            int gameKey = this.canvas.mapKey(key);
            // The loop reads keyPending once per frame and then clears it.
            this.keyPending = true;
            this.wantUp = false;
            this.wantDown = false;
            // Hold flags are set only for a living player, so they cannot re-trigger actions after
            // death.
            if (player.isActive() && player.maxHealth > 0) {
                switch (gameKey) {
                    case 7:
                        this.wantUp = true;
                        break;
                    case 8:
                        this.wantDown = true;
                        break;
                }
            }
        }
    }

    /**
     * Handles one mapped game key from the loop by starting player actions through tryAction; keys
     * 1 and 2 set direction 3 and 1, 3 cycles weapon slots, 7 and 8 start up and down moves, 9
     * fires. A dead player ignores every key.
     */
    private final void handleAction(int key) {
        if (!player.isActive() || player.maxHealth <= 0) return;
        switch (key) {
            case 1:
            case 2:
                // Direction keys work only when the player is in action 3, or in action 0 with
                // kind -1.
                if ((player.kind != -1 || player.action != 0) && player.action != 3) break;
                if (key == 1) {
                    player.direction = 3;
                } else {
                    player.direction = 1;
                }
                // Same frame-set rule as updateFrame: 8 in action 3, plus slot + 1 when holding
                // ammo, e.g. action 3 with slot 1 loaded gives 10.
                int offset = 0;
                if (player.action == 3) offset = 8;
                if (player.ammo != 0) offset += player.weaponSlot + 1;
                player.tryAction(offset);
                break;
            // Cycles forward with wrap, from action 0 or 3 only.
            case 3:
                if (player.action != 0 && player.action != 3) break;
                cycleSlot(true, true);
                break;
            // From action 0, first asks the map for a position at head height; a result other than
            // Integer.MAX_VALUE replaces player.x and action 7 leads to action 2.
            case 7:
                if (player.action == 0) {
                    // The position is measured at the player's top edge, player.y minus topOffset.
                    int groundX = this.map.groundY(player.x, player.y - player.topOffset());
                    if (groundX != Integer.MAX_VALUE) {
                        player.x = groundX;
                        if (player.tryAction(7)) {
                            player.action = 2;
                        }
                    } else {
                        // Otherwise probes 5 pixels ahead in the facing direction (-5 when facing
                        // is 3); x is put back afterwards either way.
                        int proxOffset = 5;
                        if (player.facing == 3) proxOffset = -5;
                        player.x += proxOffset;
                        // Bit 1 from moveSprite means the probe was blocked; then action 17 is
                        // tried unless tileCheck for 17 reports bit 1, and success gives action 4.
                        if ((this.map.moveSprite(player, true) & 1) != 0) {
                            player.x -= proxOffset;
                            if ((player.tileCheck(17, this.map) & 1) == 0 && player.tryAction(17)) {
                                player.action = 4;
                            }
                        } else {
                            player.x -= proxOffset;
                        }
                    }
                } else if (player.action == 3 && (player.tileCheck(18, this.map) & 1) == 0 && player.tryAction(18)) {
                    // From action 3, a clear tileCheck for 18 and a successful action 18 return
                    // the player to action 0.
                    player.action = 0;
                }
                break;
            // Like key 7, but probes one pixel below the feet; a hit starts action 23 into action
            // 2, otherwise action 21 leads to action 3.
            case 8:
                if (player.action == 0) {
                    int downY = this.map.groundY(player.x, player.y + player.height() + 1);
                    if (downY != Integer.MAX_VALUE) {
                        player.x = downY;
                        if (player.tryAction(23)) {
                            player.action = 2;
                        }
                    } else if ((player.tileCheck(21, this.map) & 1) == 0 && player.tryAction(21)) {
                        // Action 21 is tried only when tileCheck for 21 leaves bit 1 clear.
                        player.action = 3;
                    }
                }
                break;
            // Fires in the facing direction from action 0 or 3; on success the HUD is redrawn to
            // show the new ammo and sound 5 plays.
            case 9:
                if ((player.action != 0 && player.action != 3) || player.fire(player.facing) == null) break;
                this.redraw = true;
                GMIDlet.playSound(5);
                break;
        }
    }

    /**
     * Records the release for the loop, but clears the up and down hold flags at once so a held
     * move stops on the next frame.
     */
    public final void onKeyReleased(int key) {
        this.heldKey = key;
        this.keyChanged = true;
        switch (this.canvas.mapKey(key)) {
            case 7:
                this.wantUp = false;
                break;
            case 8:
                this.wantDown = false;
                break;
        }
    }

    /**
     * Releasing game key 1 or 2 ends the current move with tryAction(-1), but only in action 0 or
     * 3.
     */
    private final void handleReleaseAction(int key) {
        switch (this.canvas.mapKey(key)) {
            case 1:
            case 2:
                if (player.action == 0 || player.action == 3) {
                    player.tryAction(-1);
                }
                break;
        }
    }

    /**
     * Draws one frame, and nothing while paused. The view is drawn in camera space, clipped to the
     * view area, in back-to-front order: map, pads, walls, projectiles, enemies, player, doors.
     * The HUD, blinking images and message box then draw in screen space.
     */
    public final void render(Graphics g) {
        if (this.paused) return;

        // Converts the camera centre to the view's top-left corner in map pixels.
        int camLeft = this.camX - (viewWidth >> 1);
        int camTop = this.camY - (viewHeight >> 1);
        // Moves the origin from whatever translation is in place to the view's screen position.
        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
        g.setClip(0, 0, viewWidth, viewHeight);
        this.map.scrollTo(camLeft, camTop);
        // Each drawAll gets the negated corner so map coordinates land at view coordinates.
        Sprite.drawAll(this.pads, -camLeft, -camTop);
        Sprite.drawAll(this.walls, -camLeft, -camTop);
        g.setClip(0, 0, viewWidth, viewHeight);
        Sprite.drawAll(projectiles, -camLeft, -camTop);

        // Enemies are drawn through checkCollision with the same camera offset.
        for (int i = this.activeSprites - 1; i >= 0; i--) {
            Enemy enemy = this.sprites[i];
            if (enemy != null && enemy.active) {
                enemy.checkCollision(-camLeft, -camTop);
            }
        }

        // While shaking, the player appears only on frames where shakeTimer % 3 is 0, which makes
        // it blink.
        if (this.shakeTimer % 3 < 1 || !this.shaking) {
            player.checkCollision(-camLeft, -camTop);
        }

        Sprite.drawAll(this.doors, -camLeft, -camTop);
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, ((Canvas) this.canvas).getWidth(), ((Canvas) this.canvas).getHeight());

        // Overlay outside the view clip, drawn until flashTimer drops below zero.
        if (this.flashTimer >= 0) {
            GMIDlet.drawImage(this.flashX, this.flashY, this.flashTimer, Graphics.HCENTER | Graphics.TOP);
            this.flashTimer -= 2;
        }

        // The hint counts down on every render and shows on 4 of each 6 frames.
        this.hintTimer--;
        // A hintTimer of -1 or less hides the hint and lets showResults run for a dead player.
        if (this.hintTimer >= 0 && this.hintTimer % 6 < 4) {
            GMIDlet.drawImage(this.hintId, viewWidth >> 1, viewHeight >> 2, Graphics.HCENTER | Graphics.TOP);
        }

        // The status strip is redrawn only when something changed or the score is blinking.
        if (this.redraw || this.alertTimer >= 0) {
            GMIDlet.drawImage(3, 0, ((Canvas) this.canvas).getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            this.alertTimer--;
            // The score shows when not alerting, or on 2 of each 3 alert frames.
            if (this.alertTimer < 0 || this.alertTimer % 3 < 2) {
                GMIDlet.drawNumber(2, (int) this.score, 5, 27, viewHeight + 2, 1, false);
            }
            GMIDlet.drawNumber(2, this.levelNumber, 1, 21, viewHeight + 11, 0, false);
            GMIDlet.drawNumber(2, player.ammo, 2, 79, viewHeight + 11, 1, false);
            g.setColor(0, 0, 0);
            int healthBarWidth = 38;
            // Blacks out the missing share of a 38-pixel bar from its right end at x = 79, e.g.
            // health 75 covers 38 * 25 / 100 = 9 pixels.
            int healthOffset = healthBarWidth * (100 - player.maxHealth) / 100;
            g.fillRect(79 - healthOffset, viewHeight + 5, healthOffset, 3);
            this.redraw = false;
        }

        // The message box sits at the top of the view unless the player is in the upper half, in
        // which case it moves to the bottom so it does not cover the player.
        if (this.messageLines != null) {
            g.setFont(this.font);
            g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
            int boxY = 5;
            if (player.y - camTop < viewHeight >> 1) {
                boxY = viewHeight - 5 - this.boxHeight;
            }
            int textY = boxY + 2;
            g.setColor(0x40);
            g.fillRect(10, boxY, viewWidth - 20, this.boxHeight);
            g.setColor(0xd3d3d3);
            g.drawRect(10, boxY, viewWidth - 20, this.boxHeight);
            // Clips text to the box so long lines and the sixth line do not spill out.
            g.setClip(0, boxY, viewWidth, this.boxHeight);
            g.setColor(0xffffc0);

            // Shows up to six lines from scrollIndex.
            for (int i = this.scrollIndex; i < Math.min(this.messageLines.length, this.scrollIndex + 6); i++) {
                g.drawString(this.messageLines[i], 20, textY, Graphics.TOP | Graphics.LEFT);
                textY += g.getFont().getHeight() + 2;
            }
            // An up marker appears once the text has been scrolled.
            if (this.scrollIndex > 0) {
                GMIDlet.drawFrame(6, viewWidth - 20, boxY + 2, 1, 3, 0, 0);
            }
            // Bottom marker picks frame 1 while more lines follow, otherwise frame 2.
            GMIDlet.drawFrame(6, viewWidth - 20, boxY + this.boxHeight - 2 - (GMIDlet.imageHeight(1) >> 1), 1, 3, 0, this.scrollIndex < this.messageLines.length - 6 ? 1 : 2);
        }
    }

    /**
     * Game thread body: waits for the previous level to finish, loads, prepares and resumes, then
     * runs the frame loop until thread is changed, and at the end always runs the cleanup that
     * frees the shared static state and clears running. Interrupts and other exceptions end the
     * run silently.
     */
    public final void run() {
        try {
            try {
                ((Canvas) this.canvas).serviceRepaints();
                while (running) Thread.sleep(200L);

                // instance must be set before load, since prepareLevel's selectSlot calls
                // updateFrame, which can reach instance.
                instance = this;
                // Claiming running here makes any later level's run wait in the 200 ms poll until
                // this cleanup finishes.
                running = true;
                try {
                    // Restarts Sprite's load counter before this level's sprites are read.
                    Sprite.loadIndex = 0;
                    this.load(this.levelStream);
                    this.levelStream.close();
                    this.levelStream = null;
                    // Called only after a complete load and with the stream already closed.
                    Sprite.finishLoad();
                    ((byte[]) this.canvas.progressBar.value)[0] = 100;
                    ((Canvas) this.canvas).repaint();
                } catch (Exception e) {
                    // A level that fails to load is not played: the stream is closed and the error
                    // ends the run, whose cleanup below frees the shared fields for the next level.
                    if (this.levelStream != null) this.levelStream.close();
                    throw e;
                }
                // prepareLevel leaves the level paused and resume releases it.
                this.prepareLevel();
                this.resume();
                ((Canvas) this.canvas).repaint();
                // Timing starts here, masked the same way as clock so their difference is elapsed
                // play time.
                this.startTime = (int) (System.currentTimeMillis() & 2147483647L);
                frameCount = 0;

                boolean started = false;
                Thread current = Thread.currentThread();
                // pauseGame and showResults null thread to end the loop; a newer start replaces
                // it, which also ends this one.
                while (this.thread == current) {
                    // After two frames, the loading form is removed and the start script begins,
                    // so the level has drawn at least once.
                    if (!started && frameCount > 1) {
                        started = true;
                        this.canvas.showForm(null);
                        ((Canvas) this.canvas).repaint();
                        ((Canvas) this.canvas).serviceRepaints();
                        if (this.startScript >= 0) {
                            setScript(this.startScript, null);
                        }
                    }

                    // Frame start time, used for both the shared clock and the 80 ms pacing.
                    long frameStart = System.currentTimeMillis();
                    clock = (int) (frameStart & 2147483647L);
                    frameCount++;

                    // Blocking message mode: keys only scroll or close the box and no game state
                    // moves.
                    if (!this.paused && this.messageLines != null && !this.messageDismissable) {
                        if (this.keyPending) {
                            this.keyPending = false;
                            // Raw key codes are compared here, not the mapped game keys used
                            // elsewhere.
                            switch (this.key) {
                                case -1:
                                case 50:
                                    // Back one page, stopping at the first line.
                                    this.scrollIndex -= 6;
                                    if (this.scrollIndex < 0) this.scrollIndex = 0;
                                    break;
                                case -2:
                                case 56:
                                    // Forward one page; once past the last line the box closes,
                                    // e.g. 14 lines go 0, 6, 12, then 18 closes it.
                                    this.scrollIndex += 6;
                                    if (this.scrollIndex >= this.messageLines.length) {
                                        this.messageLines = null;
                                        this.scrollIndex = 0;
                                    }
                                    break;
                                // These codes close the message at once.
                                case -10:
                                case 53:
                                    this.messageLines = null;
                                    this.scrollIndex = 0;
                                    break;
                            }
                        }
                        ((Canvas) this.canvas).repaint();
                        ((Canvas) this.canvas).serviceRepaints();
                        // Aims for 80 ms per frame, e.g. a 30 ms frame waits up to 50 ms; a frame
                        // that ran long skips the wait.
                        long sleepTime = frameStart + 80L - System.currentTimeMillis();
                        if (sleepTime > 0L) {
                            // wait needs the object's lock, and a notify on this object can end
                            // the wait early.
                            synchronized (this) {
                                this.wait(sleepTime);
                            }
                        }
                    } else {
                        // The key is mapped here on the game thread and handled before anything
                        // else moves this frame.
                        if (this.keyPending) {
                            this.key = this.canvas.mapKey(this.key);
                            this.handleAction(this.key);
                            this.keyPending = false;
                        }

                        // While paused the loop still handles keys and keeps frame pacing but
                        // moves nothing.
                        if (!this.paused) {
                            if (this.messageLines == null || this.messageDismissable) {
                                // Scripts run in index order and only when no blocking message is
                                // up.
                                for (int i = 0; i < scripts.length; i++) {
                                    this.runScript(i);
                                }
                            }

                            // In action 2, kind 7 with no bit 32 at tileCheck 20 switches to
                            // action 20, kind 19 with no bit 32 below the feet drops back to
                            // action 0, and otherwise a held up or down key keeps action 7 or 19
                            // going.
                            if (player.action == 2) {
                                if (player.kind == 7 && (player.tileCheck(20, this.map) & 32) == 0) {
                                    player.tryAction(-1);
                                    player.tryAction(20);
                                } else if (player.kind == 19 && (this.map.flagsAt(player.x, player.y + player.height() + 1) & 32) == 0) {
                                    // Ends the action and resets the frame set, since the player
                                    // leaves action 2 without an end event.
                                    player.tryAction(-1);
                                    player.action = 0;
                                    updateFrame();
                                } else if (this.wantUp) {
                                    // Repeats the move for as long as the key is held.
                                    player.tryAction(7);
                                } else if (this.wantDown) {
                                    player.tryAction(19);
                                }
                            }

                            // Releases are handled after scripts and action 2, so a press and
                            // release in the same frame both take effect.
                            if (this.keyChanged) {
                                this.handleReleaseAction(this.heldKey);
                                this.keyChanged = false;
                            }

                            // Platforms move before the player so the landing code below reads
                            // their positions and speeds for this frame.
                            for (int i = this.walls.length - 1; i >= 0; i--) {
                                this.walls[i].update();
                            }
                            for (int i = this.doors.length - 1; i >= 0; i--) {
                                this.doors[i].update();
                            }
                            for (int i = this.pads.length - 1; i >= 0; i--) {
                                this.pads[i].update();
                            }

                            // Movement, gravity, clamping and camera apply only to a living
                            // player.
                            if (player.active && player.maxHealth > 0) {
                                if (this.shakeTimer > 0) {
                                    this.shakeTimer--;
                                    if (this.shakeTimer == 0 && this.shaking) {
                                        this.shaking = false;
                                    }
                                }

                                // Start-of-frame position, restored on blocked moves and when the
                                // player respawns after losing a life.
                                this.savedX = player.x;
                                this.savedY = player.y;
                                player.update();

                                // Actions 4 and 2 move the player without map collision or
                                // gravity.
                                if (player.action != 4 && player.action != 2) {
                                    // Bit 2 in the result makes the player return to the saved
                                    // position and stop; bit 1 only puts the position back.
                                    int moveResult = this.map.moveSprite(player, false);
                                    if ((moveResult & 2) > 0) {
                                        if (this.shakeTimer == 0) {
                                            player.x = this.savedX;
                                            player.y = this.savedY;
                                            player.speedX = 0;
                                            player.speedY = 0;
                                        } else {
                                            player.x = this.savedX;
                                            player.y = this.savedY;
                                            player.speedX = 0;
                                            player.speedY = 0;
                                        }
                                    }

                                    if ((moveResult & 1) > 0 && player.action != 2) {
                                        player.x = this.savedX;
                                        player.y = this.savedY;
                                    }

                                    // Let the player fall pixel by pixel until the feet touch ground or a wall
                                    int steps = this.maxSteps;
                                    // Falls one pixel per pass for at most maxSteps passes, so a
                                    // drop takes several frames, e.g. 12 pixels take three frames
                                    // at 5.
                                    while (steps-- > 0) {
                                        Sprite hitWall = null;
                                        int checkX = player.x;
                                        // The probe uses the left edge, except while falling
                                        // (action 1), when x itself is used.
                                        if (player.action != 1) {
                                            checkX -= player.leftOffset();
                                        }
                                        int checkY = player.y + player.height() + 1;
                                        int footFlags = this.map.flagsAt(checkX, checkY);

                                        // Bit 32 always supports; bit 16 supports only while the
                                        // player is not rising faster than maxSteps, so such tiles
                                        // can be jumped through from below.
                                        boolean supported = (footFlags & 32) > 0 || (player.speedY >= -this.maxSteps && (footFlags & 16) > 0);
                                        // With no tile support, a wall under the probe point
                                        // carries the player.
                                        if (!supported) {
                                            int i = this.walls.length;
                                            while (--i >= 0) {
                                                if (this.walls[i].contains(checkX, checkY)) {
                                                    hitWall = this.walls[i];
                                                    supported = true;
                                                    break;
                                                }
                                            }
                                        }

                                        // On the ground a second probe at the right edge also
                                        // counts bit 1, so standing half over an edge still holds
                                        // the player up.
                                        if (!supported && player.action != 1) {
                                            checkX = player.x + player.width();
                                            checkY = player.y + player.height() + 1;
                                            footFlags |= this.map.flagsAt(checkX, checkY);
                                            supported = (footFlags & 1) > 0 || (footFlags & 32) > 0 || (player.speedY >= -this.maxSteps && (footFlags & 16) > 0);
                                            if (!supported) {
                                                int i = this.walls.length;
                                                while (--i >= 0) {
                                                    if (this.walls[i].contains(checkX, checkY)) {
                                                        hitWall = this.walls[i];
                                                        supported = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Bit 1 under the feet supports the player unless a wall
                                        // was found, in which case a wall moving down (speedY
                                        // above 0) is dropped so the player is not snapped to it.
                                        if ((footFlags & 1) > 0) {
                                            if (hitWall != null) {
                                                if (hitWall.speedY > 0) hitWall = null;
                                            } else {
                                                supported = true;
                                            }
                                        }

                                        // Landing ends a fall, and a wall underneath places the
                                        // feet one pixel above its top and carries the player by
                                        // its horizontal speed.
                                        if (supported) {
                                            if (player.action == 1) {
                                                player.tryAction(-1);
                                                player.action = 0;
                                                updateFrame();
                                            }
                                            if (hitWall != null) {
                                                player.y = hitWall.y - player.height() - 1 - hitWall.topOffset();
                                                player.x += hitWall.speedX;
                                            }
                                            break;
                                        }

                                        // The first unsupported pixel ends the current action and
                                        // starts action 22 as action 1, the falling state.
                                        if (player.action != 1) {
                                            player.tryAction(-1);
                                            player.tryAction(22);
                                            player.action = 1;
                                        }
                                        player.y++;
                                    }
                                }

                                // Keeps the player inside the map: left at leftOffset, right at
                                // mapWidth minus width, top at topOffset, bottom at mapHeight
                                // minus height; hitting any edge stops all motion.
                                int leftOffset = player.leftOffset();
                                if (player.x < leftOffset) {
                                    player.x = leftOffset;
                                    player.speedX = 0;
                                    player.speedY = 0;
                                }
                                leftOffset = this.map.mapWidth - player.width();
                                if (player.x > leftOffset) {
                                    player.x = leftOffset;
                                    player.speedX = 0;
                                    player.speedY = 0;
                                }
                                leftOffset = player.topOffset();
                                if (player.y < leftOffset) {
                                    player.y = leftOffset;
                                    player.speedX = 0;
                                    player.speedY = 0;
                                }
                                leftOffset = this.map.mapHeight - player.height();
                                if (player.y > leftOffset) {
                                    player.y = leftOffset;
                                    player.speedX = 0;
                                    player.speedY = 0;
                                }

                                // Target x leads the player by stepX in the direction moved
                                // (facing when direction is -1), unless the current animation
                                // sequence's first word is 1, e.g. x 300 with stepX 44 gives 344.
                                if (this.followPlayer) {
                                    this.targetX = player.x;
                                    if (player.sequences[player.animIndex][0] != 1) {
                                        this.targetX += (player.direction != -1 ? player.direction : player.facing) == 1 ? this.stepX : -this.stepX;
                                    }
                                }
                                // The camera moves stepSpeed pixels toward the target and snaps
                                // when closer than that, e.g. 330 toward 344 at 3 becomes 333; it
                                // is then clamped to the map.
                                int diffX = this.targetX - this.camX;
                                if (diffX != 0) {
                                    if (Math.abs(diffX) < stepSpeed) {
                                        this.camX = this.targetX;
                                    } else if (diffX > 0) {
                                        this.camX += stepSpeed;
                                    } else {
                                        this.camX -= stepSpeed;
                                    }

                                    if (this.camX < this.minCamX) {
                                        this.camX = this.minCamX;
                                    } else if (this.camX > this.maxCamX) {
                                        this.camX = this.maxCamX;
                                    }
                                }

                                // Vertical target has no look-ahead.
                                if (this.followPlayer) {
                                    this.targetY = player.y;
                                }
                                diffX = this.targetY - this.camY;
                                if (diffX != 0) {
                                    if (Math.abs(diffX) < stepSpeed) {
                                        this.camY = this.targetY;
                                    } else if (diffX > 0) {
                                        this.camY += stepSpeed;
                                    } else {
                                        this.camY -= stepSpeed;
                                    }

                                    if (this.camY < this.minCamY) {
                                        this.camY = this.minCamY;
                                    } else if (this.camY > this.maxCamY) {
                                        this.camY = this.maxCamY;
                                    }
                                }
                            }

                            // Projectiles move every frame, even after the player is dead.
                            Sprite.moveAll(projectiles, this.map);

                            // Enemies that are moving and whose mapFlags are not solid go back to
                            // animation 0 before their update; inactive ones are skipped.
                            for (int i = this.activeSprites - 1; i >= 0; i--) {
                                Enemy enemy = this.sprites[i];
                                if (enemy.active) {
                                    if (enemy.isActive()) {
                                        if ((enemy.speedX != 0 || enemy.speedY != 0) && !Sprite.isSolid(enemy.mapFlags)) {
                                            enemy.setAnimation(0, false);
                                        }
                                        enemy.update();
                                    } else {
                                        enemy.update();
                                    }
                                }
                            }

                            // A script or update may have ended the level this frame, so nothing
                            // more is drawn or checked.
                            if (this.thread != current) {
                                break;
                            }

                            // The map is told the view's top-left corner before the repaint that
                            // calls on render.
                            this.map.follow(this.camX - (viewWidth >> 1), this.camY - (viewHeight >> 1));
                            ((Canvas) this.canvas).repaint();
                            ((Canvas) this.canvas).serviceRepaints();

                            // A dead player keeps updating so its animation plays out; once not
                            // removed, either the level ends or, while isActive still holds, the
                            // player respawns at the saved position with 15 frames of blinking.
                            if (!player.active || player.maxHealth <= 0) {
                                player.update();
                                if (!player.removed) {
                                    // The results wait for any hint to finish showing.
                                    if (!player.isActive()) {
                                        player.active = false;
                                        if (this.hintTimer < 0) {
                                            this.showResults();
                                        }
                                    } else {
                                        this.shaking = true;
                                        this.shakeTimer = 15;
                                        player.x = this.savedX;
                                        player.y = this.savedY;
                                        player.active = true;
                                    }
                                }
                            } else {
                                // Projectile hits on the player are skipped while blinking.
                                if (this.shakeTimer == 0) {
                                    this.collideWithSprite(projectiles, player);
                                }

                                for (int i = this.activeSprites - 1; i >= 0; i--) {
                                    Enemy enemy = this.sprites[i];
                                    if (enemy != null && enemy.active && enemy.isActive()) {
                                        if (enemy.hitBy(player)) {
                                            // Touching an enemy costs the player 20 health unless
                                            // blinking or falling, while the enemy takes 1000, so
                                            // landing on an enemy kills it without harm to the
                                            // player.
                                            if (this.shakeTimer == 0 && player.action != 1) {
                                                this.damageSprite(player, 20);
                                            }
                                            this.damageSprite(enemy, 1000);
                                        }
                                        // Checks each live enemy against the player's projectiles.
                                        this.collideWithSprite(projectiles, this.sprites[i]);
                                    }
                                }
                            }
                        }

                        long sleepTime = frameStart + 80L - System.currentTimeMillis();
                        if (sleepTime > 0L) {
                            synchronized (this) {
                                this.wait(sleepTime);
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        } catch (Exception e) {
        }

        // Cleanup
        player = null;
        // Frees the level's objects and shared statics so the next level starts clean; running is
        // cleared last.
        this.sprites = null;
        // projectiles is still null when loading failed before they were made.
        for (int i = 0; projectiles != null && i < projectiles.length; i++) {
            projectiles[i] = null;
        }
        projectiles = null;
        slotLevels = null;
        // Resets the counter on every registered sprite.
        for (int i = 0; i < Sprite.allSprites.length; i++) {
            Sprite s = Sprite.allSprites[i];
            s.counter = 0;
        }
        // Drops images from Sprite.poolStart up, which are this level's sprite images.
        for (int i = Sprite.poolStart; i < GMIDlet.images.length; i++) {
            GMIDlet.images[i] = null;
        }
        this.triggers = null;
        instance = null;
        scripts = (short[][]) null;
        scriptData = null;
        // Lets a waiting run on another GameLevel begin.
        running = false;
    }

    /**
     * Applies damage using maxHealth as current health; at zero it scores the kill, takes a life
     * if any remain, and plays the death action (16 for the player, 3 otherwise), otherwise a hurt
     * reaction. The HUD is redrawn in both cases.
     */
    private final void damageSprite(Enemy target, int damage) {
        target.maxHealth -= damage;
        // A target with negative lives is refilled to 100 before the check, so it never reaches
        // zero here.
        if (target.lives < 0) target.maxHealth = 100;

        // For an enemy the kill adds its points and starts the score blink; for the player only a
        // longer vibration.
        if (target.maxHealth <= 0) {
            if (target == player) {
                GMIDlet.vibrate(200);
            } else {
                this.alertTimer = 15;
                this.score += target.points;
                this.bonusAccum += target.points;
            }
            target.maxHealth = 0;
            target.speedX = 0;
            target.speedY = 0;

            // Lives count down to zero but not below.
            if (target.lives > 0) target.lives--;
            // When isActive still holds after losing a life, health is refilled to 100.
            if (target.isActive()) target.maxHealth = 100;
            target.tryAction(target == player ? 16 : 3);
        } else {
            // Non-lethal hit: the player tries action 15 and falls back to a 10-frame stun, and an
            // enemy with more than two frames plays action 2.
            GMIDlet.vibrate(100);
            if (target == player) {
                if (!target.tryAction(15)) {
                    target.stunTimer = 10;
                }
            } else if (target.frames.length > 2) {
                // e.g. 100 health hit by a 30-damage projectile drops to 70 and plays this hurt
                // action.
                target.tryAction(2);
            }
        }

        this.redraw = true;
    }

    /**
     * Tests each projectile against one sprite; a hit disarms the projectile, and only the first
     * hit per call deals damage, so overlapping shots count once. Returns whether damage was
     * dealt.
     */
    private final boolean collideWithSprite(Sprite[] sprites, Enemy enemy) {
        if (!enemy.active) return false;
        boolean damaged = false;
        for (int i = sprites.length - 1; i >= 0; i--) {
            Sprite s = sprites[i];
            // A projectile needs an owner other than the target, and either the player fired it or
            // the target is the player, so enemy shots pass through other enemies.
            if (s.active && s.owner != null && s.owner != enemy && (s.owner == player || enemy == player) && s.hitBy(enemy)) {
                // Clearing owner and speed keeps the same projectile from hitting again on later
                // frames.
                s.owner = null;
                s.speedY = 0;
                s.speedX = 0;

                if (!damaged) {
                    damaged = true;
                    // Damage comes from the slot found by halving the projectile kind, e.g. kind 4
                    // uses slot 2, and the next animation plays the impact.
                    this.damageSprite(enemy, this.slotDamage[s.kind >> 1]);
                    s.setAnimation(s.kind + 1, false);
                }
            }
        }
        return damaged;
    }

    /**
     * Only nulls thread; the loop ends at its next check and run's cleanup follows.
     */
    public final void pauseGame() {
        this.thread = null;
    }

    /**
     * Starts a new game thread that loads from in on its own; the stream must be positioned at the
     * level data, and run closes it.
     */
    public final void start(DataInputStream in, String name, int level) {
        this.levelStream = in;
        this.levelName = name;
        this.levelNumber = level;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Searches from the current slot for the next slot with a non-zero count, skipping the current
     * one; wrap allows one pass past the end, e.g. from slot 3 of four with counts 0, 2, 0, 3 it
     * selects slot 1. With no such slot nothing changes.
     */
    private final void cycleSlot(boolean forward, boolean wrap) {
        int slot = player.weaponSlot;
        if (forward) {
            while (true) {
                slot++;
                // Past the last slot without wrap the search stops; with wrap it restarts at 0
                // once, and wrap is then cleared so the loop ends.
                if (slot < this.variables.length || wrap) {
                    if (slot == this.variables.length) {
                        slot = 0;
                        wrap = false;
                    }
                    // The forward search selects and returns from inside the loop, while the
                    // backward search breaks out and selects below.
                    if (slot != player.weaponSlot && this.variables[slot] != 0) {
                        selectSlot(slot);
                        this.redraw = true;
                        return;
                    }
                } else {
                    return;
                }
            }
        } else {
            // Mirror of the forward search, moving down and wrapping from -1 to the last slot.
            while (true) {
                slot--;
                if (slot >= 0 || wrap) {
                    if (slot == -1) {
                        slot = this.variables.length - 1;
                        wrap = false;
                    }
                    if (slot != player.weaponSlot && this.variables[slot] != 0) {
                        break;
                    }
                } else {
                    return;
                }
            }
            selectSlot(slot);
            this.redraw = true;
        }
    }

    /**
     * Switches the player to slot, saving the old slot's ammo and loading the new slot's ammo and
     * shot delay, then updates the frame set.
     */
    private final void selectSlot(int slot) {
        // Must come before weaponSlot changes, or the old slot's count would be lost.
        this.variables[player.weaponSlot] = player.ammo;
        player.weaponSlot = (short)slot;
        player.ammo = this.variables[slot];
        player.shotDelay = this.slotScores[slot];
        // Backdates lastThink by 2000 ms from the current clock.
        player.lastThink = clock - 2000;
        updateFrame();
    }

    /**
     * Chooses the player's animation from action and weapon: 8 in action 3, plus slot + 1 when
     * holding ammo, e.g. action 3 with slot 2 loaded gives frame set 11. An empty slot first
     * triggers a search for a loaded one.
     */
    public static final void updateFrame() {
        int frameSet = 0;
        if (player.action == 3) {
            frameSet = 8;
        }
        // Looks backward then forward without wrapping; a slot found has ammo, so the nested
        // selectSlot call does not search again.
        if (player.ammo == 0) {
            instance.cycleSlot(false, false);
            if (player.ammo == 0) {
                instance.cycleSlot(true, false);
            }
        }
        if (player.ammo != 0) {
            frameSet += player.weaponSlot + 1;
        }
        // Word 12 of the chosen frame set names the animation to use.
        player.animIndex = player.frames[frameSet][12];
    }

    /**
     * Called when a sprite's animation finishes: it returns the player to a base state, returns
     * hurt enemies to idle, brings in the next enemy after a death, and releases an enemy's
     * pending projectile.
     */
    public final void onSpriteDone(Sprite sprite) {
        if (sprite == player) {
            // Player actions 17 and 20 end in action 0, and action 15 (hurt) leaves a 6-frame
            // stun.
            if (sprite.kind == 17 || sprite.kind == 20) {
                sprite.action = 0;
            }
            if (sprite.kind == 15) {
                player.stunTimer = 6;
            }
            updateFrame();
        } else if (sprite.kind == 2 || sprite.kind == 1 || sprite.kind == 4) {
            // Word 9 of frame 0 is the idle animation these kinds return to.
            sprite.animIndex = sprite.frames[0][9];
        } else if (sprite.kind == 3 && --this.remaining != 0 && --this.liveCount < this.maxLive) {
            // Scans on from nextSprite for the next usable enemy; remaining and liveCount drop
            // only in the kind 3 test above, and once remaining reaches 0 liveCount is left as is.
            while (this.nextSprite < this.sprites.length) {
                Enemy enemy = this.sprites[this.nextSprite];
                this.nextSprite++;
                if (enemy.active && enemy.isActive()) {
                    enemy.reset();
                    enemy.setPath(this.triggers);
                    this.liveCount++;
                    if (this.activeSprites < this.nextSprite) {
                        this.activeSprites = this.nextSprite;
                    }
                    break;
                }
            }
        }

        // An Enemy holding a projectile launches it when its animation ends.
        Sprite projectile = null;
        // Clearing the field keeps the same projectile from being activated twice.
        if (sprite instanceof Enemy && (projectile = ((Enemy)sprite).projectile) != null) {
            projectile.active = true;
            ((Enemy)sprite).projectile = null;
        }
    }

    /**
     * Starts script id with data only if it is not already running; the program counter goes to
     * index 4, the first opcode, and the wait and repeat words are zeroed.
     */
    public static final void setScript(int id, Object data) {
        // A running script keeps its current argument and position.
        if (!isScriptRunning(scripts[id])) {
            scriptData[id] = data;
            // With the wait word at 0, the next runScript call executes the first opcode at once.
            scripts[id][0] = 4;
            scripts[id][2] = 0;
            scripts[id][1] = 0;
        }
    }

    /**
     * A script runs while its program counter is above zero; null counts as stopped.
     */
    public static final boolean isScriptRunning(short[] script) {
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    // Script layout: [pc, wait counter, repeat count, repeat limit, opcodes...]
    public final void runScript(int id) {
        // Executes one script for this frame: each opcode word is followed by a wait word and then
        // operands, and opcodes run in a row until one sets a wait above zero, e.g. a wait of 2
        // runs the next opcode two frames later. Reaching the end counts a repeat and restarts at
        // index 4 until the limit is met.
        short[] script = scripts[id];
        // Stopped scripts are skipped, including every one reset by prepareLevel.
        if (script == null || script[0] <= 0) return;

        // The wait word goes down by one each call and an opcode runs when it passes from 0 to -1.
        while (--script[1] == -1) {
            // A non-blocking message lasts until the next opcode of any script runs.
            if (this.messageDismissable) {
                this.messageLines = null;
                this.messageDismissable = false;
            }

            // At the end, the repeat count rises, and a limit above zero stops the script once
            // reached, e.g. limit 2 runs it twice; a limit of 0 or less repeats it forever.
            if (script[0] == script.length) {
                script[2]++;
                if (script[2] >= script[3] && script[3] > 0) {
                    script[0] = 0;
                    return;
                }
                script[0] = 4;
                script[1] = 0;
            }

            // The opcode and its wait are read first and the operands follow.
            short OP = script[script[0]++];
            script[1] = script[script[0]++];
            // Camera speed returns to 3 for every opcode, so a speed from opcode 0 or 1 lasts only
            // until the next opcode.
            stepSpeed = 3;

            switch (OP) {
                case 0:
                    // When GMIDlet flag 16 is clear, gated opcodes skip their operands and wait
                    // one frame instead of acting.
                    if (GMIDlet.checkFlag(16)) {
                        this.followPlayer = false;
                        this.targetX = script[script[0]++];
                        this.targetY = script[script[0]++];
                        stepSpeed = script[script[0]++];
                        // A speed of zero or less makes the camera jump to the target.
                        if (stepSpeed <= 0) stepSpeed = Integer.MAX_VALUE;
                    } else {
                        script[0] += 3;
                        script[1] = 1;
                    }
                    break;
                case 1:
                    // Hands the camera back to the player, optionally at a given speed.
                    this.followPlayer = true;
                    if (GMIDlet.checkFlag(16)) {
                        stepSpeed = script[script[0]++];
                        if (stepSpeed <= 0) stepSpeed = Integer.MAX_VALUE;
                    } else {
                        script[0]++;
                        script[1] = 1;
                    }
                    break;
                case 2:
                    // Opcodes 2 and 3 set and clear the input wait used by onKeyPressed.
                    if (GMIDlet.checkFlag(16)) {
                        this.waitingInput = true;
                    }
                    break;
                case 3:
                    if (GMIDlet.checkFlag(16)) {
                        this.waitingInput = false;
                    }
                    break;
                case 4:
                    // Starts another script with no argument, unless it is already running.
                    setScript(script[script[0]++], null);
                    break;
                case 5:
                    // Java evaluates arguments left to right, so operands are read as index, x, y.
                    this.spawnSprite(script[script[0]++], script[script[0]++], script[script[0]++]);
                    break;
                case 6:
                    if (GMIDlet.checkFlag(16)) {
                        int strIndex = script[script[0]++];
                        // Wraps label text to the box width minus margins.
                        this.messageLines = ItemList.wrapText(this.canvas.labels[strIndex], viewWidth - 40, this.font);
                        // Mode 0 blocks play until the player pages through; mode 1 shows the text
                        // while scripts and play go on.
                        switch (script[script[0]++]) {
                            case 0:
                                this.messageDismissable = false;
                                break;
                            case 1:
                                this.messageDismissable = true;
                                break;
                        }
                    } else {
                        script[0] += 2;
                        script[1] = 1;
                    }
                    break;
                case 7:
                    // Ends the level from a script, whether or not the player is alive.
                    this.showResults();
                    break;
                case 8:
                    int tx = script[script[0]++];
                    int ty = script[script[0]++];
                    // Tile operands are stored 3 lower than the value passed to setTile, e.g. 2
                    // sets tile 5.
                    byte ttype = (byte)(script[script[0]++] + 3);
                    this.map.setTile(tx, ty, ttype);
                    break;
                case 9:
                    // Same as opcode 8, but the position comes from the script's argument.
                    int tx2 = ((short[])scriptData[id])[0];
                    int ty2 = ((short[])scriptData[id])[1];
                    byte ttype2 = (byte)(script[script[0]++] + 3);
                    this.map.setTile(tx2, ty2, ttype2);
                    break;
                case 11:
                    // Adds lives, which can be negative, clamps at 0 and refreshes the HUD.
                    player.lives += script[script[0]++];
                    if (player.lives < 0) player.lives = 0;
                    this.redraw = true;
                    GMIDlet.playSound(11);
                    GMIDlet.vibrate(100);
                    break;
                case 12:
                    // Adds ammo to a slot and to the player when it is the current slot; an
                    // empty-handed player switches to that slot.
                    int slot = script[script[0]++];
                    int amount = script[script[0]++];
                    this.variables[slot] += amount;
                    if (slot == player.weaponSlot) {
                        player.ammo += amount;
                        this.redraw = true;
                    }
                    if (player.ammo == 0) {
                        selectSlot(slot);
                        this.redraw = true;
                        updateFrame();
                    }
                    GMIDlet.playSound(12);
                    GMIDlet.vibrate(100);
                    break;
                case 13:
                    // Coins go straight into the score and start the score blink.
                    int coins = script[script[0]++];
                    this.alertTimer = 15;
                    this.score += coins;
                    this.coinsCollected += coins;
                    GMIDlet.playSound(9);
                    GMIDlet.vibrate(100);
                    break;
                case 14:
                    int x1 = script[script[0]++];
                    int y1 = script[script[0]++];
                    int x2 = script[script[0]++];
                    int y2 = script[script[0]++];
                    // Fills an inclusive rectangle row by row, reading one tile per cell, e.g. x 0
                    // to 2 and y 0 to 1 read six values.
                    for (int y = y1; y <= y2; y++) {
                        for (int x = x1; x <= x2; x++) {
                            this.map.setTile(x, y, (byte)(script[script[0]++] + 3));
                        }
                    }
                    break;
                case 16:
                    // Retimes a moving wall: reads the wall index and a signed speed, and works on
                    // frame 1, the frame load marked for walls.
                    Sprite wall = this.walls[script[script[0]++]];
                    short moveSpeed = script[script[0]++];
                    short[] frame = wall.frames[1];
                    int keyframeOffset = 9;
                    int keyframeSize = 3;
                    // e.g. a frame of 18 words gives 3 keyframes and a lastKeyIndex of 9, so
                    // deltaY is frame[11].
                    int totalKeyframes = (frame.length - keyframeOffset - keyframeSize) / 2;
                    int lastKeyIndex = keyframeOffset + totalKeyframes - keyframeSize;
                    int deltaY = frame[lastKeyIndex + 2];
                    // When the speed and the stored step point in opposite directions, every third
                    // word from index 11 is negated to reverse the wall's path.
                    if ((moveSpeed < 0 && deltaY > 0) || (moveSpeed > 0 && deltaY < 0)) {
                        deltaY = -deltaY;
                        for (int k = keyframeOffset + 2; k < frame.length; k += keyframeSize) {
                            frame[k] = (short)(-frame[k]);
                        }
                    }
                    // e.g. speed -6 and a step of 3 flip the step to -3 and store 2.
                    frame[lastKeyIndex] = (short)(moveSpeed / deltaY);
                    // Switching to animation 0 and back to 1 restarts the wall's motion with the
                    // new values.
                    wall.setAnimation(0, true);
                    wall.setAnimation(1, false);
                    break;
                case 17:
                    amount = script[script[0]++];
                    // Zero or less heals fully; a positive amount heals up to a cap of 100.
                    if (amount <= 0) {
                        player.maxHealth = 100;
                    } else {
                        player.maxHealth += amount;
                        if (player.maxHealth > 100) {
                            player.maxHealth = 100;
                        }
                    }
                    this.redraw = true;
                    GMIDlet.playSound(13);
                    GMIDlet.vibrate(100);
                    break;
                case 18:
                    // Like opcode 14, but the corners are offsets from the script's argument
                    // position.
                    x1 = ((short[])scriptData[id])[0] + script[script[0]++];
                    y1 = ((short[])scriptData[id])[1] + script[script[0]++];
                    x2 = ((short[])scriptData[id])[0] + script[script[0]++];
                    y2 = ((short[])scriptData[id])[1] + script[script[0]++];
                    for (int y = y1; y <= y2; y++) {
                        for (int x = x1; x <= x2; x++) {
                            this.map.setTile(x, y, (byte)(script[script[0]++] + 3));
                        }
                    }
                    break;
                case 19:
                    // Places a door at the given x, y, activates it and starts the given
                    // animation.
                    Sprite door = this.doors[script[script[0]++]];
                    door.refresh();
                    door.x = script[script[0]++];
                    door.y = script[script[0]++];
                    door.active = true;
                    // Operands are read as door index, x, y, then animation.
                    door.setAnimation(script[script[0]++], false);
                    door.reset();
                    break;
            }
        }
    }
}
