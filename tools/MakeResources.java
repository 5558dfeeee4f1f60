import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the resource files the game reads into src/main/resources, in the formats that Dev,
 * Snd and G read. Run from the repository root: java tools/MakeResources.java
 *
 * The art is blank placeholder: plain images, silent sound clips, empty figures, actions and
 * textures. Texts, fonts, frame tables and the digit images are made to work.
 */
public class MakeResources {
    static final String OUT = "src/main/resources/";

    // Glyph i of both fonts is GLYPHS.charAt(i); digits must be glyphs 0 to 9 (Dev.copyNumber).
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,-!?':+()</";
    static final char PICTURE = '#'; // Menus.wrapText's picture marker, -5

    static final int NAME_COLUMNS = 8, NAME_ROWS = 6;
    // The name-entry grid; the last character erases.
    static final String NAME_GRID = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,-!?':+() <";

    // In the order of D's T_ ids; text 22 (the grid's size) is written as two numbers.
    static final String[] TEXTS = {
        "", "Tower", "Continue", "New game", "Hiscores", "Settings", "Help", "About", "Exit",
        "Skill", "Sound", "Vibration", "On", "Off", "Easy", "Normal", "Hard", "Select", "Menu",
        "Tower\nStones fall in threes, lines of three explode.\n\nVersion 1.0",
        "Player",
        "Three stones fall down the column in front of you. Three or more matching stones in a"
            + " row around the tower, in a column or on a diagonal explode and score 10 points"
            + " each, times the chain step. The shining stone matches every stone, the grey stone"
            + " none. The hammer eats its column. The number at the top right counts the"
            + " explosions still needed for the next level. Each level gives a bomb. Level 22"
            + " wins, and a column that reaches the top ends the game.\n\n"
            + "Left/Right: turn the tower\nUp/Down: turn the stones\nFire: drop, skip\n"
            + "1: bomb (Fire stops it)\nSoft key 1: pause\nSoft key 2: menu" + PICTURE + "\n",
        null, NAME_GRID, "Erase", "OK", "Enter your name", "Next figure", "Hide", "Show", "Demo",
        "Yes", "No", "Exit the game?", "Game over", "You win!", "Level ", "Level complete", "+",
        "x",
    };

    public static void main(String[] args) throws IOException {
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(d);
        writeFont(dos, new Font("SansSerif", Font.BOLD, 13), Color.WHITE, new Color(0x4E220E));
        writeFont(dos, new Font("SansSerif", Font.BOLD, 16), Color.BLACK, Color.WHITE);
        writeTexts(dos);
        writeFrames(dos);
        save("d", d);

        writeImage(0, blank(240, 320, 0x000000));
        writeImage(1, blank(240, 320, 0x2A1206));
        writeImage(2, tool());
        writeImage(4, blank(480, 121, 0xD8C8A0));
        writeImage(5, blank(42, 40, 0xA08858));
        writeImage(6, blank(480, 99, 0xB8A070));
        writeImage(7, blank(67, 28, 0xCB7D34));
        writeImage(8, digits(110, 16, new int[][] {
            {0, 0, 11}, {11, 0, 11}, {22, 0, 11}, {33, 0, 11}, {44, 0, 11},
            {55, 0, 11}, {66, 0, 11}, {77, 0, 11}, {88, 0, 11}, {99, 0, 11}}, 16, -1));
        writeImage(10, blank(60, 40, 0x4E220E));
        writeImage(11, blank(64, 20, 0xF0F0F0));
        writeImage(12, blank(48, 16, 0xF0F0F0));
        writeImage(13, blank(28, 28, 0x303030));
        // Dev.BOMB_NUMBERS: the digits' x, y and width; on the sky's colour, so the plate Dev
        // draws under the first digit does not show.
        writeImage(14, digits(128, 28, new int[][] {
            {1, 0, 7}, {17, 0, 10}, {0, 14, 9}, {16, 15, 10}, {33, 14, 10},
            {50, 14, 10}, {67, 14, 9}, {83, 14, 10}, {99, 14, 10}, {116, 14, 10}}, 13, 0x7B6434));
        writeImage(15, blank(128, 32, 0x4E220E));
        writeImage(16, blank(54, 16, 0xB2101E));
        writeImage(17, blank(25, 22, 0xCB7D34));

        // Snd.load: five clips; an AMR header with no frames is silence.
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            entry(sound, "#!AMR\n".getBytes("US-ASCII"));
        }
        save("sound", sound);
        save("stones", empties(8));   // G.loadTexture: eight textures
        save("model1", empties(2));   // arena figure, arena texture
        save("model2", empties(4));   // column figure, falling figure, down and up actions
        save("model3", empties(8));   // ball figure and action; wave; flame figure, action, texture; hammer figure and action
    }

    // ---- fonts and texts (Dev.loadFont, Dev.loadTexts) ----

    static void writeFont(DataOutputStream dos, Font font, Color ink, Color outline) throws IOException {
        FontMetrics fm = metrics(font);
        int n = GLYPHS.length(), h = fm.getHeight() + 2;
        byte[] x = new byte[n], y = new byte[n], w = new byte[n];
        int px = 0, py = 0;
        for (int i = 0; i < n; i++) {
            int cw = fm.charWidth(GLYPHS.charAt(i)) + 2;
            // x is read as a signed byte, so every glyph starts left of 128
            if (px + cw > 128) {
                px = 0;
                py += h;
            }
            x[i] = (byte) px;
            y[i] = (byte) py;
            w[i] = (byte) cw;
            px += cw;
        }
        BufferedImage img = new BufferedImage(128, py + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img, font);
        for (int i = 0; i < n; i++) {
            outlined(g, String.valueOf(GLYPHS.charAt(i)), x[i] + 1, y[i] + 1 + fm.getAscent(), ink, outline);
        }
        dos.writeByte(n);
        dos.write(x);
        dos.write(y);
        dos.write(w);
        dos.writeByte(h);
        dos.writeByte(fm.charWidth(' '));
        dos.writeByte(2); // inter-char 1 - 2: the glyphs' outlines overlap
        png(dos, img);
    }

    static void writeTexts(DataOutputStream dos) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        dos.writeShort(TEXTS.length + 1);
        for (int t = 0; t < TEXTS.length; t++) {
            dos.writeShort(bytes.size());
            if (TEXTS[t] == null) {
                bytes.write(NAME_COLUMNS);
                bytes.write(NAME_ROWS);
                continue;
            }
            for (char c : TEXTS[t].toCharArray()) {
                bytes.write(c == ' ' ? -1 : c == '\n' ? -2 : c == PICTURE ? -5 : glyph(c));
            }
        }
        dos.writeShort(bytes.size());
        dos.writeShort(bytes.size());
        bytes.writeTo(dos);
    }

    static int glyph(char c) {
        int i = GLYPHS.indexOf(c);
        if (i < 0) {
            throw new IllegalArgumentException("no glyph for '" + c + "'");
        }
        return i;
    }

    // ---- frames over image 2 (Dev.loadFrames, Dev.drawFrame) ----

    // Pieces of image 2: x, y, w, h. 0 corner, 1 wait box, 2 scroll arrow, 3 side arrow,
    // 4 side arrow pressed, 5 help illustration.
    static final int[][] SUBIMAGES = {
        {0, 0, 6, 6}, {0, 8, 24, 24}, {8, 0, 5, 5}, {24, 8, 10, 16}, {40, 8, 10, 16}, {24, 24, 40, 40},
    };
    // D.FR_*: one piece each, at an offset from the point drawFrame is given.
    static final int[][] FRAMES = {
        {0, 0, 0}, {0, -6, 0}, {0, 0, -6}, {0, -6, -6}, {1, -12, -12}, {2, 0, -6}, {2, 0, 1},
        {4, -5, -8}, {3, -5, -8}, {4, -5, -8}, {3, -5, -8}, {5, 0, 0},
    };

    static void writeFrames(DataOutputStream dos) throws IOException {
        dos.writeShort(SUBIMAGES.length);
        for (int[] s : SUBIMAGES) {
            dos.writeByte(2);
        }
        for (int k = 0; k < 4; k++) {
            for (int[] s : SUBIMAGES) {
                dos.writeByte(s[k]);
            }
        }
        for (int[] s : SUBIMAGES) {
            dos.writeShort(0);
        }
        dos.writeShort(FRAMES.length);
        for (int f = 0; f < FRAMES.length; f++) {
            dos.writeShort(2 * f);
        }
        // each frame is its piece, then the -1 that ends it
        dos.writeShort(2 * FRAMES.length);
        for (int[] f : FRAMES) {
            dos.writeShort(f[0]);
            dos.writeShort(-1);
        }
        for (int k = 1; k < 3; k++) {
            for (int[] f : FRAMES) {
                dos.writeByte(f[k]);
                dos.writeByte(0);
            }
        }
    }

    // ---- images ----

    static BufferedImage blank(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return img;
    }

    static BufferedImage tool() {
        BufferedImage img = blank(64, 64, 0x4E220E);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xCB7D34));
        g.fillRect(40, 8, 10, 16);
        return img;
    }

    // Digit d drawn in cell {x, y, w} of the given height; background -1 is transparent.
    static BufferedImage digits(int w, int h, int[][] cells, int cellHeight, int background) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Font font = new Font("SansSerif", Font.BOLD, cellHeight - 2);
        Graphics2D g = graphics(img, font);
        if (background != -1) {
            g.setColor(new Color(background));
            g.fillRect(0, 0, w, h);
        }
        FontMetrics fm = g.getFontMetrics();
        for (int d = 0; d < 10; d++) {
            int[] c = cells[d];
            String s = String.valueOf(d);
            int x = c[0] + (c[2] - fm.stringWidth(s)) / 2;
            int y = c[1] + (cellHeight + fm.getAscent() - fm.getDescent()) / 2;
            g.setClip(c[0], c[1], c[2], cellHeight);
            outlined(g, s, x, y, Color.WHITE, Color.BLACK);
        }
        return img;
    }

    static FontMetrics metrics(Font font) {
        return graphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), font).getFontMetrics();
    }

    static Graphics2D graphics(BufferedImage img, Font font) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setStroke(new BasicStroke(1));
        g.setFont(font);
        return g;
    }

    static void outlined(Graphics2D g, String s, int x, int y, Color ink, Color outline) {
        g.setColor(outline);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                g.drawString(s, x + dx, y + dy);
            }
        }
        g.setColor(ink);
        g.drawString(s, x, y);
    }

    static void writeImage(int id, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png(new DataOutputStream(out), img);
        save(String.valueOf(id), out);
    }

    /**
     * A PNG cut into the chunks Dev.loadImage rebuilds it from: IHDR, PLTE, tRNS and IDAT, each
     * a short length (-1 when absent), its data and CRC. Truecolour with alpha: no PLTE or tRNS.
     */
    static void png(DataOutputStream dos, BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(idat);
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                int argb = img.getRGB(x, y);
                z.write(argb >> 16);
                z.write(argb >> 8);
                z.write(argb);
                z.write(argb >>> 24);
            }
        }
        z.finish();
        if (idat.size() >= 32768) {
            throw new IllegalStateException("IDAT over 32 KB");
        }
        chunk(dos, "IHDR", ihdr.toByteArray());
        dos.writeShort(-1);
        dos.writeShort(-1);
        chunk(dos, "IDAT", idat.toByteArray());
    }

    static void chunk(DataOutputStream dos, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        dos.writeShort(data.length);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }

    // ---- length-prefixed entries (Snd.load, G.loadTexture, G.loadGameRes) ----

    static ByteArrayOutputStream empties(int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            entry(out, new byte[0]);
        }
        return out;
    }

    static void entry(ByteArrayOutputStream out, byte[] data) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(data.length);
        dos.write(data);
    }

    static void save(String name, ByteArrayOutputStream data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            data.writeTo(f);
        }
    }
}
