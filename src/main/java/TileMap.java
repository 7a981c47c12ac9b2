import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's grid of square tiles. Its part of the level stream: short columns, short rows,
 * byte tile size in pixels, byte sprite id of the tile strip (one row of tile-sized cells, cell n
 * drawing tile type n), short type count, per type a flags byte and a script byte (-1: none),
 * then one type byte per tile, row by row. Type 0 is empty: its cell is the
 * background.
 * Flags: 1 solid, 2 stops the move and the player, 0x10 platform, 0x20 ladder.
 */
public final class TileMap {

	private static int viewWidth, viewHeight;

	public Creature player;

	public int mapWidth, mapHeight;

	private int columns, rows, tileSize, imageId;

	private byte[] tiles, typeFlags, typeScripts;

	/**
	 * Tiles drawn beyond the view on each side, and the visible range that setPosition works out.
	 */
	private int marginLeft, marginTop, marginRight, marginBottom;

	private int firstColumn, firstRow, lastColumn, lastRow;

	public static void setViewSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	public TileMap(int w, int h) {
		setViewSize(w, h);
	}

	public void load(DataInputStream in) throws IOException {
		columns = in.readShort();
		rows = in.readShort();
		tileSize = in.readByte();
		imageId = in.readByte();
		typeFlags = new byte[in.readShort()];
		typeScripts = new byte[typeFlags.length];
		for (int i = 0; i < typeFlags.length; i++) {
			typeFlags[i] = in.readByte();
			typeScripts[i] = in.readByte();
		}
		tiles = new byte[columns * rows];
		in.readFully(tiles);
		mapWidth = columns * tileSize;
		mapHeight = rows * tileSize;
	}

	public void setViewport(int left, int top, int right, int bottom) {
		marginLeft = left;
		marginTop = top;
		marginRight = right;
		marginBottom = bottom;
	}

	/**
	 * Map pixel (x, y) is the view's top-left corner.
	 */
	public void setPosition(int x, int y) {
		firstColumn = Math.max(0, floorDiv(x) - marginLeft);
		firstRow = Math.max(0, floorDiv(y) - marginTop);
		lastColumn = Math.min(columns - 1, floorDiv(x + viewWidth - 1) + marginRight);
		lastRow = Math.min(rows - 1, floorDiv(y + viewHeight - 1) + marginBottom);
	}

	public void draw(int x, int y) {
		final int cells = GMIDlet.getSpriteWidth(imageId) / tileSize;
		for (int row = firstRow; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				GMIDlet.drawSpriteTile(imageId, column * tileSize - x, row * tileSize - y, cells, 1,
						tiles[row * columns + column], 0);
			}
		}
	}

	/**
	 * Flags of the tile under map pixel (x, y); 0 outside the map.
	 */
	public int getFlags(int x, int y) {
		final int type = typeAt(floorDiv(x), floorDiv(y));
		return type < 0 ? 0 : typeFlags[type];
	}

	/**
	 * Flags of all tiles under the sprite's box. Unless test is set, the player touching a tile
	 * that carries a script starts it with the tile's position.
	 */
	public int checkCollision(Sprite sprite, boolean test) {
		int flags = 0;
		final int bottom = floorDiv(sprite.y + sprite.getBottomExtent());
		final int right = floorDiv(sprite.x + sprite.getRightExtent());
		for (int row = floorDiv(sprite.y - sprite.getTopExtent()); row <= bottom; row++) {
			for (int column = floorDiv(sprite.x - sprite.getLeftExtent()); column <= right; column++) {
				final int type = typeAt(column, row);
				if (type >= 0) {
					flags |= typeFlags[type];
					if (!test && sprite == player && typeScripts[type] >= 0) {
						GameEngine.startScript(typeScripts[type], new short[] { (short) column, (short) row });
					}
				}
			}
		}
		return flags;
	}

	/**
	 * The x at the middle of a ladder tile under map pixel (x, y), else Integer.MAX_VALUE.
	 */
	public int findLadderX(int x, int y) {
		if ((getFlags(x, y) & 0x20) == 0) {
			return Integer.MAX_VALUE;
		}
		return floorDiv(x) * tileSize + (tileSize >> 1);
	}

	/**
	 * Walks the segment pixel by pixel and returns the flags of the first tile on it that is solid
	 * (any flag when solidOnly is false), or 0 when there is none.
	 */
	public int checkLine(int x1, int y1, int x2, int y2, boolean solidOnly) {
		final int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		for (int i = 0; i <= steps; i++) {
			final int flags = steps == 0 ? getFlags(x1, y1)
					: getFlags(x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
			if ((solidOnly ? flags & 1 : flags) != 0) {
				return flags;
			}
		}
		return 0;
	}

	public void setTile(int x, int y, int value) {
		if (x >= 0 && y >= 0 && x < columns && y < rows) {
			tiles[y * columns + x] = (byte) value;
		}
	}

	private int typeAt(int column, int row) {
		if (column < 0 || row < 0 || column >= columns || row >= rows) {
			return -1;
		}
		return tiles[row * columns + column];
	}

	private int floorDiv(int pixel) {
		return Math.floorDiv(pixel, tileSize);
	}
}
