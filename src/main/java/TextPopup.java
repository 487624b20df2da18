import javax.microedition.lcdui.Graphics;

/**
 * Numbers that float up from the play field. A few slots are kept, and a new popup reuses the
 * oldest one.
 */
public final class TextPopup {
	private Particle[] slots = new Particle[4];
	private int[] values = new int[4];
	private BitmapFont[] fonts = new BitmapFont[4];
	private int next = 0;

	public TextPopup() {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = new Particle();
		}
	}

	public void spawn(int value, int x, int y, int vx, int vy, int frames, int accel, BitmapFont font) {
		Particle p = slots[next];
		values[next] = value;
		fonts[next] = font;
		p.x = x;
		p.y = y;
		p.vx = vx;
		p.vy = vy;
		p.frames = frames;
		p.accel = accel;
		next = (next + 1) % slots.length;
	}

	/**
	 * Moves each live popup and counts its frames down. accel is added to vy, so a rising popup
	 * slows.
	 */
	public void tick() {
		for (int i = 0; i < slots.length; i++) {
			Particle p = slots[i];
			if (p.frames > 0) {
				p.x += p.vx;
				p.y += p.vy;
				p.vy += p.accel;
				p.frames--;
			}
		}
	}

	public void draw(Graphics g) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i].frames > 0) {
				fonts[i].drawText(String.valueOf(values[i]), slots[i].x, slots[i].y, g);
			}
		}
	}
}
