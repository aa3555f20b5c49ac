/*
 * Draws one game object, taking images, screen size and horizontal scroll from LiftyShiftyGame
 * statics, while the caller passes the vertical scroll. state picks the mode: 1 draws nothing, 2
 * plays a cloud animation, 3 holds one cloud frame, and any other state draws the item chosen by
 * type. In state 2 draw itself advances frame and finally sets state 4, so the animation runs at
 * the rate draw is called.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int x;
	public int y;
	public int width;
	public int height;
	public int frame;
	public int state;
	public int timer;
	public int type;
	public int id;

	public Sprite(int num) {
		id = num;
	}

	/**
	 * A rectangle that ends exactly at x or y counts as overlapping, but one that starts exactly
	 * at x + width or y + height does not. Example: sprite x=10, width=5; x1=5 with width1=5
	 * overlaps, x1=15 does not.
	 */
	public boolean intersects(int x1, int y1, int width1, int height1) {
		return (y1 + height1 >= y) && (y1 < y + height)
				&& (x1 + width1 >= x) && (x1 < x + width);
	}

	public void draw(Graphics g, int scrollY) {
		if (state == 1)
			return;
		// Clips to the whole screen so the cloud can extend past the sprite's box.
		if (state == 2) {
			g.setClip(0, 0, LiftyShiftyGame.screenWidth, LiftyShiftyGame.screenHeight);
			// The cloud is centered on the item image width; 52 - (52 - 10) nets to 10, so it sits
			// half of (itemHeight + 10 - cloudHeight) above the bottom.
			if (type == 11) {
				g.drawImage(LiftyShiftyGame.cloudImages[frame], x - LiftyShiftyGame.scrollX
						+ (LiftyShiftyGame.itemImages[type].getWidth() - LiftyShiftyGame.cloudImages[frame].getWidth()) / 2,
						y - scrollY + height - LiftyShiftyGame.cloudImages[frame].getHeight()
								- (LiftyShiftyGame.itemImages[type].getHeight() + 52
										- (52 - 10)
										- LiftyShiftyGame.cloudImages[frame].getHeight()) / 2, 0);
			} else if (type == 17) {
				// Type 17 shows each cloud image for two draws and ends after six, returning
				// before the shared three-frame end below.
				g.drawImage(LiftyShiftyGame.cloudImages[frame / 2], x - LiftyShiftyGame.scrollX
						+ (width - LiftyShiftyGame.cloudImages[frame / 2].getWidth()) / 2, y
						- scrollY
						+ (height - LiftyShiftyGame.cloudImages[frame / 2].getHeight()) / 2,
						0);
				frame++;
				if (frame >= 6) {
					state = 4;
					frame = 0;
				}
				return;
			} else
				g.drawImage(LiftyShiftyGame.cloudImages[frame], x - LiftyShiftyGame.scrollX
						+ (width - LiftyShiftyGame.cloudImages[frame].getWidth()) / 2, y
						- scrollY
						+ (height - LiftyShiftyGame.cloudImages[frame].getHeight()) / 2, 0);
			frame++;
			// After three cloud frames the sprite enters state 4 with a random starting frame for
			// its type; type 13 also gets a timer of 25 to 49.
			if (frame >= 3) {
				state = 4;
				switch (type) {
				case 8:
				case 9:
					frame = Math.abs(LiftyShiftyGame.random.nextInt()) % (LiftyShiftyGame.itemFrameCounts[type - 7]);
					break;
				case 10:
					frame = Math.abs(LiftyShiftyGame.random.nextInt()) % (2);
					break;
				case 11:
					frame = Math.abs(LiftyShiftyGame.random.nextInt()) % (4);
					break;
				case 13:
					frame = Math.abs(LiftyShiftyGame.random.nextInt()) % (2);
					timer = 25 + Math.abs(LiftyShiftyGame.random.nextInt()) % (25);
					break;
				default:
					frame = 0;
					break;
				}
			}
		} else if (state == 3) {
			g.setClip(0, 0, LiftyShiftyGame.screenWidth, LiftyShiftyGame.screenHeight);
			g.drawImage(LiftyShiftyGame.cloudImages[frame], x - LiftyShiftyGame.scrollX
					+ (width - LiftyShiftyGame.cloudImages[frame].getWidth()) / 2, y
					- scrollY + (height - LiftyShiftyGame.cloudImages[frame].getHeight()) / 2,
					0);
		} else if (type == 11) {
			// Draws the item bottom-aligned, then an overlay from a sheet two frames wide; the
			// clip is half the sheet wide and shifting the image left by one half shows the other
			// frame.
			g.setClip(x - LiftyShiftyGame.scrollX, y - scrollY + height
					- LiftyShiftyGame.itemImages[type].getHeight(), LiftyShiftyGame.itemImages[type]
					.getWidth(), LiftyShiftyGame.itemImages[type].getHeight());
			g.drawImage(LiftyShiftyGame.itemImages[type], x - LiftyShiftyGame.scrollX, y - scrollY
					+ height - LiftyShiftyGame.itemImages[type].getHeight(), 0);
			if (state == 5) {
				g.setClip(x + 5 - LiftyShiftyGame.scrollX, y - scrollY, LiftyShiftyGame.shark.getWidth() / 2, LiftyShiftyGame.shark.getHeight());
				g.drawImage(LiftyShiftyGame.shark, x + 5 - LiftyShiftyGame.scrollX - frame * (LiftyShiftyGame.shark.getWidth() / 2), y - scrollY, 0);
			} else { // state != 5
				g.setClip(x + 18 - LiftyShiftyGame.scrollX, y - scrollY + height
						- LiftyShiftyGame.itemImages[type].getHeight() - 10, LiftyShiftyGame.rubberDuck
						.getWidth() / 2, LiftyShiftyGame.rubberDuck.getHeight());
				// frame / 4 keeps each duck half on screen for four frame counts.
				g.drawImage(LiftyShiftyGame.rubberDuck, x + 18 - LiftyShiftyGame.scrollX - frame / 4
						* (LiftyShiftyGame.rubberDuck.getWidth() / 2), y - scrollY + height
						- LiftyShiftyGame.itemImages[type].getHeight() - 10, 0);
			}
		} else if (type == 12) {
			g.setClip(x - LiftyShiftyGame.scrollX, y - scrollY, width, height);
			g.drawImage(LiftyShiftyGame.itemImages[type], x - LiftyShiftyGame.scrollX - frame / 2
					* width, y - scrollY, 0);
		} else if (type == 10) {
			g.setClip(x - LiftyShiftyGame.scrollX, y - scrollY, width, height);
			g.drawImage(LiftyShiftyGame.itemImages[type], x - LiftyShiftyGame.scrollX, y - scrollY + height
					- LiftyShiftyGame.itemImages[type].getHeight(), 0);
			g.drawImage(LiftyShiftyGame.flameImages[frame], x - LiftyShiftyGame.scrollX
					+ (width - LiftyShiftyGame.flameImages[frame].getWidth()) / 2, y
					- scrollY + height - LiftyShiftyGame.itemImages[type].getHeight()
					- LiftyShiftyGame.flameImages[frame].getHeight() + 2, 0);
		} else if (type == 18) {
			// Type 18 ignores scrollX, so it stays in place horizontally while the view scrolls.
			g.setClip(x, y - scrollY, width, height);
			g.drawImage(LiftyShiftyGame.questionImage, x, y - scrollY, 0);
		} else {
			g.setClip(x - LiftyShiftyGame.scrollX, y - scrollY, width, height);
			// The item image is a horizontal strip of width-wide frames, and the clip shows the
			// one at frame.
			g.drawImage(LiftyShiftyGame.itemImages[type], x - LiftyShiftyGame.scrollX - frame * width, y
					- scrollY, 0);
		}
	}
}
