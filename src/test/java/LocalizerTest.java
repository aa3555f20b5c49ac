/*
 * Loads the lt config once with the locale set to zz-ZZ, then checks which pages Localizer keeps,
 * how it reads a page's strings, and how the current page is switched.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * lt.cfg: "one" (lt1.dat), "missing" (keyword only, no file), an empty keyword, "two" (lt4.dat),
 * "three" (keyword only, no file, no newline at the end).
 */
public class LocalizerTest {
    @BeforeClass
    public static void load() {
        Rules.canvas();
        // The locale is set before loading because the default page is picked from it.
        System.setProperty("microedition.locale", "zz-ZZ");
        Localizer.load("/lt");
    }

    @Test
    public void configKeepsThePagesWhoseFileExistsAndTakesTheLocalesPageAsDefault() {
        assertEquals(2, Localizer.getPageCount());
        assertEquals("one", Localizer.getPages().elementAt(0));
        // The name of the second kept page is "Two", while its keyword is "two".
        assertEquals("Two", Localizer.getPageName(1));
        // the page of the matching locale, counted among the kept pages
        assertEquals(1, Localizer.defaultPage);
        Localizer.load("/lt");
        // Loading the same config again still gives 2 pages, not 4.
        assertEquals(2, Localizer.getPageCount());
    }

    @Test
    public void stringsAreTrimmedUnescapedAndStopAtAnEmptyValue() {
        Localizer.showPage(0);
        assertEquals("one", Localizer.getCurrentName());
        assertEquals("Hello", Localizer.getText("plain"));
        // Tab, newline and a doubled backslash are unescaped, while the unknown escape before q
        // keeps its backslash.
        assertEquals("a b\tc\nd\\e\\qf", Localizer.getText("esc"));
        assertEquals("trimmed", Localizer.getText("spaced"));
        // The key after the empty value is never read, so the lookup falls back to the
        // missing-text string.
        assertEquals("Text is missing!", Localizer.getText("after"));
    }

    @Test
    public void pagesAreChosenByKeywordOrIndexAndUnknownOnesAreIgnored() {
        Localizer.selectPage("two");
        assertEquals("Hallo", Localizer.getText("plain"));
        // A keyword whose file does not exist and an index past the two pages both leave page two
        // current.
        Localizer.selectPage("missing");
        Localizer.showPage(5);
        assertEquals("two", Localizer.getCurrentName());
        Localizer.showPage(0);
        assertEquals("Hello", Localizer.getText("plain"));
        Localizer.reset();
        // After reset no page is current, so there is no name.
        assertNull(Localizer.getCurrentName());
    }
}
