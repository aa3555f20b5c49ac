/*
 * Lays out markup with the bitmap font and checks the segments, the wrapping and the scrolling.
 * Each area is exactly as wide as a sample string and a whole number of font lines high, so
 * results are exact.
 */
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextLayoutTest {
    @BeforeClass
    public static void font() {
        Rules.canvas();
        GraphicsUtil.loadFont("/font.png");
        // The bitmap font is loaded once and turned on, so every width and height below is
        // measured in it.
        GraphicsUtil.setBitmapFont(true);
    }

    private static List<String> lines(TextLayout layout) throws Exception {
        List<String> out = new ArrayList<String>();
        // Each segment becomes "line:text:style", where the style is only the low three bits of
        // flags.
        for (Object segment : layout.lines) {
            out.add(Rules.get(segment.getClass(), segment, "line") + ":" + Rules.get(segment.getClass(), segment, "text")
                    + ":" + ((Integer) Rules.get(segment.getClass(), segment, "flags") & 7));
        }
        return out;
    }

    private static TextLayout laidOut(String markup, String fits, int lines) {
        TextLayout layout = new TextLayout();
        layout.parseMarkup(markup);
        // The area is as wide as the fits text and holds exactly lines font heights.
        layout.layout(0, 0, GraphicsUtil.stringWidth(null, fits), lines * GraphicsUtil.getFontHeight(null), 0);
        return layout;
    }

    @Test
    public void markupTogglesStylesKeepsUnknownPairsAndANewlineStartsALine() throws Exception {
        TextLayout layout = laidOut("a %bbold%b %ic%i\n%%d%x 5%", "a bold c and more", 5);
        assertEquals(java.util.Arrays.asList("0:a :0", "0:bold:1", "0: :0", "0:c:2", "1:%d%x 5%:0"), lines(layout));
        assertEquals(2, layout.lineCount);
    }

    @Test
    public void wrapsAtTheLastSpaceDroppingItAndCutsAWordLongerThanTheLine() throws Exception {
        // "aaa bbb ccc" in the width of "aaa bbb" breaks at the last space that fits, and that
        // space is dropped.
        assertEquals(java.util.Arrays.asList("0:aaa bbb:0", "1:ccc:0"), lines(laidOut("aaa bbb ccc", "aaa bbb", 5)));
        // With no space, the word is cut every three characters: abc, def, gh.
        assertEquals(java.util.Arrays.asList("0:abc:0", "1:def:0", "2:gh:0"), lines(laidOut("abcdefgh", "abc", 5)));
    }

    @Test
    public void scrollingStaysBetweenTheTopAndTheLastPage() {
        TextLayout layout = laidOut("1\n2\n3\n4\n5\n6\n7\n8\n9\n10", "10", 4);
        assertEquals(10, layout.lineCount);
        assertEquals(4, layout.visibleLines);
        layout.scroll(3);
        assertEquals(3, layout.getScrollOffset());
        // A page is four lines: 3 + 4 = 7 would pass the last page's start at 10 - 4 = 6, so the
        // offset stops at 6.
        layout.pageDown();
        assertEquals(6, layout.getScrollOffset());
        layout.pageUp();
        // Up moves a full page: 6 - 4 = 2.
        assertEquals(2, layout.getScrollOffset());
        layout.scroll(-5);
        // Scrolling cannot go above the top, so the offset stays at 0.
        assertEquals(0, layout.getScrollOffset());
        layout.scroll(2);
        layout.scroll(0);
        // Right after scroll(2), scroll(0) leaves the offset at 0.
        assertEquals(0, layout.getScrollOffset());
    }
}
