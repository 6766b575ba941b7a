/*
 * Drives the game end to end through MicroEmulator's headless launcher. A one-time class setup
 * starts the MIDlet and polls until its GameCanvas is the current displayable, and the tests then
 * run in ascending name order, each continuing from the screen and saved data the previous one
 * left. Input goes through DisplayAccess key press and release calls, and timing is counted in the
 * canvas's static frameCount. Each polling loop also has a wall-clock limit. Assertions read
 * currentState and static fields of GameCanvas, Player and Physics directly, and reach private
 * fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started once from its MIDlet in MicroEmulator's headless launcher, as the README's
 * start does, with keys fed through the canvas. The tests run in name order, each from where the
 * last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RunningGameTest {

    /**
     * Key values handed to display.keyPressed and keyReleased; t05 passes the digit keys as their
     * character codes instead ('3' is 51, '1' is 49).
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;

    /**
     * Set once by startTheMidlet and shared by every test; if it stays null, state() throws a
     * NullPointerException on first use.
     */
    private static GameCanvas canvas;
    /** Keys go through the emulator's event queue, which also runs paint, as a phone's do. */
    private static DisplayAccess display;

    @BeforeClass
    public static void startTheMidlet() {
        // Runs the MIDlet through the system class loader, so the GameCanvas and Player statics
        // read here are the ones the game updates; the device is sized 208 by 208.
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "208", "208", "RogueTrooper" });
        // Polls every 50 ms for up to 20 s until the current MIDlet is a RogueTrooper, then casts
        // its current displayable, which assumes the first screen shown is the GameCanvas.
        long limit = System.currentTimeMillis() + 20000;
        while (canvas == null && System.currentTimeMillis() < limit) {
            pause(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof RogueTrooper) {
                display = MIDletBridge.getMIDletAccess().getDisplayAccess();
                canvas = (GameCanvas) display.getCurrent();
            }
        }
    }

    private static int state() {
        return canvas.currentState;
    }

    /**
     * Waits until the static frameCount has risen by count, polling every 5 ms: from 100 with
     * count 2 it returns at 102. After 10 s it gives up without failing, so a stalled game
     * surfaces in the next assertion instead.
     */
    private static void frames(int count) {
        int end = GameCanvas.frameCount + count;
        long limit = System.currentTimeMillis() + 10000;
        while (GameCanvas.frameCount < end && System.currentTimeMillis() < limit) {
            pause(5);
        }
    }

    /**
     * Rethrows an interrupt unchecked so the helpers need no throws clause.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The two frames after the release let the game see the key go up before the next press, so a
     * tap through press spans at least four frames.
     */
    private static void hold(int key, int count) {
        display.keyPressed(key);
        frames(count);
        display.keyReleased(key);
        frames(2);
    }

    private static void press(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i], 2);
        }
    }

    /**
     * Polls every 20 ms and asserts only at the end, so a timeout fails showing the state actually
     * reached; the 1000L keeps the product in long arithmetic.
     */
    private static void awaitState(int expected, int seconds) {
        long limit = System.currentTimeMillis() + seconds * 1000L;
        while (state() != expected && System.currentTimeMillis() < limit) {
            pause(20);
        }
        assertEquals(expected, state());
    }

    /**
     * The caller casts the result to the field's boxed type, so a wrong name throws
     * NoSuchFieldException and a wrong type throws ClassCastException.
     */
    private static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /** Moves a live object of the kind onto the given spot and returns it. */
    private static Physics bring(int kind, int x, int y) {
        // Takes the first object in array order whose state is not 101 and whose kind matches.
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            if (object.state != 101 && object.kind == kind) {
                object.x = x;
                object.y = y;
                // posX and posY are kept 6 below x and y: bring(k, 100, 50) gives posX 94 and posY
                // 44.
                object.posX = x - 6;
                object.posY = y - 6;
                return object;
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    /**
     * Waits up to 5 s for state 13, presses FIRE, then allows up to 20 s to reach state 5, the
     * state the in-play tests assert.
     */
    private static void playFromBriefing() {
        awaitState(13, 5);
        press(FIRE);
        awaitState(5, 20);
    }

    @Test
    public void t01_startShowsLanguageSoundLoadingSplashesAndMenu() {
        // DOWN, DOWN, UP is a net move of one step, and language index 1 is expected; texts[19]
        // later confirms which text table was loaded.
        awaitState(27, 10);
        press(DOWN, DOWN, UP);
        assertEquals(1, GameCanvas.language);
        press(FIRE);
        assertEquals(34, state());
        // From state 34, LEFT_SOFT must leave both sound flags at 0, and t02 relies on that
        // starting point.
        press(LEFT_SOFT);
        assertEquals(0, GameCanvas.sfxEnabled);
        assertEquals(0, GameCanvas.musicEnabled);
        // Up to 60 s is allowed for state 3 before state 4 is awaited.
        awaitState(3, 60);
        awaitState(4, 10);
        assertEquals("JOUER", GameCanvas.texts[19]);
    }

    @Test
    public void t02_optionsSwitchSoundAndShowScoresAndCredits() throws Exception {
        press(DOWN, FIRE);
        assertEquals(7, state());
        press(FIRE, DOWN, FIRE);
        assertEquals(7, state());
        assertEquals(1, GameCanvas.sfxEnabled);
        press(DOWN, FIRE, DOWN, FIRE);
        awaitState(7, 5);
        assertEquals(1, GameCanvas.musicEnabled);
        press(DOWN, FIRE, UP, FIRE);
        assertEquals(0, GameCanvas.musicEnabled);
        press(DOWN, DOWN, FIRE);
        assertEquals(16, state());
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(8, state());
        // A few frames in state 8 give the screen time to set scrollStartTime, which is read by
        // reflection.
        frames(3);
        assertTrue(((Long) field("scrollStartTime")).longValue() > 0);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(4, state());
    }

    @Test
    public void t03_aboutInstructionsAndExitDeclined() throws Exception {
        press(DOWN, DOWN, FIRE);
        assertEquals(14, state());
        press(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertEquals(15, state());
        // Ten presses are more than the pages available, so textPage must stop at 8 rather than
        // keep rising, and one LEFT brings it back to 7.
        for (int i = 0; i < 10; i++) {
            press(RIGHT);
        }
        assertEquals(8, ((Integer) field("textPage")).intValue());
        press(LEFT);
        assertEquals(7, ((Integer) field("textPage")).intValue());
        press(RIGHT_SOFT, UP, FIRE);
        assertEquals(37, state());
        press(FIRE);
        assertEquals(4, state());
    }

    @Test
    public void t04_newGameWithAnUntouchedNameIsSavedAndPlays() {
        press(FIRE);
        assertEquals(25, state());
        press(FIRE);
        assertEquals(12, state());
        press(LEFT_SOFT);
        assertEquals("PLR", GameCanvas.slotNames[0]);
        playFromBriefing();
        assertEquals(0, GameCanvas.stage);
        // The in-memory slot is cleared before SaveData.load, so the asserted name and count can
        // only come from storage.
        GameCanvas.slotNames[0] = "";
        GameCanvas.slotCount = 0;
        SaveData.load();
        assertEquals("PLR", GameCanvas.slotNames[0]);
        assertEquals(1, GameCanvas.slotCount);
    }

    @Test
    public void t05_playerWalksEightWaysStopsAtWallsAndTheCameraStaysInside() {
        assertEquals(40, Player.energy);
        int startX = Player.posX;
        hold(RIGHT, 5);
        assertEquals(2, Player.direction);
        assertTrue(Player.posX > startX);
        // Sixty frames of LEFT push the player against the wall, where posX settles at 22 and the
        // view's x is 0.
        hold(LEFT, 60);
        assertEquals(16 + 6, Player.posX);
        assertEquals(0, TileMap.getViewX());
        int y = Player.posY;
        // Digit keys move diagonally; direction 1 and direction 7 are asserted after them.
        hold('3', 4);
        assertEquals(1, Player.direction);
        assertTrue(Player.posY < y && Player.posX > 22);
        hold('1', 60);
        assertEquals(7, Player.direction);
        assertEquals(16 + 6, Player.posX);
        assertEquals(16 + 6, Player.posY);
        assertEquals(0, TileMap.getViewY());
    }

    @Test
    public void t06_radarFromTheAbilityMenuAndBack() {
        press(RIGHT_SOFT);
        assertEquals(29, state());
        press(RIGHT, FIRE);
        assertEquals(5, state());
        assertEquals(5, Player.mode);
        press(RIGHT_SOFT);
        assertEquals(2, Player.mode);
        press(RIGHT_SOFT, UP, FIRE);
        assertEquals(5, state());
    }

    @Test
    public void t07_pauseMenuResumesTogglesEffectsAndDeclinesQuit() {
        press(LEFT_SOFT);
        assertEquals(18, state());
        press(FIRE);
        assertEquals(5, state());
        int sfx = GameCanvas.sfxEnabled;
        press(LEFT_SOFT, UP, FIRE);
        assertEquals(1 - sfx, GameCanvas.sfxEnabled);
        press(UP, FIRE);
        assertEquals(35, state());
        press(FIRE);
        assertEquals(18, state());
        press(FIRE);
        assertEquals(5, state());
    }

    @Test
    public void t08_hiddenGamePausesAndResumes() {
        // Showing another Form hides the canvas, and within 300 ms the game must drop to state 18
        // with running false; after the canvas is shown again, FIRE is still needed to resume.
        display.setCurrent(new Form(""));
        pause(300);
        assertEquals(18, state());
        assertFalse(GameCanvas.running);
        display.setCurrent(canvas);
        press(FIRE);
        assertEquals(5, state());
    }

    @Test
    public void t09_hazardsAndHostileFireHurtAndPickupsHeal() {
        int energy = Player.energy;
        // The stage's first spark tiles are on row 7, columns 12-14.
        hold(RIGHT, 89);
        hold(DOWN, 60);
        assertTrue(Player.energy < energy);
        assertTrue(GameCanvas.hitFlashUntil > 0);
        hold(UP, 20);
        energy = Player.energy;
        // A kind 5 object placed 40 px below the player, with nextShot 0, fires without delay;
        // afterwards its state is set to 101, which bring skips.
        Physics post = bring(5, Player.posX, Player.posY + 40);
        post.nextShot = 0;
        frames(30);
        post.state = 101;
        assertTrue(Player.energy < energy);
        energy = Player.energy;
        int items = GameCanvas.statItems;
        bring(12, Player.posX, Player.posY);
        frames(2);
        // Energy is expected to rise by 20, capped at 40: 25 becomes 40, and 15 becomes 35.
        assertEquals(energy + 20 > 40 ? 40 : energy + 20, Player.energy);
        assertEquals(items + 1, GameCanvas.statItems);
    }

    @Test
    public void t10_shotsKillAHostileWithScoreAndShake() {
        int kills = GameCanvas.statKills;
        int score = GameCanvas.score;
        // The hostile is placed 40 px left, a one-frame LEFT turns the player to face it, and 30
        // frames of FIRE must bring its state to 101, add one kill and 100 points.
        Physics trooper = bring(4, Player.posX - 40, Player.posY);
        hold(LEFT, 1);
        hold(FIRE, 30);
        assertEquals(101, trooper.state);
        assertEquals(kills + 1, GameCanvas.statKills);
        assertEquals(score + 100, GameCanvas.score);
        assertTrue(GameCanvas.shakeUntil > 0);
        assertTrue(Physics.barUntil > 0);
    }

    @Test
    public void t11_chipRapidFireAndPowerShots() {
        bring(10, Player.posX, Player.posY);
        // The second object sits one pixel lower, so both overlap the player in the same two
        // frames.
        bring(22, Player.posX, Player.posY + 1);
        frames(2);
        assertEquals(1, Player.weapon);
        assertTrue(Player.expiresAt > GameCanvas.getClock());
        assertEquals(22, Player.missionId);
        press(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(5, state());
        assertTrue(Player.powerShots);
        press(RIGHT_SOFT, RIGHT, FIRE);
        assertFalse(Player.powerShots);
        press(RIGHT_SOFT);
    }

    @Test
    public void t12_objectiveThenPickUpEndsTheStage() {
        // State 21 must come and go before the energy, reset to 40, is checked.
        press(RIGHT_SOFT, LEFT, FIRE);
        awaitState(21, 5);
        awaitState(5, 20);
        assertEquals(40, Player.energy);
        assertFalse(Player.objectiveDone);
        bring(1, Player.posX, Player.posY);
        frames(2);
        assertTrue(Player.objectiveDone);
        press(RIGHT_SOFT, LEFT, FIRE);
        assertEquals(29, state());
        // A kind 7 object is brought onto the player before FIRE, and the stage counter advancing
        // to 1 in state 30 is the result checked.
        bring(7, Player.posX, Player.posY);
        press(FIRE);
        awaitState(30, 5);
        assertEquals(1, GameCanvas.stage);
        press(FIRE);
        playFromBriefing();
        assertEquals(1, GameCanvas.stage);
        assertEquals(1, GameCanvas.slotStages[0]);
    }

    @Test
    public void t13_deathWithARankingScoreShowsTheHighScores() {
        // A score of 9999 and energy 1 make the next shot fatal while ensuring the score ranks
        // first.
        GameCanvas.score = 9999;
        Player.energy = 1;
        bring(5, Player.posX, Player.posY + 30).nextShot = 0;
        awaitState(16, 15);
        assertEquals("PLR", GameCanvas.highScoreNames[0]);
        assertEquals(9999, GameCanvas.highScores[0]);
        // The name is cleared before loading, so "PLR" can only come from saved high scores.
        GameCanvas.highScoreNames[0] = "";
        SaveData.load();
        assertEquals("PLR", GameCanvas.highScoreNames[0]);
        press(RIGHT_SOFT, RIGHT_SOFT);
        assertEquals(4, state());
    }

    @Test
    public void t14_continueStartsAtTheSlotsStage() {
        press(FIRE);
        assertEquals(6, state());
        press(FIRE);
        assertEquals(17, state());
        press(FIRE);
        playFromBriefing();
        assertEquals(1, GameCanvas.stage);
    }

    @Test
    public void t15_deathWithoutARankShowsGameOverAndQuitLeavesToTheMenu() {
        // With a score of 0 no rank is earned, so state 28 is expected instead of 16.
        GameCanvas.score = 0;
        Player.energy = 1;
        bring(5, Player.posX, Player.posY + 30).nextShot = 0;
        awaitState(28, 15);
        press(FIRE);
        assertEquals(4, state());
        press(FIRE, FIRE, FIRE);
        playFromBriefing();
        press(LEFT_SOFT, DOWN, FIRE, DOWN, FIRE);
        awaitState(4, 5);
    }

    @Test
    public void t16_aNameUsedTwiceGetsItsSlotDigitAndFullSlotsAskToOverwrite() {
        press(FIRE, DOWN, FIRE);
        assertEquals(12, state());
        press(LEFT_SOFT);
        // The second slot opened with the untouched name is expected as "PLR2", the name plus its
        // slot digit.
        assertEquals("PLR2", GameCanvas.slotNames[1]);
        playFromBriefing();
        press(LEFT_SOFT, DOWN, FIRE, DOWN, FIRE);
        awaitState(4, 5);
        press(FIRE, DOWN, FIRE, LEFT_SOFT, FIRE);
        awaitState(5, 20);
        // Starting a third game this way is expected to leave three slots saved.
        assertEquals(3, GameCanvas.slotCount);
        press(LEFT_SOFT, DOWN, FIRE, DOWN, FIRE);
        awaitState(4, 5);
        press(FIRE, DOWN, FIRE);
        assertEquals(19, state());
        press(DOWN, FIRE);
        assertEquals(26, state());
        press(DOWN, FIRE);
        assertEquals(12, state());
        assertEquals(1, GameCanvas.currentSlot);
    }

    @Test
    public void t17_marshallChoosesTheStageAndStage3JamsTheRadar() {
        press(RIGHT_SOFT);
        assertEquals(4, state());
        press(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
        assertEquals(12, state());
        // Each letter's target is its character code minus 32, reached from the current code in
        // steps of 10 (DOWN or UP) while 10 or more away, then steps of 1 (RIGHT or LEFT). From
        // 33, 'M' (target 45) takes DOWN to 43, then RIGHT twice; 'A' (33) then takes UP to 35 and
        // LEFT twice.
        int code = 33;
        String name = "MARSHALL";
        for (int i = 0; i < name.length(); i++) {
            int target = name.charAt(i) - 32;
            while (code != target) {
                int step = Math.abs(target - code) >= 10 ? 10 : 1;
                press(target > code ? (step == 10 ? DOWN : RIGHT) : (step == 10 ? UP : LEFT));
                code += target > code ? step : -step;
            }
            press(FIRE);
        }
        press(LEFT_SOFT);
        assertEquals("MARSHALL", GameCanvas.slotNames[GameCanvas.currentSlot]);
        // With this name, two RIGHT presses on the following screen lead to stage index 2.
        press(RIGHT, RIGHT);
        playFromBriefing();
        assertEquals(2, GameCanvas.stage);
        press(RIGHT_SOFT, RIGHT, FIRE);
        assertEquals(29, state());
        // Unlike t06, choosing the same entry from state 29 leaves Player.mode at 2.
        assertEquals(2, Player.mode);
    }

    @Test
    public void t18_afterTheSixthStageTheEndingPlays() {
        press(UP, FIRE, LEFT_SOFT, DOWN, FIRE, DOWN, FIRE);
        awaitState(4, 5);
        press(FIRE, FIRE, FIRE);
        awaitState(13, 5);
        // Three RIGHT presses at state 13 select stage index 5.
        press(RIGHT, RIGHT, RIGHT);
        playFromBriefing();
        assertEquals(5, GameCanvas.stage);
        // Both objects are brought before the frames run, so the objective and the pick-up are met
        // together.
        bring(1, Player.posX, Player.posY);
        bring(7, Player.posX, Player.posY);
        frames(2);
        press(RIGHT_SOFT, LEFT, FIRE);
        awaitState(32, 5);
        press(RIGHT_SOFT);
        assertEquals(4, state());
    }

    @Test
    public void t19_exitConfirmedEndsTheMidlet() {
        press(UP, FIRE);
        assertEquals(37, state());
        press(DOWN, FIRE);
        long limit = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the canvas thread to be cleared once exit is confirmed.
        while (canvas.thread != null && System.currentTimeMillis() < limit) {
            pause(20);
        }
        assertNull(canvas.thread);
        assertFalse(GameCanvas.running);
    }
}
