import javax.microedition.lcdui.Graphics;

/**
 * One slot of the 40-slot effect pool GameCanvas.effectPool. Types: 1 player shot, 2 hostile shot
 * (frame holds the damage), 3 explosion, 5 ember (frame 11-13) and 8 spark. Embers and sparks are
 * in state 1, so a full pool gives their slots away. Positions and velocities are 24.8.
 */
public final class EffectSpawner {

    public boolean active;
    public int state;
    private byte type;
    private int x;
    private int y;
    private int velX;
    private int velY;
    private byte frame;
    private int life;

    public static void initAll() {
        for (int i = 0; i < GameCanvas.effectPool.length; i++) {
            GameCanvas.effectPool[i].active = false;
            GameCanvas.effectPool[i].state = 0;
        }
    }

    /** Takes a slot from findFreeEffectSlot; with none free the effect is dropped. */
    public static void spawn(byte type, int x, int y, int velX, int velY, byte frame) {
        int slot = GameCanvas.findFreeEffectSlot();
        if (slot == -1) {
            return;
        }
        EffectSpawner effect = GameCanvas.effectPool[slot];
        effect.type = type;
        effect.x = x;
        effect.y = y;
        effect.velX = velX;
        effect.velY = velY;
        effect.frame = frame;
        effect.state = type == 5 || type == 8 ? 1 : 2;
        effect.life = type == 1 || type == 2 ? 40 : type == 8 ? 4 : 12;
        effect.active = true;
    }

    /** Moves and ages the effect. A shot ends on a solid tile or on its target. */
    public final void update() {
        if (!active) {
            return;
        }
        x += velX;
        y += velY;
        life--;
        int px = x >> 8;
        int py = y >> 8;
        if (life <= 0 || (type < 3 && TileMap.isSolid(TileMap.getTileSafe(px >> 4, py >> 4)))) {
            active = false;
            return;
        }
        if (type == 1) {
            for (int i = 0; i < GameCanvas.objects.length; i++) {
                Physics object = GameCanvas.objects[i];
                if (object.state != 101 && (object.kind == 4 || object.kind == 5)
                        && GameCanvas.rectOverlaps(px - 2, py - 2, 4, 4, object.x - 6, object.y - 6, 12, 12)) {
                    object.hit(frame);
                    active = false;
                    return;
                }
            }
        } else if (type == 2 && Player.state != 4
                && GameCanvas.rectOverlaps(px - 2, py - 2, 4, 4, Player.posX - 6, Player.posY - 6, 12, 12)) {
            Player.hurt(frame);
            active = false;
        }
    }

    /** Draws the active effects: shots from sheet 3, explosions 4, embers 6 and sparks 7. */
    public static void drawAll(Graphics g) {
        int viewX = TileMap.getViewX();
        int viewY = TileMap.getViewY();
        for (int i = 0; i < GameCanvas.effectPool.length; i++) {
            EffectSpawner effect = GameCanvas.effectPool[i];
            if (effect.active) {
                int sx = (effect.x >> 8) - viewX;
                int sy = (effect.y >> 8) - viewY;
                switch (effect.type) {
                    case 1:
                    case 2:
                        drawCell(g, 3, sx - 2, sy - 2, 4, effect.type - 1);
                        break;
                    case 3:
                        drawCell(g, 4, sx - 8, sy - 8, 16, (12 - effect.life) / 3);
                        break;
                    case 5:
                        drawCell(g, 6, sx - 2, sy - 2, 4, effect.frame - 11);
                        break;
                    default:
                        drawCell(g, 7, sx - 1, sy - 1, 2, 0);
                        break;
                }
            }
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Shows cell of a sheet of square cells through a clip. */
    private static void drawCell(Graphics g, int sheet, int x, int y, int size, int cell) {
        g.setClip(x, y, size, size);
        g.drawImage(GameCanvas.hudImages[sheet], x - cell * size, y, 20);
    }
}
