/*
 * Exercises GraphicsUtil's text, checksum, image and font helpers through their static methods,
 * using images built in memory and bundled resources. Each test reads back a result: a string, a
 * CRC value, pixel colours from getRGB, or bitmap font sizes. loadFont and setBitmapFont set
 * shared state that the size and drawing calls use, so the drawing test loads the font itself and
 * does not depend on test order.
 */
import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GraphicsUtilTest {
    @BeforeClass
    public static void canvas() {
        Rules.canvas();
    }

    @Test
    public void readLineSkipsBlankLinesAndCarriageReturns() {
        StringBuffer line = new StringBuffer();
        String text = "a\r\n\n\nbc\n";
        // readLine fills the buffer with one line and returns where the next read starts; the \r
        // before the \n is not kept.
        int next = GraphicsUtil.readLine(line, text, 0);
        assertEquals("a", line.toString());
        // The two empty lines in between are skipped, so the second read yields bc.
        next = GraphicsUtil.readLine(line, text, next);
        assertEquals("bc", line.toString());
        // At the end of the text the buffer comes back empty and the return value is the text
        // length.
        assertEquals(text.length(), GraphicsUtil.readLine(line, text, next));
        assertEquals("", line.toString());
    }

    @Test
    public void decodeUtfDropsTheThreeByteMarkAndRefusesBrokenText() throws Exception {
        // The UTF-8 bytes begin with the three mark bytes EF BB BF.
        byte[] data = "\uFEFFgrün".getBytes("UTF-8");
        // The expected text has one space where the three mark bytes were.
        assertEquals(" grün", GraphicsUtil.decodeUtf(data));
        // 0xC3 is a lead byte with no continuation byte after it, so decoding gives null.
        assertNull(GraphicsUtil.decodeUtf(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, (byte) 0xC3}));
    }

    @Test
    public void crc32IsThePngChecksum() throws Exception {
        byte[] data = "xx123456789".getBytes("US-ASCII");
        CRC32 expected = new CRC32();
        // Offset 2 and length 9 cover just the nine digits, so both sums skip the xx prefix.
        expected.update(data, 2, 9);
        assertEquals(expected.getValue(), GraphicsUtil.crc32(data, 2, 9));
        // 0xCBF43926 is the CRC-32 check value for the ASCII digits 1 to 9.
        assertEquals(0xCBF43926L, GraphicsUtil.crc32(data, 2, 9));
    }

    @Test
    public void recolorPngReplacesPaletteEntriesAndKeepsTheChunkValid() {
        byte[] png = GraphicsUtil.readResource("/big_tree_crown.png");
        // The pixel at (5,5) is expected to read 223, 112, 30, which is the second triple of the
        // array.
        Image image = GraphicsUtil.recolorPng(png, new short[] {94, 155, 173, 223, 112, 30, 1, 2, 3});
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        assertEquals(0xDF701E, rgb[0] & 0xFFFFFF);
        // ISO-8859-1 maps each byte to one char, so the string index of the chunk type equals its
        // byte offset.
        int plte = new String(png, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("PLTE");
        // Only the low two bytes of the big-endian length are read; that is enough for any
        // palette, which holds at most 768 bytes.
        int length = (png[plte - 2] & 0xFF) << 8 | png[plte - 1] & 0xFF;
        CRC32 crc = new CRC32();
        // A PNG chunk CRC covers the four type bytes and the data, but not the length field.
        crc.update(png, plte, length + 4);
        // Masking the top byte with 0xFFL builds the value as a long, so a byte of 0x80 or more
        // does not sign-extend into a negative number.
        long stored = (png[plte + 4 + length] & 0xFFL) << 24 | (png[plte + 5 + length] & 0xFF) << 16
                | (png[plte + 6 + length] & 0xFF) << 8 | png[plte + 7 + length] & 0xFF;
        assertEquals(crc.getValue(), stored);
    }

    @Test
    public void loadFontReadsTheGlyphTableAndFailsWithoutIt() {
        // A missing image gives -1 and a present one 0.
        assertEquals(-1, GraphicsUtil.loadFont("/missing.png"));
        assertEquals(0, GraphicsUtil.loadFont("/font.png"));
        GraphicsUtil.setBitmapFont(true);
        // font.dat: glyph height 14, padding 0/1/1/1, default width 4; "8:A"
        assertEquals(16, GraphicsUtil.getFontHeight(null));
        // A glyph listed in the table gets its table width 8 plus 1; the space is not listed, so
        // it takes the default width with nothing added, even with a null Graphics.
        assertEquals(8 + 1, GraphicsUtil.charWidth(null, 'A'));
        assertEquals(4, GraphicsUtil.charWidth(null, ' '));
        // A string's width is the sum of its character widths, 9 + 9 + 4.
        assertEquals(9 + 9 + 4, GraphicsUtil.stringWidth(null, "AA "));
    }

    /**
     * Returns the x of the first non-black pixel in the topmost row that has one (not the leftmost
     * column overall), or -1 for an all-black image; the callers compare only shifts of the same
     * text, which this still shows.
     */
    private static int leftmost(Image image) {
        int[] rgb = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
            for (int x = 0; x < rgb.length; x++) {
                if ((rgb[x] & 0xFFFFFF) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    private static int drawn(String text, int x, int anchor) {
        // Uses a black strip as wide as the canvas and draws the text at y 5, so each anchor's
        // horizontal shift shows in the x returned.
        Image image = Image.createImage(Rules.canvas().getWidth(), 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), 40);
        GraphicsUtil.drawString(g, text, x, 5, anchor);
        return leftmost(image);
    }

    @Test
    public void drawStringCentresOnTheScreenOrOnTheGivenX() {
        // Width and drawing depend on the loaded bitmap font, so the font is set up here rather
        // than relying on the earlier test.
        GraphicsUtil.loadFont("/font.png");
        GraphicsUtil.setBitmapFont(true);
        int width = GraphicsUtil.stringWidth(null, "WW");
        int plain = drawn("WW", 50, 0);
        // Anchor 0x05 centres the text on x 50, moving it left by half its width.
        assertEquals(plain - width / 2, drawn("WW", 50, 0x05));
        // Anchor 0x01 ignores x and centres on the canvas: on a canvas 240 wide the text's left
        // edge moves from 50 to 120 - width / 2.
        assertEquals(plain - 50 + Rules.canvas().getWidth() / 2 - width / 2, drawn("WW", 50, 0x01));
        // Anchor 0x80 leaves the text where anchor 0 puts it.
        assertEquals(plain, drawn("WW", 50, 0x80));
    }
}
