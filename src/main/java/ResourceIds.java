/**
 * Names of the image resources, font glyph widths, screen layouts, cutscene scripts, the offsets
 * of each stage's chunks in M_NE.spg, the camera lead and TileMap's stamp tables.
 */
public interface ResourceIds {

    /** Cutscene pictures, indexed by the first value of a script entry. */
    String[] SPRITE_IMAGES = { "cs_intro", "cs_ending" };

    /**
     * 1 arrows and hit icon, 5 popup strip and 9 HUD sheet are drawn by GameCanvas. The gameplay
     * draws 0 hostiles and 2 pickups (Physics), 3 shots, 4 blasts, 6 embers and 7 sparks
     * (EffectSpawner) and 8 the fallen player (Player).
     */
    String[] HUD_IMAGES = { "hostiles", "hud_icons", "pickups", "shots", "blasts", "popups", "embers", "sparks",
            "player_down", "hud" };

    /** Widths of the glyphs for characters 32-126, in strip order. */
    byte[] BIG_FONT_GLYPHS = {
            5, 4, 10, 10, 10, 10, 10, 4, 10, 10, 10, 10, 4, 10, 4, 10, 10, 4, 10, 10, 10, 10,
            10, 10, 10, 10, 4, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 4, 10, 10,
            10, 12, 10, 10, 10, 10, 10, 10, 10, 10, 10, 12, 10, 10, 10, 10, 10, 10, 10, 10, 4,
            10, 10, 10, 10, 10, 10, 10, 10, 4, 10, 10, 4, 10, 10, 10, 10, 10, 10, 10, 10, 10,
            10, 10, 10, 10, 10, 10, 4, 10, 10
    };
    byte[] SMALL_FONT_GLYPHS = {
            3, 3, 5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 3, 5, 3, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6,
            5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 3, 5, 5, 5, 5, 5, 5, 5,
            5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5
    };
    byte[] CHIP_FONT_GLYPHS = SMALL_FONT_GLYPHS;

    /** Ability menu cells, relative to the menu image: up, left, right, down. */
    int[] ABILITY_HIGHLIGHT_X = { 44, 0, 88, 44 };
    int[] ABILITY_HIGHLIGHT_Y = { 0, 45, 45, 100 };
    int[] ABILITY_HIGHLIGHT_W = { 80, 80, 80, 80 };
    int[] ABILITY_HIGHLIGHT_H = { 40, 50, 50, 40 };

    /** Screen X of each cell's label, per language. */
    int[][] ABILITY_LABEL_X = { { 70, 26, 112, 70 }, { 68, 24, 110, 68 }, { 68, 24, 110, 68 }, { 68, 24, 110, 68 },
            { 68, 24, 110, 68 } };
    /** Label Y of each cell, below the menu's top. */
    int[] ABILITY_LABEL_Y = { 12, 62, 62, 114 };

    /**
     * Scripts of entries { sprite, x, y, start, end, width, height } or { 99, x, y, start, end,
     * width, height, text }, ended by -1.
     */
    short[] INTRO_CUTSCENE = { 0, 24, 20, 0, -1, 160, 100, 99, 14, 130, 2, -1, 180, 44, 58, -1 };
    short[] ENDING_CUTSCENE = { 1, 24, 20, 0, -1, 160, 100, 99, 14, 130, 2, -1, 180, 44, 59, -1 };

    /** File offsets of each stage's map, tile flag and object chunks in M_NE.spg. */
    int[] MAP_OFFSETS = { 4, 1456, 2851, 4305, 5536, 6888 };
    int[] WORLD_OFFSETS = { 1102, 2488, 3933, 5155, 6498, 7978 };
    int[] OBJECT_OFFSETS = { 1362, 2748, 4193, 5415, 6758, 8238 };

    /**
     * Where the player's focus sits on screen for each direction (0 up, then clockwise to 7
     * up-left): the middle of the 208-pixel screen, moved 24 pixels against the facing so that the
     * view looks ahead.
     */
    int[] cameraLeadX = { 104, 80, 80, 80, 104, 128, 128, 128 };
    int[] cameraLeadY = { 128, 128, 104, 80, 80, 80, 104, 128 };

    /** Stamps for TileMap's paint helpers: A for stages 0-1, B for 2 and 5, C for 3-4. */
    byte[] smallTilesA = { 2, 2 };
    byte[] smallTilesB = { 2, 2 };
    byte[] smallTilesC = { 1, 2 };
    byte[] narrowTilesA = { 2, 2 };
    byte[] narrowTilesB = { 2, 2 };
    byte[] narrowTilesC = { 1, 2 };
    byte[] squareTilesA = { 2, 2, 2, 2 };
    byte[] squareTilesB = { 2, 2, 2, 2 };
    byte[] squareTilesC = { 1, 2, 2, 1 };
    byte[] largeTilesA = { 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1 };
    byte[] largeTilesB = { 1, 1, 1, 1, 2, 1, 1, 2, 1, 1, 1, 1 };
    byte[] largeTilesC = { 1, 2, 1, 2, 2, 2, 2, 2, 2, 1, 2, 1 };
    /** A walled 6 x 6 room, and for widths over 6 an 8 x 4 one. */
    byte[] regionTiles = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1,
            1, 1, 1, 1, 1, 1 };
    byte[] wideRegionTiles = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1,
            1, 1, 1 };
    byte[] columnEdgeTiles = { 1, 0, 1 };
    byte[] rowEdgeTiles = { 1, 0, 1 };
}
