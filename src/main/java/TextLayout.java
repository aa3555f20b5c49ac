/*
 * Lays out and paints styled, scrollable text in a rectangle. parseMarkup turns markup into style
 * segments, which pile up until clear. layout measures those segments with the current font and
 * splits them into line pieces in lines. paint draws those pieces from scrollOffset, with an
 * optional scroll bar, and paint and scroll rely on the counts that layout sets. Style bits 1, 2
 * and 4 are bold, italic and underline, and 0x1000 marks a segment that continues the current
 * line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	private Vector segments = new Vector(5, 3);
	public Vector lines = new Vector(5, 3);
	private int hAlign;
	private int vAlign;
	public int lineHeight;
	public int scrollOffset;
	public int lineCount;
	public int visibleLines;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int topMargin;
	private boolean bold;
	public int offsetX;
	public int offsetY;

	/**
	 * Holds parsed segments (text and flags) and also laid-out pieces, which add their pixel width
	 * and line number.
	 */
	private final class Segment {
		public String text;
		public int flags;
		public int width;
		public int line;
	}

	private void addSegment(String text, int flags) {
		if (text == null)
			return;
		Segment o = new Segment();
		o.text = text;
		o.flags = flags & 0x1007;
		o.width = 0;
		o.line = 0;
		segments.addElement(o);
		o = null;
	}

	/**
	 * %b, %i and %u toggle a style bit, %% gives '%', and any other pair is kept as written; %b is
	 * ignored while an earlier layout has set bold. A style change or line break closes the
	 * pending text with the old style and sets 0x1000 on the next segment. Example: "A%bB" gives
	 * "A" with flags 0 and "B" with 0x1001.
	 */
	public void parseMarkup(String markup) {
		int flags = 0;
		int lastFlags = 0;
		boolean forceUpdate = false;
		StringBuffer segText = new StringBuffer();
		if (markup == null)
			return;
		for (int i = 0; i < markup.length(); i++) {
			char c = markup.charAt(i);
			if (c == '\n')
				forceUpdate = true;
			else if (c == '%') {
				i++;
				// A '%' as the last character stands for itself, like %%.
				char control = i < markup.length() ? markup.charAt(i) : '%';
				switch (control) {
				case 'b':
					if (!bold)
						flags ^= 1;
					break;
				case 'i':
					flags ^= 2;
					break;
				case 'u':
					flags ^= 4;
					break;
				case '%':
					segText.append('%');
					break;
				default:
					segText.append('%');
					segText.append(control);
					break;
				}
			} else
				segText.append(c);
			if (flags != lastFlags || forceUpdate == true) {
				if (segText.length() > 0) {
					addSegment(segText.toString(), lastFlags);
					segText.setLength(0);
					flags |= 0x1000;
				}
				lastFlags = flags;
			}
			if (forceUpdate == true) {
				addSegment("\n", 0);
				forceUpdate = false;
			}
		}
		if (segText.length() > 0)
			addSegment(segText.toString(), flags);
		markup = null;
		segText = null;
	}

	public void clear() {
		bold = false;
		offsetX = offsetY = 0;
		segments.removeAllElements();
		lines.removeAllElements();
	}

	/**
	 * Format bit 0x2000 turns word wrap off and 0x01 makes all text bold. The 0x60 and 0x18 bits,
	 * each limited to three values, become the first and third createFont arguments; with a bitmap
	 * font f stays null.
	 */
	public void layout(int x1, int y1, int x2, int y2, int format) {
		int lastFlags = 0;
		int maxWidth = x2 - x1;
		int areaHeight = y2 - y1;
		Font f = null;
		Segment o, o1;
		boolean wordwrap = true;
		if ((format & 0x2000) != 0)
			wordwrap = false;
		o = o1 = null;
		left = x1;
		top = y1;
		right = x2;
		bottom = y2;
		scrollOffset = 0;
		if (!GraphicsUtil.isBitmapFont()) {
			vAlign = format & 0x60;
			if (vAlign != 0 && vAlign != 32 /* 0x20 */&& vAlign != 64 /* 0x40 */)
				vAlign = 0;
			hAlign = format & 0x18;
			if (hAlign != 8 /* 0x08 */&& hAlign != 0 /* 0x00 */& hAlign != 16 /* 0x10 */)
				hAlign = 0;
			if ((format & /* Font.STYLE_BOLD */0x01) == 1) {
				bold = true;
				f = GraphicsUtil.createFont(vAlign, 1, hAlign);
			} else {
				bold = false;
				f = GraphicsUtil.createFont(vAlign, 0, hAlign);
			}
		}
		lineHeight = GraphicsUtil.getFontHeight(f);
		// Counts only whole lines and splits the leftover height above and below. Example: an area
		// 100 high with lineHeight 14 gives 7 lines and topMargin 1.
		visibleLines = areaHeight / lineHeight;
		topMargin = (bottom - top - visibleLines * lineHeight) / 2;
		lines.removeAllElements();
		int lineWidth = 0;
		int lineCount = -1;
		for (int i = 0; i < segments.size(); i++) {
			String s = ((Segment) segments.elementAt(i)).text;
			int flags = ((Segment) segments.elementAt(i)).flags;
			int wordWidth = 0;
			int lastSpacePos = 0;
			int wordEnd = 0;
			int wordStart = 0;
			int lastWordWidth = 0;
			// A "\n" segment opens the next line. A text segment opens one only without 0x1000;
			// with it, lineWidth carries on from the previous segment.
			if (s.compareTo("\n") == 0) {
				lineWidth = 0;
				lineCount++;
				flags &= ~0x1000;
			} else {
				if ((flags & 0x1000) == 0) {
					lineWidth = 0;
					lineCount++;
				} else
					flags &= ~0x1000;
				if (lastFlags != flags && !GraphicsUtil.isBitmapFont()) {
					f = GraphicsUtil.createFont(vAlign, bold ? flags | 1 : flags, hAlign);
					lastFlags = flags;
				}
				for (wordEnd = 0; wordEnd < s.length(); wordEnd++) {
					int charWidth;
					if (wordwrap == true && s.charAt(wordEnd) == ' ') {
						lastSpacePos = wordEnd;
						lastWordWidth = wordWidth;
					}
					if (s.charAt(wordEnd) != '\n')
						charWidth = GraphicsUtil.charWidth(f, s.charAt(wordEnd));
					else
						charWidth = 0;
					// On overflow the piece ends at this segment's last space after wordStart, or
					// else just before the current character. After a space break, the characters
					// past the space are measured again on the new line.
					if (lineWidth + charWidth > maxWidth) {
						if (wordwrap == true
								&& lastSpacePos > wordStart) {
							wordEnd = lastSpacePos;
							wordWidth = lastWordWidth;
						}
						o1 = new Segment();
						o1.text = s.substring(wordStart, wordEnd);
						o1.flags = flags;
						o1.width = wordWidth;
						o1.line = lineCount++;
						lines.addElement(o1);
						o1 = null;
						wordWidth = 0;
						wordStart = wordEnd;
						lineWidth = 0;
						if (s.charAt(wordEnd) == ' ') {
							wordStart++;
							continue;
						}
					}
					lineWidth += charWidth;
					wordWidth += charWidth;
				}
				if (wordStart < wordEnd) {
					o1 = new Segment();
					o1.text = s.substring(wordStart, wordEnd);
					o1.flags = flags;
					o1.width = wordWidth;
					o1.line = lineCount;
					lines.addElement(o1);
					o1 = null;
				}
			}
		}
		this.lineCount = lineCount + 1;
		int line = 0;
		// At each change of line number, drops one trailing space from the previous line's last
		// piece and one leading space from the new line's first piece, leaving one-character
		// pieces alone.
		for (int i = 0; i < lines.size(); i++) {
			if (((Segment) lines.elementAt(i)).line != line) {
				if (i > 0) {
					o1 = (Segment) lines.elementAt(i - 1);
					if (o1.text.length() > 1
							&& o1.text.charAt(o1.text.length() - 1) == ' ') {
						o1.text = o1.text.substring(0, o1.text.length() - 1);
						lines.setElementAt(o1, i - 1);
						o1 = null;
					}
				}
				o1 = (Segment) lines.elementAt(i);
				line = o1.line;
				if (o1.text.length() > 1 && o1.text.charAt(0) == ' ') {
					o1.text = o1.text.substring(1, o1.text.length());
					lines.setElementAt(o1, i);
					o1 = null;
				}
			}
		}
		o = o1 = null;
		f = null;
	}

	/**
	 * A delta of 0 returns to the top. Otherwise the offset is clamped to 0..lineCount -
	 * visibleLines, or to 0 when every line fits. Example: 20 lines with 7 visible allow an offset
	 * of at most 13.
	 */
	public void scroll(int delta) {
		if (delta == 0)
			scrollOffset = 0;
		else
			scrollOffset += delta;
		if (scrollOffset > lineCount - visibleLines)
			scrollOffset = lineCount - visibleLines;
		if (scrollOffset < 0)
			scrollOffset = 0;
	}

	public void pageDown() {
		scroll(visibleLines);
	}

	public void pageUp() {
		scroll(-visibleLines);
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public void paint(Graphics g, boolean center, boolean scrollBar) {
		int curStyle = -1;
		int xPos = 0;
		int yOffset = 0;
		Segment o;
		Font o1 = GraphicsUtil.getFont(g);
		int curLine = -1;
		int i;
		for (i = 0; i < lines.size()
				&& ((Segment) lines.elementAt(i)).line < scrollOffset; i++);
		if (i == lines.size())
			return;
		// Spreads spare height evenly before and between the lines when fewer lines exist than
		// fit. Example: 7 visible, 3 lines, lineHeight 14 gives yOffset 14 and step 28.
		if (lineCount < visibleLines)
			yOffset = (visibleLines - lineCount) * lineHeight
					/ (lineCount + 1);
		int step = lineHeight + yOffset;
		o = null;
		curLine = -1;
		int xOffset = 0;
		int scroll = scrollOffset;
		for (; i < lines.size()
				&& ((Segment) lines.elementAt(i)).line - scroll < visibleLines; i++) {
			o = (Segment) lines.elementAt(i);
			if (curLine != o.line) {
				curLine = o.line;
				// Sums the widths of all pieces on this line. If a scroll bar was asked for but is
				// not needed, the line moves 3 pixels right.
				if (center) {
					int m = o.width;
					for (int k = i + 1; k < lines.size(); k++)
						if (((Segment) lines.elementAt(k)).line == curLine)
							m += ((Segment) lines.elementAt(k)).width;
					xOffset = (right - left - m) / 2;
					if (scrollBar && visibleLines >= lineCount)
						xOffset += 3;
				} else
					xOffset = 0;
			}
			if (o.flags != curStyle && !GraphicsUtil.isBitmapFont()) {
				curStyle = o.flags;
				if (bold)
					curStyle |= 0x0001;
				GraphicsUtil.setFont(g, GraphicsUtil.createFont(vAlign, curStyle, hAlign));
			}
			if (o.text.length() == 1 && o.text.charAt(0) == '\n')
				;
			else {
				GraphicsUtil.drawString(g, o.text, offsetX + left
						+ xOffset, offsetY + top
						+ topMargin + (o.line - scroll) * step + yOffset, 0);
				xOffset += o.width;
			}
		}
		// Puts back the font the Graphics had before painting.
		GraphicsUtil.setFont(g, o1);
		o = null;
		o1 = null;
		// The bar sits just right of the text area. The thumb size and position scale visibleLines
		// and the scroll offset to the inner height, and the thumb is cut short if it would pass
		// bottom - 1. Example: inner height 98, 7 of 20 lines, offset 13 gives a size of 34 at
		// position 63.
		if (scrollBar && visibleLines < lineCount) {
			GraphicsUtil.drawRect(g, right + 1, top, 6, bottom - top + 1);
			int thumbSize = (bottom - top - 2) * visibleLines
					/ lineCount;
			int thumbPos = (bottom - top - 2) * scroll / lineCount;
			if (thumbSize + top + 2 + thumbPos >= bottom - 1)
				thumbSize = (bottom - 1) - top - 2 - thumbPos;
			GraphicsUtil.fillRect(g, right + 3, top + 2 + thumbPos, 2, thumbSize);
		}
	}
}
