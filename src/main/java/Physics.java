import javax.microedition.lcdui.Graphics;

/**
 * One level object of GameCanvas.objects, filled from the stage's object records (kind, tile
 * column, tile row). Kinds: 1 objective, 2 player start, 4 trooper, 5 gun post, 6 ammo, 7 pick-up
 * point, 9 secret cache, 10 rapid-fire pack, 12 medikit, 22 chip. State 101 is a free slot. x, y
 * is the centre in pixels; posX, posY is the top-left of the 12-pixel box that TileMap.moveEntity
 * moves by velX, velY. The statics hold the last computed step and the marked hostile's bar.
 */
public final class Physics {

    public static int stepX;
    public static int stepY;

    /** The marked hostile's bar shows until this clock tick, at barX, barY (its top-left). */
    public static long barUntil;
    public static int barX;
    public static int barY;
    /** Energy left and full energy of the marked hostile. */
    public static int barEnergy;
    public static int barFullEnergy;

    private static int viewX;
    private static int viewY;

    public final byte index;
    public byte kind;
    public int state = 101;
    public int x;
    public int y;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /** Row and column left by TileMap's collision scans. */
    public int tileRow;
    public int tileCol;
    public int energy;
    /** Clock tick before which a hostile does not fire. */
    public long nextShot;

    public Physics(byte index) {
        this.index = index;
    }

    /** Fills the pool from 3-byte records; the slots past the records are freed. */
    public static void load(byte[] data, int length) {
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            object.state = 101;
            if (i * 3 + 2 < length) {
                object.kind = data[i * 3];
                object.x = data[i * 3 + 1] * 16 + 8;
                object.y = data[i * 3 + 2] * 16 + 8;
                object.posX = object.x - 6;
                object.posY = object.y - 6;
                object.velX = 0;
                object.velY = 0;
                object.energy = fullEnergy(object.kind);
                object.state = 0;
            }
        }
        reset();
    }

    private static int fullEnergy(int kind) {
        return kind == 5 ? 6 : 3;
    }

    /**
     * Sets stepX, stepY (24.8) to a step of length speed (24.8) from the first point toward the
     * second, both in 24.8. Closer than a pixel the step is zero.
     */
    public static void computeStep(int fromX, int fromY, int toX, int toY, int speed) {
        int dx = (toX - fromX) >> 8;
        int dy = (toY - fromY) >> 8;
        int length = GameCanvas.squareRoot(dx * dx + dy * dy);
        if (length == 0) {
            stepX = 0;
            stepY = 0;
            return;
        }
        stepX = dx * speed / length;
        stepY = dy * speed / length;
    }

    public static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** Draws the live objects on screen: hostiles from sheet 0, the others from sheet 2. */
    public static void drawAll(Graphics g) {
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            int sx = object.x - 8 - viewX;
            int sy = object.y - 8 - viewY;
            if (object.state != 101 && object.kind != 2 && sx > -16 && sy > -16 && sx < GameCanvas.screenWidth
                    && sy < GameCanvas.screenHeight) {
                boolean hostile = object.kind == 4 || object.kind == 5;
                g.setClip(sx, sy, 16, 16);
                g.drawImage(GameCanvas.hudImages[hostile ? 0 : 2], sx - (hostile ? object.kind - 4 : object.kind) * 16, sy, 20);
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * A player shot hits this hostile: it is marked, and either cries out or is freed with an
     * explosion, a short shake, score and a kill.
     */
    public final void hit(int damage) {
        energy -= damage;
        barUntil = GameCanvas.getClock() + 2000;
        barX = x - 16;
        barY = y - 8;
        barEnergy = energy > 0 ? energy : 0;
        barFullEnergy = fullEnergy(kind);
        if (energy > 0) {
            GameCanvas.playSfx((byte) 2);
            return;
        }
        state = 101;
        EffectSpawner.spawn((byte) 3, x << 8, y << 8, 0, 0, (byte) 0);
        GameCanvas.shakeScreen(false);
        GameCanvas.addScore(kind == 5 ? 250 : 100);
        GameCanvas.statKills++;
    }

    /** Drops the mark and restarts the hostiles' fire delay, staggered by pool index. */
    public static void reset() {
        barUntil = 0;
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            GameCanvas.objects[i].nextShot = GameCanvas.getClock() + 1500 + GameCanvas.objects[i].index * 50;
        }
    }

    /** Restarts the stage: the next game frame loads it again. */
    public static void startNew() {
        GameCanvas.restartStage = true;
    }

    /**
     * With check, tells whether the player stands on a pick-up point. Without, ends the stage with
     * its bonus.
     */
    public static boolean callPickUp(boolean check) {
        if (!check) {
            GameCanvas.addScore(1000);
            GameCanvas.nextStage = true;
            return true;
        }
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            if (object.state != 101 && object.kind == 7
                    && GameCanvas.rectOverlaps(Player.posX - 6, Player.posY - 6, 12, 12, object.x - 8, object.y - 8, 16, 16)) {
                return true;
            }
        }
        return false;
    }
}
