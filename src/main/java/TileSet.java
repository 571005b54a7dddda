/**
 * Description:
 * <p>
 * Holds a list of tile regions (offset and size), each with
 * mask bits used when testing collisions.
 * </p>
 */
public final class TileSet {
	/**
	 * The mask bits for each contained tile
	 */
	public int[]		masks;
	public int			count;
	/**
	 * Tile region data
	 */
	public byte[][]		tileData;
	
	public TileSet() {
		this.masks		=	new int[0];
		this.tileData	=	new byte[0][0];
		this.count		=	0;
	}
	
	/**
	 * Each add reallocates both arrays to exactly count + 1 entries. The data array is stored as
	 * passed.
	 */
	public final void add(int mask, byte[] data) {
		this.masks		= GameUtil.resizeArray(this.masks, this.count, 1);
		byte[][] oldTileData = this.tileData;
		this.tileData	= new byte[this.count + 1][];
		System.arraycopy(oldTileData, 0, this.tileData, 0, this.count);
		this.masks[this.count]	= mask;
		this.tileData[this.count] = data;
		count++;
	}
	
	/**
	 * Gets the tile's offset, which is its top-left corner.
	 */
	public final int getOffsetX(int index) {
		// Each tileData row holds offsetX and offsetY as signed bytes, then width and height,
		// which are read as unsigned 0 to 255.
		return this.tileData[index][0];
	}
	public final int getOffsetY(int index) {
		return this.tileData[index][1];
	}
	
	/**
	 * Returns the tile's width
	 */
	public final int getWidth(int index) {
		return this.tileData[index][2] & 0x00FF;
	}
	
	/**
	 * Returns the tile's height
	 */
	public final int getHeight(int index) {
		return this.tileData[index][3] & 0x00FF;
	}
	
	/**
	 * Returns a deep copy of this tile set
	 */
	public final TileSet copy() {
		TileSet result = new TileSet();
		// Only the first count entries are copied, and each of them must be non-null.
		result.masks = new int[this.count];
		System.arraycopy(this.masks, 0, result.masks, 0, this.count);
		result.tileData = new byte[count][];
		for (int n = count - 1; n >= 0; n--) {
			result.tileData[n] = new byte[this.tileData[n].length];
			System.arraycopy(this.tileData[n], 0, result.tileData[n], 0, this.tileData[n].length);
		}
		result.count = this.count;
		return result;
	}
	
	/**
	 * Updates each tile's offset and size to account
	 * for a transformation (rotation/reflection)
	 */
	public final void transform(int transform, int anchorX, int anchorY) {
		// Anchors are shifted right 8 bits, so callers pass them scaled by 256. Results are cast
		// back to bytes, so offsets must stay within -128 to 127 and sizes within 0 to 255.
		int[] rect = null;
		for (int i = 0; i < this.count; i++) {
			rect	= GameUtil.transformRect(this.tileData[i][0], this.tileData[i][1], this.tileData[i][2] & 0x00FF, this.tileData[i][3] & 0x00FF, anchorX >> 8, anchorY >> 8, transform);
			this.tileData[i][0] = (byte)rect[0];
			this.tileData[i][1] = (byte)rect[1];
			this.tileData[i][2] = (byte)rect[2];
			this.tileData[i][3] = (byte)rect[3];
		}
	}
	
	/**
	 * Checks for collisions between two tile sets.
	 * @param checkMasks If set, tiles whose masks share no bits never collide
	 */
	public static final boolean collidesIfMasked(TileSet set1, int tile1, int x1, int y1, TileSet set2, int tile2, int x2, int y2, boolean checkMasks) {
		//Check if both tiles are in the same collision category (by mask)
		return (checkMasks && (set1.masks[tile1] & set2.masks[tile2]) == 0) ? false : collidesAt(set1, tile1, x1, y1, set2, tile2, x2, y2);
	}
	
	/**
	 * The basic method for testing tile collisions.
	 */
	private static boolean collidesAt(TileSet set1, int tile1, int x1, int y1, TileSet set2, int tile2, int x2, int y2) {
		return rectsOverlap(set1.tileData[tile1][0] + x1, set1.tileData[tile1][1] + y1, set1.tileData[tile1][2] & 0x00FF, set1.tileData[tile1][3] & 0x00FF, set2.tileData[tile2][0] + x2, set2.tileData[tile2][1] + y2, set2.tileData[tile2][2] & 0x00FF, set2.tileData[tile2][3] & 0x00FF);
	}
	
	/** Tests if two rectangles intersect - Do they overlap? */
	private static boolean rectsOverlap(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		// Empty rectangles never overlap, and rectangles that only touch at an edge do not count
		// as overlapping.
		if (width > 0 && height > 0 && width2 > 0 && height2 > 0 && x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height) {
			return true;
		}
		return false;
	}
}
