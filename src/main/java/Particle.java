import java.util.Random;

/**
 * One backdrop particle. GameCanvas moves and draws it by type: 1 falls, 2 drifts, 3 and 6 fall
 * diagonally and 4 is fire.
 */
public final class Particle {
	public int x, y, vx, vy, accel, frames, type, color, limitX, limitY;

	/**
	 * The fire palette, hot to dark. Fire picks entry frames-2 and dies once frames passes
	 * colors.length+1, so six or more colours let it reach its outline frames (7 and up).
	 */
	public int[] colors = { 0xFFFFC0, 0xFFFF40, 0xFFC000, 0xFF8000, 0xFF4000,
			0xD02000, 0x901000, 0x501000 };

	/**
	 * Shared by every particle. Bootstrap seeds it.
	 */
	public static Random random;
}
