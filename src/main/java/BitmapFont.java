import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from a sheet of fixed-size glyphs. Glyph i of the character set is the i-th cell of
 * the sheet, read left to right and then row by row.
 */
public final class BitmapFont {
	public int glyphWidth, letterSpacing;
	public boolean outline;
	private int glyphHeight;
	private String chars;
	private Image sheet;
	private boolean upperCase;

	/**
	 * upperCase makes drawText look up capitals only, for sets that hold no small letters.
	 */
	public void load(String chars, Image sheet, int glyphWidth, int glyphHeight, boolean upperCase) {
		this.chars = chars;
		this.sheet = sheet;
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
		this.upperCase = upperCase;
		letterSpacing = glyphWidth;
	}

	/**
	 * Centred on x with its top at y, one letterSpacing per character. A character not in the
	 * set leaves a gap. With outline set, each glyph first gets a dark 1-pixel border.
	 */
	public void drawText(String text, int x, int y, Graphics g) {
		if (upperCase) {
			text = text.toUpperCase();
		}
		int left = x - (letterSpacing * text.length()) / 2;
		int perRow = Math.max(1, sheet.getWidth() / glyphWidth);

		// The borders go down first, so a glyph is not covered by its neighbour's border.
		for (int pass = outline ? 0 : 1; pass < 2; pass++) {
			for (int i = 0; i < text.length(); i++) {
				int index = chars.indexOf(text.charAt(i));
				if (index < 0) {
					continue;
				}
				int px = left + i * letterSpacing;
				if (pass == 0) {
					g.setColor(0x101010);
					g.fillRect(px - 1, y - 1, glyphWidth + 2, glyphHeight + 2);
				} else {
					g.drawRegion(sheet, (index % perRow) * glyphWidth,
							(index / perRow) * glyphHeight, glyphWidth, glyphHeight,
							Sprite.TRANS_NONE, px, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
