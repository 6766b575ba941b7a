/*
 * Checks the gameplay rules through the static pools and flags of GameCanvas, Player and Physics,
 * which every test shares. Before each test, emptyStage builds a zeroed map, gives the object and
 * effect pools fresh instances and clears the run flags, so no test sees another's objects,
 * effects or pending stage end. The tests call the game's own methods directly, one frame at a
 * time, and read the results back from the same statics. Score, item and death counters are not
 * reset, so tests compare them with a value read before acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the gameplay, on a small map and pools of this test's own.
 */
public class GameRulesTest {

    private TileMap level;

    @Before
    public void emptyStage() {
        level = new TileMap((byte) 0);
        TileMap.tiles = new byte[TileMap.getTileCount()];
        // Tile value 1 gets flag 1 here; the tests draw their walls with tile 1 and expect them to
        // stop bodies and shots, while the rest of the zeroed map stays open.
        TileMap.tileFlags[1 + 127] = 1;
        // No test reaches GameCanvas.level: taking a pickup moves nothing, and a fallen player's
        // update returns before walking.
        GameCanvas.level = null;
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            GameCanvas.objects[i] = new Physics((byte) i);
        }
        for (int i = 0; i < GameCanvas.effectPool.length; i++) {
            GameCanvas.effectPool[i] = new EffectSpawner();
        }
        EffectSpawner.initAll();
        // Sized so that take can read its popup text at texts[70 + slot]; the entries stay null.
        GameCanvas.texts = new String[116];
        GameCanvas.statKills = 0;
        GameCanvas.nextStage = false;
        GameCanvas.gameOver = false;
        // lateUpdate and hurt do nothing while Player.state is 4, and the death test leaves it
        // there.
        Player.state = 0;
    }

    /** Leaves no stage end or run end pending for the game. */
    @AfterClass
    public static void clearFlags() {
        GameCanvas.nextStage = false;
        GameCanvas.gameOver = false;
    }

    /**
     * Loads a single record, so the point snaps to its tile's centre: 100 becomes tile 6 and x
     * 104, while 200 stays 200 (tile 12). Loading also frees every other slot and calls reset.
     */
    private static Physics object(int kind, int x, int y) {
        Physics.load(new byte[] { (byte) kind, (byte) (x / 16), (byte) (y / 16) }, 3);
        return GameCanvas.objects[0];
    }

    @Test
    public void loadFillsThePoolFromRecordsAndFreesTheRest() {
        // Six bytes hold two records; slot 2 would need byte 8 (2 * 3 + 2 < 6 fails), so it is
        // freed with the rest up to slot 79.
        Physics.load(new byte[] { 4, 10, 2, 7, 3, 5 }, 6);
        assertEquals(4, GameCanvas.objects[0].kind);
        assertEquals(10 * 16 + 8, GameCanvas.objects[0].x);
        assertEquals(2 * 16 + 8, GameCanvas.objects[0].y);
        assertEquals(7, GameCanvas.objects[1].kind);
        assertEquals(0, GameCanvas.objects[1].state);
        assertEquals(101, GameCanvas.objects[2].state);
        assertEquals(101, GameCanvas.objects[79].state);
    }

    @Test
    public void moveEntityStopsAtAWallAndMovesFreelyElsewhere() {
        for (int row = 0; row < TileMap.mapHeight; row++) {
            TileMap.tiles[row * TileMap.mapWidth + 10] = 1;
        }
        Physics body = new Physics((byte) 0);
        body.posX = 140;
        body.posY = 40;
        body.velX = 2;
        level.moveEntity(body, 11, 11);
        assertEquals(142, body.posX);
        // From 142, a step of 8 would bring the 11-pixel reach to 161, inside the wall at 160-175,
        // so the body stops at 148 with velX cleared.
        body.velX = 8;
        level.moveEntity(body, 11, 11);
        assertEquals(10 * 16 - 11 - 1, body.posX);
        assertEquals(0, body.velX);
        body.velX = -3;
        body.velY = 5;
        level.moveEntity(body, 11, 11);
        assertEquals(145, body.posX);
        assertEquals(45, body.posY);
    }

    @Test
    public void computeStepHasTheGivenLengthAndIsZeroOnTheTarget() {
        // dx 30 and dy 40 give length 50; 30 * 1280 / 50 = 768, which is 3 << 8, and likewise 4 <<
        // 8.
        Physics.computeStep(0, 0, 30 << 8, 40 << 8, 5 << 8);
        assertEquals(3 << 8, Physics.stepX);
        assertEquals(4 << 8, Physics.stepY);
        Physics.computeStep(100 << 8, 50 << 8, 100 << 8, 50 << 8, 5 << 8);
        assertEquals(0, Physics.stepX);
        assertEquals(0, Physics.stepY);
    }

    @Test
    public void aShotEndsOnAWall() {
        TileMap.tiles[2 * TileMap.mapWidth + 6] = 1;
        EffectSpawner.spawn((byte) 1, 40 << 8, 40 << 8, 4 << 8, 0, (byte) 1);
        EffectSpawner shot = GameCanvas.effectPool[0];
        int frames = 0;
        while (shot.active && frames < 40) {
            shot.update();
            frames++;
        }
        assertFalse(shot.active);
        // From x 40 at 4 px a frame, the shot reaches the wall's column (96-111) on frame 14.
        assertEquals(14, frames);
    }

    @Test
    public void aHostileDiesOnlyWhenItsEnergyIsGone() {
        // Troopers start with 3 energy, so two hits of 1 leave 1 and the bar reads 1 of 3.
        Physics trooper = object(4, 100, 100);
        trooper.hit(1);
        trooper.hit(1);
        assertEquals(0, trooper.state);
        assertEquals(1, Physics.barEnergy);
        assertEquals(3, Physics.barFullEnergy);
        assertTrue(Physics.barUntil > GameCanvas.getClock());
        int score = GameCanvas.score;
        trooper.hit(1);
        assertEquals(101, trooper.state);
        assertEquals(1, GameCanvas.statKills);
        assertEquals(score + 100, GameCanvas.score);
        assertTrue(GameCanvas.effectPool[0].active);
    }

    @Test
    public void aPlayerShotHitsAHostileInItsPath() {
        // The gun post starts with 6 energy; the shot on its row carries damage 2 and reaches it
        // within its 40-frame life, so one hit leaves 4 and frees nothing.
        Physics post = object(5, 120, 40);
        EffectSpawner.spawn((byte) 1, 40 << 8, 40 << 8, 4 << 8, 0, (byte) 2);
        for (int i = 0; i < 40; i++) {
            GameCanvas.effectPool[0].update();
        }
        assertEquals(6 - 2, post.energy);
        assertFalse(GameCanvas.effectPool[0].active);
    }

    @Test
    public void aPickupIsTakenOnceOnTouch() {
        Physics ammo = object(6, 200, 200);
        Player.posX = 200;
        Player.posY = 200;
        Player.ammo = 10;
        int items = GameCanvas.statItems;
        new Player().lateUpdate();
        // The taken pickup is now in state 101, so this pass skips it: ammo stays at 10 + 20 and
        // items rise once.
        new Player().lateUpdate();
        assertEquals(30, Player.ammo);
        assertEquals(101, ammo.state);
        assertEquals(items + 1, GameCanvas.statItems);
    }

    @Test
    public void aPoolFullOfSparksGivesASlotToAShot() {
        // Forty-one sparks for the forty slots: the pool must still be full afterwards, yet the
        // shot finds a slot because sparks sit in state 1.
        for (int i = 0; i < 41; i++) {
            EffectSpawner.spawn((byte) 8, 10 << 8, 10 << 8, 1, 0, (byte) 0);
        }
        assertEquals(-1, freeSlot());
        EffectSpawner.spawn((byte) 2, 10 << 8, 10 << 8, 0, 0, (byte) 3);
        int shots = 0;
        for (int i = 0; i < GameCanvas.effectPool.length; i++) {
            if (GameCanvas.effectPool[i].state == 2) {
                shots++;
            }
        }
        assertEquals(1, shots);
    }

    /**
     * Judges by the active flags alone, apart from GameCanvas.findFreeEffectSlot.
     */
    private static int freeSlot() {
        for (int i = 0; i < GameCanvas.effectPool.length; i++) {
            if (!GameCanvas.effectPool[i].active) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aHostileShotHurtsAndNoEnergyEndsTheRun() {
        Player.energy = 10;
        Player.posX = 300;
        Player.posY = 300;
        // The shot starts 10 pixels above the player and moves 3 a frame, so it meets the player's
        // box within the five updates, hurts once by 3 and then stays inactive.
        EffectSpawner.spawn((byte) 2, 300 << 8, 290 << 8, 0, 3 << 8, (byte) 3);
        for (int i = 0; i < 5; i++) {
            GameCanvas.effectPool[0].update();
        }
        assertEquals(7, Player.energy);
        assertTrue(GameCanvas.hitFlashUntil > GameCanvas.getClock());
        int deaths = GameCanvas.statDeaths;
        Player.hurt(7);
        assertEquals(4, Player.state);
        assertTrue(Player.anchored);
        assertEquals(deaths + 1, GameCanvas.statDeaths);
        // hurt ignores a fallen player, so the death count does not rise again.
        Player.hurt(7);
        assertEquals(deaths + 1, GameCanvas.statDeaths);
        Player player = new Player();
        // update ends the run only once fallenFrames passes 40: the 40th call leaves it at 40, and
        // the 41st sets gameOver.
        for (int i = 0; i < 40; i++) {
            player.update();
        }
        assertFalse(GameCanvas.gameOver);
        player.update();
        assertTrue(GameCanvas.gameOver);
    }

    @Test
    public void thePickUpIsCalledOnlyOnThePickUpPoint() {
        // The point's 16-pixel box at 104, 104 spans 96-111; the player's box around 104, 98
        // overlaps it, but around 140 it spans 134-145 and misses.
        object(7, 100, 100);
        Player.posX = 104;
        Player.posY = 98;
        assertTrue(Physics.callPickUp(true));
        Player.posX = 140;
        assertFalse(Physics.callPickUp(true));
        assertFalse(GameCanvas.nextStage);
        // Without check, callPickUp ends the stage wherever the player stands.
        Physics.callPickUp(false);
        assertTrue(GameCanvas.nextStage);
    }
}
