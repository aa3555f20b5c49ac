/**
 * 
 * Base class representing particle
 * 
 */
public class Particle {
	public int posX;
	public int posY;
	public int kind = -1;
	public int tag;
	public int frame;
	public int speed;
	public int velocity;
	public int gravity;
	public int age; // in update cycles
	public int offsetY;
	public int angle;
	public int flags;

	/**
	 * Method used to change the particle's position.
	 */
	public void update() {
		age++;

		// Gradient values are scaled by 32, and the division removes that scale.
		posX += velocity * speed * LiftyShiftyGame.gradientX[angle] / 32;
		// parabolic flight: upward motion minus gravity pull growing with age
		posY = LiftyShiftyGame.screenHeight
				- (age * speed * gravity * LiftyShiftyGame.gradientY[angle] / 32 - age * age * 3 / 2 / 2 + offsetY);
	}
}
