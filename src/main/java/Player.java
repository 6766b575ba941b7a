import javax.microedition.lcdui.Graphics;

/**
 * The player. The state is static; the instance only runs init, update and lateUpdate for
 * GameCanvas. posX, posY is the centre and x, y the bottom-left of the 22 x 26 sprite. Directions
 * run 0 up, then clockwise to 7 up-left. objectiveDone is set once the objective is taken.
 */
public final class Player {

    public static int x;
    public static int y;
    public static int posX;
    public static int posY;
    public static int direction;
    /** 0 alive, 4 fallen. */
    public static int state;
    /** 2 on foot, 5 radar view. */
    public static int mode;
    public static boolean anchored;
    public static int anchorX;
    public static int anchorY;
    public static int targetX;
    public static int targetY;
    public static int energy;
    public static int ammo;
    /** 0 rifle, 1 rapid fire until expiresAt. */
    public static int weapon;
    public static long expiresAt;
    /** Frames left of the energy bar's flash; the player cannot be hurt by a hazard meanwhile. */
    public static int damageFlash;
    public static boolean objectiveDone;
    /** 22 once the chip is held. */
    public static int missionId;
    /** Power shots: double damage. */
    public static boolean powerShots;

    private static final int[] STEP_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
    private static final int[] STEP_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };

    /** Pickup kinds in popup-strip order, with their points; popup text i is texts[70 + i]. */
    private static final byte[] PICKUP_KINDS = { 6, 12, 10, 9, 22, 1 };
    private static final int[] PICKUP_POINTS = { 50, 50, 100, 500, 200, 1000 };

    private static final Physics body = new Physics((byte) 0);
    private static long nextShot;
    private static long flashUntil;
    private static int fallenFrames;

    /** Puts the player on the start object with full energy and clear flags, camera snapped. */
    public final void init() {
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            if (object.state != 101 && object.kind == 2) {
                body.posX = object.posX;
                body.posY = object.posY;
            }
        }
        energy = 40;
        ammo = 30;
        weapon = 0;
        expiresAt = Long.MAX_VALUE;
        mode = 2;
        state = 0;
        direction = 4;
        anchored = false;
        objectiveDone = false;
        powerShots = false;
        missionId = 0;
        damageFlash = 0;
        nextShot = 0;
        flashUntil = 0;
        place();
        TileMap.updateCamera(true);
    }

    private static void place() {
        posX = body.posX + 6;
        posY = body.posY + 6;
        x = posX - 11;
        y = posY + 13;
    }

    /** Walks, fires and takes hazard damage; once fallen, waits and then ends the run. */
    public final void update() {
        if (damageFlash > 0) {
            damageFlash--;
        }
        if (state == 4) {
            fallenFrames++;
            if (fallenFrames > 40) {
                GameCanvas.gameOver = true;
            }
            return;
        }
        long now = GameCanvas.getClock();
        if (weapon == 1 && now > expiresAt) {
            weapon = 0;
            expiresAt = Long.MAX_VALUE;
        }
        int keys = GameScreen.keyMask;
        int dx = ((keys & 8) >> 3) - ((keys & 4) >> 2);
        int dy = ((keys & 2) >> 1) - (keys & 1);
        if (dx != 0 || dy != 0) {
            for (int d = 0; d < 8; d++) {
                if (STEP_X[d] == dx && STEP_Y[d] == dy) {
                    direction = d;
                }
            }
            body.velX = dx * 2;
            body.velY = dy * 2;
            GameCanvas.level.moveEntity(body, 11, 11);
            place();
        }
        if ((keys & 16) != 0 && ammo > 0 && now >= nextShot && mode != 5) {
            ammo--;
            nextShot = now + (weapon == 1 ? 150 : 400);
            flashUntil = now + 100;
            EffectSpawner.spawn((byte) 1, posX << 8, posY << 8, STEP_X[direction] * 1536, STEP_Y[direction] * 1536,
                    (byte) (powerShots ? 2 : 1));
            GameCanvas.playSfx((byte) 1);
        }
        if (damageFlash == 0 && touchesHazard()) {
            hurt(4);
        }
    }

    /** Whether a tile two pixels around the box is a hazard. */
    private static boolean touchesHazard() {
        for (int i = 0; i < 4; i++) {
            int tileX = (body.posX - 2 + (i & 1) * 15) >> 4;
            int tileY = (body.posY - 2 + (i >> 1) * 15) >> 4;
            if (TileMap.isHazard(TileMap.getTileSafe(tileX, tileY))) {
                return true;
            }
        }
        return false;
    }

    /** Takes energy; at none the player falls and stays anchored on the spot. */
    public static void hurt(int amount) {
        if (state == 4) {
            return;
        }
        energy -= amount;
        damageFlash = 10;
        GameCanvas.hitFlashUntil = GameCanvas.getClock() + 1000;
        GameCanvas.playSfx((byte) 4);
        if (energy <= 0) {
            energy = 0;
            GameCanvas.statDeaths++;
            GameCanvas.shakeScreen(true);
            state = 4;
            anchored = true;
            anchorX = posX;
            anchorY = posY;
            fallenFrames = 0;
        }
    }

    /** Gives each live object its turn: hostiles close in and fire, pickups are taken on touch. */
    public final void lateUpdate() {
        if (state == 4) {
            return;
        }
        long now = GameCanvas.getClock();
        for (int i = 0; i < GameCanvas.objects.length; i++) {
            Physics object = GameCanvas.objects[i];
            if (object.state == 101) {
                continue;
            }
            int distance = GameCanvas.distanceSquared(object.x, object.y, posX, posY);
            switch (object.kind) {
                case 4:
                    // Troopers walk at a pixel a frame toward a player within 140 px, to 40 px.
                    if (distance < 140 * 140 && distance > 40 * 40) {
                        Physics.computeStep(object.x << 8, object.y << 8, posX << 8, posY << 8, 256);
                        object.velX = (Physics.stepX + 128) >> 8;
                        object.velY = (Physics.stepY + 128) >> 8;
                        GameCanvas.level.moveEntity(object, 11, 11);
                        object.x = object.posX + 6;
                        object.y = object.posY + 6;
                    }
                case 5:
                    if (distance < 120 * 120 && now >= object.nextShot) {
                        object.nextShot = now + (object.kind == 5 ? 1200 : 1800);
                        Physics.computeStep(object.x << 8, object.y << 8, posX << 8, posY << 8, 768);
                        EffectSpawner.spawn((byte) 2, object.x << 8, object.y << 8, Physics.stepX, Physics.stepY, (byte) 3);
                    }
                    break;
                default:
                    if (GameCanvas.rectOverlaps(posX - 6, posY - 6, 12, 12, object.x - 6, object.y - 6, 12, 12)) {
                        take(object, now);
                    }
                    break;
            }
        }
    }

    private static void take(Physics object, long now) {
        int slot = 0;
        while (slot < PICKUP_KINDS.length && PICKUP_KINDS[slot] != object.kind) {
            slot++;
        }
        switch (object.kind) {
            case 6:
                ammo = ammo + 20 > 99 ? 99 : ammo + 20;
                break;
            case 12:
                energy = energy + 20 > 40 ? 40 : energy + 20;
                break;
            case 10:
                weapon = 1;
                expiresAt = now + 20000;
                break;
            case 9:
                GameCanvas.statSecrets++;
                break;
            case 22:
                missionId = 22;
                break;
            case 1:
                objectiveDone = true;
                break;
            default:
                return;
        }
        if (object.kind != 9) {
            GameCanvas.statItems++;
        }
        object.state = 101;
        GameCanvas.addScore(PICKUP_POINTS[slot]);
        GameCanvas.showPopup(GameCanvas.texts[70 + slot], (byte) slot);
        GameCanvas.playSfx((byte) 3);
    }

    /** Draws the player, or the fallen player, at the sprite's place on screen. */
    public static void drawBack(Graphics g) {
        int sx = x - TileMap.getViewX();
        int sy = y - 26 - TileMap.getViewY();
        g.setClip(sx, sy, 22, 26);
        if (state == 4) {
            g.drawImage(GameCanvas.hudImages[8], sx, sy, 20);
        } else {
            g.drawImage(GameCanvas.animsImage, sx - direction * 22, sy, 20);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Over everything: the player's blip at the radar's centre, else the muzzle flash. */
    public static void drawFront(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (mode == 5) {
            g.setColor(65280);
            g.fillRect(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 4, 4);
        } else if (GameCanvas.getClock() < flashUntil) {
            int fx = posX + STEP_X[direction] * 12 - 4 - TileMap.getViewX();
            int fy = posY + STEP_Y[direction] * 12 - 4 - TileMap.getViewY();
            g.setClip(fx, fy, 8, 8);
            g.drawImage(GameCanvas.firingImage, fx - direction * 8, fy, 20);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
}
