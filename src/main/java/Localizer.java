/*
 * Serves localized texts through static state. load reads a .cfg list of pages, and showPage reads
 * one page's .dat file into a key-to-text table that getText reads from. pages, pageIds and
 * pageNames share one index per page, in config order. Only the current page's texts are held, and
 * each load or page switch clears them first.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Localizer {
	private static String baseName;
	private static Vector pages = new Vector(5, 3);
	private static int currentIndex = -1;
	private static final int pageIds[] = new int[15];
	private static final String pageNames[] = new String[15];
	private static String locale;
	private static final Hashtable texts = new Hashtable();
	public static int defaultPage;

	/**
	 * Keeps only the part of the platform locale before the first '-', for example "en" from
	 * "en-US". A missing property, or a value without '-', leaves locale unchanged.
	 */
	private static void detectLocale() {
		String name = System.getProperty("microedition.locale");
		if (name == null)
			return;
		int i;
		if ((i = name.indexOf('-')) != -1)
			locale = name.substring(0, i);
	}

	public Localizer(String resource) {
		load(resource);
	}

	/**
	 * Clears the texts and pages, then rebuilds the pages from resource + ".cfg"; if that file is
	 * missing, no pages remain. When exactly one page results, it is shown at once.
	 */
	public static void load(String resource) throws IllegalArgumentException {
		StringBuffer tmpstr = new StringBuffer(10);
		if (resource == null)
			throw new IllegalArgumentException("n");
		reset();
		pages.removeAllElements();
		baseName = resource;
		detectLocale();
		for (int t = 0; t < pageIds.length; t++)
			pageIds[t] = -1;
		byte data[];
		if ((data = GraphicsUtil.readResource(resource + ".cfg")) != null)
			parseData(data, true);
		if (getPageCount() == 1)
			showPage(0);
		data = null;
		System.gc();
	}

	private static void parseData(byte buffer[], boolean config) {
		String data;
		if ((data = GraphicsUtil.decodeUtf(buffer)) != null)
			if (!config)
				parseStrings(data);
			else
				parseConfig(data);
	}

	/**
	 * Each line reads "name[,label[,locale]]", with fields trimmed and '\r' dropped. The n-th
	 * line, counted from 1, maps to the file baseName + n + ".dat". A line becomes a page only if
	 * its name is non-empty and that file exists, but a skipped line still uses up its number.
	 * Example: base "lang", lines "English,EN,en" and "Deutsch,DE,de", platform locale "de-DE":
	 * English uses lang1.dat, Deutsch uses lang2.dat, and defaultPage becomes 1. At most 15 pages
	 * fit.
	 */
	private static void parseConfig(String str) {
		StringBuffer pageId = new StringBuffer();
		int pageId1 = 0;
		int i = 0;
		for (int i1 = 0; i < str.length();) {
			String pageId2 = null;
			int pageId3 = 0;
			pageId.setLength(0);
			for (; i < str.length() && str.charAt(i) != '\n'
					&& str.charAt(i) != ','; i++)
				if (str.charAt(i) != '\r')
					pageId.append(str.charAt(i));
			String kw = pageId.toString().trim();
			// A ',' after the field starts the next field; a line end is left to the skip below.
			if (i < str.length() && str.charAt(i) == ',') {
				pageId.setLength(0);
				for (i++; i < str.length() && str.charAt(i) != '\n'
						&& str.charAt(i) != ','; i++)
					if (str.charAt(i) != '\r')
						pageId.append(str.charAt(i));
				pageId2 = pageId.toString().trim();
			}
			if (i < str.length() && str.charAt(i) == ',') {
				pageId.setLength(0);
				for (i++; i < str.length() && str.charAt(i) != '\n'; i++)
					if (str.charAt(i) != '\r')
						pageId.append(str.charAt(i));
				if (locale != null && locale.compareTo(pageId.toString().trim()) == 0)
					pageId3++;
			}
			// Consumes the whole run of line breaks, so blank lines do not advance i1.
			for (; i < str.length() && (str.charAt(i) == '\n' || str.charAt(i) == '\r'); i++);
			if (kw.length() > 0 && GraphicsUtil.resourceExists(baseName + (i1 + 1) + ".dat")) {
				pages.addElement(kw);
				pageIds[pageId1] = i1 + 1;
				pageNames[pageId1++] = pageId2;
				if (pageId3 != 0)
					defaultPage = pageId1 - 1;
			}
			i1++;
		}
	}

	/**
	 * Each line is "key=value"; in the value \s, \r, \t, \n and \\ are unescaped and any other
	 * backslash pair, or a backslash at the end, is kept as written.
	 */
	private static void parseStrings(String str) {
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		StringBuffer data = new StringBuffer();
		int i = 0;
		while (i < str.length()) {
			key.setLength(0);
			for (; i < str.length() && str.charAt(i) != '='; i++)
				key.append(str.charAt(i));
			// The key loop stops only at '=', so a line without '=' pulls the following lines into
			// its key.
			i++;
			value.setLength(0);
			for (; i < str.length() && str.charAt(i) != '\n'
					&& str.charAt(i) != '\r'; i++)
				value.append(str.charAt(i));
			for (; i < str.length() && (str.charAt(i) == '\n' || str.charAt(i) == '\r'); i++);
			String kw = key.toString().trim();
			// Trimming happens before unescaping, so spaces at either end of a value must be
			// written as \s.
			String txt = value.toString().trim();
			data.setLength(0);
			for (int i1 = 0; i1 < txt.length(); i1++)
				if (txt.charAt(i1) == '\\' && i1 + 1 < txt.length()) {
					i1++;
					switch (txt.charAt(i1)) {
					case 's': // \s
						data.append(' ');
						break;
					case 'r': // \r
						data.append('\r');
						break;
					case 't': // \t
						data.append('\t');
						break;
					case 'n': // \n
						data.append('\n');
						break;
					case '\\': // \\
						data.append('\\');
						break;
					default:
						data.append('\\');
						data.append(txt.charAt(i1));
						break;
					}
				} else
					data.append(txt.charAt(i1));
			String string = new String(data);
			// An empty key or value stops parsing of the rest of the file, not just that line.
			if (kw.length() == 0 || string.length() == 0)
				return;
			texts.put(kw, string);
		}
		key = null;
		value = null;
		data = null;
	}

	public static void selectPage(String pageName) {
		int i;
		for (i = 0; i < pages.size()
				&& ((String) pages.elementAt(i)).compareTo(pageName) != 0; i++);
		if (i != pages.size())
			showPage(i);
	}

	/**
	 * Does nothing for an index out of range, the page already shown, or a page with no file
	 * number. If the .dat file can't be read, the previous texts stay.
	 */
	public static void showPage(int index) {
		if (index < 0 || index >= pages.size())
			return;
		if (currentIndex == index)
			return;
		if (pageIds[index] < 0)
			return;
		byte dat[];
		if ((dat = GraphicsUtil.readResource(baseName + pageIds[index] + ".dat")) != null) {
			reset();
			currentIndex = index;
			parseData(dat, false);
		}
	}

	public static String getCurrentName() {
		if (currentIndex >= 0)
			return (String) pages.elementAt(currentIndex);
		return null;
	}

	public static Vector getPages() {
		return pages;
	}

	public static int getPageCount() {
		return pages.size();
	}

	public static String getPageName(int index) {
		return pageNames[index];
	}

	/**
	 * Never returns null: a missing key, including any key asked for before a page is shown, gives
	 * a fixed placeholder.
	 */
	public static String getText(String key) {
		String text;
		if ((text = (String) texts.get(key)) == null)
			text = "Text is missing!";
		return text;
	}

	public static void reset() {
		texts.clear();
		currentIndex = -1;
	}
}
