import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font cut from one image strip. Glyph i is character 32 + i, and the glyphs sit left to
 * right in the strip with the widths given to setGlyphs. A splash image is loaded the same way and
 * shown with setScale and draw.
 */
public final class SpriteFont {

    private final Image image;
    private byte[] widths;
    /** X of each glyph in the strip. */
    private int[] offsets;
    private int height;
    private int cellWidth;
    private int cellHeight;

    /** Loads "/" + file. */
    public SpriteFont(String file) throws IOException {
        image = Image.createImage(new StringBuffer().append("/").append(file).toString());
        cellWidth = image.getWidth();
        cellHeight = image.getHeight();
    }

    public void setGlyphs(byte[] glyphWidths, int glyphHeight) {
        widths = glyphWidths;
        height = glyphHeight;
        offsets = new int[widths.length];
        int x = 0;
        for (int i = 0; i < widths.length; i++) {
            offsets[i] = x;
            x += widths[i];
        }
    }

    /** Cuts the image into columns by rows cells; draw shows the first. 1, 1 is the whole image. */
    public void setScale(int columns, int rows) {
        cellWidth = image.getWidth() / columns;
        cellHeight = image.getHeight() / rows;
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(x, y, cellWidth, cellHeight);
        g.drawImage(image, x, y, 20);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /** Width of glyph index i; characters outside 32-126 count as a space. */
    public int charWidth(int i) {
        if (i < 0 || i >= widths.length) {
            i = 0;
        }
        return widths[i];
    }

    public int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i) - 32);
        }
        return width;
    }

    /** Draws each glyph through a clip of its own width, then restores the full-screen clip. */
    public void drawText(Graphics g, String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            int glyph = text.charAt(i) - 32;
            if (glyph < 0 || glyph >= widths.length) {
                glyph = 0;
            }
            g.setClip(x, y, widths[glyph], height);
            g.drawImage(image, x - offsets[glyph], y, 20);
            x += widths[glyph];
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
