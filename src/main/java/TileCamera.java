import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileCamera {
	private TileMap 	tileMap;	//Reference to the backing tilemap
	public int[]		indices;
	/**
	 * True if the buffered tiles should be drawn.
	 */
	public boolean		drawFrame = true;
	//On-screen position of this view
	public short viewX, viewY;
	/**
	 * Off-screen image used for buffering tiles
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Buffered display dimensions in pixels
	 */
	private short	bufferWidth, bufferHeight;
	/**
	 * Buffered display dimensions in tiles
	 */
	private byte	tilesAcross, tilesDown;
	/**
	 * Width/height of the camera view, in pixels.
	 */
	public short viewWidth, viewHeight;
	/**
	 * Width/height of visible area, in pixels
	 * Used for clipping canvas content. Mutual minimum of game view size and map size.
	 */
	public short	visibleWidth, visibleHeight;
	/**
	 * Scrolling position of the view, measured from the left/top edge of the tile map, in pixels
	 */
	public short scrollX, scrollY;
	//The current pixel offset of the camera used for centering
	public short offsetX, offsetY;
	//The current pixel position of the camera used for drawing
	public short screenX, screenY;
	/**
	 * Tile cell reference for the tile currently at the top-left corner of the view
	 */
	private short tileX, tileY;
	/**
	 * Maximum scrolling position of the view, in pixels.
	 * Computed as the map's size minus the camera's view size, but never below zero.
	 */
	public short maxScrollX, maxScrollY;
	/**
	 * Pixel position in the buffer corresponding to the top-left of the view
	 */
	private short subTileX, subTileY;
	/**
	 * Buffer cell of the tile at the top-left of the view.
	 * It wraps around the edges of the buffer as the view scrolls.
	 */
	private byte bufferTileX, bufferTileY;
	//Scratch image for compositing sprites that reach past the redrawn region
	private static Image sharedBuffer = null;
	private static Graphics sharedGraphics;
	/**
	 * Sprites to draw, stored by layer and sorted by depth
	 */
	public Actor2[][] layers;
	
	public final void clearLayers() {
		this.layers = new Actor2[5][0];
	}
	
	public final void addSprite(Actor2 sprite) {
		if (this.isOffScreen(sprite)) {
			return;
		}
		
		// All sprites go to layer 3, the only layer paint draws.
		byte insertLayer = 3;
		//Insert the sprite in depth sorted order
		int insertIndex = this.layers[insertLayer].length;
		Actor2 testSprite;
		for (int s = 0; s < this.layers[insertLayer].length; s++) {
			testSprite = this.layers[insertLayer][s];
			// The strict comparison places the sprite after those of equal depth, so equal depths
			// draw in the order added, and lower depths draw first.
			if (sprite.depth < testSprite.depth) {
				//Insert the sprite here
				insertIndex = s;
				break;
			}
		}
		
		//Create a new array with room for the additional sprite
		this.layers[insertLayer] = Actor2.insert(this.layers[insertLayer], insertIndex, 1);
		//Place the new sprite in the appropriate position
		this.layers[insertLayer][insertIndex] = sprite;
	}
	
	public final boolean isOffScreen(Actor2 sprite) {
		// This is a half-open bounds test against the visible area. Invisible sprites count as
		// off-screen and are never queued.
		boolean onScreen = sprite.visible;
		onScreen = onScreen && sprite.x + sprite.boundsX < this.scrollX + this.visibleWidth;
		onScreen = onScreen && sprite.x + sprite.boundsX + sprite.getBoundsWidth() > this.scrollX;
		onScreen = onScreen && sprite.y + sprite.boundsY < this.scrollY + this.visibleHeight;
		onScreen = onScreen && sprite.y + sprite.boundsY + sprite.getBoundsHeight() > this.scrollY;
		return !onScreen;
	}

	public TileCamera(TileMap tileMap) {
		this.tileMap	= tileMap;
		this.reset();
		ensureSharedBuffer();
	}
	
	/**
	 * Releases image resources in the buffer
	 *
	 */
	private void releaseBuffer() {
		this.bufferGraphics	= null;
		GameUtil.releaseImage(buffer);
		this.buffer			= null;		
	}
	
	/**
	 * Creates a new, empty image buffer of given size
	 */
	private final void createBuffer(int width, int height) {
		this.buffer		= GameUtil.createImage(width, height);
		this.bufferGraphics 	= this.buffer.getGraphics();
		this.bufferWidth = (short)width;
		this.bufferHeight = (short)height;
	}
	
	/**
	 * buffer is left null here, and bufferWidth/bufferHeight keep their old values, so setViewSize
	 * must run before painting or scrolling.
	 */
	public final void reset() {
		this.releaseBuffer();
		this.clearLayers();
		this.tilesAcross	= 0;
		this.tilesDown 		= 0;
		this.viewWidth = 0;
		this.viewHeight= 0;
		this.visibleWidth = 0;
		this.visibleHeight= 0;
		this.scrollX= 0;
		this.scrollY= 0;
		this.tileX		= 0;
		this.tileY		= 0;
		this.maxScrollX = 0;
		this.offsetX	= 0;
		this.maxScrollY = 0;
		this.offsetY	= 0;
		this.subTileX	= 0;
		this.subTileY	= 0;
		this.bufferTileX	= 0;
		this.bufferTileY	= 0;
	}
	
	/**
	 * The shared image is static, used by every camera, and only grows. Each dimension keeps the
	 * larger of the current and needed size, so another camera's requirement stays met. Both
	 * references are dropped before the new image is allocated.
	 */
	private final void ensureSharedBuffer() {
		if (this.tileMap.sharedBufferCols > 0 && this.tileMap.sharedBufferRows > 0) {
			int neededWidth = this.tileMap.sharedBufferCols * this.tileMap.gridWidth;
			int neededHeight = this.tileMap.sharedBufferRows * this.tileMap.gridHeight;
			int sharedWidth = 0, sharedHeight = 0;
			if (null != sharedBuffer) {
				sharedWidth = sharedBuffer.getWidth();
				sharedHeight = sharedBuffer.getHeight();
			}
			if (neededWidth > sharedWidth || neededHeight > sharedHeight) {
				sharedGraphics = null;
				sharedBuffer = null;
				sharedBuffer = Image.createImage(Math.max(neededWidth, sharedWidth), Math.max(neededHeight, sharedHeight));
				sharedGraphics = sharedBuffer.getGraphics();
			}
		}
	}
	
	/**
	 * Sets the on-screen origin of this camera view to the given position
	 */
	public final void setOrigin(int originX, int originY) {
		//Store the view's top-left pixel position
		this.viewX	= (short)originX;
		this.viewY	= (short)originY;
		this.updateScreenOrigin();
	}
	
	/**
	 * Update the camera's on-screen pixel position for use in drawing
	 */
	private final void updateScreenOrigin() {
		this.screenX = (short)(this.viewX + this.offsetX);
		this.screenY = (short)(this.viewY + this.offsetY);
	}
	
	/**
	 * This maps a map pixel to a screen pixel. screenX 8, scrollX 100 and x 150 give 58.
	 */
	public final int toScreenX(int x) {
		return (this.screenX - this.scrollX) + x;
	}
	
	public final int toScreenY(int y) {
		return (this.screenY - this.scrollY) + y;
	}
	
	/**
	 * Sets the display dimensions for this camera and recreates
	 * the tiling buffer
	 */
	public final void setViewSize(int width, int height) {
		//Release/create the tiling buffer
		this.releaseBuffer();
		// Queued sprites are dropped along with the old buffer.
		this.clearLayers();
		this.viewWidth	= (short)width;
		this.viewHeight	= (short)height;
		//At least 1 column/row beyond the visible area
		this.tilesAcross= (byte)(width >= this.tileMap.mapWidth - this.tileMap.gridWidth ? this.tileMap.gridCountH : (width + this.tileMap.gridWidth - 1) / this.tileMap.gridWidth + 1);
		this.tilesDown	= (byte)(height >= this.tileMap.mapHeight - this.tileMap.gridHeight ? this.tileMap.gridCountV : (height + this.tileMap.gridHeight - 1) / this.tileMap.gridHeight + 1);
		//Buffer size dimensions are pixel representations
		this.createBuffer(this.tilesAcross * this.tileMap.gridWidth, this.tilesDown * this.tileMap.gridHeight);
		
		//Clamp the visible area to the map size
		this.visibleWidth = (short)Math.min(this.viewWidth, this.tileMap.mapWidth);
		this.visibleHeight= (short)Math.min(this.viewHeight, this.tileMap.mapHeight);
		// A map narrower than the view cannot scroll, and the gap is split to center it. mapWidth
		// 160 and width 176 give maxScrollX -16, then offsetX 8 and maxScrollX 0.
		this.maxScrollX = (short)(this.tileMap.mapWidth - width);
		if (this.maxScrollX < 0) {
			//Compute the centering offset, and reset the maximum scroll position
			this.offsetX = (short)(-this.maxScrollX >> 1);
			this.maxScrollX = 0;
		} else {
			this.offsetX = 0;
		}
		this.maxScrollY = (short)(this.tileMap.mapHeight - height);
		if (this.maxScrollY < 0) {
			//Compute the centering offset, and reset the maximum scroll position
			this.offsetY = (short)(-this.maxScrollY >> 1);
			this.maxScrollY = 0;
		} else {
			this.offsetY = 0;
		}
		// The offsets must be final before screenX/screenY are rebuilt. redrawBuffer runs last
		// because it needs the new buffer size and tile counts.
		this.updateScreenOrigin();
		
		//Redraw the off-screen tile buffer
		this.redrawBuffer();		
	}
	/**
	 * Sets the scroll position for this view to the given pixel position.
	 * Adjusts the buffered tiles accordingly.
	 */
	public final void setScroll(int x, int y) {
		//Enforce position limits
		int newScrollX, newScrollY;
		if (x < 0) {
			newScrollX		= 0;
		} else if (x > this.maxScrollX) {
			newScrollX		= this.maxScrollX;
		}else {
			newScrollX 		= x;
		}
		if (y < 0) {
			newScrollY		= 0;
		} else if (y > this.maxScrollY) {
			newScrollY		= this.maxScrollY;
		} else {
			newScrollY 	= y;
		}
		// An unchanged position after clamping needs no redraw.
		if (newScrollX == this.scrollX && newScrollY == this.scrollY) {
			return;
		}
		//Compute the actual scrolling delta
		int scrollDeltaX, scrollDeltaY;
		scrollDeltaX = newScrollX - this.scrollX;
		scrollDeltaY = newScrollY - this.scrollY;
		//Store the new position
		this.scrollX = (short)newScrollX;
		this.scrollY = (short)newScrollY;
		//Determine the tile cell location
		this.tileX = (short)(this.scrollX / this.tileMap.gridWidth);
		this.tileY = (short)(this.scrollY / this.tileMap.gridHeight);
		//Compute what was the previous buffer tile offset
		byte preTileX, preTileY;
		int bufferDeltaX, bufferDeltaY;
		preTileX	= this.bufferTileX;
		preTileY	= this.bufferTileY;
		this.subTileX += scrollDeltaX;
		//Round toward negative infinity when scrolling back
		this.bufferTileX = (byte)((this.subTileX >= 0) ? (this.subTileX / this.tileMap.gridWidth) : ((this.subTileX + 1) / this.tileMap.gridWidth - 1));
		this.subTileY += scrollDeltaY;
		//Round toward negative infinity when scrolling back
		this.bufferTileY = (byte)((this.subTileY >= 0) ? (this.subTileY / this.tileMap.gridHeight) : ((this.subTileY + 1) / this.tileMap.gridHeight - 1));
		bufferDeltaX= this.bufferTileX - preTileX;
		bufferDeltaY= this.bufferTileY - preTileY;
		// Movement within the same buffer cells only shifts subTileX/subTileY, and the buffered
		// tiles stay valid.
		if (bufferDeltaX == 0 && bufferDeltaY == 0) {
			return;
		}
		// A jump of a full buffer width or height leaves no reusable cells, so everything is
		// redrawn. Below that, at most one wrap can happen per axis, which the single add or
		// subtract of tilesAcross/tilesDown below relies on.
		if (Math.abs(bufferDeltaX) >= this.tilesAcross || Math.abs(bufferDeltaY) >= this.tilesDown) {
			this.redrawBuffer();
		} else {
			//Determine the bounds of the scrolled columns
			byte leftEdge1 = -1, rightEdge1 = -1, topEdge1 = -1, bottomEdge1 = -1;
			//Determine the bounds of the scrolled rows
			byte leftEdge2 = -1, rightEdge2 = -1, topEdge2 = -1, bottomEdge2 = -1;
			//Column ranges of the scrolled rows
			byte topLeftTileX = -1, topRightTileX = -1;
			byte bottomLeftTileX = -1, bottomRightTileX = -1;
			// The Edge1/Edge2 pairs are column strips to redraw over all rows. The
			// topLeft/bottomLeft pairs are the remaining columns, used when redrawing exposed
			// rows, and each stays on one side of bufferTileX.
			if (bufferDeltaX > 0) {
				leftEdge1 = preTileX;
				// The view crossed the buffer's right edge. subTileX and bufferTileX are pulled
				// back into range, and the exposed columns become two strips: preTileX to the last
				// column, and 0 to bufferTileX - 1.
				if (this.bufferTileX >= this.tilesAcross) {
					this.subTileX -= this.bufferWidth;
					this.bufferTileX -= this.tilesAcross;
					rightEdge1 = (byte)(this.tilesAcross - 1);
					leftEdge2 = 0;
					rightEdge2 = (byte)(this.bufferTileX - 1);
					topLeftTileX = this.bufferTileX;
					topRightTileX= (byte)(preTileX - 1);
				} else {
					rightEdge1 = (byte)(this.bufferTileX - 1);
					topLeftTileX = 0;
					topRightTileX= (byte)(preTileX - 1);
					bottomLeftTileX = this.bufferTileX;
					bottomRightTileX= (byte)(this.tilesAcross - 1);
				}
			} else if (bufferDeltaX < 0) {
				rightEdge2 = (byte)(preTileX - 1);
				if (this.bufferTileX < 0) {
					this.subTileX += this.bufferWidth;
					this.bufferTileX += this.tilesAcross;
					leftEdge2 = 0;
					rightEdge1 = (byte)(this.tilesAcross - 1);
					leftEdge1 = this.bufferTileX;
					topLeftTileX = preTileX;
					topRightTileX= (byte)(this.bufferTileX - 1);
				} else {
					leftEdge2 = this.bufferTileX;
					topLeftTileX = 0;
					topRightTileX= (byte)(this.bufferTileX - 1);
					bottomLeftTileX = preTileX;
					bottomRightTileX= (byte)(this.tilesAcross - 1);
				}
			} else {
				topLeftTileX = 0;
				topRightTileX= (byte)(this.bufferTileX - 1);
				bottomLeftTileX = this.bufferTileX;
				bottomRightTileX= (byte)(this.tilesAcross - 1);
			}
			//Determine the bounds of the scrolled rows
			if (bufferDeltaY > 0) {
				topEdge1 = preTileY;
				if (this.bufferTileY >= this.tilesDown) {
					this.subTileY -= this.bufferHeight;
					this.bufferTileY -= this.tilesDown;
					bottomEdge1 = (byte)(this.tilesDown - 1);
					topEdge2 = 0;
					bottomEdge2 = (byte)(this.bufferTileY - 1);
				} else {
					bottomEdge1 = (byte)(this.bufferTileY - 1);
				}
			} else if (bufferDeltaY < 0) {
				bottomEdge2 = (byte)(preTileY - 1);
				if (this.bufferTileY < 0) {
					this.subTileY += this.bufferHeight;
					this.bufferTileY += this.tilesDown;
					topEdge2 = 0;
					bottomEdge1 = (byte)(this.tilesDown - 1);
					topEdge1 = this.bufferTileY;
				} else {
					topEdge2 = this.bufferTileY;
				}
			}
			//Update the tiles affected by the above regions
			if (leftEdge1 >= 0) {
				this.drawTiles(leftEdge1, 0, rightEdge1, this.bufferTileY - 1);
				this.drawTiles(leftEdge1, this.bufferTileY, rightEdge1, this.tilesDown - 1);
			}
			if (leftEdge2 >= 0) {
				this.drawTiles(leftEdge2, 0, rightEdge2, this.bufferTileY - 1);
				this.drawTiles(leftEdge2, this.bufferTileY, rightEdge2, this.tilesDown - 1);
			}
			if (topEdge1 >= 0) {
				if (topLeftTileX >= 0) {
					this.drawTiles(topLeftTileX, topEdge1, topRightTileX, bottomEdge1);
				}
				if (bottomLeftTileX >= 0) {
					this.drawTiles(bottomLeftTileX, topEdge1, bottomRightTileX, bottomEdge1);
				}
			}
			if (topEdge2 >= 0) {
				if (topLeftTileX >= 0) {
					this.drawTiles(topLeftTileX, topEdge2, topRightTileX, bottomEdge2);
				}
				if (bottomLeftTileX >= 0) {
					this.drawTiles(bottomLeftTileX, topEdge2, bottomRightTileX, bottomEdge2);
				}
			}
		}
	}
	/**
	 * Scrolls the given percentage of the way toward centering
	 * the view on the given position.
	 */
	public final void scrollTo(int x, int y, int percentX, int percentY) {
		this.scrollToward(x, y, percentX, percentY, 1, 1);
	}
	
	/**
	 * Variant to {@link #scrollTo(int, int, int, int)} with a minimum step
	 * in pixels for each axis.
	 */
	private void scrollToward(int x, int y, int percentX, int percentY, int minimumX, int minimumY) {
		//First make sure the target coordinates specified are within bounds.
		int targetX, targetY;
		// The target scroll centers (x, y) in the visible area, clamped so the view stays on the
		// map.
		targetX = x - (this.visibleWidth >> 1);
		targetY = y - (this.visibleHeight >> 1);
		if (targetX < 0) {
			targetX = 0;
		} else if (targetX + this.visibleWidth > this.tileMap.mapWidth) {
			targetX = this.tileMap.mapWidth - this.visibleWidth;
		}
		if (targetY < 0) {
			targetY = 0;
		} else if (targetY + this.visibleHeight > this.tileMap.mapHeight) {
			targetY = this.tileMap.mapHeight - this.visibleHeight;
		}
		int deltaX = 0, deltaY = 0;
		if (targetX != this.scrollX) {
			// Each step is percent of the remaining distance, but at least the minimum. At 20
			// percent, a distance of 50 gives 10 pixels, and a distance of 3 gives 0, raised to 1.
			// setScroll clamps the result.
			deltaX = ((targetX - this.scrollX) * percentX) / 100;
			if (Math.abs(deltaX) < minimumX) {
				deltaX = (targetX < this.scrollX) ? -minimumX : minimumX;
			}
		}
		if (targetY != this.scrollY) {
			deltaY = ((targetY - this.scrollY) * percentY) / 100;
			if (Math.abs(deltaY) < minimumY) {
				deltaY = (targetY < this.scrollY) ? -minimumY : minimumY;
			}
		}
		this.setScroll(this.scrollX + deltaX, this.scrollY + deltaY);
	}
	
	/**
	 * Returns the x-coordinate of the visible map's horizontal center (in pixels)
	 */
	public final int centerX() {
		return this.scrollX + (this.visibleWidth >> 1);
	}
	
	/**
	 * Returns the y-coordinate of the visible map's vertical center (in pixels)
	 */
	public final int centerY () {
		return this.scrollY + (this.visibleHeight >> 1);
	}
	
	/**
	 * Draws the entire camera view in the off-screen buffer.
	 */
	private final void redrawBuffer() {
		// Map pixel p is stored at buffer pixel p modulo the buffer size. With bufferWidth 192 and
		// gridWidth 16, scrollX 230 gives subTileX 38 and bufferTileX 2. The buffer size must be
		// nonzero, so setViewSize has to run first.
		this.subTileX	= (short)(this.scrollX % this.bufferWidth);
		this.subTileY	= (short)(this.scrollY % this.bufferHeight);
		this.bufferTileX= (byte)(this.subTileX / this.tileMap.gridWidth);
		this.bufferTileY= (byte)(this.subTileY / this.tileMap.gridHeight);
		// These are four quadrants split at the wrap point, as drawTiles requires. A quadrant with
		// an empty range returns at once.
		this.drawTiles(0, 0, this.bufferTileX - 1, this.bufferTileY - 1);
		this.drawTiles(this.bufferTileX, 0, this.tilesAcross - 1, this.bufferTileY - 1);
		this.drawTiles(0, this.bufferTileY, this.bufferTileX - 1, this.tilesDown - 1);
		this.drawTiles(this.bufferTileX, this.bufferTileY, this.tilesAcross - 1, this.tilesDown - 1);
	}
	
	/**
	 * Draws the tiles of the given range of buffer cells,
	 * then the sprites of flagged cells that reach into it.
	 */
	private final void drawTiles(int startCol, int startRow, int endCol, int endRow) {
		// Each call must lie wholly on one side of bufferTileX and of bufferTileY, because one
		// column offset and one row offset are computed from startCol and startRow. Map indices
		// are clamped to the grid, so buffer cells past the map edge keep their old pixels.
		if (startCol > endCol || startRow > endRow) {
			return;
		}
		int x, y, startX, startY, endX, endY;
		int colEnd, rowEnd, colStart, rowStart, colOffset, rowOffset;
		int startBufferX, startBufferY;
		//Buffer cells before the wrap point hold map cells one buffer further on
		startBufferY = startRow * this.tileMap.gridHeight;
		// Buffer rows before bufferTileY hold map rows one buffer height further on, hence the
		// extra tilesDown. With tileY 20, bufferTileY 3 and tilesDown 12, buffer row 5 shows map
		// row 22 and buffer row 1 shows map row 30.
		rowOffset = startRow >= this.bufferTileY ? (this.tileY - this.bufferTileY) : (this.tileY - this.bufferTileY + this.tilesDown);
		rowStart = startRow + rowOffset;
		if ((rowEnd = endRow + rowOffset) >= this.tileMap.gridCountV) {
			rowEnd = this.tileMap.gridCountV - 1;
		}
		startBufferX = startCol * this.tileMap.gridWidth;
		colOffset = startCol >= this.bufferTileX ? (this.tileX - this.bufferTileX) : (this.tileX - this.bufferTileX + this.tilesAcross);
		colStart = startCol + colOffset;
		if ((colEnd = endCol + colOffset) >= this.tileMap.gridCountH) {
			colEnd = this.tileMap.gridCountH - 1;
		}
		y = startBufferY;
		for (int row = rowStart; row <= rowEnd; row++, y += this.tileMap.gridHeight) {
			x = startBufferX;
			for (int col = colStart; col <= colEnd; col++, x += this.tileMap.gridWidth) {
				this.tileMap.tileImages.drawTile(this.bufferGraphics, this.tileMap.getCellTile(col, row), x, y, this.tileMap.getCellTransform(col, row));
			}
		}
		//Update the sprite layers
		if (this.tileMap.layerUsed == null) {
			return;
		}
		int clipWidth = (colEnd - colStart + 1) * this.tileMap.gridWidth;
		int clipHeight = (rowEnd - rowStart + 1) * this.tileMap.gridHeight;
		//Compute the extended region of tiles to also consider
		startY = rowStart - this.tileMap.scanRowsAbove;
		// Multi-cell sprites anchored in cells outside the redrawn range can reach into it. So the
		// scan widens by scanRowsAbove/Below and scanColsLeft/Right, clamped to the map, and
		// firstDrawX/Y move back by the same number of cells.
		int firstDrawY = startBufferY - this.tileMap.scanRowsAbove * this.tileMap.gridHeight;
		if (startY < 0) {
			//Constrain the change to the top edge
			firstDrawY += (-startY) * this.tileMap.gridHeight;
			startY = 0;
		}
		if ((endY = rowEnd + this.tileMap.scanRowsBelow) >= this.tileMap.gridCountV) {
			//Constrain the change to the bottom edge
			endY = this.tileMap.gridCountV - 1;
		}
		startX = colStart - this.tileMap.scanColsLeft;
		int firstDrawX = startBufferX - this.tileMap.scanColsLeft * this.tileMap.gridWidth;
		if (startX < 0) {
			//Constrain the change to the left edge
			firstDrawX += (-startX) * this.tileMap.gridWidth;
			startX = 0;
		}
		if ((endX = colEnd + this.tileMap.scanColsRight) >= this.tileMap.gridCountH) {
			//Constrain the change to the right edge
			endX = this.tileMap.gridCountH - 1;
		}
		int drawX, drawY, bankIndex, transform, spriteWidth, spriteHeight, spriteX, spriteY;
		byte[] spriteDef;
		for (int drawLayer = 0; drawLayer < 3; drawLayer++) {
			if (!this.tileMap.layerUsed[drawLayer]) {
				continue;
			}
			drawY = firstDrawY;
			for (int wrapRow = startY; wrapRow <= endY; wrapRow++, drawY += this.tileMap.gridHeight) {
				drawX = firstDrawX;
				for (int wrapCol = startX; wrapCol <= endX; wrapCol++, drawX += this.tileMap.gridWidth) {
					//Skip further checks if the tile wasn't flagged
					if (!this.tileMap.isCellFlagged(wrapCol, wrapRow)) {
						continue;
					}
					bankIndex = this.tileMap.getCellBank(wrapCol, wrapRow);
					// The test below treats the sprite as covering rows wrapRow - spriteDef[7]
					// through wrapRow + spriteDef[3] - 1, and columns wrapCol - spriteDef[8]
					// through wrapCol + spriteDef[2] + spriteDef[8] - 1.
					spriteDef = this.tileMap.spriteDefs[bankIndex];
					//Only draw sprites of this layer that overlap the redrawn cells
					if (drawLayer == spriteDef[5] && wrapCol - spriteDef[8] <= colEnd && wrapCol + spriteDef[2] + spriteDef[8] > colStart
							&& wrapRow - spriteDef[7] <= rowEnd && wrapRow + spriteDef[3] > rowStart) {
						// The clip limits drawing to the redrawn cells, whose neighbours already
						// hold correct pixels.
						this.bufferGraphics.setClip(startBufferX, startBufferY, clipWidth, clipHeight);
						transform = this.tileMap.getCellSpriteTransform(wrapCol, wrapRow);
						if (transform == 0) {
							this.tileMap.spriteImages.drawSprite(this.bufferGraphics, bankIndex, drawX, drawY, this.tileMap.gridWidth * spriteDef[2],
								this.tileMap.gridHeight * spriteDef[3] - spriteDef[4], 0, Graphics.HCENTER | Graphics.BOTTOM);
						} else {
							// A transformed sprite's rectangle also covers spriteDef[8] columns on
							// each side and spriteDef[7] rows above its anchor cell.
							spriteWidth = this.tileMap.gridWidth * (spriteDef[2] + (spriteDef[8] << 1));
							spriteHeight = this.tileMap.gridHeight * (spriteDef[3] + spriteDef[7]) - spriteDef[4];
							spriteX = drawX - this.tileMap.gridWidth * spriteDef[8];
							spriteY = drawY - this.tileMap.gridHeight * spriteDef[7];
							//Check if the the region fits in the buffer area already
							if (spriteX < startBufferX || spriteY < startBufferY || spriteX + spriteWidth > startBufferX + clipWidth || spriteY + spriteHeight > startBufferY + clipHeight) {
								//Clip this image and draw it to an aux buffer
								sharedGraphics.setClip(0, 0, spriteWidth, spriteHeight);
								sharedGraphics.clipRect(startBufferX - spriteX, startBufferY - spriteY, clipWidth, clipHeight);
								// sharedBuffer takes the buffer's pixels under the sprite, limited
								// to the redrawn cells, before the sprite is drawn over them. It
								// must be at least spriteWidth by spriteHeight, which
								// ensureSharedBuffer provides from sharedBufferCols/Rows.
								sharedGraphics.drawImage(this.buffer, -spriteX, -spriteY, Graphics.TOP | Graphics.LEFT);
								//Draw the image to the aux buffer and draw the buffer onto the main buffer
								this.tileMap.spriteImages.drawSprite(sharedGraphics, bankIndex, 0, 0, spriteWidth, spriteHeight, transform, Graphics.HCENTER | Graphics.BOTTOM);
								// The copy back is clipped to both the redrawn cells and the
								// sprite's rectangle, so stale parts of sharedBuffer never reach
								// the buffer.
								this.bufferGraphics.clipRect(spriteX, spriteY, spriteWidth, spriteHeight);
								this.bufferGraphics.drawImage(sharedBuffer, spriteX, spriteY, Graphics.TOP | Graphics.LEFT);
							} else {
								this.tileMap.spriteImages.drawSprite(this.bufferGraphics, bankIndex, spriteX, spriteY, spriteWidth, spriteHeight, transform, Graphics.HCENTER | Graphics.BOTTOM);
							}
						}
					}
				}
			}
		}
		//Reset the clipping region
		this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
	}
	
	/**
	 * Redraws the buffered tiles for the given range of map cells.
	 * The range is limited to the buffered cells, then mapped onto the
	 * buffer, where it may wrap around the buffer's edges.
	 */
	public final void drawWrapped(int startCol, int startRow, int endCol, int endRow) {
		//Determine the portion of the wrapped area that falls entirely
		//in view
		int startX, startY, endX, endY;
		// Cells outside the buffered window are dropped. The rest shift by bufferTileX/bufferTileY
		// and wrap at most once, since each sum stays below twice the tile count.
		startX = startCol - this.tileX;
		startY = startRow - this.tileY;
		endX = endCol - this.tileX;
		endY = endRow - this.tileY;
		if (startX < 0) {
			startX = 0;
		}
		if (endX >= this.tilesAcross) {
			endX = this.tilesAcross - 1;
		}
		if (startY < 0) {
			startY = 0;
		}
		if (endY >= this.tilesDown) {
			endY = this.tilesDown - 1;
		}
		//Check if the resulting area to update is valid
		if (startX > endX || startY > endY) {
			return;
		}
		// Start beyond end after wrapping means the range crosses the buffer edge and is split in
		// two. With tilesAcross 12 and bufferTileX 8, relative columns 2 to 5 become 10 to 13, so
		// end becomes 1, and columns 0–1 and 10–11 are drawn.
		startX += this.bufferTileX;
		endX += this.bufferTileX;
		if (endX >= this.tilesAcross) {
			endX -= this.tilesAcross;
			if (startX >= this.tilesAcross) {
				startX -= this.tilesAcross;
			}
		}
		startY += this.bufferTileY;
		endY += this.bufferTileY;
		if (endY >= this.tilesDown) {
			endY -= this.tilesDown;
			if (startY >= this.tilesDown) {
				startY -= this.tilesDown;
			}
		}
		//Build a "frame" region on the buffer to update the possibly
		//disjoint regions
		if (startX > endX) {
			if (startY > endY) {
				//Both horizontal and vertical wraps
				this.drawTiles(0, 0, endX, endY);
				this.drawTiles(startX, 0, this.tilesAcross - 1, endY);
				this.drawTiles(0, startY, endX, this.tilesDown - 1);
				this.drawTiles(startX, startY, this.tilesAcross - 1, this.tilesDown - 1);
			} else {
				//Wrap only across the edge of the buffer
				this.drawTiles(0, startY, endX, endY);
				this.drawTiles(startX, startY, this.tilesAcross - 1, endY);
			}
		} else if (startY > endY) {
			//Wrap only at the bottom of the buffer
			this.drawTiles(startX, 0, endX, endY);
			this.drawTiles(startX, startY, endX, this.tilesDown - 1);
		} else {
			//No wrapping needs to be done
			this.drawTiles(startX, startY, endX, endY);
		}
	}
	
	/**
	 * Draws the camera's image buffer to the specified graphics object
	 */
	public final void paint(Graphics graphics) {
		//Set the clip to the appropriate region on screen
		int clipX, clipY, clipWidth, clipHeight;
		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight= graphics.getClipHeight();
		graphics.clipRect(this.screenX, this.screenY, this.visibleWidth, this.visibleHeight);
		if (this.drawFrame) {
			// The buffer is wrapped. The part from (subTileX, subTileY) to its far corner goes at
			// the screen origin, and the other three parts follow to its right and below, forming
			// one continuous view.
			GameUtil.drawRegion(graphics, this.buffer, this.subTileX, this.subTileY, this.bufferWidth - this.subTileX, this.bufferHeight - this.subTileY, this.screenX, this.screenY);
			GameUtil.drawRegion(graphics, this.buffer, this.subTileX, 0, this.bufferWidth - this.subTileX, this.subTileY, this.screenX, this.screenY + this.bufferHeight - this.subTileY);
			GameUtil.drawRegion(graphics, this.buffer, 0, 0, this.subTileX, this.subTileY, this.screenX + this.bufferWidth - this.subTileX, this.screenY + this.bufferHeight - this.subTileY);
			GameUtil.drawRegion(graphics, this.buffer, 0, this.subTileY, this.subTileX, this.bufferHeight - this.subTileY, this.screenX + this.bufferWidth - this.subTileX, this.screenY);			
		}
		
		//Draw the layers one by one
		int offX = this.screenX - this.scrollX, offY = this.screenY - this.scrollY;
		Actor2 sprite;
		boolean[] layerBits;
		int clipX2, clipY2, clipWidth2, clipHeight2, colStart, rowStart, colEnd, rowEnd;
		boolean doClip;
		// Only layer 3 is painted, which is also the only layer addSprite fills.
		for (int layer = 3; layer <= 3; layer++) {
			//Redraw flagged tiles over the sprites only when the buffer is drawn
			doClip = false;
			layerBits = this.tileMap.visibleFlags[layer];
			// Flagged tiles are redrawn over sprites only when the layer's flag at index 3 is set
			// and the buffer itself is drawn.
			if (layerBits[3] && this.drawFrame) {
				doClip = true;
			}
			for (int s = 0; s < this.layers[layer].length; s++) {
				sprite = this.layers[layer][s];
				sprite.paint(graphics, offX, offY);
				if (!doClip) {
					continue;
				}
				//Draw any flagged tiles that this sprite intersects
				clipX2 = graphics.getClipX();
				clipY2 = graphics.getClipY();
				clipWidth2 = graphics.getClipWidth();
				clipHeight2= graphics.getClipHeight();
				//Clip only in the range of the sprite's bbox
				graphics.clipRect(sprite.x + sprite.boundsX + offX, sprite.y + sprite.boundsY + offY - sprite.z, sprite.getBoundsWidth(), sprite.getBoundsHeight());
				//Get the range of tile cells that this sprite intersects
				colStart= (sprite.x + sprite.boundsX) / this.tileMap.gridWidth;
				// The cell range uses the sprite's unraised position, while the clip above is
				// raised by sprite.z.
				rowStart= (sprite.y + sprite.boundsY) / this.tileMap.gridHeight;
				colEnd	= (sprite.x + sprite.boundsX + sprite.getBoundsWidth() - 1) / this.tileMap.gridWidth;
				rowEnd	= (sprite.y + sprite.boundsY + sprite.getBoundsHeight() - 1) / this.tileMap.gridHeight;
				// Flagged map sprites of layer 2 within these cells are drawn again on top so they
				// cover this sprite, limited to the sprite's box by the clip.
				if (layerBits[2]) {
					this.drawLayerTiles(graphics, offX, offY, colStart, rowStart, colEnd, rowEnd, 2);
				}
				//Reset the clipping region
				graphics.setClip(clipX2, clipY2, clipWidth2, clipHeight2);			
			}
		}
		//Reset the clip to its original values
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		
		//If the camera view is wider/taller than the map,
		//make sure to clear out the unused out-of-bounds regions.
		if (this.visibleWidth < this.viewWidth) {
			// Black bars fill the parts of the view left empty by the centered map.
			// offsetX/offsetY hold the gap on the leading side.
			graphics.setColor(0x000000);
			//Two boxes to clear
			graphics.fillRect(this.viewX, this.screenY, this.offsetX, this.viewHeight - this.offsetY);
			graphics.fillRect(this.screenX + this.visibleWidth, this.viewY, this.viewWidth - this.offsetX - this.visibleWidth, this.offsetY + this.visibleHeight);
		}
		if (this.visibleHeight < this.viewHeight) {
			graphics.setColor(0x000000);
			//Two boxes to clear
			graphics.fillRect(this.viewX, this.viewY, this.offsetX + this.visibleWidth, this.offsetY);
			graphics.fillRect(this.screenX, this.screenY + this.visibleHeight, this.viewWidth - this.offsetX, this.viewHeight - this.offsetY - this.visibleHeight);
		}
	}
	
	/**
	 * This draws straight to the screen, so cell positions come from offX/offY rather than from
	 * the buffer's wrap.
	 */
	private final void drawLayerTiles(Graphics graphics, int offX, int offY, int colStart, int rowStart, int colEnd, int rowEnd, int layer) {
		int startX, startY, endX, endY;
		startY	= rowStart - this.tileMap.scanRowsAbove;
		if (startY < 0) {
			//Constrain the change to the top edge
			startY = 0;
		}
		endY 	= rowEnd + this.tileMap.scanRowsBelow;
		if (endY >= this.tileMap.gridCountV) {
			//Constrain the change to the bottom edge
			endY = this.tileMap.gridCountV - 1;
		}
		startX	= colStart - this.tileMap.scanColsLeft;
		if (startX < 0) {
			//Constrain the change to the left edge
			startX = 0;
		}
		endX 	= colEnd + this.tileMap.scanColsRight;
		if (endX >= this.tileMap.gridCountH) {
			//Constrain the change to the right edge
			endX = this.tileMap.gridCountH - 1;
		}
		for (int wrapRow = startY, y = offY + startY * this.tileMap.gridHeight; wrapRow <= endY; wrapRow++, y += this.tileMap.gridHeight) {
			for (int wrapCol = startX, x = offX + startX * this.tileMap.gridWidth; wrapCol <= endX; wrapCol++, x += this.tileMap.gridWidth) {
				if (!this.tileMap.isCellFlagged(wrapCol, wrapRow)) {
					continue;
				}
				int bankIndex = this.tileMap.getCellBank(wrapCol, wrapRow);
				byte[] spriteDef = this.tileMap.spriteDefs[bankIndex];
				//Only consider drawing the sprite if it intersects the clip area
				if (layer == spriteDef[5] && wrapCol - spriteDef[8] <= colEnd && wrapCol + spriteDef[2] + spriteDef[8] > colStart && wrapRow - spriteDef[7] <= rowEnd && wrapRow + spriteDef[3] > rowStart) {
					this.tileMap.spriteImages.drawSprite(graphics, bankIndex, x, y, this.tileMap.gridWidth * spriteDef[2], this.tileMap.gridHeight * spriteDef[3] - spriteDef[4], this.tileMap.getCellSpriteTransform(wrapCol, wrapRow), Graphics.HCENTER | Graphics.BOTTOM);
				}
			}
		}
	}
}
