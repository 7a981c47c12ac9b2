import javax.microedition.lcdui.Graphics;

/**
 * One entry of an ItemList. Types: 0 command (a String label) or toggle (String[] choices, index
 * picks one); 1 text line; 5 link {label, ItemList}; 6 image {sprite id, anchor}; 7 progress bar
 * {percent, width, height, ...}. ItemList turns type 2 text into type 1 lines.
 */
public final class Item {

	public final int type;

	public Object value;

	public int index;

	/**
	 * Negative lets ItemList pick the colour.
	 */
	public int color = -1;

	/**
	 * Empty space drawn above the entry.
	 */
	public int gap;

	public ItemList parent;

	public Item(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	/**
	 * Height without the gap: a text row is one list font line plus a pixel.
	 */
	public final int getHeight() {
		switch (type) {
		case 6:
			return GMIDlet.getSpriteHeight(((byte[]) value)[0]);
		case 7:
			return ((byte[]) value)[2];
		default:
			return GMIDlet.listFont.getHeight() + 1;
		}
	}

	public final int getValue() {
		return index;
	}

	public final void setValue(int value) {
		index = value;
	}

	public final boolean isSelectable() {
		return type == 0;
	}

	/**
	 * Draws at the translation origin with the given anchor, then moves the translation down past
	 * the gap and the entry.
	 */
	public final void paint(Graphics g, int anchor) {
		g.translate(0, gap);
		if (type == 6) {
			final byte[] image = (byte[]) value;
			GMIDlet.drawSprite(image[0], 0, 0, image[1]);
		} else if (type == 7) {
			final byte[] bar = (byte[]) value;
			final int x = (anchor & Graphics.HCENTER) > 0 ? -(bar[1] >> 1) : 0;
			g.drawRect(x, 0, bar[1] - 1, bar[2] - 1);
			g.fillRect(x, 0, bar[1] * Math.min(bar[0], 100) / 100, bar[2]);
		} else {
			g.drawString(getLabel(), 0, 0, anchor);
		}
		g.translate(0, getHeight());
	}

	private final String getLabel() {
		if (value instanceof String[]) {
			return ((String[]) value)[index];
		}
		return (String) (value instanceof Object[] ? ((Object[]) value)[0] : value);
	}
}
