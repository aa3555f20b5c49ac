import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * This class defines useful methods for graphics, loading text from resources etc.
 */

public final class GraphicsUtil implements Runnable {

	/**
	 * Canvas used for screen size and resource loading.
	 */
	private static Canvas canvas = null;
	/**
	 * Font image.
	 */
	private static Image fontImage;
	/**
	 * Character map list.
	 */
	private static Hashtable charMap;
	/**
	 * Glyph height.
	 */
	private static byte glyphHeight;
	/**
	 * Left padding.
	 */
	private static byte leftPad;
	/**
	 * Right padding.
	 */
	private static byte rightPad;
	/**
	 * Top padding.
	 */
	private static byte topPad;

	/**
	 * Bottom padding.
	 */
	private static byte bottomPad;

	/**
	 * The width of the default glyph, used for characters missing from the map.
	 */
	private static byte defaultGlyphWidth;

	/**
	 * Flag indicating whether the background of characters is filled with the current color.
	 */
	private static boolean fillBackground;

	private static boolean bitmapFontEnabled;

	/**
	 * Current color
	 */
	private static int currentColor;
	/**
	 * Color used for drawing text shadows.
	 */
	private static int shadowColor = 0x606060;
	/**
	 * Path of the packed resource file.
	 */
	private static String resourcePath;
	/**
	 * Stores the location and length of game resources.
	 */
	private static Hashtable resourceIndex;
	/**
	 * Length of the resource last opened from the packed file, -1 for a standalone resource.
	 */
	private static int resourceLength;
	/**
	 * Indicates whether the loading animation needs to be stopped.
	 */
	private volatile boolean stopRequested;
	/**
	 * Indicates whether it's the first progress bar frame to be drawn.
	 */
	private boolean firstFrame = true;
	private Image spinnerImage;
	private int frameOrder[] = new int[] { 0, 1, 2, 3 };
	private int loadingTextY;
	private String loadingText;
	private int frameIndex;
	private Thread thread;

	/**
	 * Sets the Canvas object.
	 * 
	 * @param canvas
	 *            Canvas object
	 */
	public static void setCanvas(Canvas canvas) {
		GraphicsUtil.canvas = canvas;
	}

	/**
	 * Sets the color for drawing.
	 * 
	 * @param g
	 *            Graphics object
	 * @param color
	 *            Color to be set for drawing
	 */
	public static void setColor(Graphics g, int color) {
		g.setColor(color);
		// Reads the color back from Graphics, so currentColor holds the value the Graphics
		// reports.
		currentColor = g.getColor();
	}

	/**
	 * Sets the color for drawing.
	 * 
	 * @param g
	 *            Graphics object
	 * @param red
	 *            Red component
	 * @param green
	 *            Green component
	 * @param blue
	 *            Blue component
	 */
	public static void setColorRgb(Graphics g, int red, int green, int blue) {
		// Masks each component to 0..255 because Graphics.setColor throws outside that range. For
		// example, 300 becomes 44.
		g.setColor(red & 0xFF, green & 0xFF, blue & 0xFF);
		currentColor = g.getColor();
	}

	/**
	 * Creates Font out of the supplied fontFace, fontStyle and fontSize.
	 * 
	 * @param fontFace
	 *            Font face
	 * @param fontStyle
	 *            Font style
	 * @param fontSize
	 *            Font size
	 * @return The font
	 */
	public static Font createFont(int fontFace, int fontStyle, int fontSize) {
		return Font.getFont(fontFace, fontStyle, fontSize);
	}

	/**
	 * Sets the font for drawing.
	 * 
	 * @param g
	 *            Graphics object
	 * @param font
	 *            Font to be set
	 */
	public static void setFont(Graphics g, Font font) {
		g.setFont(font);
	}

	public static Font getFont(Graphics g) {
		return g.getFont();
	}

	/**
	 * Gets the font height.
	 * 
	 * @param font
	 *            Font
	 * 
	 * @return Font height
	 */
	public static int getFontHeight(Font font) {
		if (bitmapFontEnabled) {
			// Bitmap line height includes vertical padding and ignores the font argument. A glyph
			// height of 10 with top 1 and bottom 2 gives 13.
			return GraphicsUtil.glyphHeight + GraphicsUtil.topPad + GraphicsUtil.bottomPad;
		}
		return font.getHeight();
	}

	/**
	 * Draws a string in the Graphics object.
	 * 
	 * @param g
	 *            Graphics object
	 * @param str
	 *            String to be drawn
	 * @param x
	 *            X position of the drawn string
	 * @param y
	 *            Y position of the drawn string
	 * @param anchor
	 *            Screen reference
	 */
	public static void drawString(Graphics g, String str, int x, int y, int anchor) {
		// Anchor bits: 0x01 centres horizontally, 0x02 centres vertically and 0x80 adds a shadow.
		// Values 0 and 128 leave x and y untouched.
		if (anchor != 0 && anchor != 128) {
			if ((anchor & 0x01) != 0) {
				// Without bit 0x04, x is replaced by the screen centre. With 0x04 set, the given x
				// is used as the centre.
				if ((anchor & 0x05) == 0x01) {
					x = canvas.getWidth() / 2;
				}
				if (isBitmapFont()) {
					// Passing a null Graphics only measures the string and draws nothing.
					x -= drawGlyphs(null, str, 0, 0) / 2;
				} else {
					x -= g.getFont().stringWidth(str) / 2;
				}
			}
			if ((anchor & 0x02) != 0) {
				// Bit 0x04 likewise decides whether y is the screen centre or the given value.
				if ((anchor & 0x06) == 0x02) {
					y = canvas.getHeight() / 2;
				}
				int h;
				if (GraphicsUtil.isBitmapFont()) {
					h = glyphHeight + topPad + bottomPad;
				} else {
					h = g.getFont().getHeight();
				}
				y -= h / 2;
			}
		}
		// The shadow applies only to device fonts. It is drawn one pixel up and left first so the
		// text overlays it, and the color is then restored.
		if (!GraphicsUtil.isBitmapFont() && (anchor & 0x80) != 0) {
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawString(str, x - 1, y - 1, 0);
			g.setColor(color);
		}
		if (GraphicsUtil.isBitmapFont()) {
			GraphicsUtil.drawGlyphs(g, str, x, y);
		} else {
			// Positioning is already resolved above, so the text is drawn with anchor 0
			// (top-left).
			g.drawString(str, x, y, 0);
		}
	}

	/**
	 * Draws a substring of the string in the Graphics object.
	 * 
	 * @param g
	 *            Graphics object
	 * @param str
	 *            String to be drawn
	 * @param offset
	 *            Starting position
	 * @param len
	 *            Length of the string
	 * @param x
	 *            X position of the drawn string
	 * @param y
	 *            Y position of the drawn string
	 * @param anchor
	 *            Screen reference
	 */
	public static void drawSubstring(Graphics g, String str, int offset, int len, int x, int y, int anchor) {
		// substring throws if offset or offset+len falls outside the string.
		drawString(g, str.substring(offset, offset + len), x, y, anchor);
	}

	/**
	 * Draws a character in the Graphics object.
	 * 
	 * @param g
	 *            Graphics object
	 * @param ch
	 *            Character to be drawn.
	 * @param x
	 *            X position of the drawn character
	 * @param y
	 *            Y position of the drawn character
	 * @param anchor
	 *            Screen reference
	 */
	public static void drawChar(Graphics g, char ch, int x, int y, int anchor) {

		// drawChar honours only the shadow bit of the anchor and never centres.
		if (!isBitmapFont() && (anchor & 0x80) != 0) {
			int color = g.getColor();
			g.setColor(shadowColor);
			g.drawChar(ch, x - 1, y - 1, 0);
			g.setColor(color);
		}
		if (isBitmapFont() && g != null) {
			drawGlyph(g, ch, x, y);
		} else {
			g.drawChar(ch, x, y, 0);
		}
	}

	/**
	 * Calculates the character width for the graphics.
	 * 
	 * @param font
	 *            Font being used
	 * @param ch
	 *            Character being used
	 * 
	 * @return Supplied character's width
	 */
	public static int charWidth(Font font, char ch) {
		if (isBitmapFont()) {
			return drawGlyph(null, ch, 0, 0);
		} else {
			return font.charWidth(ch);
		}
	}

	/**
	 * Calculates string width.
	 * 
	 * @param font
	 *            The font
	 * @param s
	 *            The string
	 * 
	 * @return The String width
	 */
	public static int stringWidth(Font font, String s) {
		if (isBitmapFont()) {
			return drawGlyphs(null, s, 0, 0);
		} else {
			return font.stringWidth(s);
		}
	}

	/**
	 * Draws an image.
	 * 
	 * @param g
	 *            Graphics object
	 * @param image
	 *            Image object
	 * @param x
	 *            X position of the drawn image
	 * @param y
	 *            Y position of the drawn image
	 * @param anchor
	 *            Screen reference
	 * 
	 * @return True if the image was drawn, false if the image or the graphics is null
	 */
	public static boolean drawImage(Graphics g, Image image, int x, int y, int anchor) {
		// A null image or Graphics is tolerated and reported as false.
		if (image == null || g == null) {
			return false;
		}
		if (anchor != 0 && anchor != 128) {
			if ((anchor & 0x01) != 0) {
				// Same centring rules as drawString, using the image size.
				if ((anchor & 0x05) == 0x01) {
					x = canvas.getWidth() / 2;
				}
				x -= image.getWidth() / 2;
			}
			if ((anchor & 0x02) != 0) {
				if ((anchor & 0x06) == 0x02) {
					y = canvas.getHeight() / 2;
				}
				y -= image.getHeight() / 2;
			}
		}
		g.drawImage(image, x, y, 0);
		return true;
	}

	/**
	 * Draws a rectangle.
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            X position of the drawn rectangle
	 * @param y
	 *            Y position of the drawn rectangle
	 * @param width
	 *            Width of the drawn rectangle
	 * @param height
	 *            Height of the drawn rectangle
	 */
	public static void drawRect(Graphics g, int x, int y, int width, int height) {
		// Graphics.drawRect covers width+1 by height+1 pixels, so one is subtracted to make the
		// outline exactly width by height.
		g.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Draws a filled rectangle.
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            X position of the drawn rectangle
	 * @param y
	 *            Y position of the drawn rectangle
	 * @param width
	 *            Width of the drawn rectangle
	 * @param height
	 *            Height of the drawn rectangle
	 */
	public static void fillRect(Graphics g, int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	/**
	 * Draws a filled rectangle with rounded corners.
	 * 
	 * @param g
	 *            Graphics object
	 * @param x
	 *            X position of the drawn rectangle
	 * @param y
	 *            Y position of the drawn rectangle
	 * @param w
	 *            Width of the drawn rectangle
	 * @param h
	 *            Height of the drawn rectangle
	 * @param arcW
	 *            horizontal diameter of the arc at the four corners
	 * @param arcH
	 *            vertical diameter of the arc at the four corners
	 */
	public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	/**
	 * Stores a record.
	 * 
	 * @param recordName
	 *            Record name
	 * @param data
	 *            Record data
	 */
	public static void saveRecord(String recordName, byte data[]) {
		if (recordName == null || data == null) {
			return;
		}
		RecordStore recordStore = null;
		try {
			// Deleting first leaves the store with a single record, id 1, which is what loadRecord
			// reads. All failures are silent, so a failed save can leave the store empty.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex1) {
		}
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			recordStore.addRecord(data, 0, data.length);
		} catch (Exception ex2) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex3) {
		}
	}

	/**
	 * Loads the record
	 * 
	 * @param recordName
	 *            Record name
	 * 
	 * @return Loaded Record
	 */
	public static byte[] loadRecord(String recordName) {
		byte data[] = null;
		RecordStore recordStore = null;
		try {
			// Opening with create=true makes a missing store exist, empty; this and any failure
			// return null.
			recordStore = RecordStore.openRecordStore(recordName, true);
			if (recordStore.getNumRecords() != 0)
				data = recordStore.getRecord(1);
		} catch (Exception e1) {
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex3) {
		}
		return data;
	}

	/**
	 * Lays out the text box with margins chosen by the screen size.
	 * 
	 * @param layout
	 *            Text layout to be set up
	 * @param width
	 *            Available width
	 * @param height
	 *            Available height
	 */
	public static void layoutText(TextLayout layout, int width, int height) {
		// Either dimension at 100 or below uses no offset and height-1. The last argument is 16
		// above 230, 0 for 121..230 and 8 for 101..120.
		if (height > 100 && width > 100) {
			if (height > 120 && width > 120) {
				if (height > 230 && width > 230) {
					layout.layout(8, 8, width - 8, (height - 8), 16);
				} else {
					layout.layout(8, 8, width - 8, (height - 8), 0);
				}
			} else {
				layout.layout(8, 8, width - 8, (height - 8), 8);
			}
		} else {
			layout.layout(0, 0, width - 8, height - 1, 8);
		}
	}

	/**
	 * Reads the file contents from resource into a byte array.
	 * 
	 * @param resName
	 *            Resource name
	 * 
	 * @return Byte array containing the file contents
	 */
	public static byte[] readResource(String resName) {
		InputStream inputStream = null;
		byte byteBuffer[] = null;
		if ((inputStream = openResource(resName)) == null) {
			return null;
		}
		try {
			// openResource sets resourceLength. A positive value marks a packed entry; exactly
			// that many bytes are read because the stream continues into the following entries. A
			// value of -1 means a standalone file, read to its end.
			if (resourceLength > 0) {
				byteBuffer = new byte[resourceLength];
				for (int i = 0; i < resourceLength; i++) {
					byteBuffer[i] = intToByte(inputStream.read());
				}
			} else {
				ByteArrayOutputStream byteArrayOutputStream = null;
				try {
					byteArrayOutputStream = new ByteArrayOutputStream();
					int tempInt = 0;
					while ((tempInt = inputStream.read()) >= 0) {
						byteArrayOutputStream.write(tempInt);
					}
					byteBuffer = byteArrayOutputStream.toByteArray();
				} catch (Exception e1) {
				}
				try {
					if (byteArrayOutputStream != null) {
						byteArrayOutputStream.close();
						byteArrayOutputStream = null;
					}
				} catch (Exception e1) {
				}
			}
		} catch (Exception e2) {
		}
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e2) {
		}
		// Collects the temporary buffers before returning, since resources are often large on
		// small heaps.
		System.gc();
		return byteBuffer;
	}

	/**
	 * Checks whether the resource exists or not.
	 * 
	 * @param resourceName
	 *            Resource name
	 * 
	 * @return True if resource is present, false otherwise
	 */
	public static boolean resourceExists(String resourceName) {
		InputStream inputStream = null;
		if ((inputStream = openResource(resourceName)) != null) {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	/**
	 * Opens the resource and returns the InputStream.
	 * 
	 * @param resourceName
	 *            Resource name
	 * 
	 * @return InputStream object
	 */
	public static InputStream openResource(String resourceName) {
		InputStream is = null;
		// Class.getResourceAsStream resolves relative names against the class's package, so a
		// leading slash is added to look from the jar root. An empty name is left unchanged.
		if (resourceName.length() > 0 && resourceName.charAt(0) != '/')
			resourceName = "/" + resourceName;
		try {
			is = canvas.getClass().getResourceAsStream(resourceName);
			if (is != null) {
				// -1 tells readResource to read this stream to its end.
				resourceLength = -1;
				return is;
			}
		} catch (Exception ex) {
		}
		// Fallback to the packed file. Index entries read "offset,length"; "1200,340" means 340
		// bytes starting at byte 1200.
		if (resourcePath == null)
			return null;
		String resourceRecord = (String) resourceIndex.get(resourceName);
		if (resourceRecord == null)
			return null;
		int charIndex = resourceRecord.indexOf(',');
		if (charIndex < 0)
			return null;
		int offset = Integer.parseInt(resourceRecord.substring(0, charIndex));
		resourceLength = Integer.parseInt(resourceRecord.substring(charIndex + 1));
		try {
			is = canvas.getClass().getResourceAsStream(resourcePath);
			if (is != null) {
				// Positions the stream at the entry's start; skip may move fewer bytes than asked.
				// The reader must stop after resourceLength bytes.
				long skipped;
				for (long left = offset; left > 0 && (skipped = is.skip(left)) > 0; left -= skipped);
			}
		} catch (Exception ex) {
		}
		return is;
	}

	/**
	 * Loads the image.
	 * 
	 * @param imageName
	 *            Image name
	 * 
	 * @return Image object
	 */
	public static Image loadImage(String imageName) {
		Image image = null;
		try {
			// Tries the name as given, then with .png and .jpg, and finally via readResource,
			// which also searches the packed file.
			image = Image.createImage(imageName);
		} catch (Exception ex) {
		}
		try {
			if (image == null) {
				image = Image.createImage(imageName + ".png");
			}
		} catch (Exception ex) {
		}
		try {
			if (image == null) {
				image = Image.createImage(imageName + ".jpg");
			}
		} catch (Exception ex) {
		}
		try {
			if (image == null) {
				byte imageBytes[] = null;
				boolean loaded = false;
				if (imageName.endsWith(".png") || imageName.endsWith(".jpg")) {
					if ((imageBytes = readResource(imageName)) != null)
						loaded = true;
				}
				if (!loaded && (imageBytes = readResource(imageName + ".png")) != null)
					loaded = true;
				if (!loaded && (imageBytes = readResource(imageName + ".jpg")) != null)
					loaded = true;
				if (loaded) {
					image = Image.createImage(imageBytes, 0, imageBytes.length);
					imageBytes = null;
					System.gc();
				}
			}
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Converts int to byte format. The byte is seen as unsigned.
	 * 
	 * @param value
	 *            Integer value
	 * 
	 * @return Byte format of the provided value
	 */
	private final static byte intToByte(int value) {
		// Maps 0..255 onto a signed byte: 200 becomes -56. Negative values, such as -1 at end of
		// stream, pass through unchanged.
		if (value < 128)
			return (byte) value;
		return (byte) -(256 - value);
	}

	/**
	 * Converts long to byte format. The byte is seen as unsigned.
	 * 
	 * @param value
	 *            Long value
	 * @return Unsigned byte format of the provided value
	 */
	private final static byte longToByte(long value) {
		if (value < 128)
			return (byte) value;
		return (byte) -(256 - value);
	}

	/**
	 * Loads the paletted image and returns the loaded image.
	 * 
	 * @param resourceName
	 *            Resource name
	 * @param paletteColors
	 *            Palette colors
	 * 
	 * @return Image
	 */
	public static Image loadPalettedImage(String resourceName, short paletteColors[]) {
		byte pngData[];
		Image image = null, originalImage = null;
		if (paletteColors == null) {
			return loadImage(resourceName);
		}
		if ((pngData = readResource(resourceName)) == null) {
			return null;
		}
		originalImage = recolorPng(pngData, paletteColors);
		pngData = null;
		image = originalImage;
		originalImage = null;
		return image;
	}

	/**
	 * Recolors an image in PNG format.
	 * 
	 * @param pngData
	 *            Byte array
	 * @param paletteColors
	 *            short of colors to be used
	 * @return Recolored PNG
	 */
	public static Image recolorPng(byte pngData[], short paletteColors[]) {
		int index = 0, length = -1, checksumIndex = -1;
		// Scans for the PLTE chunk type.
		while (index < pngData.length - 4) {
			if (pngData[index] == 'P' && pngData[index + 1] == 'L' && pngData[index + 2] == 'T' &&
					pngData[index + 3] == 'E') {
				break;
			}
			index++;
		}
		// Steps back to the low two bytes of the big-endian chunk length that precedes the type.
		// For example, 0x00 0x30 gives 48 bytes, which is 16 RGB entries.
		index -= 2;
		length = ((pngData[index++] & 0xFF) * 256) + (pngData[index++] & 0xFF);
		// A PNG with no PLTE chunk ends the scan at length-4 and is left as it is.
		if (index != pngData.length - 4) {
			// the checksum covers the chunk type and the palette data
			checksumIndex = index;
			// Skips the four type bytes to reach the RGB triples.
			index += 4;
			int loopIndex;
			for (loopIndex = index; loopIndex < index + length; loopIndex += 3) {
				if (loopIndex >= pngData.length - 3) {
					break;
				}
				// paletteColors holds groups of six: a source RGB followed by its replacement. For
				// example, {255,0,0, 0,0,255} turns red entries blue. An incomplete trailing group
				// is ignored.
				for (int loopIndex2 = 0; loopIndex2 / 6 < paletteColors.length / 6; loopIndex2 += 6) {
					if (pngData[loopIndex] == intToByte(paletteColors[loopIndex2]) &&
							pngData[loopIndex + 1] == intToByte(paletteColors[loopIndex2 + 1]) &&
							pngData[loopIndex + 2] == intToByte(paletteColors[loopIndex2 + 2])) {
						pngData[loopIndex] = intToByte(paletteColors[loopIndex2 + 3]);
						pngData[loopIndex + 1] = intToByte(paletteColors[loopIndex2 + 4]);
						pngData[loopIndex + 2] = intToByte(paletteColors[loopIndex2 + 5]);
					}
				}
			}
			// Recoloring invalidates the chunk CRC. It is recomputed over the type plus data
			// (length+4 bytes) and written big-endian right after the data, where loopIndex
			// stopped.
			long checksum = crc32(pngData, checksumIndex, length + 4);
			pngData[loopIndex] = longToByte((checksum >> 24) & 0xFF);
			pngData[loopIndex + 1] = longToByte((checksum >> 16) & 0xFF);
			pngData[loopIndex + 2] = longToByte((checksum >> 8) & 0xFF);
			pngData[loopIndex + 3] = longToByte(checksum & 0xFF);
		}
		Image tempImage = Image.createImage(pngData, 0, pngData.length);
		pngData = null;
		return tempImage;
	}

	/**
	 * Calculates the checksum for the provided byte array and length.
	 * 
	 * @param pngData
	 *            Array of bytes
	 * @param offset
	 *            Byte array offset for calculation
	 * @param length
	 *            Byte array length for calculation
	 * 
	 * @return The 32 bit checksum
	 */
	public static long crc32(byte pngData[], int offset, int length) {
		// CRC-32 with the reflected polynomial 0xEDB88320, as PNG requires. A long keeps the
		// 32-bit value unsigned.
		long crc32 = 0xFFFFFFFFL, bit = 0;
		for (int index = 0; index < length; index++) {
			crc32 ^= (pngData[index + offset] & 0xFF);
			for (int loopIndex = 0; loopIndex < 8; loopIndex++) {
				bit = crc32 & 1;
				crc32 = crc32 >> 1;
				if (bit != 0) {
					crc32 = crc32 ^ 0xEDB88320L;
				}
			}
		}

		return crc32 ^ 0xFFFFFFFFL;
	}

	/**
	 * Calls the garbage collector and pauses the execution briefly.
	 */
	public static void pauseAndCollect() {
		System.gc();
		try {
			// The short sleep gives the collector time to run.
			Thread.sleep(50);
		} catch (Exception x) {
		}
	}

	/**
	 * Reads the next non-empty line from the full line(s).
	 * 
	 * @param line
	 *            StringBuffer to store the line
	 * @param fullLine
	 *            String from which line is read
	 * @param startPos
	 *            Start position
	 * 
	 * @return Final end-of-line position
	 */
	public static int readLine(StringBuffer line, String fullLine, int startPos) {
		// Carriage returns are dropped, so CRLF text works, and blank lines are skipped. Returns
		// the position after the newline, or the text length at the end.
		line.setLength(0);
		while (true) {
			while ((startPos < fullLine.length()) && (fullLine.charAt(startPos) != '\n')) {
				if (fullLine.charAt(startPos) != '\r') {
					line.append(fullLine.charAt(startPos));
				}
				startPos++;
			}
			if (line.length() != 0) {
				startPos++;
				return startPos;
			}
			// empty line: skip its line break, stop at the end of the text
			if (startPos >= fullLine.length()) {
				return startPos;
			}
			startPos++;
		}
	}

	/**
	 * Decode UTF format. The first three bytes are replaced by the length header and a space.
	 * 
	 * @param utfString
	 *            The UTF string
	 * 
	 * @return The decoded string
	 */
	public static String decodeUtf(byte utfString[]) {
		if (utfString == null) {
			return null;
		}
		// The first three bytes are discarded. They are overwritten with the two-byte length
		// readUTF expects plus a space: 50 bytes gives length 48, covering bytes 2..49. The
		// caller's array is modified, and the result starts with that space. Malformed input
		// returns null.
		int length = utfString.length - 2;
		utfString[0] = (byte) ((length >> 8) & 0xFF);
		utfString[1] = (byte) (length & 0xFF);
		utfString[2] = 0x20;
		ByteArrayInputStream inputStream = new ByteArrayInputStream(utfString);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String outputString = null;
		try {
			outputString = dataInputStream.readUTF();
			dataInputStream.close();
			inputStream.close();
		} catch (Exception ex) {
		}
		return outputString;
	}

	public static boolean isBitmapFont() {
		return bitmapFontEnabled;
	}

	public static void setBitmapFont(boolean flag) {
		// The bitmap font can only be switched on after both the image and the map have loaded.
		if (fontImage == null || charMap == null) {
			bitmapFontEnabled = false;
		} else {
			bitmapFontEnabled = flag;
		}
	}

	/**
	 * Draws a glyph for the character from the font image.
	 * 
	 * @param g
	 *            Graphics object, or null to only measure
	 * @param ch
	 *            Character
	 * @param x
	 *            X position of the drawn character
	 * @param y
	 *            Y position of the drawn character
	 * 
	 * @return Advance width of the glyph
	 */
	private static int drawGlyph(Graphics g, char ch, int x, int y) {
		Integer cha = (Integer) charMap.get(new Character(ch));
		if (cha != null) {
			int c = cha.intValue();
			// Unpacks the cell: width in bits 24-31 and x in bits 12-23 (each up to 4095), y in
			// bits 0-11.
			int width = (c >> 24) & 0x000000FF;
			int startX = (c >> 12) & 0x00000FFF;
			int startY = c & 0x00000FFF;
			if (g != null) {
				if (GraphicsUtil.fillBackground) {
					GraphicsUtil.fillRect(g, x + leftPad, y + topPad, width, glyphHeight);
				}
				g.drawRegion(GraphicsUtil.fontImage, startX, startY, width, glyphHeight, Sprite.TRANS_NONE, x + leftPad,
						y + topPad, 0);
			}
			// The advance includes horizontal padding. A character missing from the map draws
			// nothing and advances by defaultGlyphWidth.
			return width + leftPad + rightPad;
		}
		return defaultGlyphWidth;
	}

	/**
	 * Draws a string of glyphs in the Graphics object.
	 * 
	 * @param g
	 *            Graphics object, or null to only measure
	 * @param str
	 *            String to be drawn
	 * @param x
	 *            X position of the drawn string
	 * @param y
	 *            Y position of the drawn string
	 * 
	 * @return Total width of the drawn glyphs
	 */
	private static int drawGlyphs(Graphics g, String str, int x, int y) {
		int idx, startX;
		idx = 0;
		startX = x;
		for (idx = 0; idx < str.length(); idx++) {
			x += drawGlyph(g, str.charAt(idx), x, y);
		}
		return x - startX;
	}

	/**
	 * Loads a bitmap font from the image and its ".dat" description.
	 * 
	 * @param fontName
	 *            Font image name
	 * @return 0 on success, -1 on failure
	 */
	public static int loadFont(String fontName) {
		return loadFontWithImage(fontName, null);
	}

	/**
	 * Loads a bitmap font from its ".dat" description, using the given image or loading it by name when null.
	 * 
	 * @param fontName
	 *            Font image name
	 * @param fontImg
	 *            Font image, or null
	 * @return 0 on success, -1 on failure
	 */
	public static int loadFontWithImage(String fontName, Image fontImg) {
		String str;
		GraphicsUtil.fontImage = fontImg;
		if (GraphicsUtil.fontImage == null) {
			if ((GraphicsUtil.fontImage = loadImage(fontName)) == null) {
				return -1;
			}
		}
		byte data[] = null;
		// The name must contain a dot; "font.png" becomes "font.dat".
		fontName = fontName.substring(0, fontName.lastIndexOf('.'));
		if ((data = readResource(fontName + ".dat")) == null) {
			GraphicsUtil.fontImage = null;
			return -1;
		}
		str = decodeUtf(data);
		data = null;
		if (str == null) {
			GraphicsUtil.fontImage = null;
			return -1;
		}
		if (GraphicsUtil.charMap == null) {
			GraphicsUtil.charMap = new Hashtable();
		} else {
			GraphicsUtil.charMap.clear();
		}
		StringBuffer buffer = new StringBuffer();
		int end, start = end = 0;
		end = readLine(buffer, str, start);
		// Six header lines in order: glyph height, left, right, top and bottom padding, then
		// default width. Each must parse as a byte (-128..127), or NumberFormatException escapes.
		GraphicsUtil.glyphHeight = Byte.parseByte(buffer.toString().trim());
		start = end;
		end = readLine(buffer, str, start);
		GraphicsUtil.leftPad = Byte.parseByte(buffer.toString().trim());
		start = end;
		end = readLine(buffer, str, start);
		GraphicsUtil.rightPad = Byte.parseByte(buffer.toString().trim());
		start = end;
		end = readLine(buffer, str, start);
		GraphicsUtil.topPad = Byte.parseByte(buffer.toString().trim());
		start = end;
		end = readLine(buffer, str, start);
		GraphicsUtil.bottomPad = Byte.parseByte(buffer.toString().trim());
		start = end;
		end = readLine(buffer, str, start);
		GraphicsUtil.defaultGlyphWidth = Byte.parseByte(buffer.toString().trim());
		start = end;
		int index = 0, y = 0, x = 0;
		// Glyph lines read "width:chars". Lines without a colon are skipped. Cells are packed left
		// to right in rows of glyphHeight, wrapping when the next width would pass the image edge.
		while (start < str.length()) {
			end = readLine(buffer, str, start);
			start = end;
			String line = buffer.toString().trim();
			if ((index = line.indexOf(':')) < 0) {
				continue;
			}
			end = Integer.parseInt(line.substring(0, index));
			if (x + end > GraphicsUtil.fontImage.getWidth()) {
				x = 0;
				y += GraphicsUtil.glyphHeight;
			}
			// packs width, x and y of the glyph into one int
			int cha = ((end & 0x000000FF) << 24) | ((x & 0x00000FFF) << 12) | (y & 0x00000FFF);
			// Every character after the colon maps to the same cell.
			for (index++; index < line.length(); index++) {
				GraphicsUtil.charMap.put(new Character(line.charAt(index)), new Integer(cha));
			}
			x += end;
			if (x > GraphicsUtil.fontImage.getWidth()) {
				x = 0;
				y += GraphicsUtil.glyphHeight;
			}
		}
		buffer.setLength(0);
		buffer = null;
		str = null;
		pauseAndCollect();
		return 0;
	}

	/**
	 * Stops the loading animation.
	 */
	public void requestStop() {
		stopRequested = true;
	}

	/**
	 * Creates a thread and starts the progress.
	 */
	public void start() {
		// Resetting firstFrame makes each start repaint the full background and the text.
		firstFrame = true;
		frameIndex = 0;
		stopRequested = false;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * The loading run method. It advances the frames one-by-one.
	 */
	public void run() {
		// Repaints about every 100 ms and advances one frame per cycle until requestStop is
		// called.
		while (!stopRequested) {
			GameCanvas.me.repaint();
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
			}
			advanceFrame();
		}
		// Releasing the spinner makes the next paintLoading pick a new random one.
		spinnerImage = null;
		thread = null;
		System.gc();
	}

	private void advanceFrame() {
		// Cycles 0,1,2,3,0.
		frameIndex = (frameIndex == frameOrder.length - 1) ? 0 : frameIndex + 1;
	}

	/**
	 * Paint loading method. It paints the initial loading frame and also updates the next frames of the loading
	 * progress bar.
	 * 
	 * @param g
	 *            Graphics object
	 */
	public void paintLoading(Graphics g) {
		int clipX = 0, clipY = 0, height = 0, width = 0;
		// A local copy, as the worker thread clears spinnerImage when it ends.
		Image spinner = spinnerImage;
		if (spinner == null) {
			// Picks one of 3 rows and one of 4 images from rotFrames.
			int stratumIndex = Math.abs(LiftyShiftyGame.random.nextInt()) % 3;
			int spinnerIndex = Math.abs(LiftyShiftyGame.random.nextInt()) % 4;
			spinnerImage = spinner = LiftyShiftyGame.rotFrames[stratumIndex][spinnerIndex];

			loadingTextY = ((GameCanvas.h - spinner.getHeight()) / 2 + 4);

		}
		height = spinner.getHeight();
		// The image is a strip of four frames side by side, so each frame is a quarter of its
		// width.
		width = spinner.getWidth() / 4;
		clipX = (GameCanvas.w - width) / 2;
		clipY = loadingTextY;
		// The background and text are drawn only on the first frame. Later frames repaint just the
		// spinner area.
		if (firstFrame) {
			setColor(g, 0x57A875);
			g.setClip(0, 0, GameCanvas.w, GameCanvas.h);

			fillRect(g, 0, 0, GameCanvas.w, GameCanvas.h);
			String temp = Localizer.getText(GameCanvas.loadingKey);
			loadingText = (temp == null) ? "..." : temp;
			setColor(g, 0xffffff);
			// intToByte leaves font heights under 128 unchanged.
			drawString(g, loadingText, 0, loadingTextY - intToByte(GameCanvas.ch) - 4, 0 | Graphics.HCENTER);
			firstFrame = false;
		} else {
			setColor(g, 0x57A875);
			g.setClip((clipX), clipY, width, height);
			fillRect(g, (clipX), clipY, width, height);
		}

		g.setClip(clipX, clipY, width, height);
		// The clip shows one frame. The strip is shifted left by frameIndex widths: frame 2 of
		// 20-pixel frames draws at clipX-40.
		drawImage(g, spinner, clipX - frameIndex * width, clipY, 0);
	}
}
