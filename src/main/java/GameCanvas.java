import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas runs every screen as a state machine. currentState holds the current state, and paint
 * runs one frame of it through runStateFrame. Game logic advances only inside state 5 frames,
 * which run paces to at most one every 50 ms.
 */
public final class GameCanvas extends GameScreen implements Runnable, ResourceIds {

    /** Cutscene timer, advanced by 50 ms per frame on the cutscene screens. */
    public long timer;

    /** Frame counter used while the sounds are reloaded after music was switched on (0 = idle). */
    public static byte soundReloadDelay;

    /** Set when the game was hidden while a level was loading; opens the pause menu on the next game frame. */
    public static boolean pauseMenuPending;

    private static Sound[] sounds;

    /** Scratch buffer used to read level data from the loaded resource. */
    public static byte[] buffer = new byte[6000];

    /** Scratch buffer for the 4-byte archive header and length reads. */
    private static final byte[] headerBytes = new byte[4];

    /** Size (in bytes) of the most recently loaded data chunk. */
    public static int dataLength;

    /** Frame counter for the pending save (0 = idle). */
    private static int saveDelay;

    /** Enabled by the player name "MARSHALL"; lets left/right choose the starting stage. */
    private static boolean cheatMode = false;

    /** Starting stage chosen in cheat mode (0-5). */
    private static int cheatLevel = 0;

    /** Set when the game was hidden during start-up; shows the resume prompt. */
    private static boolean pendingResume;

    public static short statKills;
    public static short statDeaths;
    public static short statSecrets;
    public static short statItems;

    /** Clock tick until which the screen shakes, set by {@link #shakeScreen(boolean)}. */
    public static long shakeUntil;

    /** Number of characters shown so far on the current typewriter line. */
    private static int charPosition;

    /** Index of the typewriter line currently being revealed. */
    private static int lineIndex;

    public static Projectile[] bullets = new Projectile[30];
    public static Projectile[] explosions = new Projectile[30];
    public static Projectile[] effects = new Projectile[30];

    /** The currently loaded level tilemap. */
    public static TileMap level;

    /** Effect pool: shots, explosions, embers and sparks. */
    public static final EffectSpawner[] effectPool = new EffectSpawner[40];

    /** Level object pool. */
    public static final Physics[] objects = new Physics[80];

    /** The player-controlled character. */
    public static Player player;

    /**
     * Logic clock. Incremented by {@link #advanceClock()} once per game frame;
     * used as a timestamp for the shake and flash timers.
     */
    private static long clock;

    /** Index of the current stage (0-5). */
    public static int stage;

    /** Player's current score. */
    public static int score;

    /** Frame counter, incremented once per rendered frame. */
    public static int frameCount;

    /** General-purpose PRNG. */
    private static Random random = new Random();

    public static boolean gameOver;
    /** True when the current stage has been completed and we should advance. */
    public static boolean nextStage;
    public static boolean restartStage;
    /** Main menu background image. */
    public static Image mainMenuImage;
    /** Sound-on icon for the sound prompt. */
    public static Image soundOnImage;
    /** Sound-off icon for the sound prompt. */
    public static Image soundOffImage;
    public static Image animsImage;
    /** HUD images (arrows, digits, icons). */
    public static Image[] hudImages;
    /** Sprite images drawn by the cutscene screens. */
    public static Image[] spriteImages;
    /** Image slots created during start-up loading. */
    public static Image[] frameImages = new Image[256];
    /**
     * Stages 0-1 draw with tileset0, stages 2 and 5 with tileset2, and the rest with tileset3.
     */
    public static Image tileset0;
    public static Image tileset2;
    public static Image tileset3;
    public static Image logoImage;
    /** Mission screen background. */
    public static Image missionImage;
    /** Ability menu background. */
    public static Image abilitiesImage;
    public static Image firingImage;
    public static Image loadingSkullImage;
    public static Image languageBackImage;
    public static Image languageFlagsImage;
    /** True on stage 2, where the radar is jammed. */
    public static boolean radarJammed;
    /** Rank index after a new high-score insertion (-1 if none). */
    private static int newRank;
    /** Menu text labels built each frame from the language table. */
    private static String[] menuLabels = new String[5];
    /** True when the current run was started as a new game and still has to be saved. */
    private static boolean slotUnsaved = false;
    /** Time before which no new sound may be started. */
    private static long soundCooldownUntil;
    /** Active popup text. */
    private static String popupText;
    /** Clock tick at which the popup expires. */
    private static long popupUntil;
    /** Clock tick at which the hit flash icon expires. */
    public static long hitFlashUntil;
    /** Row of the popup image strip to show. */
    private static byte popupSlot;
    /** Animated bars shown inside the popup. */
    private static byte[] barHeights = new byte[9];
    /** Localized text strings loaded from the resources. */
    public static String[] texts;
    /** True when the music should be playing. */
    private static boolean musicRequested;
    /** Current page of the multi-page text screen (0-8). */
    private int textPage;
    /** Timestamp used for the splash sequence. */
    private static long stateStartTime;
    /** Duration of each splash in milliseconds. */
    private static long splashDuration = 1000L;
    /** State to return to after the pause screens (-1 means none). */
    private volatile int pendingState;
    /** Y of the highlighted menu row. */
    private static int cursorY;
    /** Scratch string reused while building text. */
    private static String scratchText;
    /** Set by the save-data loader when the default high scores should be used. */
    public static boolean useDefaultScores;
    /** Buffer reused when loading text data. */
    public static byte[] textBuffer;

    /** Start time of the scrolling text screen (0 = not started). */
    private long scrollStartTime;

    /** Highlighted key on the name-entry grid. */
    private static int keyCursor;

    /** Name-entry cursor position (33-60). */
    private static int gridCursor;

    /** Index within {@link #menuTable} of the currently displayed menu screen. */
    private static byte menuIndex;

    /** Highlighted entry of the active menu table row. */
    private static byte menuSelection;

    private static int scrollOffset;

    /** Player-entered name for the current save slot. */
    public static String playerName;

    /** Large font used for headers and menu entries. */
    private SpriteFont fontBig;

    /**
     * These splash fonts are only set from load steps 6-7 until the splash sequence in state 3
     * ends.
     */
    private static SpriteFont playerOneSplash;
    private static SpriteFont rglSplash;
    private static SpriteFont soGamesSplash;
    private static SpriteFont rebellionSplash;

    /** Small font used for body text. */
    private SpriteFont fontSmall;

    /** Alternative small font. */
    private SpriteFont fontChip;

    /** Language names (index 0=English, 1=French, etc.). */
    private static final String[] languageNames = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };

    /** "Select" label for each supported language. */
    private static final String[] selectLabels = { "SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC." };

    /** "Exit" label for each supported language. */
    private static final String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR" };

    /** "Loading" label for each supported language. */
    private static final String[] loadingLabels = { "LOADING", "CHARGEMENT", "CARICAMENTO IN CORSO", "LADEVORGANG", "CARGANDO" };

    /** Currently selected language index. */
    public static byte language;

    /** Current step of the loading sequences. */
    private static int loadStep = 0;

    /** Index of the highlighted row inside the active menu. */
    private static int menuCursor;

    /** True when the user pressed "select" this frame. */
    private static boolean selectPressed;

    private static SaveData saveData;

    /** Default high-score table. */
    public static String[] defaultNames = { "ACME", "STARFALL", "ROBIN", "KIM", "DANA", "CHRIS" };
    public static int[] defaultScores = { 9500, 9000, 7000, 5000, 3000, 500 };

    /** Runtime high-score names. */
    public static String[] highScoreNames = { "ACME", "STARFALL", "ROBIN", "KIM", "DANA", "CHRIS" };
    /** Runtime high-score values. */
    public static int[] highScores = { 9500, 9000, 7000, 5000, 3000, 500 };

    /** Player names of the save slots. */
    public static String[] slotNames = { "", "", "", "", "", "" };
    /** Stage reached in each save slot. */
    public static int[] slotStages = { 0, 0, 0, 0, 0, 0 };

    /** SFX-enabled flag (1 = on). */
    public static int sfxEnabled;
    /** Music-enabled flag (1 = on). */
    public static int musicEnabled;

    /** Number of used save slots (0 - 3). */
    public static int slotCount = 0;

    /** Currently used save slot index. */
    public static int currentSlot = 0;

    /** State to switch to once the result screen is shown. */
    private static int nextState;

    private static RogueTrooper app;

    /**
     * run keeps looping only while GameScreen's thread field refers to this thread.
     */
    private static Thread gameThread;

    /**
     * hideNotify only tears down when this is set; onShow only starts the thread again when it is
     * clear.
     */
    public static boolean running;

    /** Set when the player requested to quit the application. */
    private static boolean quitRequested = false;

    /** Set when the game was hidden or a load step failed. */
    public static boolean pauseRequested = false;

    /** True once {@link #startGame()} has finished. */
    private static boolean started = false;

    /** True if the player has typed any character into the name grid. */
    private static boolean nameEdited;

    private static long frameEnd;

    private static long frameBegin;

    private static long frameDuration;

    private static int canvasWidth;
    private static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Only entry 0 is loaded from a resource file, as an .ott; slots 1-4 come from the built-in
     * tone arrays.
     */
    public static final String[] soundFiles = { "music_title", "shoot", "baddyhitlives", "bonus2", "playerhit" };
    /**
     * Each row drives one menu state. Index 0 is the state id, 1 the title text (0 = none), 2 the
     * left soft-key label, 3 the action that select and the left soft key run (0 = run the
     * highlighted entry's action), 4 and 5 the right soft-key label and action, 6 the sub-screen
     * id for drawScreen, 7 the number of list entries and 8 the list type (only type 0, a centred
     * text list, is drawn). From index 9 come pairs of text index and action. An action of 0 or
     * more is a state and a negative one is a command for handleMenuAction; 0 in an action slot
     * does nothing. Example: {6, 19, 5, 0, 3, -6, 0, 2, 0, 37, 17, 10, -7} shows title texts[19]
     * and lists texts[37], which leads to state 17, and texts[10], which runs command -7. The
     * right soft key runs -6.
     */
    public static final short[][] menuTable = { { 4, 93, 5, 0, 0, 0, 0, 5, 0, 19, -10, 11, 7, 21, 14, 12, 15, 4, 37 }, { 6, 19, 5, 0, 3, -6, 0, 2, 0, 37, 17, 10, -7 }, { 12, 94, 19, -5, 3, -6, 2, 0, 2 }, { 7, 11, 5, 0, 3, -6, 0, 4, 0, 14, 10, 15, 11, 20, 16, 16, 8 }, { 10, 14, 5, 0, 3, 7, 0, 2, 0, 17, -1, 18, -1 }, { 11, 15, 5, 0, 3, 7, 0, 2, 0, 17, -2, 18, -2 }, { 8, 0, 0, 0, 3, 7, 1, 0, 0 }, { 13, 0, 37, 0, 0, 0, 14, 0, 2 }, { 14, 21, 0, 0, 3, -6, 3, 0, 2 }, { 15, 12, 0, 0, 3, -6, 4, 0, 2 }, { 16, 20, 0, 0, 3, 7, 5, 0, 2 }, { 17, 91, 5, 0, 3, 6, 6, 0, 2 }, { 18, 0, 5, 0, 0, 0, 9, 0, 2 }, { 19, 0, 5, 0, 3, 4, 7, 0, 2 }, { 20, 0, 0, 0, 3, -6, 8, 0, 2 }, { 24, 0, 5, 0, 0, 0, 10, 0, 2 }, { 25, 19, 5, 0, 3, -6, 0, 1, 0, 10, -7 }, { 26, 35, 5, 0, 0, 0, 17, 0, 2 }, { 28, 0, 37, 0, 0, 0, 11, 0, 2 }, { 29, 0, 5, 0, 0, 0, 12, 0, 2 }, { 30, 0, 37, 0, 0, 0, 13, 0, 2 }, { 31, 0, 37, 0, 3, 4, 15, 0, 2 }, { 32, 0, 0, 0, 3, -6, 16, 0, 2 }, { 35, 92, 5, 0, 0, 0, 19, 0, 2 }, { 37, 6, 5, 0, 0, 0, 18, 0, 2 } };
    /** Status text of the last load step. */
    public static String debugStatus = " ";
    /**
     * Raw tone data for sound slots 1-4, passed unchanged to the Sound constructor.
     */
    private static final byte[] sfxData1 = { 2, 74, 58, 64, 4, 0, 11, 28, -94, 52, 65, -86, 0, 0 };
    private static final byte[] sfxData3 = { 2, 74, 58, 64, 4, 0, 17, 28, -126, -76, 51, 68, -107, -95, -102, 26, -96, 0 };
    private static final byte[] sfxData4 = { 2, 74, 58, 64, 4, 0, 13, 28, 86, -118, 43, 68, 28, -96, 0 };
    private static final byte[] sfxData2 = { 2, 74, 58, 64, 4, 0, 15, 28, -125, 84, 73, -86, 32, -43, 0, 0 };

    public GameCanvas(RogueTrooper app) {
        GameCanvas.gcAndSleep();
        GameCanvas.app = app;
        canvasWidth = getWidth();
        canvasHeight = getScreenHeight();
        GameCanvas.screenWidth = canvasWidth;
        GameCanvas.screenHeight = canvasHeight;
        // viewWidth and viewHeight also hold the size, and many drawing calls clip to them.
        super.viewWidth = canvasWidth;
        super.viewHeight = canvasHeight;
        gameThread = null;
        quitRequested = false;
        started = false;
        running = false;
        pendingState = -1;
    }

    /** Allocates the long-lived game objects (effects, level objects, player). */
    private static void initGame() {
        // The old pools are dropped before new ones are allocated.
        clearGame();
        frameCount = 0;
        clock = 0;
        stage = 0;
        newRank = -1;
        for (int i = 0; i < effectPool.length; i++) {
            effectPool[i] = new EffectSpawner();
        }
        EffectSpawner.initAll();
        for (int i = 0; i < objects.length; i++) {
            // Each object gets its pool index; 80 slots fit in a byte.
            objects[i] = new Physics((byte) i);
        }
        player = new Player();
        pauseMenuPending = false;
        pendingResume = false;
    }

    /** Releases the image slots and the entity pools. */
    private static void clearGame() {
        for (int i = 0; i < frameImages.length; i++) {
            frameImages[i] = null;
        }
        if (effectPool != null) {
            for (int i = 0; i < effectPool.length; i++) {
                effectPool[i] = null;
            }
        }
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                objects[i] = null;
            }
        }
        player = null;
    }

    /** Advances the logic clock by one 50 ms logic tick. */
    private static void advanceClock() {
        // Logic time, not wall time. It moves only in game frames, so popups, shakes and
        // flashes freeze while menus or pauses are shown.
        clock += 50;
    }

    /** Returns the current logic clock tick value. */
    public static long getClock() {
        return clock;
    }

    /** Updates every slot in the effect pool. */
    private static void updateEffects() {
        byte i = 0;
        while (i < effectPool.length) {
            effectPool[i].update();
            i++;
        }
    }

    /** Clears every effect's active flag. */
    private static void clearEffects() {
        byte i = 0;
        while (i < effectPool.length) {
            effectPool[i].active = false;
            i++;
        }
    }

    /**
     * Shakes the screen for one second (or half a second) from now.
     *
     * @param longDelay true for 1 second, false for 500 ms.
     */
    public static void shakeScreen(boolean longDelay) {
        int delay = 1000;
        if (!longDelay) {
            delay = 500;
        }
        // 1000 ms of logic clock is 20 game frames.
        shakeUntil = getClock() + delay;
    }

    /** Resets score, timers and statistics for a fresh run. */
    private static void resetStats() {
        score = 0;
        popupUntil = 0;
        hitFlashUntil = 0;
        shakeUntil = 0;
        statKills = 0;
        statDeaths = 0;
        statSecrets = 0;
        statItems = 0;
        // An empty one-line text in the '|'-terminated format the text drawers expect.
        popupText = " |";
    }

    /** Loads the main menu background, mission and ability-menu images. */
    private static void loadMenuImages() {
        mainMenuImage = loadImage("main_menu");
        missionImage = loadImage("mission");
        abilitiesImage = loadImage("abilities_menu");
    }

    /** Loads every sprite image listed in {@code SPRITE_IMAGES}. */
    private static void loadStageImages() {
        spriteImages = new Image[SPRITE_IMAGES.length];
        for (int i = 0; i < SPRITE_IMAGES.length; i++) {
            spriteImages[i] = loadImage(SPRITE_IMAGES[i]);
        }
    }

    /** Releases every sprite image. */
    private static void releaseStageImages() {
        if (spriteImages != null) {
            for (int i = 0; i < SPRITE_IMAGES.length; i++) {
                spriteImages[i] = null;
            }
        }
        spriteImages = null;
    }

    /** Instantiates a fresh {@link TileMap} for the current stage, triggering a GC. */
    private static void createLevel() {
        System.gc();
        level = new TileMap((byte) stage);
    }

    /** Releases cached images, splashes and fonts. */
    private void releaseAllImages() {
        releaseStageImages();
        if (hudImages != null) {
            for (int i = 0; i < HUD_IMAGES.length; i++) {
                hudImages[i] = null;
            }
        }
        hudImages = null;
        mainMenuImage = null;
        soundOnImage = null;
        soundOffImage = null;
        animsImage = null;
        tileset0 = null;
        tileset2 = null;
        tileset3 = null;
        missionImage = null;
        abilitiesImage = null;
        firingImage = null;
        languageBackImage = null;
        languageFlagsImage = null;
        fontBig = null;
        playerOneSplash = null;
        rglSplash = null;
        soGamesSplash = null;
        rebellionSplash = null;
        fontSmall = null;
        fontChip = null;
    }

    /**
     * Renders the pickup popup: animated bars, framed body, image and wrapped text.
     */
    private void drawPopup(Graphics g) {
        if (getClock() < popupUntil) {
            // One random bar jumps to a height of 4-13 and then every bar sinks by 1 per frame,
            // never below 1; a 13 returns to 1 after 12 frames.
            int bar = randomInt(9);
            int height = randomInt(10) + 4;
            if (barHeights[bar] < height) {
                barHeights[bar] = (byte) height;
            }
            for (int i = 0; i < barHeights.length; i++) {
                barHeights[i] = barHeights[i] > 1 ? (byte) (barHeights[i] - 1) : (byte) 1;
            }
            if (popupText != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.fillRect(74, 168, 99, 39);
                g.setColor(0);
                g.drawRect(74, 168, 99, 39);
                g.setClip(16, 168, 66, 37);
                // Each image-strip row is 37 pixels tall, so slot n is shifted up 37 * n.
                g.drawImage(hudImages[5], 16, 168 - (37 * popupSlot), 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(13386820);
                for (int i = 0; i < barHeights.length; i++) {
                    g.fillRect(53 + (i * 3), 188 - barHeights[i], 2, barHeights[i]);
                }
                drawWrappedText(g, 0, 83, 170, GameCanvas.screenHeight, 7, popupText, false, true);
            }
        }
    }

    /**
     * Shows a popup with the supplied text for 3.5 seconds.
     *
     * @param text  message to display inside the popup.
     * @param slot  row of the popup image strip.
     */
    public static void showPopup(String text, byte slot) {
        popupText = text;
        // 3500 ms of logic clock is 70 game frames.
        popupUntil = getClock() + 3500;
        popupSlot = slot;
    }

    /** Adds the supplied number of points to the player's score. */
    public static void addScore(int points) {
        score += points;
    }

    /**
     * Advances one logic frame (player, camera, effects, objects) and draws
     * the game view or the radar plus the HUD.
     */
    private void renderFrame(Graphics g) {
        advanceClock();
        player.update();
        TileMap.updateCamera(false);
        updateEffects();
        player.lateUpdate();
        Physics.setView(TileMap.getViewX(), TileMap.getViewY());
        TileMap.spawnSparks();
        g.setClip(0, 0, super.viewWidth, super.viewHeight);
        try {
            if (Player.mode == 5) {
                g.setColor(0, 43, 0);
                g.fillRect(0, 0, super.viewWidth, super.viewHeight);
                drawRadar(g);
            } else {
                level.drawTiles(g);
                Player.drawBack(g);
                Physics.drawAll(g);
                EffectSpawner.drawAll(g);
                drawTargetBar(g);
            }
            Player.drawFront(g);
            drawPopup(g);
            drawHud(g);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("error drawing");
        }
    }

    /** Draws the 32-pixel bar above the marked object while its timer runs. */
    private void drawTargetBar(Graphics g) {
        if (getClock() < Physics.barUntil) {
            g.setClip(0, 0, super.viewWidth, super.viewHeight);
            int x = Physics.barX - TileMap.getViewX();
            int y = Physics.barY - TileMap.getViewY();
            // The bar is 32 * barEnergy / barFullEnergy pixels wide. Example: 3 of 4 energy gives a
            // ratio of 192 (0.75), 192 * 32 = 6144, and 6144 >> 8 = 24 px, with 2 px as the
            // minimum.
            int ratio = fixedDivide(Physics.barEnergy << 8, Physics.barFullEnergy << 8);
            int scaled = fixedMultiply(ratio, 8192);
            int width = scaled >> 8;
            if (width < 2) {
                width = 2;
            }
            g.setColor(0);
            g.fillRect(x, y - 10, 32, 3);
            g.setColor(16777028);
            g.fillRect(x, y - 10, width, 3);
            g.setColor(16777215);
            g.drawRect(x, y - 10, 32, 3);
        }
    }

    /** Renders the top-down radar overlay shown whenever the player is in radar mode. */
    private void drawRadar(Graphics g) {
        // The radar covers 52 by 52 tiles centred on the player and draws each 16-pixel tile as a
        // 4-pixel cell. Rows are filled from 52 down to 1 while tileY falls. With the player on
        // tile (40, 30), the columns show tiles 14-65 and the rows show tiles 56 down to 5.
        int row = 52;
        int startColumn = Player.posX / 16 - 26;
        int tileY = Player.posY / 16 + 26;
        g.setColor(60, 92, 45);
        for (; row > 0; row--) {
            int tileX = startColumn;
            for (int column = 0; column < 52; column++) {
                // Cells outside the map stay dark, and only non-solid tiles are drawn.
                if (tileX > -1 && tileX < TileMap.mapWidth && tileY > -1 && tileY < TileMap.mapHeight
                        && !TileMap.isSolid(TileMap.getTile(tileX, tileY))) {
                    g.fillRect(column << 2, row << 2, 4, 4);
                }
                tileX++;
            }
            tileY--;
        }
        for (int i = 0; i < objects.length; i++) {
            Physics object = objects[i];
            if (object.state != 101) {
                // The shift binds after the subtraction, so pixel offsets are quartered to match
                // the 16-to-4 tile scale before they are centred on the screen.
                int dx = object.x - Player.posX >> 2;
                int dy = object.y - Player.posY >> 2;
                int color = 0;
                switch (object.kind) {
                    case 1:
                        color = 16777215;
                        break;
                    case 4:
                    case 5:
                    case 8:
                    case 25:
                    case 27:
                    case 28:
                    case 31:
                        color = 16711680;
                        break;
                    case 6:
                    case 12:
                        color = 15785764;
                        break;
                    case 7:
                        if (Player.objectiveDone) {
                            color = 11184810;
                        }
                        break;
                    default:
                        break;
                }
                if (color != 0) {
                    int drawX = dx + (super.viewWidth >> 1);
                    int drawY = dy + (super.viewHeight >> 1);
                    g.setColor(color);
                    g.fillRect(drawX, drawY, 4, 4);
                }
            }
        }
    }

    /** Renders the in-game HUD: score, ammo, energy bar and weapon indicator. */
    private void drawHud(Graphics g) {
        g.setClip(0, 0, super.viewWidth, super.viewHeight);
        if (!radarJammed) {
            g.setColor(4508740);
            g.fillRect(147, 6, 9, 9);
            g.setColor(6750054);
            // The scan line steps through 8 positions, from y 14 up to y 7, inside the 9-pixel box
            // at y 6.
            int lineY = 11 - (frameCount & 7);
            g.drawLine(147, 3 + lineY, 155, 3 + lineY);
        } else {
            g.setColor(13369344);
            g.fillRect(147, 6, 9, 9);
        }
        g.setClip(145, 3, 59, 26);
        // hudImages[9] is a sheet, and each clip window shows one part of it.
        g.drawImage(hudImages[9], 101, -6, 20);
        if (Player.damageFlash > 0) {
            g.setColor(200, 40, 40);
        } else {
            g.setColor(207, 199, 60);
        }
        int energy = Player.energy;
        // The energy bar is at most 40 pixels wide.
        if (energy > 40) {
            energy = 40;
        }
        g.fillRect(158, 19, energy, 6);
        boolean showWeapon = true;
        // The weapon icon blinks during the last 5000 ms of clock before expiresAt, hidden for 4
        // of every 8 frames.
        if (getClock() > Player.expiresAt - 5000L && (frameCount >> 2 & 1) == 0) {
            showWeapon = false;
        }
        if (Player.weapon != 4 && showWeapon) {
            int offset = 0;
            if (Player.weapon != 0) {
                offset += 18;
            }
            g.setClip(157, 5, 18, 11);
            g.drawImage(hudImages[9], 157 - offset, -4, 20);
        }
        if (getClock() < hitFlashUntil && (frameCount >> 1 & 1) == 0) {
            g.setClip(190, 188, 17, 17);
            g.drawImage(hudImages[1], 70, 108, 20);
        }
        g.setClip(4, 3, 45, 15);
        g.drawImage(hudImages[9], 4, -17, 20);
        int divisor = 10000;
        // Five digits, most significant first, each a 6-pixel cell of the digit strip. Only the
        // low five digits show: 123456 is drawn as 23456.
        for (int digit = 0; digit < 5; digit++) {
            int value = (score / divisor) % 10;
            int x = digit * 6 + 11;
            g.setClip(x, 6, 6, 9);
            g.drawImage(hudImages[9], x - (6 * value), 6, 0);
            divisor /= 10;
        }
        int ammoDivisor = 10;
        // Two digits, so an ammo count of 7 shows as 07.
        for (int digit = 0; digit < 2; digit++) {
            int value = (Player.ammo / ammoDivisor) % 10;
            int x = digit * 6 + 187;
            g.setClip(x, 6, 6, 9);
            g.drawImage(hudImages[9], x - (6 * value), 6, 0);
            ammoDivisor /= 10;
        }
    }

    /** Returns the index of the first free effect slot, recycling ones in state 1 if needed. */
    public static int findFreeEffectSlot() {
        for (int i = 0; i < effectPool.length; i++) {
            if (!effectPool[i].active) {
                return i;
            }
        }
        // When every slot is active, a slot in state 1 is reused. Callers must handle -1 when
        // there is none.
        for (int i = 0; i < effectPool.length; i++) {
            if (effectPool[i].state == 1) {
                return i;
            }
        }
        return -1;
    }

    /** Initialises the game and shows the language screen. */
    public final void startGame() {
        initGame();
        loadStartupImages();
        started = true;
        running = true;
    }

    /** Loads the images for the language, sound and loading screens and opens the language screen. */
    private void loadStartupImages() {
        initFonts(0);
        soundOffImage = null;
        soundOffImage = loadImage("soundoff");
        soundOnImage = null;
        soundOnImage = loadImage("soundon");
        logoImage = null;
        logoImage = loadImage("logo");
        loadingSkullImage = null;
        loadingSkullImage = loadImage("loading_skull");
        languageBackImage = null;
        languageBackImage = loadImage("language_backg");
        languageFlagsImage = null;
        languageFlagsImage = loadImage("language_flags");
        language = 0;
        loadStep = 0;
        setState(27);
        stateStartTime = System.currentTimeMillis();
        shiftView(16777215, 0);
        gameOver = false;
        clearEffects();
    }

    /** Renders the background image appropriate for the current screen state. */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(1192754);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (super.currentState) {
            case 8:
            case 18:
            case 24:
            case 29:
            case 35:
                break;
            case 13:
            case 21:
            case 30:
                g.drawImage(missionImage, 0, 0, 0);
                break;
            case 31:
            case 32:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            default:
                g.drawImage(mainMenuImage, 0, 0, 0);
                break;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Creates the save-data handler and resets the session counters and timers. */
    private void resetSession() {
        keyCursor = 0;
        saveData = null;
        saveData = new SaveData();
        saveDelay = 0;
        soundReloadDelay = 0;
        frameEnd = System.currentTimeMillis();
        frameDuration = frameEnd;
        frameBegin = frameEnd;
        resetPlayerState();
    }

    /** Resets the name, name-entry cursor and text page for a fresh name entry. */
    private void resetPlayerState() {
        keyCursor = 0;
        scrollStartTime = 0;
        gridCursor = 33;
        textPage = 0;
        playerName = "";
        nameEdited = false;
    }

    /**
     * Linearly interpolates from {@code startValue} to {@code endValue} over {@code duration}.
     *
     * @param now         current time.
     * @param start       time the animation started.
     * @param duration    length of the animation in milliseconds.
     * @param startValue  value at the start.
     * @param endValue    value at the end.
     * @return the interpolated value.
     */
    private static int interpolate(long now, long start, int duration, int startValue, int endValue) {
        // The fraction is kept with 8 bits. Example: halfway through 10000 ms from 208 to -350,
        // progress is 128, the offset is 558 * 128 >> 8 = 279, and the result is -71.
        long progress = ((now - start) << 8) / duration;
        long offset = (startValue - endValue) * progress;
        return startValue - (int) (offset >> 8);
    }

    /**
     * Stores the given value, resets the menu indices and shifts the font heights.
     *
     * @param scrollOffset  value to store.
     * @param heightDelta   amount added to every font height.
     */
    private final void shiftView(int scrollOffset, int heightDelta) {
        GameCanvas.scrollOffset = scrollOffset;
        menuSelection = 0;
        menuIndex = 0;
        // Adds heightDelta to all three font heights on every call; startGame passes 0.
        super.smallFontHeight += heightDelta;
        super.mediumFontHeight += heightDelta;
        super.largeFontHeight += heightDelta;
        updateCursorY();
    }

    /** Returns the X offset of the soft-key labels. */
    private static int getSoftkeyOffsetX() {
        return 0;
    }

    /** Returns the Y offset of the soft-key labels. */
    private static int getSoftkeyOffsetY() {
        return 0;
    }

    /**
     * Draws the left and right page arrows.
     *
     * @param g        graphics context.
     * @param left     left-arrow X position.
     * @param right    right-arrow X position.
     * @param y        Y position of the top of the arrow.
     * @param color    arrow colour (RGB).
     * @param page     current page; the left arrow draws when above 0.
     * @param lastPage last page; the right arrow draws when the page is below it.
     */
    private static void drawArrows(Graphics g, int left, int right, int y, int color, int page, int lastPage) {
        g.setColor(color);
        for (int i = 0; i < 4; i++) {
            if (page > 0) {
                g.drawLine(left - i, y + i, left - i, y + 6 - i);
            }
            if (page < lastPage) {
                g.drawLine(right + i, y + i, right + i, y + 6 - i);
            }
        }
    }

    /**
     * Draws the loading screen (logo, skull image and a filling progress bar).
     */
    private void drawLoadingScreen(Graphics g, int step, int steps) {
        if (step > steps) {
            step = steps;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        scratchText = loadingLabels[language];
        drawCenteredText(g, scratchText, 181, 8171164);
        g.setColor(124, 174, 156);
        int columnY;
        int columnHeight;
        if (step > steps - 2) {
            columnY = 100;
            columnHeight = 78;
        } else {
            // The column grows 78 / steps pixels per step with integer division: for 22 steps
            // that is 3 px, so 60 px after 20 steps. From step 21 on, the full 78 px is drawn from
            // y 100.
            columnY = 178 - (78 / steps) * step;
            columnHeight = (78 / steps) * step;
        }
        g.fillRect(77, columnY, 54, columnHeight);
        g.drawImage(logoImage, 52, 5, 0);
        g.drawImage(loadingSkullImage, 77, 100, 0);
    }

    /**
     * Draws a horizontal progress bar with the loading label.
     *
     * @param g      graphics context.
     * @param step   progress value.
     * @param steps  maximum progress value.
     */
    private void drawProgressBar(Graphics g, int step, int steps) {
        int barWidth = GameCanvas.screenWidth / 2;
        if (step > steps) {
            step = steps;
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawTextLine(g, 0, 192, texts[42], true);
        g.setColor(12373137);
        // The step width is barWidth / steps with integer division. A 176-pixel screen gives
        // barWidth 88 and 11 px for each of 8 steps.
        g.fillRect(GameCanvas.screenWidth / 2 - (barWidth / 2), 138, (barWidth / steps) * step, 4);
        g.setColor(8947848);
        g.drawRect(GameCanvas.screenWidth / 2 - (barWidth / 2), 138, (barWidth / steps) * steps, 4);
    }

    /**
     * Draws the outlined exit label in the bottom-right corner and checks the quit key.
     */
    private void drawSoftkeys(Graphics g) {
        byte[] outlineX = {-1, 0, 1, 0};
        byte[] outlineY = {0, -1, 0, 1};
        setSmallFont(g);
        int fontHeight = super.smallFontHeight;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = GameCanvas.screenHeight - fontHeight - getSoftkeyOffsetY();
        g.setColor(116, 186, 204);
        // The label is drawn four times, shifted one pixel in each direction, to outline it, and
        // then once on top.
        for (int i = 0; i < 4; i++) {
            GameScreen.drawColoredText(g, exitLabels[language], outlineX[i] + GameCanvas.screenWidth - g.getFont().stringWidth(exitLabels[language]) - getSoftkeyOffsetX(), outlineY[i] + y, 0);
        }
        GameScreen.drawColoredText(g, exitLabels[language], GameCanvas.screenWidth - g.getFont().stringWidth(exitLabels[language]) - getSoftkeyOffsetX(), y, 11184810);
        checkQuitKey();
    }

    /** Sets {@link #quitRequested} when the right soft key is held. */
    private static void checkQuitKey() {
        if ((GameScreen.keyMask & 0x200) == 512) {
            quitRequested = true;
        }
    }

    /**
     * Per-state frame logic. Advances the current screen, handles navigation
     * events and triggers level loads / transitions.
     */
    private final void runStateFrame(Graphics g) {
        int state = super.currentState;
        frameCount++;
        if (state == 5) {
            // Game over is checked before stage completion, so a frame with both flags set ends
            // the run.
            if (gameOver) {
                gameOver = false;
                slotStages[currentSlot] = stage;
                // insertHighScore saves when it inserts, so the explicit save runs only when no
                // rank was gained.
                if (insertHighScore()) {
                    nextState = 16;
                } else {
                    SaveData.save();
                    nextState = 28;
                }
                openResultScreen();
                // The stats are reset only after insertHighScore has read the score.
                resetStats();
                return;
            }
            if (nextStage) {
                nextStage = false;
                stage++;
                // Finishing stage 5 wraps to stage 0 and stores 0 in the slot, so the slot starts
                // again from the first stage.
                if (stage > 5) {
                    stage = 0;
                    slotStages[currentSlot] = stage;
                    if (!insertHighScore()) {
                        SaveData.save();
                    }
                    nextState = 32;
                    openResultScreen();
                    return;
                }
                slotStages[currentSlot] = stage;
                SaveData.save();
                nextState = 30;
                openResultScreen();
                return;
            }
            if (restartStage) {
                openLevelLoad();
                return;
            }
            // Cleared every game frame, so hideNotify can record state 5 as the state to return
            // to.
            pendingState = -1;
            setSmallFont(g);
            renderFrame(g);
            pollInput();
            return;
        }
        switch (state) {
            // State 33 resets the load counter and falls through, so the first step of state 2
            // runs in the same frame.
            case 33:
                setState(2);
                stateStartTime = System.currentTimeMillis();
                loadStep = 0;
                soundOnImage = null;
                soundOffImage = null;
            case 2:
                soundOnImage = null;
                soundOffImage = null;
                drawLoadingScreen(g, loadStep, 22);
                drawSoftkeys(g);
                // hideNotify and onShow both set pauseRequested, so coming back from the
                // background restarts the load at step 0.
                if (pauseRequested) {
                    loadStep = 0;
                    pauseRequested = false;
                    return;
                }
                // One step per frame, so the progress column and the exit label are redrawn
                // between steps.
                if (loadStep < 22) {
                    loadResource(loadStep);
                    if (!pauseRequested) {
                        loadStep++;
                    } else {
                        loadStep = 0;
                        pauseRequested = false;
                    }
                    System.gc();
                    return;
                }
                if (loadStep >= 22 && !pauseRequested) {
                    GameCanvas.gcAndSleep();
                    stateStartTime = System.currentTimeMillis();
                    setState(3);
                    return;
                }
                return;
            case 3:
                logoImage = null;
                loadingSkullImage = null;
                languageBackImage = null;
                languageFlagsImage = null;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Four splashes, each lasting splashDuration (1000 ms) of wall time. From 4 s on,
                // the menu background is shown.
                if (System.currentTimeMillis() < stateStartTime + splashDuration) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    playerOneSplash.draw(g, 16, 74);
                } else if (System.currentTimeMillis() < stateStartTime + (splashDuration * 2)) {
                    g.setColor(51, 117, 201);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    rglSplash.draw(g, 0, 0);
                } else if (System.currentTimeMillis() < stateStartTime + (splashDuration * 3)) {
                    g.setColor(0);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    rebellionSplash.draw(g, 0, 0);
                } else if (System.currentTimeMillis() < stateStartTime + (splashDuration * 4)) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    soGamesSplash.draw(g, 24, 89);
                } else {
                    drawBackground(g);
                    setSmallFont(g);
                    drawTextLine(g, 2, GameCanvas.screenHeight - 7, texts[37], false);
                    playerOneSplash = null;
                    rglSplash = null;
                    rebellionSplash = null;
                    soGamesSplash = null;
                    // A pause during start-up leads to the resume prompt (state 36). Otherwise -6
                    // resets the name and opens state 4.
                    if (pendingResume) {
                        setState(36);
                        return;
                    }
                    handleMenuAction(-6);
                    running = true;
                    musicRequested = false;
                    if (musicEnabled == 1) {
                        musicRequested = true;
                        // Music starts with a 1,000,000 ms cooldown, so playSfx calls are ignored
                        // while it plays. Only stopSounds clears that cooldown.
                        playSound(0, 1000000);
                    }
                }
                drawSoftkeys(g);
                return;
            case 4:
                newRank = -1;
            case 6:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 24:
            case 25:
            case 26:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 35:
            case 37:
                drawBackground(g);
                drawMenuLayout(g);
                handleInput();
                // A requested save waits two frames (the counter goes 1, 2, then 3), so texts[42]
                // is drawn before SaveData.save holds up a frame.
                if (saveDelay > 0) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawTextLine(g, 0, 192, texts[42], true);
                    saveDelay++;
                    if (saveDelay == 3) {
                        SaveData.save();
                        pauseRequested = false;
                        saveDelay = 0;
                    }
                }
                // The same two-frame delay runs before the sounds are reloaded after music is
                // switched on.
                if (soundReloadDelay > 0) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawTextLine(g, 0, 192, texts[42], true);
                    soundReloadDelay++;
                    if (soundReloadDelay == 3) {
                        releaseSounds();
                        GameCanvas.gcAndSleep();
                        loadSounds();
                        if (musicEnabled == 1) {
                            musicRequested = true;
                            playSound(0, 1000000);
                        }
                        soundReloadDelay = 0;
                        setState(7);
                        return;
                    }
                }
                return;
            case 21:
                drawBackground(g);
                drawWrappedText(g, 0, 25, 65, GameCanvas.screenHeight, 7, texts[50 + stage], false, false);
                drawProgressBar(g, loadStep, 8);
                if (pauseRequested) {
                    loadStep = 0;
                    pauseRequested = false;
                    return;
                }
                // Eight level-load steps, one per frame. A failed step sets pauseRequested, and
                // the next frame starts over at step 0.
                if (loadStep < 8) {
                    runLoadStep(loadStep);
                    loadStep++;
                    return;
                }
                if (loadStep >= 8 && !pauseRequested) {
                    GameCanvas.gcAndSleep();
                    setState(5);
                    // Cleared, so the first game frame does not go straight back into a level
                    // load.
                    restartStage = false;
                    return;
                }
                return;
            case 23:
                GameCanvas.gcAndSleep();
                setState(nextState);
                if (musicEnabled == 1) {
                    // Sound slots are released and rebuilt after a collection before the music
                    // restarts.
                    releaseSounds();
                    GameCanvas.gcAndSleep();
                    loadSounds();
                    musicRequested = true;
                    playSound(0, 1000000);
                }
                drawSoftkeys(g);
                return;
            case 27: {
                int fontHeight = super.smallFontHeight - 1;
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(languageBackImage, 16, 40, 0);
                g.drawImage(logoImage, 52, 5, 0);
                setSmallFont(g);
                for (int i = 0; i < 5; i++) {
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int rowY = 75 + i * (fontHeight + 4);
                    if (language == i) {
                        g.setColor(116, 186, 204);
                        g.fillRect(38, rowY - 3, 132, fontHeight + 4);
                        g.setColor(45, 94, 102);
                        g.drawRect(38, rowY - 3, 132, fontHeight + 4);
                        GameScreen.drawColoredText(g, languageNames[i], 91, rowY, 0);
                    } else {
                        GameScreen.drawColoredText(g, languageNames[i], 91, rowY, 8947848);
                    }
                    int flagY = 77 + i * (fontHeight + 4) - 3;
                    g.setClip(44, flagY, 18, 14);
                    // The flag strip holds 18-pixel cells in language order; the clip shows cell
                    // i.
                    g.drawImage(languageFlagsImage, 44 - i * 18, flagY, 20);
                }
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                int labelY = GameCanvas.screenHeight - fontHeight - getSoftkeyOffsetY();
                g.setColor(116, 186, 204);
                GameScreen.drawColoredText(g, selectLabels[language], getSoftkeyOffsetX(), labelY, 11184810);
                GameScreen.drawColoredText(g, exitLabels[language], GameCanvas.screenWidth - g.getFont().stringWidth(exitLabels[language]) - getSoftkeyOffsetX(), labelY, 11184810);
                if (GameScreen.keyActive == 1) {
                    // Up and down move the highlight across the five languages without wrapping.
                    if ((GameScreen.keyMask & 1) == 1) {
                        GameScreen.keyActive = 0;
                        if (language > 0) {
                            language = (byte) (language - 1);
                        }
                    } else if ((GameScreen.keyMask & 2) == 2) {
                        GameScreen.keyActive = 0;
                        if (language < 4) {
                            language = (byte) (language + 1);
                        }
                    }
                }
                // Select or the left soft key confirms the language, and the right soft key quits.
                if ((GameScreen.keyMask & 0x10) != 16 && (GameScreen.keyMask & 0x100) != 256) {
                    if ((GameScreen.keyMask & 0x200) == 512) {
                        quitRequested = true;
                        return;
                    }
                    return;
                }
                // Set directly rather than through setState: state 34 has no menuTable row, so
                // those resets have nothing to act on.
                super.currentState = 34;
                GameScreen.keyActive = 0;
                pauseRequested = false;
                return;
            }
            case 34:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(logoImage, 52, 5, 0);
                g.drawImage(soundOffImage, 4, super.viewHeight - 25, 0);
                g.drawImage(soundOnImage, super.viewWidth - 23, super.viewHeight - 25, 0);
                if (GameScreen.keyActive == 1) {
                    // The left soft key turns music and effects off, the right soft key turns both
                    // on. Either one then starts the state 2 load.
                    if ((GameScreen.keyMask & 0x100) == 256) {
                        musicEnabled = 0;
                        sfxEnabled = 0;
                        GameScreen.keyActive = 0;
                        super.currentState = 2;
                        return;
                    }
                    if ((GameScreen.keyMask & 0x200) == 512) {
                        musicEnabled = 1;
                        musicRequested = true;
                        sfxEnabled = 1;
                        GameScreen.keyActive = 0;
                        // keyMask is cleared as well because drawSoftkeys in state 2 treats a held
                        // right soft key as quit.
                        GameScreen.keyMask = 0;
                        super.currentState = 2;
                        return;
                    }
                }
                return;
            case 36:
                drawBackground(g);
                setSmallFont(g);
                drawTextLine(g, 2, GameCanvas.screenHeight - 7, texts[37], false);
                if (GameScreen.keyActive == 1) {
                    // Only the left soft key leaves the resume prompt; any other key is consumed.
                    if ((GameScreen.keyMask & 0x100) == 256) {
                        handleMenuAction(-6);
                        running = true;
                        musicRequested = false;
                        if (musicEnabled == 1) {
                            musicRequested = true;
                            playSound(0, 1000000);
                        }
                    }
                    GameScreen.keyActive = 0;
                    return;
                }
                return;
            default:
                break;
        }
    }

    /** Runs one numbered step of the start-up loading sequence (state 2). */
    private final void loadResource(int step) {
        try {
            switch (step) {
                // Steps run one per frame from state 2, and their order matters. Step 1 drops
                // everything loaded earlier, step 5 needs the language picked on screen 27, and
                // the fonts of step 4 and texts of step 5 are drawn from state 3 on.
                case 0:
                    GameCanvas.gcAndSleep();
                    resetSession();
                    debugStatus = "0";
                    break;
                case 1:
                    sounds = null;
                    texts = null;
                    textBuffer = null;
                    releaseAllImages();
                    releaseSounds();
                    GameCanvas.gcAndSleep();
                    debugStatus = "1";
                    break;
                case 2:
                    GameCanvas.gcAndSleep();
                    tileset0 = loadImage("world0_tileset");
                    tileset2 = loadImage("world2_tileset");
                    tileset3 = loadImage("world3_tileset");
                    debugStatus = "2";
                    break;
                case 3:
                    // Cleared first so that only this load can ask for the default table.
                    useDefaultScores = false;
                    SaveData.load();
                    if (useDefaultScores) {
                        copyHighScores();
                    }
                    debugStatus = "3";
                    break;
                case 4:
                    try {
                        fontBig = new SpriteFont("fnt_b.png");
                        fontBig.setGlyphs(BIG_FONT_GLYPHS, 15);
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugStatus = e.toString();
                        // A failed font load sets pauseRequested, which makes state 2 start the
                        // sequence again at step 0.
                        pauseRequested = true;
                    }
                    try {
                        fontSmall = new SpriteFont("fnt_s.png");
                        fontSmall.setGlyphs(SMALL_FONT_GLYPHS, 7);
                        fontChip = new SpriteFont("fnt_chip.png");
                        fontChip.setGlyphs(CHIP_FONT_GLYPHS, 7);
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugStatus = e.toString();
                        pauseRequested = true;
                    }
                    loadStageImages();
                    // Appends to debugStatus, so an error text from the font loads above stays
                    // readable.
                    debugStatus = new StringBuffer().append(debugStatus).append(" 4").toString();
                    break;
                case 5:
                    try {
                        texts = new String[116];
                        textBuffer = new byte[8000];
                        loadTexts(texts, language);
                        // Dropped as soon as the 116 strings are built, which frees its 8000 bytes
                        // before the next steps.
                        textBuffer = null;
                        GameCanvas.gcAndSleep();
                    } catch (Exception e) {
                        e.printStackTrace();
                        debugStatus = e.toString();
                        pauseRequested = true;
                    }
                    debugStatus = "5";
                    break;
                case 6:
                    try {
                        playerOneSplash = new SpriteFont("playerone1.png");
                        playerOneSplash.setScale(1, 1);
                        rglSplash = new SpriteFont("rgl.png");
                        rglSplash.setScale(1, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    debugStatus = "6";
                    break;
                case 7:
                    try {
                        rebellionSplash = new SpriteFont("rebellion.png");
                        rebellionSplash.setScale(1, 1);
                        soGamesSplash = new SpriteFont("sogames.png");
                        soGamesSplash.setScale(1, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    debugStatus = "7";
                    break;
                case 8:
                    animsImage = null;
                    animsImage = loadImage("rt_anims");
                    debugStatus = "8";
                    break;
                case 9:
                    firingImage = null;
                    firingImage = loadImage("rt_firing");
                    debugStatus = "9";
                    break;
                case 10:
                    loadMenuImages();
                    debugStatus = "10";
                    break;
                case 11:
                    hudImages = new Image[HUD_IMAGES.length];
                    for (int i = 0; i < HUD_IMAGES.length; i++) {
                        hudImages[i] = loadImage(HUD_IMAGES[i]);
                    }
                    debugStatus = "11";
                    break;
                case 12:
                    GameCanvas.gcAndSleep();
                    debugStatus = "12";
                    break;
                case 13:
                    loadSounds();
                    debugStatus = "13";
                    break;
                case 22:
                    return;
                default: {
                    long waitUntil = System.currentTimeMillis() + 2500;
                    try {
                        // Steps 14 to 21 each create 32 blank 16x16 images. Step 14 fills slots
                        // 0-31 and step 21 fills slots 224-255, so the eight steps cover all 256.
                        int slot = 32 * (step - 14);
                        for (int i = 0; i < 32; i++) {
                            frameImages[slot] = Image.createImage(16, 16);
                            slot++;
                            checkQuitKey();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The frame is then held for 2.5 s of wall time. The quit key is polled
                    // throughout, so exit still works.
                    while (System.currentTimeMillis() < waitUntil) {
                        checkQuitKey();
                    }
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadStep = 0;
        }
    }

    /** Points {@link #menuIndex} at the menu table row of the given state; returns whether one exists. */
    private static boolean findMenuEntry(byte state) {
        boolean found = false;
        int length = menuTable.length;
        for (int i = 0; i < length; i++) {
            if (menuTable[i][0] == state) {
                menuIndex = (byte) i;
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Executes a transition / command from {@link #menuTable}.
     *
     * @param action a state to switch to, or a negative command code.
     */
    private final void handleMenuAction(int action) {
        if (action >= 0) {
            menuSelection = 0;
            setState(action);
            return;
        }
        switch (action) {
            case -10:
                // With no save slot, -10 goes to state 25; otherwise it opens the slot list in
                // state 6.
                if (slotCount == 0) {
                    setState(25);
                    return;
                }
                setState(6);
                return;
            case -9:
                nextState = 4;
                openResultScreen();
                return;
            case -8:
                resumePausedState();
                return;
            case -7:
                // When all three slots are used, state 19 is shown. Otherwise the next free slot
                // is taken and name entry (state 12) opens.
                if (slotCount >= 3) {
                    setState(19);
                    return;
                }
                currentSlot = slotCount;
                setState(12);
                return;
            case -6:
                resetPlayerState();
                setState(4);
                return;
            case -5:
                stage = 0;
                // If no letter was typed on the grid, the name is "PLR".
                if (!nameEdited) {
                    playerName = "PLR";
                }
                if (playerName.equals("MARSHALL")) {
                    cheatMode = true;
                }
                if (cheatMode) {
                    stage = cheatLevel;
                }
                // A name already held by one of the first three slots gets the slot number
                // appended. Names of 8 or more characters are first cut to 7, so "ABCDEFGH" in
                // index 1 becomes "ABCDEFG2". The check goes on with the new name, so a later
                // match appends another digit.
                for (int i = 0; i < 3; i++) {
                    if (playerName.equals(slotNames[i])) {
                        StringBuffer name;
                        String prefix;
                        if (playerName.length() < 8) {
                            name = new StringBuffer().append(playerName);
                            prefix = "";
                        } else {
                            scratchText = playerName.substring(0, 7);
                            name = new StringBuffer();
                            prefix = scratchText;
                        }
                        playerName = name.append(prefix).append(currentSlot + 1).toString();
                    }
                }
                slotNames[currentSlot] = playerName;
                slotStages[currentSlot] = 0;
                // slotCount never goes above 3.
                if (slotCount < 3) {
                    slotCount++;
                }
                resetStats();
                // Marks the slot for saving. The briefing screen turns this flag into a save
                // during the level load.
                slotUnsaved = true;
                setState(13);
                return;
            case -2:
                // menuSelection doubles as the new flag value: row 0 (texts[17]) is off and row 1
                // (texts[18]) is on. setState preloads it from musicEnabled for state 11.
                if (musicEnabled != menuSelection) {
                    musicEnabled = menuSelection;
                    if (musicEnabled == 0) {
                        stopSounds();
                        musicRequested = false;
                        setState(7);
                        return;
                    }
                    musicRequested = true;
                    // Switching music on does not leave the screen. With soundReloadDelay at 1, the
                    // menu frames show texts[42], reload the sounds and then move to state 7.
                    soundReloadDelay = 1;
                }
                break;
            case -1:
                if (sfxEnabled != menuSelection) {
                    sfxEnabled = menuSelection;
                }
                setState(7);
                return;
            default:
                break;
        }
    }

    /** Draws a centred single-line string at the supplied Y using the current font. */
    private static void drawCenteredText(Graphics g, String text, int y, int color) {
        Font font = g.getFont();
        g.setColor(color);
        g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, y, 0);
    }

    /** Draws one line in the small font, optionally centred horizontally. */
    private final void drawTextLine(Graphics g, int x, int y, String text, boolean centered) {
        SpriteFont font = fontSmall;
        int drawX = x;
        if (centered) {
            drawX = (GameCanvas.screenWidth / 2) - (font.stringWidth(text) / 2);
        }
        font.drawText(g, text, drawX, y);
    }

    /**
     * Draws a '|'-separated text block, revealing it character by character.
     *
     * @param g           graphics context.
     * @param firstLine   first line index to draw.
     * @param x           X of every line.
     * @param startY      Y of the first line.
     * @param height      pixel height of the visible region.
     * @param lineHeight  Y increment per line.
     * @param text        '|'-separated multi-line string.
     */
    private final boolean drawTypewriterText(Graphics g, int firstLine, int x, int startY, int height, int lineHeight, String text) {
        int pos = 0;
        int skipped = 0;
        int visibleLines = height / lineHeight;
        int y = startY;
        boolean result = true;
        // A new character appears every second frame, which is ten per second at 50 ms frames.
        if ((frameCount & 1) == 0) {
            charPosition++;
        }
        try {
            for (; skipped < firstLine; skipped++) {
                pos += (text.indexOf(124, pos) - pos) + 1;
            }
            for (int line = firstLine; line < firstLine + visibleLines; line++) {
                if (pos >= text.length()) {
                    return false;
                }
                // Every line, the last one included, must end with '|'. A missing one makes
                // indexOf return -1, and substring then throws, which ends drawing for this frame.
                scratchText = text.substring(pos, text.indexOf(124, pos));
                int length = text.indexOf(124, pos) - pos;
                if (length > 0) {
                    // Lines before lineIndex are drawn in full, line lineIndex up to charPosition,
                    // and later lines not at all.
                    if (line >= lineIndex) {
                        if (line == lineIndex) {
                            String shown = scratchText.substring(0, charPosition);
                            fontSmall.drawText(g, shown, x, y);
                            if (length == charPosition) {
                                charPosition = 0;
                                lineIndex++;
                            }
                            if ((frameCount & 1) != 0) {
                                g.setColor(165, 248, 244);
                                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                g.fillRect(x + fontSmall.stringWidth(shown), y + 6, 8, 2);
                            }
                            return true;
                        }
                        return true;
                    }
                    fontSmall.drawText(g, scratchText, x, y);
                }
                y += lineHeight;
                pos += length + 1;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Draws a '|'-separated multi-line text block.
     *
     * @param graphics     graphics context.
     * @param lineBase     first line index to draw.
     * @param startX       X of every line when not centred.
     * @param startY       Y of the first line.
     * @param height       pixel height of the visible region.
     * @param lineHeight   Y increment per line.
     * @param text         '|'-separated multi-line string.
     * @param centered     centre each line horizontally.
     * @param useChipFont  use the chip font instead of the small font.
     */
    private final boolean drawWrappedText(Graphics graphics, int lineBase, int startX, int startY,
                                          int height, int lineHeight, String text, boolean centered, boolean useChipFont) {
        int pos = 0;
        int skipped = 0;
        int visibleLines = height / lineHeight;
        int top = startY;
        boolean result = true;
        try {
            for (; skipped < lineBase; skipped++) {
                pos += (text.indexOf(124, pos) - pos) + 1;
            }
            for (int line = lineBase; line < lineBase + visibleLines; line++) {
                // Stops one character early, so a final '|' does not start an empty line. Returns
                // false when the text runs out before the region is filled.
                if (pos >= text.length() - 1) {
                    return false;
                }
                scratchText = text.substring(pos, text.indexOf(124, pos));
                int length = text.indexOf(124, pos) - pos;
                if (length > 0) {
                    SpriteFont font = useChipFont ? fontChip : fontSmall;
                    if (centered) {
                        int width = font.stringWidth(scratchText);
                        // Lines at or below the height minus 7 are not drawn but still take up
                        // space, so scrolled text leaves the screen line by line.
                        if (top < GameCanvas.screenHeight - 7) {
                            font.drawText(graphics, scratchText, (GameCanvas.screenWidth / 2) - (width / 2), top);
                        }
                    } else if (top < GameCanvas.screenHeight - 7) {
                        font.drawText(graphics, scratchText, startX, top);
                    }
                }
                top += lineHeight;
                pos += length + 1;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /** Switches the active state and resets all per-state fields. */
    private final void setState(int state) {
        super.currentState = state;
        // States without a menuTable row keep the previous menuIndex.
        findMenuEntry((byte) state);
        menuSelection = 0;
        charPosition = 0;
        lineIndex = 0;
        menuCursor = 0;
        selectPressed = false;
        // States 10 and 11 open with the highlight on the current sfx or music flag.
        if (state == 11) {
            menuSelection = (byte) musicEnabled;
        }
        if (state == 10) {
            menuSelection = (byte) sfxEnabled;
        }
        updateCursorY();
        // timer restarts, so a cutscene begins with its first entries.
        timer = 0;
    }

    /** Loads "/name.png"; returns null and records the error on failure. */
    private static final Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
        } catch (Exception e) {
            e.printStackTrace();
            debugStatus = e.toString();
            return null;
        }
    }

    /**
     * Draws the title, menu entries, sub-screen and soft-key labels of the
     * current menu table row.
     */
    private final void drawMenuLayout(Graphics g) {
        short[] entry = menuTable[menuIndex];
        saveFont(g);
        // Face 64, style 1 and size 8 are the MIDP constants for proportional, bold and small.
        g.setFont(Font.getFont(64, 1, 8));
        if (entry[1] != 0) {
            scratchText = texts[entry[1]];
            int width = fontBig.stringWidth(scratchText);
            fontBig.drawText(g, scratchText, (GameCanvas.screenWidth / 2) - (width / 2), 50);
        }
        setSmallFont(g);
        if (entry[7] != 0) {
            switch (entry[8]) {
                case 0:
                    for (int i = 0; i < entry[7]; i++) {
                        scratchText = texts[entry[9 + 2 * i]];
                        int width = fontBig.stringWidth(texts[entry[9 + 2 * i]]);
                        fontBig.drawText(g, scratchText, (GameCanvas.screenWidth / 2) - (width / 2), 80 + 17 * i);
                        if (menuSelection == i) {
                            drawLabelWithArrows(g, i, scratchText, -1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        short screen = entry[6];
        if (screen != 0) {
            drawScreen(g, screen);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (entry[2] != 0) {
            drawTextLine(g, 2, -1 + GameCanvas.screenHeight - 7, texts[entry[2]], false);
        }
        if (entry[4] != 0) {
            scratchText = texts[entry[4]];
            int width = fontSmall.stringWidth(scratchText);
            width += 2;
            drawTextLine(g, GameCanvas.screenWidth - width, -1 + GameCanvas.screenHeight - 7, scratchText, false);
        }
    }

    /** Draws the sub-screen (credits, name entry, score table, menus, cutscenes) with the given id. */
    private final void drawScreen(Graphics g, int screen) {
        saveFont(g);
        setSmallFont(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        switch (screen) {
            case 1:
                try {
                    int bottom = GameCanvas.screenHeight;
                    // The credits scroll from the bottom to y -350 over 10 s. When the scroll
                    // ends, one frame clears the start time and the next frame starts the scroll
                    // again.
                    if (scrollStartTime == 0) {
                        scrollStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() < scrollStartTime + 10000) {
                        drawWrappedText(g, 0, 0, interpolate(System.currentTimeMillis(), scrollStartTime, 10000, bottom, -350), 800, 11, texts[32], true, false);
                    } else {
                        scrollStartTime = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                g.setColor(1192754);
                // Repainting the bottom 16 pixels keeps scrolled text away from the soft-key
                // labels drawn afterwards.
                g.fillRect(0, GameCanvas.screenHeight - 16, GameCanvas.screenWidth, 16);
                break;
            case 2: {
                int y = 80;
                int x = 20;
                // Cursor values 33-58 are letters. 59 and 60 select the two extra keys, which are
                // drawn and handled as codes 63 and 62.
                keyCursor = gridCursor;
                if (gridCursor == 59) {
                    keyCursor = 63;
                }
                if (gridCursor == 60) {
                    keyCursor = 62;
                }
                for (int code = 33; code < 59; code++) {
                    // Key labels are code + 32, so codes 33-58 give 'A' to 'Z'.
                    String key = new StringBuffer().append("").append((char) (code + 32)).toString();
                    int width = fontBig.stringWidth(key);
                    if (keyCursor == code) {
                        int charWidth = fontBig.charWidth(code);
                        g.setColor(12373137);
                        g.drawRect((x - 3) - (width >> 1), y - 1, charWidth + 6, 17);
                    }
                    fontBig.drawText(g, key, x - (width >> 1), y);
                    x += 18;
                    // Keys sit 18 pixels apart, and a new 17-pixel row starts once x passes the
                    // width minus 20.
                    if (x > super.viewWidth - 20) {
                        y += 17;
                        x = 20;
                    }
                }
                for (int code = 63; code >= 62; code--) {
                    String key = new StringBuffer().append("").append((char) (code + 32)).toString();
                    int width = fontBig.stringWidth(key);
                    if (keyCursor == code) {
                        int charWidth = fontBig.charWidth(code);
                        g.setColor(12373137);
                        g.drawRect((x - 3) - (width >> 1), y - 1, charWidth + 6, 17);
                    }
                    fontBig.drawText(g, key, x - (width >> 1), y);
                    x += 18;
                }
                int nameY = super.viewHeight - 50;
                int nameWidth = fontBig.stringWidth(playerName);
                fontBig.drawText(g, playerName, (super.viewWidth / 2) - (nameWidth / 2), nameY + 5);
                break;
            }
            case 3:
                scratchText = new StringBuffer().append("ROGUE TROOPER|PUBLISHED BY NORTHWIND LTD.|VERSION 2.2.3|")
                        .append(texts[33]).toString();
                drawWrappedText(g, 0, 0, 80, GameCanvas.screenHeight, 8, scratchText, true, false);
                break;
            case 4:
                // Pages are texts[22] to texts[30]; handleInput keeps textPage in 0-8.
                drawWrappedText(g, 0, 0, 80, GameCanvas.screenHeight, 8, texts[22 + textPage], true, false);
                if ((frameCount >> 1 & 1) != 0) {
                    drawArrows(g, (GameCanvas.screenWidth / 2) - 8, (GameCanvas.screenWidth / 2) + 8, GameCanvas.screenHeight - 10, 16777215, textPage, 8);
                }
                break;
            case 5:
                // Only the first five entries of the six-entry arrays are shown.
                for (int i = 0; i < 5; i++) {
                    fontBig.drawText(g, highScoreNames[i], 24, (80 + (i * 17)) + 1);
                    fontBig.drawText(g, new StringBuffer().append("").append(highScores[i]).toString(), 146, (80 + (i * 17)) + 1);
                }
                break;
            case 6:
            case 7:
                if (menuCursor < 0) {
                    menuCursor = slotCount - 1;
                }
                if (menuCursor > slotCount - 1) {
                    menuCursor = 0;
                }
                // With no slots, the list is skipped and name entry (state 12) opens.
                if (slotCount == 0) {
                    setState(12);
                    break;
                }
                for (int i = 0; i < slotCount; i++) {
                    scratchText = slotNames[i];
                    int width = fontBig.stringWidth(scratchText);
                    fontBig.drawText(g, scratchText, (GameCanvas.screenWidth / 2) - (width / 2), 80 + (i * 17));
                    if (i == menuCursor) {
                        drawLabelWithArrows(g, i, scratchText, -1);
                    }
                }
                for (int i = 0; i < 3; i++) {
                    scratchText = new StringBuffer().append("").append(i + 1).append(".").toString();
                    fontBig.drawText(g, scratchText, 22, 80 + (i * 17));
                }
                if (screen == 7) {
                    scratchText = texts[35];
                    int width = fontBig.stringWidth(scratchText);
                    fontBig.drawText(g, scratchText, (GameCanvas.screenWidth / 2) - (width / 2), 148);
                }
                // Screen 6 continues the chosen slot from its saved stage without a new save.
                // Screen 7 selects the slot and opens state 26.
                if (selectPressed) {
                    if (screen == 6) {
                        resetStats();
                        currentSlot = menuCursor;
                        restoreSlotStage();
                        slotUnsaved = false;
                        setState(13);
                        break;
                    }
                    currentSlot = menuCursor;
                    setState(26);
                }
                break;
            case 8:
                drawWrappedText(g, 0, 0, 80, GameCanvas.screenHeight, 8, texts[36], true, false);
                break;
            case 9:
                clampMenuCursor(3);
                menuLabels[0] = texts[8];
                menuLabels[1] = texts[34];
                menuLabels[2] = new StringBuffer().append(texts[14]).append(" ").toString();
                // The suffix shows the current flag: texts[17] when off, texts[18] when on.
                if (sfxEnabled == 0) {
                    menuLabels[2] = new StringBuffer().append(menuLabels[2]).append(texts[17]).toString();
                } else {
                    menuLabels[2] = new StringBuffer().append(menuLabels[2]).append(texts[18]).toString();
                }
                drawMenuList(g, 3);
                if (selectPressed) {
                    if (menuCursor == 0) {
                        setState(5);
                        break;
                    }
                    if (menuCursor == 1) {
                        setState(35);
                        break;
                    }
                    if (sfxEnabled == 0) {
                        sfxEnabled = 1;
                        break;
                    }
                    sfxEnabled = 0;
                    stopSounds();
                }
                break;
            case 10:
                if (menuCursor < 0) {
                    menuCursor = 0;
                }
                if (menuCursor == 1) {
                    menuCursor = 0;
                }
                menuLabels[0] = texts[8];
                drawMenuList(g, 1);
                if (selectPressed) {
                    resumePausedState();
                }
                break;
            case 11:
                clampMenuCursor(1);
                menuLabels[0] = texts[40];
                drawMenuList(g, 1);
                if (selectPressed) {
                    if (insertHighScore()) {
                        setState(16);
                        break;
                    }
                    setState(4);
                }
                break;
            case 12:
                hitFlashUntil = 0;
                g.setColor(0);
                g.fillRect(0, 0, super.viewWidth, super.viewHeight);
                // The four direction keys pick the four cells of the ability image directly: up 0,
                // left 1, right 2, down 3.
                if (GameScreen.keyActive == 1) {
                    if ((GameScreen.keyMask & 1) == 1) {
                        GameScreen.keyActive = 0;
                        menuCursor = 0;
                    } else if ((GameScreen.keyMask & 2) == 2) {
                        GameScreen.keyActive = 0;
                        menuCursor = 3;
                    } else if ((GameScreen.keyMask & 4) == 4) {
                        GameScreen.keyActive = 0;
                        menuCursor = 1;
                    } else if ((GameScreen.keyMask & 8) == 8) {
                        GameScreen.keyActive = 0;
                        menuCursor = 2;
                    }
                }
                if (Player.objectiveDone) {
                    menuLabels[1] = texts[Physics.callPickUp(true) ? 46 : 90];
                } else {
                    menuLabels[1] = texts[45];
                }
                menuLabels[3] = texts[Player.missionId == 22 ? 47 : 48];
                if (radarJammed) {
                    menuLabels[2] = texts[68];
                } else if (Player.mode != 5) {
                    menuLabels[2] = texts[49];
                } else {
                    menuLabels[2] = texts[65];
                }
                menuLabels[0] = new StringBuffer().append(texts[8]).append("|").toString();
                g.setColor(165, 248, 244);
                g.fillRect(20 + ABILITY_HIGHLIGHT_X[menuCursor], 26 + ABILITY_HIGHLIGHT_Y[menuCursor], ABILITY_HIGHLIGHT_W[menuCursor], ABILITY_HIGHLIGHT_H[menuCursor]);
                g.drawImage(abilitiesImage, 20, 26, 0);
                for (int i = 0; i < 4; i++) {
                    scratchText = new StringBuffer().append(menuLabels[i]).append("|").toString();
                    boolean useChipFont = true;
                    if (menuCursor == i) {
                        useChipFont = false;
                    }
                    drawWrappedText(g, 0, ABILITY_LABEL_X[language][i], 26 + ABILITY_LABEL_Y[i], GameCanvas.screenHeight, 7, scratchText, false, useChipFont);
                }
                // Choices that return early keep the menu open. They skip the end of this method,
                // so they restore the font and collect garbage themselves. All other choices fall
                // through to state 5 and resume the game.
                if (selectPressed) {
                    switch (menuCursor) {
                        case 1:
                            if (Player.objectiveDone && !Physics.callPickUp(true)) {
                                restoreFont(g);
                                System.gc();
                                return;
                            }
                            if (Player.objectiveDone) {
                                Physics.callPickUp(false);
                                break;
                            }
                            Physics.startNew();
                            break;
                        case 2:
                            if (!radarJammed) {
                                if (Player.mode != 5 && Player.mode != 6) {
                                    Player.powerShots = false;
                                    Player.mode = 5;
                                    Physics.reset();
                                    // Setting popupUntil to the current clock closes any open
                                    // popup.
                                    popupUntil = getClock();
                                    break;
                                }
                                if (Player.mode != 6) {
                                    Player.mode = 2;
                                    Physics.reset();
                                    break;
                                }
                            }
                            restoreFont(g);
                            System.gc();
                            return;
                        case 3:
                            if (Player.missionId == 22 && Player.mode != 6) {
                                Player.powerShots = true;
                                if (Player.mode == 5) {
                                    Player.mode = 2;
                                }
                                Physics.reset();
                                popupUntil = getClock();
                                break;
                            }
                            restoreFont(g);
                            System.gc();
                            return;
                        default:
                            break;
                    }
                    setState(5);
                }
                break;
            case 13:
                // '|' ends each line, so the doubled '|' leaves a blank line after the heading.
                scratchText = new StringBuffer().append(texts[57]).append("||").toString();
                scratchText = new StringBuffer().append(scratchText).append(texts[97]).append(" ").append(statKills).append("|").toString();
                scratchText = new StringBuffer().append(scratchText).append(texts[96]).append(" ").append(statDeaths).append("|").toString();
                scratchText = new StringBuffer().append(scratchText).append(texts[95]).append(" ").append(statSecrets).append("|").toString();
                scratchText = new StringBuffer().append(scratchText).append(texts[98]).append(" ").append(statItems).append("|").toString();
                drawWrappedText(g, 0, 25, 65, GameCanvas.screenHeight, 7, scratchText, false, false);
                if (selectPressed) {
                    setState(13);
                }
                break;
            case 14:
                if (cheatMode) {
                    stage = cheatLevel;
                }
                if (cheatMode) {
                    drawWrappedText(g, 0, 25, 65, GameCanvas.screenHeight, 7, texts[50 + stage], false, false);
                } else {
                    drawTypewriterText(g, 0, 25, 65, super.viewHeight, 7, texts[50 + stage]);
                }
                if (selectPressed) {
                    openLevelLoad();
                    // With saveDelay at 1, step 3 of runLoadStep saves the new slot during the
                    // level load.
                    if (slotUnsaved) {
                        saveDelay = 1;
                    }
                }
                break;
            case 15:
            case 16: {
                boolean finished = false;
                long resumeTime = 0L;
                timer += 50L;
                // A script is a flat short array ending with -1. Each entry is [sprite index or
                // 99, x, y, start, end, width, height]. An entry starting with 99 has an eighth
                // value, a text index, and is drawn as a framed text box. start and end count 500
                // ms units of timer. An end of -1 keeps the entry on screen for good and marks the
                // scene finished once it has started.
                short[] script = screen == 15 ? INTRO_CUTSCENE : ENDING_CUTSCENE;
                int pos = 0;
                while (script[pos] != -1) {
                    long startTime = script[pos + 3] * 500;
                    long endEntry = script[pos + 4];
                    long now = timer;
                    long endTime;
                    if (endEntry == -1L) {
                        endTime = timer + 2000L;
                        if (now > startTime) {
                            finished = true;
                        }
                    } else {
                        endTime = endEntry * 500L;
                    }
                    short x = script[pos + 1];
                    short y = script[pos + 2];
                    if (script[pos] == 99) {
                        if (now > startTime && now < endTime) {
                            resumeTime = endTime;
                            // Fades in over the first 765 ms and out over the last 765 ms.
                            // Dividing by 3 maps 0-765 onto a grey of 0-255, so 300 ms after the
                            // start gives 100.
                            long fade = now < startTime + 765 ? now - startTime : now > endTime - 765 ? endTime - now : 765;
                            int shade = (int) (fade / 3L) & 0xff;
                            g.setColor(shade, shade, shade);
                            g.fillRect(x, y, script[pos + 5], script[pos + 6]);
                            g.setColor(0);
                            g.drawRect(x, y, script[pos + 5], script[pos + 6]);
                            drawWrappedText(g, 0, x + 2, y + 2, GameCanvas.screenHeight, 7, texts[script[pos + 7]], false, true);
                        }
                        pos += 8;
                        continue;
                    }
                    short image = script[pos];
                    if (now > startTime && now < endTime) {
                        long fade = now < startTime + 765 ? now - startTime : now > endTime - 765 ? endTime - now : 765;
                        int shade = (int) (fade / 3L) & 0xff;
                        try {
                            g.setColor(shade, shade, shade);
                            g.fillRect(x, y, script[pos + 5], script[pos + 6]);
                            g.drawImage(spriteImages[image], x, y, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    pos += 7;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // Once the scene is finished, select leads from the intro (screen 15) on to
                    // state 13.
                    if (finished) {
                        if (screen == 15) {
                            setState(13);
                        }
                        break;
                    }
                    // Select before the end jumps timer to the end of the text box showing now.
                    // With no box showing, resumeTime is still 0 and the scene starts again from
                    // the top.
                    timer = resumeTime;
                }
                break;
            }
            case 17:
                clampMenuCursor(2);
                menuLabels[0] = texts[2];
                menuLabels[1] = texts[1];
                drawMenuList(g, 2);
                if (selectPressed) {
                    if (menuCursor == 0) {
                        setState(4);
                    }
                    if (menuCursor == 1) {
                        setState(12);
                    }
                }
                break;
            case 18:
                clampMenuCursor(2);
                menuLabels[0] = texts[2];
                menuLabels[1] = texts[1];
                drawMenuList(g, 2);
                if (selectPressed) {
                    if (menuCursor == 0) {
                        setState(4);
                    }
                    if (menuCursor == 1) {
                        quitRequested = true;
                    }
                }
                break;
            case 19:
                clampMenuCursor(2);
                menuLabels[0] = texts[2];
                menuLabels[1] = texts[1];
                drawMenuList(g, 2);
                if (selectPressed) {
                    if (menuCursor == 0) {
                        setState(18);
                    }
                    if (menuCursor == 1) {
                        pendingState = -1;
                        nextState = 4;
                        openResultScreen();
                    }
                }
                break;
            default:
                break;
        }
        restoreFont(g);
        System.gc();
    }

    /**
     * Loads the entire contents of {@code filename} from the JAR into {@code buffer}.
     *
     * @param buffer   target byte buffer (must be large enough to hold the full file).
     * @param filename resource name (a leading '/' is added).
     * @return 0 on success; -1, -2, -3 or -4 on failure.
     */
    private final int loadFileBytes(byte[] buffer, String filename) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString());
            if (null == resourceAsStream) {
                return -1;
            }
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            if (null == dataInputStream) {
                return -2;
            }
            try {
                // readFully fills the whole buffer, so a file shorter than the buffer gives -3
                // after its bytes have been read in.
                dataInputStream.readFully(buffer);
                dataInputStream.close();
                return 0;
            } catch (Exception e) {
                dataInputStream.close();
            }
            return -3;
        } catch (Exception e) {
            return -4;
        }
    }

    /** Draws each label centred, plus selection arrows on the highlighted row. */
    private final void drawMenuList(Graphics g, int count) {
        for (int i = 0; i < count; i++) {
            int width = fontBig.stringWidth(menuLabels[i]);
            fontBig.drawText(g, menuLabels[i], (GameCanvas.screenWidth / 2) - (width / 2), 80 + (i * 17));
        }
        drawLabelWithArrows(g, menuCursor, menuLabels[menuCursor], -1);
    }

    /**
     * Reads a localized text resource into the supplied array.
     *
     * @param out       destination string array.
     * @param language  0 = English, 1 = French, 2 = Italian, 3 = German, 4 = Spanish.
     */
    private final void loadTexts(String[] out, int language) {
        // The language screen only picks indices 0-4.
        String[] codes = {"en", "fr", "it", "de", "es", "nl", "pt"};
        int pos = 0;
        loadFileBytes(textBuffer, new StringBuffer().append("cUItext_").append(codes[language]).append(".bin").toString());
        try {
            // Format: 116 records, each a little-endian 16-bit length followed by that many bytes,
            // decoded with the platform's default encoding.
            for (int i = 0; i < 116; i++) {
                short length = readShort(textBuffer, pos);
                pos += 2;
                out[i] = new String(textBuffer, pos, length);
                pos += length;
            }
        } catch (Exception e) {
            e.printStackTrace();
            debugStatus = e.toString();
        }
    }

    /** Reads a little-endian 16-bit value from {@code data} at {@code offset}. */
    private static short readShort(byte[] data, int offset) {
        // Bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come back negative.
        return (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
    }

    /** Returns the canvas height in pixels. */
    public static int getCanvasHeight() {
        return canvasHeight;
    }

    /** Returns the canvas width in pixels. */
    public static int getCanvasWidth() {
        return canvasWidth;
    }

    /** Called when the platform sends the app to the background. */
    public final void hideNotify() {
        pauseRequested = true;
        if (running) {
            // Sounds are stopped and dropped while hidden; onShow loads them again.
            stopSounds();
            releaseSounds();
            System.gc();
            System.gc();
            GameScreen.keyActive = 0;
            clearEffects();
            // Where the game returns to depends on the state. Start-up states show the resume
            // prompt after the splashes, and the game switches to the pause menu (18). The load
            // and transition states (21-23) hand the pause to the next game frame through
            // pauseMenuPending. Every other screen goes to state 24 and remembers its state in
            // pendingState.
            switch (super.currentState) {
                case 2:
                case 3:
                case 18:
                case 27:
                case 33:
                case 34:
                    pendingResume = true;
                    break;
                case 5:
                    if (pendingState == -1) {
                        pendingState = super.currentState;
                        setState(18);
                    }
                    break;
                case 21:
                case 22:
                case 23:
                    pauseMenuPending = true;
                    break;
                default:
                    if (pendingState == -1) {
                        pendingState = super.currentState;
                        setState(24);
                    }
                    break;
            }
            running = false;
            stopThread();
        }
    }

    /** Stops the game and opens the pause menu unless a return state is already pending. */
    private final void openPauseMenu() {
        if (pendingState != -1) {
            return;
        }
        clearEffects();
        stopSounds();
        setState(18);
    }

    /** Stops the game and opens the ability menu unless a return state is already pending. */
    private final void openAbilityMenu() {
        if (pendingState != -1) {
            return;
        }
        clearEffects();
        stopSounds();
        setState(29);
    }

    /**
     * Reloads the sounds, restarts the music if requested and returns to the
     * state saved in {@link #pendingState}.
     */
    private final void resumePausedState() {
        // Sound slots are rebuilt after a collection and before the music restarts. pendingState
        // is consumed here.
        releaseSounds();
        menuLabels[0] = null;
        menuLabels[1] = null;
        menuLabels[2] = null;
        GameCanvas.gcAndSleep();
        loadSounds();
        if (musicRequested) {
            playSound(0, 1000000);
        }
        setState(pendingState);
        running = true;
        pendingState = -1;
    }

    /** Called when the platform brings the app back to the foreground. */
    public final void onShow() {
        // Also set when shown, so an interrupted load sequence starts again from its first step.
        pauseRequested = true;
        if (!running) {
            running = true;
            loadSounds();
            startThread();
        }
    }

    /** Tears down all resources (called when the app is destroyed). */
    public final void shutdownGame() {
        stopSounds();
        started = false;
        running = false;
        GameCanvas.gcAndSleep();
        stopThread();
        playerOneSplash = null;
        logoImage = null;
        missionImage = null;
        abilitiesImage = null;
        rglSplash = null;
        rebellionSplash = null;
        soGamesSplash = null;
        mainMenuImage = null;
        fontSmall = null;
        fontChip = null;
        clearGame();
        fontBig = null;
        texts = null;
        releaseAllImages();
        hudImages = null;
        animsImage = null;
        firingImage = null;
        releaseSounds();
    }

    /** Handles the in-game soft keys. */
    private void pollInput() {
        processInput();
    }

    /** Services the in-game soft keys: pause menu, radar toggle and ability menu. */
    private synchronized void processInput() {
        if (super.currentState == 5) {
            // A hide during a level load becomes the pause menu on the first game frame.
            if (pauseMenuPending) {
                pauseMenuPending = false;
                openPauseMenu();
                return;
            }
            // Exact compare: only the left soft key pressed on its own opens the pause menu.
            if (GameScreen.keyMask == 256 && GameScreen.keyActive == 1) {
                openPauseMenu();
                GameScreen.keyActive = 0;
                return;
            }
            if (GameScreen.keyMask == 512 && GameScreen.keyActive == 1) {
                GameScreen.keyActive = 0;
                // The right soft key leaves the radar (mode 5) for mode 2. In any other mode
                // except 6 and 3 it opens the ability menu, after first resetting mode 4 to mode
                // 2.
                if (Player.mode == 5) {
                    Player.mode = 2;
                    Physics.reset();
                    setState(5);
                    return;
                }
                if (Player.mode != 6 && Player.mode != 3) {
                    if (Player.mode == 4) {
                        Physics.reset();
                        Player.mode = 2;
                    }
                    openAbilityMenu();
                }
                return;
            }
        }
    }

    /** Requests garbage collection and sleeps briefly so the platform actually frees memory. */
    private static void gcAndSleep() {
        try {
            System.gc();
            System.gc();
            // Blocks the calling thread for 500 ms, so every loading step that calls this holds
            // its frame that long.
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Main loop: paint, throttle, repeat until {@link #quitRequested}. */
    public final void run() {
        gameThread = Thread.currentThread();
        while (gameThread == thread) {
            // Each pass repaints twice, here and inside limitFrameRate. The loop ends once
            // GameScreen's thread field no longer refers to this thread.
            repaint();
            limitFrameRate();
            if (quitRequested) {
                app.exitGame();
                break;
            }
        }
    }

    /** Throttles the game loop to 50 ms per frame. */
    private void limitFrameRate() {
        frameBegin = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        frameEnd = System.currentTimeMillis();
        frameDuration = frameEnd - frameBegin;
        try {
            // A 30 ms frame sleeps 20 ms. Frames of 50 ms or more only yield, so the rate drops
            // below 20 per second.
            if (frameDuration < 50) {
                Thread.sleep(50 - frameDuration);
            } else {
                Thread.yield();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Paints the current state once the game has started. */
    public final void paint(Graphics graphics) {
        try {
            if (started) {
                runStateFrame(graphics);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Processes the key input for the current menu screen. */
    private final void handleInput() {
        short[] entry = menuTable[menuIndex];
        short screen = entry[6];
        selectPressed = false;
        // Only one key is handled per frame, in this order: up, down, left, right, select, left
        // soft key, right soft key. keyActive is cleared at the end, so each press acts once.
        if (GameScreen.keyActive == 1) {
            if ((GameScreen.keyMask & 1) == 1) {
                switch (screen) {
                    case 2:
                        // On the name grid, up and down move ten keys and stay within codes 33-60.
                        if (gridCursor - 10 >= 33) {
                            gridCursor -= 10;
                        }
                        break;
                    default:
                        break;
                }
                menuCursor--;
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (menuTable[menuIndex][7] - 1);
                }
            } else if ((GameScreen.keyMask & 2) == 2) {
                switch (screen) {
                    case 2:
                        if (gridCursor + 10 <= 60) {
                            gridCursor += 10;
                        }
                        break;
                    default:
                        menuCursor++;
                        break;
                }
                menuSelection++;
                if (menuSelection > menuTable[menuIndex][7] - 1) {
                    menuSelection = 0;
                }
            } else if ((GameScreen.keyMask & 4) == 4) {
                // While cheat mode is on, left and right change cheatLevel on every screen, within
                // 0-5.
                if (cheatMode && cheatLevel > 0) {
                    cheatLevel--;
                }
                switch (screen) {
                    case 2:
                        if (gridCursor > 33) {
                            gridCursor--;
                        }
                        break;
                    case 4:
                        if (textPage > 0) {
                            textPage--;
                        }
                        break;
                    default:
                        break;
                }
            } else if ((GameScreen.keyMask & 8) == 8) {
                if (cheatMode && cheatLevel < 5) {
                    cheatLevel++;
                }
                switch (screen) {
                    case 2:
                        if (gridCursor + 1 <= 60) {
                            gridCursor++;
                        }
                        break;
                    case 4:
                        if (textPage < 8) {
                            textPage++;
                        }
                        break;
                    default:
                        break;
                }
            } else if ((GameScreen.keyMask & 0x10) == 16) {
                switch (screen) {
                    case 1:
                        break;
                    case 2:
                        // Cursor code 63 adds a space and 62 deletes the last character. Any other
                        // code adds the character code + 32. Names never grow past 8 characters.
                        if (keyCursor == 63) {
                            if (playerName.length() < 8) {
                                playerName = new StringBuffer().append(playerName).append(" ").toString();
                            }
                            break;
                        }
                        if (keyCursor == 62) {
                            String shortened = "";
                            for (int i = 0; i < playerName.length() - 1; i++) {
                                shortened = new StringBuffer().append(shortened).append(playerName.charAt(i)).toString();
                            }
                            playerName = shortened;
                            break;
                        }
                        if (playerName.length() < 8) {
                            playerName = new StringBuffer().append(playerName).append((char) (keyCursor + 32)).toString();
                            nameEdited = true;
                        }
                        break;
                    case 6:
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        selectPressed = true;
                        break;
                    default: {
                        // A row action in index 3 overrides the list: select runs it whatever is
                        // highlighted.
                        if (entry[3] != 0) {
                            handleMenuAction(entry[3]);
                            break;
                        }
                        short action;
                        // Runs the action paired with the highlighted entry; menuSelection 1 reads
                        // index 12.
                        if (entry[8] == 0 && (action = entry[10 + menuSelection * 2]) != 0) {
                            handleMenuAction(action);
                        }
                        break;
                    }
                }
            } else if ((GameScreen.keyMask & 0x100) == 256) {
                // On the name grid, the left soft key confirms through the row action without
                // setting selectPressed.
                if (2 != screen) {
                    selectPressed = true;
                }
                if (entry[2] != 0) {
                    if (entry[3] == 0) {
                        short action;
                        if (entry[8] == 0 && (action = entry[10 + menuSelection * 2]) != 0) {
                            handleMenuAction(action);
                        }
                    } else {
                        handleMenuAction(entry[3]);
                    }
                }
            } else if ((GameScreen.keyMask & 0x200) == 512 && entry[4] != 0 && entry[5] != 0) {
                handleMenuAction(entry[5]);
            }
        }
        GameScreen.keyActive = 0;
    }

    /** Loads {@link #stage} from {@link #slotStages} for the current save slot. */
    private static void restoreSlotStage() {
        stage = slotStages[currentSlot];
    }

    /** Stops the sounds and opens the transition screen that leads to {@link #nextState}. */
    private void openResultScreen() {
        loadStep = 0;
        setState(23);
        stopSounds();
    }

    /** Stops the sounds and opens the level loading screen. */
    private void openLevelLoad() {
        loadStep = 0;
        stopSounds();
        musicRequested = false;
        setState(21);
    }

    /** Performs a single step of the level loading sequence. */
    private final void runLoadStep(int step) {
        try {
            switch (step) {
                case 0:
                    level = null;
                    createLevel();
                    debugStatus = "0";
                    return;
                case 1:
                    GameCanvas.gcAndSleep();
                    debugStatus = "1";
                    return;
                case 2:
                    try {
                        // Stages 0-1 use tileset0, stages 2 and 5 tileset2, and stages 3-4
                        // tileset3.
                        switch (stage) {
                            case 0:
                            case 1:
                                TileMap.extractTileImages(tileset0);
                                break;
                            case 2:
                            case 5:
                                TileMap.extractTileImages(tileset2);
                                break;
                            default:
                                TileMap.extractTileImages(tileset3);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    loadLevelData();
                    debugStatus = "2";
                    return;
                case 3:
                    if (saveDelay > 0) {
                        try {
                            SaveData.save();
                            saveDelay = 0;
                        } catch (Exception e) {
                            System.out.println("Error saving");
                            // On a failed save, saveDelay stays set and the load is rewound,
                            // so the save is tried again.
                            saveDelay = 1;
                            loadStep = 0;
                        }
                    }
                    debugStatus = "3";
                    return;
                case 4:
                // These steps do no work; they only pace the progress bar.
                case 5:
                case 6:
                case 7:
                case 8:
                    debugStatus = "7";
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pauseRequested = true;
        }
    }

    /** Copies the defaults into {@link #highScoreNames} / {@link #highScores}. */
    private static void copyHighScores() {
        // Only the first five of the six defaults are copied.
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = defaultNames[i];
            highScores[i] = defaultScores[i];
        }
    }

    /** Inserts the current score into the high-score table and saves (returns true if inserted). */
    private static boolean insertHighScore() {
        newRank = -1;
        // A rank needs a strictly higher score, so a tie with the fifth entry is not inserted.
        // Example: 8000 into 9500, 9000, 7000, 5000, 3000 lands at index 2; 7000 and 5000 move
        // down one and 3000 drops out.
        if (score > highScores[4]) {
            for (int i = 0; i < 5; i++) {
                if (score > highScores[i]) {
                    for (int j = 4; j > i; j--) {
                        highScores[j] = highScores[j - 1];
                        highScoreNames[j] = highScoreNames[j - 1];
                    }
                    highScores[i] = score;
                    // The name comes from the current save slot.
                    highScoreNames[i] = slotNames[currentSlot];
                    newRank = i;
                    SaveData.save();
                    return true;
                }
            }
        }
        return false;
    }

    /** Updates {@link #cursorY} to the Y coordinate of the highlighted row. */
    private static void updateCursorY() {
        cursorY = 80 + (menuSelection * 17);
    }

    /** Clamps {@link #menuCursor} to [0, count-1], wrapping to the other end. */
    private static void clampMenuCursor(int count) {
        if (menuCursor < 0) {
            menuCursor = count - 1;
        }
        if (menuCursor >= count) {
            menuCursor = 0;
        }
    }

    /** Draws selection arrows and an underline around the given menu row. */
    private void drawLabelWithArrows(Graphics g, int row, String label, int centerX) {
        if (centerX == -1) {
            centerX = GameCanvas.screenWidth / 2;
        }
        g.setColor(16777215);
        int width = fontBig.stringWidth(label);
        int leftX = centerX - (width / 2) - 10;
        int arrowY = 6 + (80 + 17 * row);
        g.setClip(leftX, arrowY, 8, 7);
        // hudImages[1] holds the arrow pair 32 pixels down. Each 8x7 clip shows one arrow: x 0-7
        // for the left arrow, x 8-15 for the right.
        g.drawImage(hudImages[1], leftX - 0, arrowY - 32, 20);
        int rightX = centerX + (width / 2) + 2;
        g.setClip(rightX, arrowY, 8, 7);
        g.drawImage(hudImages[1], rightX - 8, arrowY - 32, 20);
        g.setClip(0, 0, super.viewWidth, super.viewHeight);
        g.setColor(12373137);
        g.fillRect(centerX - (width / 2), 15 + (80 + 17 * row), width, 2);
    }

    /**
     * Plays a sound effect if sound effects are enabled.
     *
     * @param soundId  index into the sound table.
     */
    public static void playSfx(byte soundId) {
        if (sfxEnabled == 1) {
            playSound(soundId, 250);
        }
    }

    /** Reads the current stage's map, tile flags and objects and resets the stage flags. */
    private final void loadLevelData() {
        // All three chunks come from "M_NE.spg" at per-stage offsets. buffer is shared, so the map
        // is decoded before the object chunk overwrites it. Physics.load takes dataLength from
        // that last read.
        loadArchiveChunk(buffer, false, MAP_OFFSETS[stage], 0, "M_NE");
        TileMap.decodeMap(buffer);
        loadArchiveChunk(TileMap.tileFlags, false, WORLD_OFFSETS[stage], 0, "M_NE");
        loadArchiveChunk(buffer, false, OBJECT_OFFSETS[stage], 0, "M_NE");
        Physics.load(buffer, dataLength);
        player.init();
        clearEffects();
        gameOver = false;
        restartStage = false;
        hitFlashUntil = 0;
        radarJammed = stage == 2;
    }

    /**
     * Reads a little-endian 32-bit int.
     *
     * @param data    source byte array.
     * @param offset  position of the low byte.
     * @return parsed integer.
     */
    private static int readInt(byte[] data, int offset) {
        // Bytes 0x10, 0x27, 0x00, 0x00 give 10000.
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)
                + ((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Reads one chunk from an "SPNG" archive: checks the header, skips to
     * {@code offset}, reads a 4-byte length into {@link #dataLength} and then
     * that many bytes.
     *
     * @param target    buffer to fill; replaced by a new array when {@code allocate} is true.
     * @param allocate  allocate a buffer of the chunk's size.
     * @param offset    position of the chunk's length field in the archive.
     * @param start     first index of {@code target} to fill.
     * @param file      archive name without the ".spg" extension.
     * @return the filled buffer, or null on error.
     */
    private final byte[] loadArchiveChunk(byte[] target, boolean allocate, int offset, int start, String file) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(file).append(".spg").toString());
            if (null == resourceAsStream) {
                pauseRequested = true;
                return null;
            }
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            if (null == dataInputStream) {
                pauseRequested = true;
                return null;
            }
            dataInputStream.readFully(headerBytes, 0, 4);
            if (!new String(headerBytes, 0, 4).equals("SPNG")) {
                pauseRequested = true;
                return null;
            }
            // offset counts from the start of the file, so skipping offset - 4 after the 4-byte
            // magic lands on the chunk's length field.
            dataInputStream.skipBytes(offset - 4);
            dataInputStream.readFully(headerBytes, 0, 4);
            dataLength = readInt(headerBytes, 0);
            if (allocate) {
                target = new byte[dataLength];
            }
            // Without allocate, the chunk must fit in target from start. A larger chunk throws,
            // which sets pauseRequested and restarts the level load.
            dataInputStream.readFully(target, start, dataLength);
            dataInputStream.close();
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            pauseRequested = true;
            return null;
        }
    }

    /** Returns true if the two axis-aligned rectangles overlap. */
    public static boolean rectOverlaps(int leftX, int topY, int w1, int h1, int leftX2, int topY2, int w2, int h2) {
        // Touching edges count as overlap: (0, 0, 10, 10) and (10, 0, 5, 5) overlap.
        if (leftX2 > leftX + w1) {
            return false;
        }
        if (leftX2 + w2 < leftX) {
            return false;
        }
        if (topY2 > topY + h1) {
            return false;
        }
        if (topY2 + h2 < topY) {
            return false;
        }
        return true;
    }

    /**
     * Returns a uniformly-distributed random integer in {@code [0, bound)}.
     *
     * @param bound  exclusive upper bound.
     */
    public static int randomInt(int bound) {
        // Multiplies the unsigned 32-bit draw by bound and keeps the top 32 bits. A draw of
        // 0x80000000 with bound 10 gives 5, and a bound of 0 always gives 0.
        return (int) (((random.nextInt() & 0xffffffffL) * bound) >> 32);
    }

    /**
     * Returns the integer square root of {@code value} using Newton's method.
     *
     * @throws IllegalArgumentException if {@code value} is negative.
     */
    public static int squareRoot(int value) {
        int root = value;
        if (value < 0) {
            throw new IllegalArgumentException("Negative argument to squareRoot");
        }
        if (value != 0) {
            int previous;
            do {
                previous = root;
                // Newton steps downward from value until the root stops falling: 10 goes 10, 5, 3,
                // 3, giving 3, the floor of the root.
                root = (root + value / previous) >> 1;
            } while (root < previous && root > 0);
            return root;
        }
        return root;
    }

    /**
     * Returns the fixed-point (24.8) product of two values.
     *
     * @throws ArithmeticException if the product overflows.
     */
    private static int fixedMultiply(int a, int b) {
        boolean negative = false;
        int shift = 8;
        int mask = 255;
        // An operand without fraction bits is a whole number times 256, so one plain multiply
        // already gives the 24.8 result. Example: 512 (2.0) times 384 gives 2 * 384 = 768 (3.0).
        if ((a & 0xff) == 0) {
            return (a >> 8) * b;
        }
        if ((b & 0xff) == 0) {
            return a * (b >> 8);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        // Operands of 1 << (31 - shift) or more are halved, with one fraction bit fewer each time,
        // until they fit. The final << (8 - shift) restores the 24.8 scale, but the low bits are
        // lost.
        for (; maxInt(a, b) >= 1 << (31 - shift); shift--) {
            a >>= 1;
            b >>= 1;
            mask >>= 1;
        }
        // Splits each operand into its integer part and its fraction (mask) and sums the partial
        // products, so no intermediate value needs more than 31 bits. Example: 384 (1.5) times 640
        // (2.5) gives 512 + 64 + 128 + 256 = 960, which is 3.75.
        int result = ((((a >> shift) * (b >> shift)) << shift)
                + ((((a & mask) * (b & mask)) >> shift) + (((a & ~mask) * (b & mask)) >> shift))
                + (((a & mask) * (b & ~mask)) >> shift)) << (8 - shift);
        // Both operands are non-negative here, so a negative sum can only come from overflow.
        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }
        if (negative) {
            return -result;
        }
        return result;
    }

    /** Returns the fixed-point (24.8) quotient {@code a / b}. */
    private static int fixedDivide(int a, int b) {
        boolean negative = false;
        int shift = 8;
        // 256 is 1.0 in 24.8, so the dividend comes back unchanged.
        if (b == 256) {
            return a;
        }
        // A whole divisor needs only an integer division: 768 / 1024 becomes 768 / 4 = 192 (0.75).
        // A divisor of 0 also takes this path and throws ArithmeticException.
        if ((b & 0xff) == 0) {
            return a / (b >> 8);
        }
        if ((a < 0 && b > 0) || (a > 0 && b < 0)) {
            negative = true;
        }
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        while (maxInt(a, b) >= 1 << (31 - shift)) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        // Shifting the dividend up first keeps 8 fraction bits in the quotient: 256 (1.0) / 384
        // (1.5) gives 65536 / 384 = 170, about 0.664.
        int result = ((a << shift) / b) << (8 - shift);
        if (negative) {
            return -result;
        }
        return result;
    }

    /** Returns the larger of two integers. */
    private static int maxInt(int a, int b) {
        if (a >= b) {
            return a;
        }
        return b;
    }

    /** Returns the squared distance between two points. */
    public static int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        return dx * dx + dy * dy;
    }

    /** Creates the sound for a slot: slot 0 from an .ott resource, the others from built-in tone data. */
    private static Sound loadSound(int index) throws Exception {
        Sound sound = null;
        switch (index) {
            case 0: {
                InputStream resourceAsStream = app.getClass().getResourceAsStream(new StringBuffer().append("/").append(soundFiles[index]).append(".ott").toString());
                byte[] data = new byte[resourceAsStream.available()];
                new DataInputStream(resourceAsStream).readFully(data);
                resourceAsStream.close();
                sound = new Sound(data, 1);
                break;
            }
            case 1:
                sound = new Sound(sfxData1, 1);
                break;
            case 2:
                sound = new Sound(sfxData2, 1);
                break;
            case 3:
                sound = new Sound(sfxData3, 1);
                break;
            case 4:
                sound = new Sound(sfxData4, 1);
                break;
            default:
                return sound;
        }
        return sound;
    }

    /** Stops every loaded sound and clears the sound cooldown. */
    private static void stopSounds() {
        try {
            // If sounds is null, the loop throws and is caught, and the cooldown is left as it
            // was.
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] != null) {
                    try {
                        sounds[i].stop();
                    } catch (Exception e) {
                    }
                }
            }
            soundCooldownUntil = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Drops every loaded sound so the platform can reclaim their memory. */
    private static void releaseSounds() {
        try {
            if (sounds != null) {
                for (int i = 0; i < 5; i++) {
                    sounds[i] = null;
                }
            }
            sounds = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Loads every sound. */
    private static void loadSounds() {
        try {
            sounds = new Sound[5];
            for (int i = 0; i < 5; i++) {
                sounds[i] = loadSound(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Cannot load sounds for some reason!");
        }
    }

    /**
     * Stops the current sound and starts the requested one, unless the cooldown is still running.
     * Slot 0 is played in a loop, the others once at full gain.
     *
     * @param index     index into {@link #sounds}.
     * @param cooldown  time in milliseconds before another sound may start.
     */
    private static void playSound(int index, int cooldown) {
        // Only one sound plays at a time. A new sound stops the last one, and none starts while
        // the previous cooldown runs, so effects are at least 250 ms apart.
        if (System.currentTimeMillis() > soundCooldownUntil) {
            stopSounds();
            try {
                if (index == 0) {
                    sounds[index].play(0);
                } else {
                    sounds[index].setGain(100);
                    sounds[index].play(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The cooldown is set even if play threw.
            soundCooldownUntil = System.currentTimeMillis() + cooldown;
        }
    }
}
