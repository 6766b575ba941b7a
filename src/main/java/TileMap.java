/*
 * Holds a byte grid of 16-pixel tiles, a camera that follows the player, tile collision, and
 * routines that stamp tile blocks into the grid, all in static state shared by every instance. The
 * constructor must run before decodeMap, because it sets mapWidth and mapHeight, which decodeMap
 * uses to size the tiles array. A tile byte v selects frame v + 127 of GameCanvas.frameImages,
 * which extractTileImages fills from a sheet, and entry v + 127 of tileFlags, which isSolid and
 * isHazard read. updateCamera keeps cameraX and cameraY in 8-bit fixed point, and drawTiles and
 * spawnSparks turn them into the range of visible tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap implements ResourceIds {

    private static int screenWidth;
    private static int screenHeight;
    public static byte mapWidth;
    public static byte mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static byte sizeIndex;
    /**
     * Row-major, with index y * mapWidth + x.
     */
    public static byte[] tiles;
    /**
     * 256 entries indexed by tile + 127; a non-zero entry is solid, and 2 is a hazard.
     */
    public static byte[] tileFlags = null;
    /**
     * When decodeMap meets this value, it reads the next two bytes as a run count and a tile.
     */
    public static byte rleMarker = (byte) 0x7F;

    public TileMap(byte size) {
        // tileFlags is replaced by a fresh zeroed array, so every tile reads as non-solid until
        // entries are set.
        tileFlags = null;
        tileFlags = new byte[256];
        screenWidth = GameCanvas.getCanvasWidth();
        screenHeight = GameCanvas.getCanvasHeight();
        cameraX = 0;
        cameraY = 0;
        shakeX = 0;
        shakeY = 0;
        sizeIndex = size;
        byte[] widths = {64, 48, 64, 80, 64, 48};
        byte[] heights = {64, 80, 64, 48, 64, 80};
        // size indexes the six-entry tables, so it must be 0 to 5. For example, size 1 gives a map
        // 48 tiles wide and 80 high, 768 by 1280 pixels.
        mapWidth = widths[sizeIndex];
        mapHeight = heights[sizeIndex];
    }

    public static int getTileCount() {
        return mapWidth * mapHeight;
    }

    public static void spawnSparks() {
        int sparkTile;
        // Only stages 0 and 1 (tile -33) and stages 2 and 5 (tile 80) emit sparks; other stages
        // return at once.
        switch (GameCanvas.stage) {
            case 0:
            case 1:
                sparkTile = -33;
                break;
            case 2:
            case 5:
                sparkTile = 80;
                break;
            default:
                return;
        }

        // The visible range is widened by one tile on each side and clamped to the map. A camera
        // at 40 pixels on a 176-pixel screen gives start 40/16 - 1 = 1 and end 216/16 + 1 = 14, so
        // columns 1 to 13.
        int startX = ((cameraX >> 8) / 16) - 1;
        int startY = ((cameraY >> 8) / 16) - 1;
        int endX = ((Math.abs(cameraX >> 8) + screenWidth) / 16) + 1;
        int endY = ((Math.abs(cameraY >> 8) + screenHeight) / 16) + 1;

        if (endX > mapWidth) endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;

        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                byte tile = tiles[(y * mapWidth) + x];
                // A matching tile fires when randomInt(20) returns 0. The effect sits at the tile
                // centre plus jitter from randomInt(10) - 5, converted to fixed point; column 3
                // with jitter 2 gives 58 pixels, which is 14848.
                if (tile == sparkTile && GameCanvas.randomInt(20) == 0) {
                    int jitterX = GameCanvas.randomInt(10) - 5;
                    int jitterY = GameCanvas.randomInt(10) - 5;
                    // When randomInt(5) returns 0, it spawns effect type 5 with variant 11 plus
                    // randomInt(3); otherwise it spawns type 8.
                    if (GameCanvas.randomInt(5) == 0) {
                        byte variant = (byte) (11 + GameCanvas.randomInt(3));
                        EffectSpawner.spawn((byte) 5, ((x * 16) + 8 + jitterX) << 8, ((y * 16) + 8 + jitterY) << 8, 1, 1, variant);
                    } else {
                        EffectSpawner.spawn((byte) 8, ((x * 16) + 8 + jitterX) << 8, ((y * 16) + 8 + jitterY) << 8, 1, 0, (byte) 0);
                    }
                }
            }
        }
    }

    public final void drawTiles(Graphics g) {
        int offsetX = cameraX >> 8;
        int offsetY = cameraY >> 8;

        // Uses the same widened, clamped range as spawnSparks. Positions subtract getViewX and
        // getViewY rather than the raw camera, so shake moves the whole layer.
        int startX = (offsetX / 16) - 1;
        int startY = (offsetY / 16) - 1;
        int endX = ((Math.abs(offsetX) + screenWidth) / 16) + 1;
        int endY = ((Math.abs(offsetY) + screenHeight) / 16) + 1;

        if (endX > mapWidth) endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;
        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;

        int drawX = 0;
        int drawY = 0;

        int vx = getViewX();
        int vy = getViewY();

        try {
            for (int y = startY; y < endY; y++) {
                for (int x = startX; x < endX; x++) {
                    int tileIdx = (y * mapWidth) + x;
                    int spriteIndex = 0;
                    int tile = tiles[tileIdx];

                    // Byte tile v maps to frame v + 127, so tiles -127 to 127 select frames 0 to
                    // 254.
                    spriteIndex = tile + 127;
                    drawX = (x * 16) - vx;
                    drawY = (y * 16) - vy;

                    // Anchor 20 is TOP | LEFT. Any exception, such as a null frame image, ends
                    // both loops and leaves the remaining tiles undrawn for this call.
                    g.drawImage(GameCanvas.frameImages[spriteIndex], drawX, drawY, 20);
                }
            }
        } catch (Exception ex) {
        }
    }

    // camera position is kept in 8-bit fixed point
    public static void updateCamera(boolean snap) {
        // The low three bits of Player.direction index the lead tables, which offset the target
        // per direction.
        byte dir = (byte) (Player.direction & 7);

        // In state 4 with an anchor, the target is 104 pixels up and left of the anchor, and the
        // camera snaps there.
        if (Player.state == 4 && Player.anchored) {
            targetX = Player.anchorX - 104;
            targetY = Player.anchorY - 104;
            snap = true;
        } else {
            // Otherwise the camera follows a point 11 pixels right of and 13 pixels above the
            // player position, minus the direction lead.
            int focusX = Player.x + 11;
            int focusY = Player.y - 13;
            targetX = focusX - ResourceIds.cameraLeadX[dir];
            targetY = focusY - ResourceIds.cameraLeadY[dir];
        }

        int speed = 1;
        // State 3 overrides either target with Player.targetX and Player.targetY, and doubles the
        // step.
        if (Player.state == 3) {
            targetX = Player.targetX;
            targetY = Player.targetY;
            speed = 2;
        }

        if (snap) {
            // Targets are in pixels, so snapping shifts them into fixed point.
            cameraX = targetX << 8;
            cameraY = targetY << 8;
        } else {
            int dist = GameCanvas.distanceSquared(cameraX >> 8, cameraY >> 8, targetX, targetY);
            // computeStep gets friction 3328 when distanceSquared is under 40, and 3840 otherwise.
            int friction = dist < 40 ? 3328 : 3840;

            Physics.computeStep(cameraX, cameraY, targetX << 8, targetY << 8, friction);
            cameraX += Physics.stepX * speed;

            // If a step passes the target pixel, the camera is put on it. Only cameraX >> 8 is
            // compared, so a sub-pixel overshoot inside the target pixel stays.
            if (Physics.stepX > 0) {
                if ((cameraX >> 8) > targetX) cameraX = targetX << 8;
            } else if (Physics.stepX < 0 && (cameraX >> 8) < targetX) {
                cameraX = targetX << 8;
            }

            cameraY += Physics.stepY * speed;

            if (Physics.stepY > 0) {
                if ((cameraY >> 8) > targetY) cameraY = targetY << 8;
            } else if (Physics.stepY < 0 && (cameraY >> 8) < targetY) {
                cameraY = targetY << 8;
            }

            // Shake offsets are refreshed only before shakeUntil and are never reset. getViewX and
            // getViewY ignore them once the clock passes shakeUntil.
            if (GameCanvas.getClock() < GameCanvas.shakeUntil) {
                shakeX = GameCanvas.randomInt(10) - 5;
                shakeY = GameCanvas.randomInt(10) - 5;
            }
        }

        // Clamping also runs after a snap, limiting the camera to 0 through the map size minus the
        // screen size. For example, mapWidth 64 and a 176-pixel screen cap cameraX at 848 pixels,
        // which is 217088 in fixed point.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > ((16 * mapWidth) - screenWidth) << 8) {
            cameraX = ((16 * mapWidth) - screenWidth) << 8;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > ((16 * mapHeight) - screenHeight) << 8) {
            cameraY = ((16 * mapHeight) - screenHeight) << 8;
        }
    }

    /**
     * Returns the pixel camera position, plus the shake offset while the clock is not past
     * shakeUntil.
     */
    public static int getViewX() {
        // Shake still applies at exactly shakeUntil. The shaken view is clamped again so that
        // shaking near an edge does not show outside the map.
        if (GameCanvas.getClock() > GameCanvas.shakeUntil) {
            return cameraX >> 8;
        }
        int vx = (cameraX >> 8) + shakeX;
        if (vx < 0) {
            vx = 0;
        } else if (vx > ((16 * mapWidth) - screenWidth)) {
            vx = ((16 * mapWidth) - screenWidth);
        }
        return vx;
    }

    public static int getViewY() {
        if (GameCanvas.getClock() > GameCanvas.shakeUntil) {
            return cameraY >> 8;
        }

        int vy = (cameraY >> 8) + shakeY;
        if (vy < 0) {
            vy = 0;
        } else if (vy > ((16 * mapHeight) - screenHeight)) {
            vy = ((16 * mapHeight) - screenHeight);
        }
        return vy;
    }

    public static byte getTile(int x, int y) {
        // Coordinates must lie inside the map; getTileSafe handles outside ones.
        int pos = (y * mapWidth) + x;
        return tiles[pos];
    }

    public static byte getTileSafe(int x, int y) {
        int pos = 0;
        // Any coordinate outside the map reads as tile 0, whose flag sits at entry 127.
        if (x > -1 && x < mapWidth && y > -1 && y < mapHeight) {
            pos = (y * mapWidth) + x;
            return tiles[pos];
        }
        return 0;
    }

    public static boolean isSolid(int tileIndex) {
        tileIndex += 127;
        // Any non-zero flag counts as solid, so hazard tiles (flag 2) also block.
        if (tileFlags[tileIndex] == 0) {
            return false;
        }
        return true;
    }

    public static boolean isHazard(int tileIndex) {
        tileIndex += 127;
        if (tileFlags[tileIndex] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Scans horizontally across row startY/16, from the tile holding startX through startX +
     * width. The row is left in entity.tileRow for the caller. A tile outside the map ends the
     * scan as not blocked.
     */
    private int checkColumnCollision(Physics entity, int startX, int startY, int width) {
        // offset moves startX down to its tile's left edge, so the loop tests each 16-pixel column
        // the span touches. For example, startX 37 and width 12 test columns 2 and 3, then stop
        // because 64 is beyond 49.
        int offset = startX % 16;
        int endX = startX + width;
        startX = startX - offset;
        entity.tileRow = startY / 16;
        int x = startX / 16;

        while (startX <= endX) {
            if (x < 0 || x > mapWidth - 1 || entity.tileRow < 0 || entity.tileRow > mapHeight - 1) {
                return 0;
            }
            int tile = getTile(x, entity.tileRow);
            if (isSolid(tile)) {
                return 1;
            }
            x++;
            startX += 16;
        }

        return 0;
    }

    /**
     * Scans vertically down column startX/16, from the tile holding startY through startY +
     * height. The column is left in entity.tileCol.
     */
    private int checkRowCollision(Physics entity, int startX, int startY, int height) {
        // Same alignment as the horizontal scan, stepping down one 16-pixel row per pass until the
        // span's bottom at startY + height.
        int offset = startY % 16;
        int endY = startY + height;
        startY = startY - offset;
        entity.tileCol = startX / 16;
        int y = startY / 16;

        while (startY <= endY) {
            if (entity.tileCol < 0 || entity.tileCol > mapWidth - 1 || y < 0 || y > mapHeight - 1) {
                return 0;
            }
            int tile = getTile(entity.tileCol, y);
            if (isSolid(tile)) {
                return 1;
            }
            y++;
            startY += 16;
        }

        return 0;
    }

    /**
     * boxWidth and boxHeight give the size of the box, while the motion comes from obj.velX and
     * obj.velY. X moves first, so the Y probe uses the updated posX.
     */
    public final void moveEntity(Physics obj, int boxWidth, int boxHeight) {
        if (obj.velX > 0) {
            // The probe column is the right edge after the move, posX + velX + boxWidth, covering
            // boxHeight pixels down from posY.
            switch (checkRowCollision(obj, obj.posX + obj.velX + boxWidth, obj.posY, boxHeight)) {
                case 1:
                    // Places the right edge one pixel left of the blocking tile. For example,
                    // tileCol 10 and boxWidth 12 give posX 147, with the edge at 159.
                    obj.posX = (obj.tileCol * 16) - boxWidth - 1;
                    obj.velX = 0;
                    break;
                default:
                    obj.posX += obj.velX;
                    break;
            }
        } else if (obj.velX < 0) {
            switch (checkRowCollision(obj, obj.posX + obj.velX, obj.posY, boxHeight)) {
                case 1:
                    // Moving left, the left edge lands flush on the right side of the blocking
                    // tile; tileCol 4 gives posX 80.
                    obj.posX = (obj.tileCol + 1) * 16;
                    obj.velX = 0;
                    break;
                default:
                    obj.posX += obj.velX;
                    break;
            }
        }

        if (obj.velY < 0) {
            switch (checkColumnCollision(obj, obj.posX, obj.posY + obj.velY, boxWidth)) {
                case 1:
                    // Moving up, the top lands on the bottom of the blocking row; tileRow 3 gives
                    // posY 64.
                    obj.posY = (obj.tileRow + 1) * 16;
                    obj.velY = 0;
                    return;
                default:
                    obj.posY += obj.velY;
                    return;
            }
        } else if (obj.velY > 0) {
            switch (checkColumnCollision(obj, obj.posX, obj.posY + obj.velY + boxHeight, boxWidth)) {
                case 1:
                    // Moving down, the bottom sits one pixel above the blocking row, and velY is
                    // set to 1 rather than 0, so the next call probes downward again.
                    obj.posY = (obj.tileRow * 16) - boxHeight - 1;
                    obj.velY = 1;
                    return;
                default:
                    obj.posY += obj.velY;
                    return;
            }
        }
    }

    public static void paintSmallTile(int col, int row) {
        int idx = 0;
        byte[] src = null;
        // Stamps one row of two tiles at (col, row). Stages 2 and 5 use the B table, 3 and 4 the C
        // table, and all others the A table. Like every stamp routine here, the block must fit
        // inside the map.
        switch (GameCanvas.stage) {
            case 2:
            case 5:
                src = ResourceIds.smallTilesB;
                break;
            case 3:
            case 4:
                src = ResourceIds.smallTilesC;
                break;
            default:
                src = ResourceIds.smallTilesA;
                break;
        }
        for (int r = 0; r < 1; r++) {
            for (int c = 0; c < 2; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = src[idx++];
            }
        }
    }

    public static void paintTallTile(int col, int row) {
        // Writes 118 at (col, row - 1) and 119 at (col, row), so row must be at least 1.
        int val = 118;
        row--;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 1; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = (byte) val;
                val++;
            }
        }
    }

    public static void paintNarrowTile(int col, int row) {
        int idx = 0;
        byte[] src = null;
        switch (GameCanvas.stage) {
            case 2:
            case 5:
                src = ResourceIds.narrowTilesB;
                break;
            case 3:
            case 4:
                src = ResourceIds.narrowTilesC;
                break;
            default:
                src = ResourceIds.narrowTilesA;
                break;
        }
        // Two tiles stacked at rows row and row + 1 in column col, from the stage's narrow table.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 1; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = src[idx++];
            }
        }
    }

    public static void paintLargeTile(int col, int row) {
        int idx = 0;
        byte[] src = null;
        switch (GameCanvas.stage) {
            case 2:
            case 5:
                src = ResourceIds.largeTilesB;
                break;
            case 3:
            case 4:
                src = ResourceIds.largeTilesC;
                break;
            default:
                src = ResourceIds.largeTilesA;
                break;
        }
        // A block three wide and four high. The table is read row by row, so its entries 0 to 2
        // form the top row.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 3; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = src[idx++];
            }
        }
    }

    public static void paintSquareTile(int col, int row) {
        int idx = 0;
        byte[] src = null;
        switch (GameCanvas.stage) {
            case 2:
            case 5:
                src = ResourceIds.squareTilesB;
                break;
            case 3:
            case 4:
                src = ResourceIds.squareTilesC;
                break;
            default:
                src = ResourceIds.squareTilesA;
                break;
        }
        // A two by two block, read row by row from the stage's square table.
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 2; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = src[idx++];
            }
        }
    }

    public static void fillRegion(int col, int row, int w, int h) {
        int idx = 0;
        byte[] src = null;
        // The wide table is used when w exceeds 6; either table needs at least w * h entries.
        // Columns past the end of a map row land in the next row.
        src = w > 6 ? ResourceIds.wideRegionTiles : ResourceIds.regionTiles;
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                tiles[((row + r) * mapWidth) + (col + c)] = src[idx++];
            }
        }
    }

    public static void fillEdge(int col, int row, int len, int mode) {
        // Mode 0 repeats the three columnEdgeTiles values across len rows, a band three wide. Mode
        // 1 fills three rows of len tiles, row r with rowEdgeTiles[r]. Any other mode writes
        // nothing.
        switch (mode) {
            case 0:
                for (int r = 0; r < len; r++) {
                    for (int c = 0; c < 3; c++) {
                        int val = ResourceIds.columnEdgeTiles[c];
                        tiles[((row + r) * mapWidth) + (col + c)] = (byte) val;
                    }
                }
                break;
            case 1:
                for (int r = 0; r < 3; r++) {
                    int val = ResourceIds.rowEdgeTiles[r];
                    for (int c = 0; c < len; c++) {
                        tiles[((row + r) * mapWidth) + (col + c)] = (byte) val;
                    }
                }
                break;
        }
    }

    // run-length encoded: marker, count, value; -128 ends the data
    public static int decodeMap(byte[] src) {
        int count = 0;
        byte marker = rleMarker;
        int srcPos = 0;
        int dstPos = 0;
        int rleStart = 0;
        int rleCount = 0;

        // A fresh array drops any earlier map. For example, 127, 5, 3, 9, -128 writes five 3s and
        // then a 9, and returns 6.
        tiles = null;
        tiles = new byte[mapHeight * mapWidth];
        byte[] dst = tiles;
        byte val = 0;

        while (val != -128) {
            // The check runs before each read, so data that fills the whole map returns 0 here
            // before its -128 is read.
            if (count >= tiles.length) {
                return 0;
            }
            val = src[srcPos++];
            if (val == marker) {
                // Count and value are signed bytes, so one run writes at most 127 tiles. A literal
                // 127 has to be coded as a run, such as 127, 1, 127.
                rleCount = src[srcPos++];
                val = src[srcPos++];
                for (rleStart = 0; rleStart < rleCount; rleStart++) {
                    dst[dstPos++] = val;
                    count++;
                }
            } else if (val != -128) {
                dst[dstPos++] = val;
                count++;
            }
        }

        return count;
    }

    public static void extractTileImages(Image base) {
        int idx = 0;
        try {
            // Cuts the sheet into 16-pixel cells row by row, up to 8 rows of 32, into
            // frameImages[row * 32 + col]; each frame must be a mutable image for getGraphics.
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 32; col++) {
                    if ((col * 16) + 16 <= base.getWidth() && (row * 16) + 16 <= base.getHeight()) {
                        Graphics g = GameCanvas.frameImages[idx++].getGraphics();
                        // Drawing the sheet at the cell's negative offset puts that cell at the
                        // frame's origin, and the frame's own bounds clip the rest.
                        g.drawImage(base, -(col * 16), -(row * 16), 20);
                    } else {
                        // The first cell past the sheet's right or bottom edge prints a warning
                        // and ends extraction, keeping the frames filled so far. A 512 by 64 sheet
                        // fills frames 0 to 127.
                        System.out.println("Warning: attempting extract using (" + col + "," + row + "," + 16 + "," + 16 + ") when image is " + "(" + base.getWidth() + "," + base.getHeight() + ")");
                        return;
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
