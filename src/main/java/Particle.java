/**
 * 
 * Base class representing particle
 * 
 */
public class Particle {
	public int x;
	public int y;
	public int kind = -1;
	public int variant;
	public int stage;
	public int timer;
	public int dirX;
	public int dirY;
	public int ticks; // in update cycles
	public int range;
	public int gradient;
	public int points;

	/**
	 * Method used to change the particle's position.
	 */
	public void update() {
		ticks++;

		// Gradient values are scaled by 32, and the division removes that scale.
		x += dirX * timer * LiftyShiftyGame.gradientX[gradient] / 32;
		// parabolic flight: upward motion minus gravity pull growing with age
		y = LiftyShiftyGame.screenHeight
				- (ticks * timer * dirY * LiftyShiftyGame.gradientY[gradient] / 32 - ticks * ticks * 3 / 2 / 2 + range);
	}
}
