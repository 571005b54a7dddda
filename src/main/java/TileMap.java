/*
 * Loads and holds a grid-based level map: per-cell tile, shape and transform data, objects placed
 * on cells, a bucket index of level entries, and ten layers of sprites. The constructor reads the
 * shape table, config section offsets and every image once. loadLevel then rebuilds the per-level
 * state from one config block, and it reuses the tile and object-definition tables when their
 * indices repeat. initCells must follow loadLevel, because it sizes its buckets from the grid
 * counts, and collectRegionAround must run before collectRegion. moveSprite and hitsCell test
 * sprite boxes against cell shapes through tileSets; placeSprite and paint hand redraw and sprite
 * work to the renderer made by createRenderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // Map display parameters
    private static short[] imageBase; 
    /**
     * Entry offsets into the config pak, read by the constructor: index 1 is the first
     * tile-attribute entry, index 2 the first object-definition entry, and index 3 the first actor
     * definition (all entries from there to the end).
     */
    private short[] sectionOffsets;
    /**
     * Index of the tile attributes now loaded, or -1 before any load; a match lets loadLevel skip
     * rebuilding tileImages and cellTypeTable.
     */
    private byte currentTileAttrIndex = -1;
    private byte currentSpriteDefsIndex = -1;
    
    /**
     * Every image from all image paks, addressed as imageBase[bank] + index within that bank.
     */
    private Image[] images;
    
    /**
     * Slot 0 holds the untransformed shapes from the game config; slots 1 to 3 hold transformed
     * copies, built only when a level's transform mask asks for them, and are chosen by a cell's
     * transform field.
     */
    public TileSet[] tileSets;
    /**
     * Level entries grouped by bucket column and row, so that region queries only scan the buckets
     * that cover the range.
     */
    private short[][][][] cellBuckets;
    private byte bucketWidth;
    private byte bucketHeight;
    private byte bucketCols;
    private byte bucketRows;
    /**
     * Half-size of the query window in cells, in each direction, set by collectRegionAround.
     */
    private byte marginX;
    private byte marginY;
    /**
     * Centre cell of the last window returned by collectRegion; a call stays empty until the
     * centre cell changes.
     */
    private short lastX;
    private short lastY;
    public TileCamera renderer;
    /**
     * Read from nibbles and bytes of the level header and reset to 0 by resetMap; this class only
     * stores them.
     */
    public byte scanRowsAbove;
    public byte scanRowsBelow;
    public byte scanColsLeft;
    public byte scanColsRight;
    public byte sharedBufferCols;
    public byte sharedBufferRows;

    // Map data
    private short[][] cellData; // base tile(7bits) + flag(bit 14, 13) + shape(4bits at 9) + transform(2bits at 13) + mark(bit 15)
    private byte[][] cellInfo; // object index(5bits) + sprite transform(2bits at 5) + presence(bit 7)
    public ImageList tileImages;
    /**
     * Default shape for each tile number, one 4-bit value per tile; it is used on load and when an
     * object is removed.
     */
    private byte[] cellTypeTable;
    public short gridCountH;
    public short gridCountV;
    public byte gridWidth;
    public byte gridHeight;
    public int mapWidth;
    public int mapHeight;
    /**
     * Created on first use with three slots and set per layer by placeSprite.
     */
    public boolean[] layerUsed;
    /**
     * Only row 3 exists; its slot 3 is the OR of the slots of every object layer placed so far.
     */
    public boolean[][] visibleFlags;

    // Sprites
    public ImageList spriteImages;
    public byte[][] spriteDefs;
    public Actor2[] sprites;
    /**
     * Ten draw layers, painted in index order; layer 0 also acts as the solid layer in moveSprite.
     */
    public Actor2[][] spriteLayers;

    /**
     * Builds level `stage` from /config.pak and returns its entry list (see readEntries). When end
     * > start, the progress counter moves by 5, 10, 50 and 20 percent of that range and is finally
     * set to end; with start 0, end 100 and a counter at 0 it goes 5, 15, 65, 85, then 100.
     */
    public final short[][] loadLevel(int stage, int start, int end) 
    {
        int range = end - start;
        boolean showProgress = range > 0;

        if (showProgress) {
            if (start == 0) {
                InputState.reset();
            }
        	GameUtil.progress += 5*range/100;
        }
        // The old renderer, sprite layers and map are dropped first, so a failure part way leaves
        // no half-old map.
        releaseRenderer();
        initSpriteLayers();
        resetMap();
        sprites = null;
        if (showProgress) {
        	GameUtil.progress += 10*range/100;
        }
        // The pak is closed right away; from here on only the returned array of entries is used.
        byte[][] config = GameUtil.openPak("/config.pak");
        GameUtil.closePak();
        // One slot per actor definition, so a sprite's index in this array equals its definition
        // index.
        sprites = new Actor2[config.length - sectionOffsets[3]];
        byte[] block = config[stage];
        
        // offsets of the level's sections
        int idx = 0;
        // The block starts with five unsigned 16-bit section offsets (bytes 0 to 9), then byte 10
        // (tile-attribute index in its low 5 bits, transform mask in its high bits) and byte 11
        // (object-definition index).
        int flagsOffset = (GameUtil.readShort(block, idx) & 0xFFFF); idx += 2;
        int runsOffset = (GameUtil.readShort(block, idx) & 0xFFFF); idx += 2;
        int spritesOffset = (GameUtil.readShort(block, idx) & 0xFFFF); idx += 2;
        int reachOffset = (GameUtil.readShort(block, idx) & 0xFFFF); idx += 2;
        int spriteListOffset = (GameUtil.readShort(block, idx) & 0xFFFF); idx += 2;
        
        byte tileAttrIndex = (byte)(block[idx] & 31); idx++;
        
        // Tables are cleared only when the index changes; the same index keeps the tables already
        // built.
        if (currentTileAttrIndex != tileAttrIndex) {
            clearTiles();
        }
        
        byte[] attrData = config[sectionOffsets[1] + tileAttrIndex];
        byte spriteDefsIndex = block[idx]; idx++;
        
        if (currentSpriteDefsIndex != spriteDefsIndex) {
            clearSpriteDefs();
        }
        
        // An object-definition index of -1 means the level has no objects, so spriteDefs stays
        // null and the per-object reach bytes are skipped.
        byte[] spriteDefData = (spriteDefsIndex != -1) ? config[sectionOffsets[2] + spriteDefsIndex] : null;
        
        byte[][] actorDefs = new byte[config.length - sectionOffsets[3]][];
        System.arraycopy(config, sectionOffsets[3], actorDefs, 0, actorDefs.length);
        
        if (showProgress) {
            GameUtil.progress += 50*range/100;
        }
        
        // Sprites listed for this level
        idx = spriteListOffset;
        // The sprite list is a count followed by one unsigned definition index per sprite; only
        // listed sprites are created and the other slots stay null.
        int count = block[idx++];
        
        for (int j = 0; j < count; j++) {
            int k = 0xFF & block[idx++];
            sprites[k] = Actor2.create(actorDefs[k], images, imageBase);
        }
        
        // Tile-attribute layout: byte 0 is the tile count, then triples of (image bank, first
        // image in bank, run length), then the packed shape nibbles. Triples are read until the
        // runs add up to at least the count.
        if (currentTileAttrIndex != tileAttrIndex) {
            int tileCount = 0xFF & attrData[0];
            int p = 1;
            tileImages = new ImageList();
            int tilesAdded = 0;
            while (tilesAdded < tileCount) {
                int runLength = 0xFF & attrData[p + 2];
                for (int i = 0; i < runLength; i++) {
                    tileImages.addImage(images[imageBase[0xFF & attrData[p]] + (0xFF & attrData[p + 1]) + i]);
                    tilesAdded++;
                }
                p += 3;
            }
            
            // two 4-bit cell types per byte, high nibble first
            cellTypeTable = new byte[tileCount];
            // Even tiles take the high nibble and odd tiles take the low nibble and advance p, so
            // the byte 0x3A gives shapes 3 and 10 to two tiles in a row.
            for (int m = 0; m < tileCount; m++) {
                int highNibble = 1 - m % 2;
                // A read past the end of the data is caught, which leaves that tile's shape 0.
                try {
                    cellTypeTable[m] = (byte) (highNibble != 0 ? (0xFF & attrData[p]) >>> 4 : attrData[p++] & 0xF);
                } catch (Exception exception) {}
            }
            currentTileAttrIndex = tileAttrIndex;
        }
        
        // Each definition is one 32-bit word, unpacked into slots: 0 image bank (bits 27-30), 1
        // image within bank (19-26), 2 width in cells (16-18), 3 height in cells (13-15), 4 pixel
        // lift (7-12), 5 layer (5-6), 6 shape (0-4). Slots 7 and 8 are filled later from the reach
        // section.
        if (spriteDefData != null && currentSpriteDefsIndex != spriteDefsIndex) {
            int spriteDefCount = spriteDefData[0];
            allocateSpriteDefs(spriteDefCount);
            spriteImages = new ImageList();
            int p = 1;
            for (int n = 0; n < spriteDefCount; n++) {
                int v = GameUtil.readInt(spriteDefData, p);
                spriteDefs[n][0] = (byte) ((v & 2013265920) >>> 27);
                spriteDefs[n][1] = (byte) ((v & 133693440) >>> 19);
                spriteDefs[n][2] = (byte) ((v & 458752) >>> 16);
                spriteDefs[n][3] = (byte) ((v & 57344) >>> 13);
                spriteDefs[n][4] = (byte) ((v & 8064) >>> 7);
                spriteDefs[n][5] = (byte) ((v & 96) >>> 5);
                spriteDefs[n][6] = (byte) (v & 31);
                spriteImages.addImage(images[imageBase[spriteDefs[n][0]] + spriteDefs[n][1]]);
                p += 4;
            }
        }
        
        // This is set even when there is no definition data, so a later level with index -1 does
        // not clear again.
        currentSpriteDefsIndex = spriteDefsIndex;
        // Parse level data
        this.scanRowsAbove = (byte) ((block[12] & 240) >>> 4);
        // Bytes 12 and 13 each pack two 4-bit scan counts, high nibble first; bytes 14 and 15 are
        // stored as they are.
        this.scanRowsBelow = (byte) (block[12] & 15);
        this.scanColsLeft = (byte) ((block[13] & 240) >>> 4);
        this.scanColsRight = (byte) (block[13] & 15);
        this.sharedBufferCols = block[14];
        this.sharedBufferRows = block[15];
        // Grid counts are unsigned bytes, which allows up to 255 cells per axis.
        int countH = block[16] & 0xFF;
        int countV = block[17] & 0xFF;
        byte cellW = block[18];
        byte cellH = block[19];
        
        allocateGrid(countH, countV, cellW, cellH);
        // Bits 1 to 3 of the shifted value choose which transformed tile sets exist; this needs
        // the cell size set just above.
        initTransformedTileSets(block[10] >>> 4);
        if (showProgress) {
            GameUtil.progress += 20*range/100;
        }
        
        // Done before any placement, because placeSprite ORs into visibleFlags[3].
        initVisibility();
        
        // Parse cell data
        int cellIdx = 20;
        // Cell bytes start at offset 20 in reverse order: the first byte is the bottom-right cell
        // and the last is (0,0).
        for (int cy = this.gridCountV - 1; cy >= 0; cy--) {
            for (int cx = this.gridCountH - 1; cx >= 0; cx--) {
                byte cellByte = block[cellIdx];
                setCellTile(cx, cy, cellByte & 127);
                // The high bit of a cell byte becomes bit 14, which is the upper transform bit.
                if ((block[cellIdx++] & 128) != 0) {
                    this.cellData[cx][cy] |= 16384;
                }
                // The shape comes from the tile's entry in cellTypeTable; objects placed later may
                // replace it.
                setCellShape(cx, cy, cellTypeTable[getCellTile(cx, cy)]);
            }
        }
        
        // Parse cell flags
        int flagIdx = flagsOffset;
        // The flag list is a 16-bit count followed by (x, y) byte pairs; each pair sets bit 13 of
        // that cell.
        int flagCount = GameUtil.readShort(block, flagIdx);
        flagIdx += 2;
        
        for (int i2 = 0; i2 < flagCount; i2++) {
            this.cellData[block[flagIdx] & 0xFF][block[flagIdx + 1] & 0xFF] |= 8192;
            flagIdx += 2;
        }
        
        // Parse sprite placements
        int runIdx = runsOffset;
        // Placements are a 16-bit total item count followed by groups; the loop advances by each
        // group's size until that total is reached.
        int spriteCount = GameUtil.readShort(block, runIdx);
        runIdx += 2;
        
        int groupSize = 0;
        for (int i3 = 0; i3 < spriteCount; i3 += groupSize) {
            int groupHeader = block[runIdx++];
            int itemCount = 1;
            
            // With header bit 7 set, an item-count byte follows; otherwise the group holds a
            // single (x, y) pair.
            if ((groupHeader & 128) != 0) {
                itemCount = block[runIdx++] & 0xFF;
            }
            
            // Header bits 0-4 choose the object definition and bits 5-6 its transform, which is
            // shared by the whole group.
            int spriteIndex = groupHeader & 31;
            int transform = (groupHeader >> 5) & 3;
            
            for (int i4 = 0; i4 < itemCount; i4++) {
                placeSprite(block[runIdx] & 0xFF, block[runIdx + 1] & 0xFF, spriteIndex, transform);
                runIdx += 2;
            }
            
            groupSize = itemCount;
        }
        
        // Read additional entries
        short[][] result = readEntries(block, spritesOffset);
        
        // Extra per-object attributes
        if (this.spriteDefs != null) {
            // The reach section holds one byte per object definition, split into high nibble (slot
            // 7) and low nibble (slot 8).
            int reachIdx = reachOffset;
            for (int def = 0; def < this.spriteDefs.length; def++) {
                this.spriteDefs[def][7] = (byte) ((block[reachIdx] >> 4) & 15);
                this.spriteDefs[def][8] = (byte) (block[reachIdx] & 15);
                reachIdx++;
            }
        }
        
        if (showProgress) {
            GameUtil.progress = end;
        }
        
        return result;
    }
    
    /**
     * For transform slots 1 to 3, a set bit keeps or builds a transformed copy of slot 0 and a
     * clear bit drops it. A copy that already exists is kept, so it is not rebuilt for a new cell
     * size.
     */
    private void initTransformedTileSets(int transformMask) {
        for (int layer = 1; layer < 4; layer++) {
            if ((transformMask & (1 << layer)) != 0) {
                if (this.tileSets[layer] == null) {
                    this.tileSets[layer] = this.tileSets[0].copy();
                    // The centre passed is half a cell in 8.8 fixed point; a 16-pixel cell gives
                    // (16 << 8) >> 1 = 2048, which is 8.0 pixels.
                    this.tileSets[layer].transform(layer, (gridWidth << 8) >> 1, (gridHeight << 8) >> 1);
                }
            } else {
                this.tileSets[layer] = null;
            }
        }
    }
    
    /**
     * Expands a 16-bit total count and groups into rows [type, x, y, mode, extra]. Each group is a
     * byte holding type (bits 0-5) and mode (bits 6-7), a count byte, then count triples of (x, y,
     * signed extra).
     */
    private static short[][] readEntries(byte[] data, int offset) {
        int idx = offset;
        int count = GameUtil.readShort(data, idx);
        idx += 2;
        
        short[][] result = new short[count][5];
        int outputIndex = 0;
        int remaining = count;
        while (remaining > 0) {
            // The & 3 masks off the sign extension of >> so the top two bits of the byte come out
            // as 0 to 3.
            short b1 = (short) (data[idx] & 63);
            short b2 = (short) ((data[idx] >> 6) & 3);
            idx++;
            
            int subCount = data[idx++] & 0xFF;
            
            for (int k = 0; k < subCount; k++) {
                result[outputIndex][0] = b1;
                result[outputIndex][3] = b2;
                result[outputIndex][1] = (short) (data[idx++] & 0xFF);
                result[outputIndex][2] = (short) (data[idx++] & 0xFF);
                // Unlike x and y, the third byte stays signed, so 0xFF gives -1.
                result[outputIndex][4] = (short) data[idx++];
                outputIndex++;
            }
            
            remaining -= subCount;
        }
        
        return result;
    }
    
    /**
     * Builds the bucket index over the entries from loadLevel, using entry slots 1 and 2 as the
     * cell coordinates. It needs the grid counts of the loaded level, and every entry must lie
     * inside the grid.
     */
    public final void initCells(short[][] cells, int bucketWidth, int bucketHeight) {
        this.bucketWidth = (byte) bucketWidth;
        this.bucketHeight = (byte) bucketHeight;
        // Ceiling division: 50 columns in buckets of 8 give (50 + 7) / 8 = 7 bucket columns.
        this.bucketCols = (byte) ((this.gridCountH + this.bucketWidth - 1) / this.bucketWidth);
        this.bucketRows = (byte) ((this.gridCountV + this.bucketHeight - 1) / this.bucketHeight);
        this.cellBuckets = new short[this.bucketCols][this.bucketRows][0][];
        
        for (int i = cells.length - 1; i >= 0; i--) {
            short[] cell = cells[i];
            int bx = cell[1] / bucketWidth;
            int by = cell[2] / bucketHeight;
            // Each bucket grows by one slot at index 0 and the entry is written there.
            this.cellBuckets[bx][by] = GameUtil.resizeArray(this.cellBuckets[bx][by], 0, 1);
            this.cellBuckets[bx][by][0] = cell;
        }
    }
    
    /**
     * Returns entries whose cell lies in the inclusive cell range from (x, y) to (width, height);
     * despite their names, the last two parameters are maximum coordinates.
     */
    private short[][] collectBuckets(int x, int y, int width, int height) {
        short[][] result = new short[0][];
        
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }
        // The range is clipped to the grid; a range fully outside it leaves min > max and returns
        // empty.
        if (width >= this.gridCountH) {
            width = this.gridCountH - 1;
        }
        if (height >= this.gridCountV) {
            height = this.gridCountV - 1;
        }
        
        if (x > width || y > height) {
            return result;
        }
        
        // Only the buckets that overlap the range are scanned, and each entry is then checked with
        // GameUtil.inRect against the clipped range.
        int bx1 = x / this.bucketWidth;
        int by1 = y / this.bucketHeight;
        int bx2 = width / this.bucketWidth;
        int by2 = height / this.bucketHeight;
        
        for (int iy = by2; iy >= by1; iy--) {
            for (int ix = bx2; ix >= bx1; ix--) {
                short[][] bucket = this.cellBuckets[ix][iy];
                int i = bucket.length;
                
                for (i--; i >= 0; i--) {
                    short[] cell = bucket[i];
                    if (GameUtil.inRect(cell[1], cell[2], x, y, width, height)) {
                        result = GameUtil.resizeArray(result, result.length, 1);
                        result[result.length - 1] = cell;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Sets the window margins and puts the remembered centre 2 * margin + 1 cells away, so the old
     * and new windows cannot overlap. With centre cell 10 and margin 3, lastX = 3 gives an old
     * window of 0..6 against a new one of 7..13, and collectRegion returns the whole window.
     */
    public final short[][] collectRegionAround(int centerX, int centerY, int marginX, int marginY) {
        this.marginX = (byte) marginX;
        this.marginY = (byte) marginY;
        int centerCellX = GameUtil.toCell(centerX, this.gridWidth);
        int centerCellY = GameUtil.toCell(centerY, this.gridHeight);
        this.lastX = (short) (centerCellX - (marginX << 1) - 1);
        this.lastY = (short) (centerCellY - (marginY << 1) - 1);
        return this.collectRegion(centerX, centerY);
    }
    
    /**
     * Returns only the entries whose cells entered the window since the last call, and nothing
     * when the centre cell has not changed.
     */
    public final short[][] collectRegion(int x, int y) {
        short[][] result = new short[0][];
        int currentCellX = GameUtil.toCell(x, this.gridWidth);
        int currentCellY = GameUtil.toCell(y, this.gridHeight);
        
        if (currentCellX != this.lastX || currentCellY != this.lastY) {
            int newMinX = currentCellX - this.marginX;
            int newMinY = currentCellY - this.marginY;
            int newMaxX = currentCellX + this.marginX;
            int newMaxY = currentCellY + this.marginY;
            
            int oldMinX = this.lastX - this.marginX;
            int oldMinY = this.lastY - this.marginY;
            int oldMaxX = this.lastX + this.marginX;
            int oldMaxY = this.lastY + this.marginY;
            
            // Clips the old window to the new one to get their overlap.
            if (oldMinX < newMinX) {
                oldMinX = newMinX;
            }
            if (oldMaxX > newMaxX) {
                oldMaxX = newMaxX;
            }
            if (oldMinY < newMinY) {
                oldMinY = newMinY;
            }
            if (oldMaxY > newMaxY) {
                oldMaxY = newMaxY;
            }
            
            // With no overlap the whole new window is fetched; otherwise only the new columns, at
            // full height, and the new rows within the rest of the columns.
            if (oldMinX > oldMaxX || oldMinY > oldMaxY) {
                result = this.collectBuckets(newMinX, newMinY, newMaxX, newMaxY);
            } else {
                int startX;
                int endX;
                // If the left edges match, the new columns are on the right; otherwise they are on
                // the left. Rows are handled the same way.
                if (oldMinX == newMinX) {
                    startX = oldMaxX + 1;
                    endX = newMaxX;
                } else {
                    startX = newMinX;
                    endX = oldMinX - 1;
                }
                
                int startY;
                int endY;
                if (oldMinY == newMinY) {
                    startY = oldMaxY + 1;
                    endY = newMaxY;
                } else {
                    startY = newMinY;
                    endY = oldMinY - 1;
                }
                
                // With margin 2, a move from (5,5) to (6,5) fetches column 8 over rows 3..7; the
                // row strip is 8..7, which is empty.
                result = this.collectBuckets(startX, newMinY, endX, newMaxY);
                
                short[][] leftStrip;
                // The row strip covers the columns not fetched above, so no cell is returned
                // twice.
                if (endX == newMaxX) {
                    leftStrip = this.collectBuckets(newMinX, startY, startX - 1, endY);
                } else {
                    leftStrip = this.collectBuckets(endX + 1, startY, newMaxX, endY);
                }
                
                int size = leftStrip.length;
                if (size > 0) {
                    int size2 = result.length;
                    result = GameUtil.resizeArray(result, size2, size);
                    System.arraycopy(leftStrip, 0, result, size2, size);
                }
            }
            
            // The centre is saved only when the cell changed, so a repeat call in the same cell
            // returns empty.
            this.lastX = (short) currentCellX;
            this.lastY = (short) currentCellY;
        }
        
        return result;
    }
    
    /**
     * The new renderer is kept in this.renderer, which lets placeSprite send it redraw ranges.
     */
    public final TileCamera createRenderer() {
        this.renderer = new TileCamera(this);
        return this.renderer;
    }
    
    /**
     * The renderer is reset before it is dropped; without one, paint draws nothing and redraw
     * notices are skipped.
     */
    public final void releaseRenderer() {
        if (this.renderer != null) {
            this.renderer.reset();
            this.renderer = null;
        }
    }
    
    // Drops the finished game's renderer, sprites and map (the next loadLevel rebuilds them)
    public final void cleanGame() {
        releaseRenderer();
        initSpriteLayers();
        resetMap();
        this.sprites = null;
        this.cellBuckets = null;
    }
    
    /**
     * Rebuilds the renderer's sprite list every frame from layers 0 to 9, so sprites are handed
     * over in layer order.
     */
    public final void paint(Graphics g) {
        if (this.renderer != null) {
            this.renderer.clearLayers();
            
            for (int i = 0; i < this.spriteLayers.length; i++) {
                Actor2[] layer = this.spriteLayers[i];
                for (int j = 0; j < layer.length; j++) {
                    Actor2 sprite = layer[j];
                    this.renderer.addSprite(sprite);
                }
            }
            
            this.renderer.paint(g);
        }
    }
    
    private void setCellFlag(int x, int y, boolean flag) {
        this.cellInfo[x][y] = (byte) GameUtil.setFlag(this.cellInfo[x][y], flag, 128);
    }
    
    /**
     * Object transform from bits 5-6 of cellInfo.
     */
    public final int getCellSpriteTransform(int x, int y) {
        return (this.cellInfo[x][y] & 96) >>> 5;
    }
    
    private void setCellSpriteTransform(int x, int y, int transform) {
        this.cellInfo[x][y] = (byte) GameUtil.setBits(this.cellInfo[x][y], transform, 96, 5);
    }
    
    /**
     * Object definition index of the object on the cell, from the low 5 bits, which allows 0 to
     * 31.
     */
    public final int getCellBank(int x, int y) {
        return this.cellInfo[x][y] & 31;
    }
    
    private void setCellBank(int x, int y, int bank) {
        this.cellInfo[x][y] = (byte) GameUtil.setBits(this.cellInfo[x][y], bank, 31, 0);
    }
    
    private void setCellMark(int x, int y, boolean flag) {
        this.cellData[x][y] = (short) GameUtil.setFlag(this.cellData[x][y], flag, 32768);
    }
    
    private void setCellTransform(int x, int y, int transform) {
        this.cellData[x][y] = (short) GameUtil.setBits(this.cellData[x][y], transform, 24576, 13);
    }
    
    private void setCellShape(int x, int y, int shape) {
        // Shape lives in bits 9-12 (mask 7680), which allows 16 shapes.
        this.cellData[x][y] = (short) GameUtil.setBits(this.cellData[x][y], shape, 7680, 9);
    }
    
    public final int getCellTransform(int x, int y) {
        return (this.cellData[x][y] & 24576) >>> 13;
    }
    
    public final int getCellTile(int x, int y) {
        // Tile number from the low 7 bits, which is the index used into cellTypeTable.
        return this.cellData[x][y] & 127;
    }
    
    private void setCellTile(int x, int y, int tile) {
        this.cellData[x][y] = (short) GameUtil.setBits(this.cellData[x][y], tile, 127, 0);
    }
    
    /**
     * After this, loadLevel must rebuild both tables before any cell parsing.
     */
    private void clearTiles() {
        this.tileImages = null;
        this.cellTypeTable = null;
    }
    
    /**
     * Drops all per-level grid data so allocateGrid starts from nothing.
     */
    private void resetMap() {
        this.cellData = null;
        this.cellInfo = null;
        this.scanRowsAbove = 0;
        this.scanRowsBelow = 0;
        this.scanColsLeft = 0;
        this.scanColsRight = 0;
        this.sharedBufferCols = 0;
        this.sharedBufferRows = 0;
        this.layerUsed = null;
        this.visibleFlags = null;
        this.gridCountH = 0;
        this.gridCountV = 0;
        this.gridWidth = 0;
        this.gridHeight = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
    }
    
    /**
     * Pixel size of the map is count times cell size, for example 40 x 16 = 640.
     */
    private void allocateGrid(int countH, int countV, int cellW, int cellH) {
        this.gridCountH = (short) countH;
        this.gridCountV = (short) countV;
        this.gridWidth = (byte) cellW;
        this.gridHeight = (byte) cellH;
        this.mapWidth = this.gridCountH * this.gridWidth;
        this.mapHeight = this.gridCountV * this.gridHeight;
        this.cellData = new short[this.gridCountH][this.gridCountV];
        this.cellInfo = new byte[this.gridCountH][this.gridCountV];
        System.out.println(" map_GridCountH:" + this.gridCountH + " map_GridCountV:" + this.gridCountV + 
                          " map_GridWidth:" + this.gridWidth + " map_GridHeight:" + this.gridHeight);
    }
    
    /**
     * Layers 0 to 2 fit the array; it is built the first time a layer is marked.
     */
    private void markLayerUsed(int layer) {
        if (this.layerUsed == null) {
            this.layerUsed = new boolean[3];
        }
        this.layerUsed[layer] = true;
    }
    
    private void initVisibility() {
        // Rows 0, 1, 2 and 4 stay null; only row 3 is used by updateVisibility.
        this.visibleFlags = new boolean[][]{null, null, null, {false, false, true, false}, null};
    }
    
    private void updateVisibility(int layer) {
        // The loop runs only for i = 3; it ORs the placed object's layer slot into slot 3, so an
        // object in layer 2 sets visibleFlags[3][3] to true.
        for (int i = 3; i <= 3; i++) {
            boolean[] flags = this.visibleFlags[i];
            flags[3] = flags[3] | flags[layer];
        }
    }
    
    /**
     * Bit 7 of cellInfo is set while an object sits on the cell.
     */
    public final boolean isCellFlagged(int x, int y) {
        return (this.cellInfo[x][y] & 128) != 0;
    }
    
    private int getCellShape(int x, int y) {
        return (this.cellData[x][y] & 7680) >>> 9;
    }
    
    /**
     * A spriteIndex of 0 or more places that object with its top-left cell at (gx, gy). A negative
     * index removes the object on that cell, using the definition stored in its bank bits. Either
     * way, the pixel area of the object image is passed to the renderer for redraw.
     */
    private void placeSprite(int gx, int gy, int spriteIndex, int transform) {
        byte[] spriteDef = null;
        
        if (spriteIndex >= 0) {
            setCellFlag(gx, gy, true);
            setCellBank(gx, gy, spriteIndex);
            setCellSpriteTransform(gx, gy, transform);
            
            spriteDef = this.spriteDefs[spriteIndex];
            byte shape = spriteDef[6];
            
            // Only shapes with a non-zero mask in the chosen tile set affect the cells; others
            // just mark the cell and leave collision untouched.
            if (this.tileSets[transform].masks[shape] != 0) {
                byte width = spriteDef[2];
                byte height = spriteDef[3];
                int maxX = Math.min(gx + width, this.gridCountH) - 1;
                int maxY = Math.min(gy + height, this.gridCountV) - 1;
                
                // The footprint is width x height cells from the definition, clipped at the right
                // and bottom edges of the grid.
                for (int y = maxY; y >= gy; y--) {
                    for (int x = maxX; x >= gx; x--) {
                        setCellMark(x, y, true);
                        setCellTransform(x, y, transform);
                        setCellShape(x, y, shape);
                    }
                }
            }
            
            markLayerUsed(spriteDef[5]);
            updateVisibility(spriteDef[5]);
        } else {
            // The bank bits are read before the flag is cleared; they are left in place.
            spriteIndex = getCellBank(gx, gy);
            setCellFlag(gx, gy, false);
            spriteDef = this.spriteDefs[spriteIndex];
            byte shape = spriteDef[6];
            
            if (this.tileSets[transform].masks[shape] != 0) {
                byte width = spriteDef[2];
                byte height = spriteDef[3];
                int maxX = Math.min(gx + width, this.gridCountH) - 1;
                int maxY = Math.min(gy + height, this.gridCountV) - 1;
                
                for (int y = maxY; y >= gy; y--) {
                    for (int x = maxX; x >= gx; x--) {
                        setCellMark(x, y, false);
                        setCellTransform(x, y, getCellTransform(x, y));
                        // Each covered cell gets back its tile's default shape from cellTypeTable.
                        setCellShape(x, y, this.cellTypeTable[getCellTile(x, y)]);
                    }
                }
            }
        }
        
        int width = this.spriteImages.getImageWidth(spriteIndex);
        int height = this.spriteImages.getImageHeight(spriteIndex);
        // The image is centred across the footprint: gx 3, 16-pixel cells, width 2 and a 24-pixel
        // image give 48 + (32 - 24) / 2 = 52.
        int pixelX = gx * this.gridWidth + (spriteDef[2] * this.gridWidth - width >> 1);
        // The image bottom sits on the bottom edge of the footprint, raised by the lift in slot 4.
        int pixelY = (gy + spriteDef[3]) * this.gridHeight - height - spriteDef[4];
        int minX = Math.max(pixelX / this.gridWidth, 0);
        int minY = Math.max(pixelY / this.gridHeight, 0);
        int maxX = Math.min((pixelX + width - 1) / this.gridWidth, this.gridCountH - 1);
        int maxY = Math.min((pixelY + height - 1) / this.gridHeight, this.gridCountV - 1);
        
        // Continuing the example, pixels 52 to 75 map to cell columns 3 to 4, clipped to the grid.
        notifyRedraw(minX, minY, maxX, maxY);
    }
    
    private void notifyRedraw(int minX, int minY, int maxX, int maxY) {
        if (this.renderer != null) {
            this.renderer.drawWrapped(minX, minY, maxX, maxY);
        }
    }
    
    private void clearSpriteDefs() {
        this.spriteImages = null;
        this.spriteDefs = null;
    }
    
    private void allocateSpriteDefs(int count) {
        this.spriteDefs = new byte[count][9];
    }
    
    /**
     * Appends to the end of the layer, so it is drawn after the sprites already in that layer.
     */
    public final void addSprite(int layer, Actor2 sprite) {
        Actor2[] spriteLayer = this.spriteLayers[layer];
        int size = spriteLayer.length;
        spriteLayer = Actor2.resizeArray(spriteLayer, size, 1);
        this.spriteLayers[layer] = spriteLayer;
        this.spriteLayers[layer][size] = sprite;
    }
    
    /**
     * Removes the slot at index and shifts the later sprites down.
     */
    public final void removeSpriteAt(int layer, int index) {
        Actor2[] spriteLayer = this.spriteLayers[layer];
        spriteLayer = Actor2.resizeArray(spriteLayer, index, -1);
        this.spriteLayers[layer] = spriteLayer;
    }
    
    /**
     * Searches from the end and removes only the last match; a sprite not in the layer is ignored.
     */
    public final void removeSprite(int layer, Actor2 sprite) {
        Actor2[] spriteLayer = this.spriteLayers[layer];
        int i = spriteLayer.length - 1;
        for (; i >= 0; i--) {
            if (sprite == spriteLayer[i]) {
                break;
            }
        }
        if (i >= 0) {
            removeSpriteAt(layer, i);
        }
    }
    
    private void initSpriteLayers() {
        // Ten empty layers; any sprites held before are dropped.
        this.spriteLayers = new Actor2[10][0];
    }
    
    /**
     * Moves sprite by its 8.8 fixed-point velocity, checking cells, layer 0 and the layers listed
     * in layerIndices, and returns hit bits: 1 blocked moving down, 64 blocked moving up, 4
     * blocked moving right, 2 blocked moving left, 32 touched a cell with shape mask 4, 128
     * overlapped a listed layer. A blocked axis has its velocity zeroed. With z set, the move
     * stops at the first block.
     */
    public final int moveSprite(Actor2 sprite, int[] layerIndices, boolean z) {
        int result = 0;
        int targetX;
        int targetY;
        int baseX;
        short prevX;
        short prevY;
        
        // When the fall would enter a new pixel row, it probes one pixel lower with box 0 against
        // mask-1 cells and layer 0, and with box 1 against mask-2 cells and layer 0 box 1; a hit
        // here reports bit 1.
        if (sprite.velY > 0 && FixedMath.toInt(sprite.fixedY + sprite.velY) > sprite.y) {
            sprite.y++;
            boolean collision = hitsCell(sprite, 0, 1, true) || 
                               hasCollision(sprite, 0, spriteLayers[0], 0, true) || 
                               hitsCell(sprite, 1, 2, true) || 
                               hasCollision(sprite, 1, spriteLayers[0], 1, true);
            
            if (collision) {
                result = 1;
                if (z) {
                    sprite.velX = 0;
                }
                sprite.velY = 0;
            }
            sprite.y--;
        }
        
        targetX = FixedMath.toInt(sprite.fixedX + sprite.velX);
        targetY = FixedMath.toInt(sprite.fixedY + sprite.velY);
        
        // If the whole-pixel position stays the same, nothing can newly overlap, so velocity is
        // applied with no tests.
        if (targetX == sprite.x && targetY == sprite.y) {
            sprite.applyVelocity();
            return result;
        }
        
        baseX = sprite.fixedX;
        int baseY = sprite.fixedY;
        int deltaX = sprite.velX;
        int deltaY = sprite.velY;
        
        int absDeltaX = Math.abs(deltaX);
        int absDeltaY = Math.abs(deltaY);
        int newFixedX = baseX + deltaX;
        
        // split the move into steps no larger than the collision box or a grid cell
        int hDiv = absDeltaX / Math.max(sprite.boxes.getWidth(0), this.gridWidth);
        int vDiv = absDeltaY / Math.max(sprite.boxes.getHeight(0), this.gridHeight);
        int maxDiv = Math.max((hDiv + 256 - 1 >> 8), (vDiv + 256 - 1 >> 8));
        int steps = Math.max(maxDiv, 1);
        
        // Continuing the example, each step is 3413, which needs 14 sub-steps of 243 each, just
        // under one pixel.
        int stepX = deltaX / steps;
        int stepY = deltaY / steps;
        int subSteps = Math.max(Math.abs(stepX), Math.abs(stepY));
        subSteps = (subSteps + 256 - 1 >> 8);
        int miniX = stepX / subSteps;
        int miniY = stepY / subSteps;
        
        boolean stop = false;
        // Counting down to 0 runs the loop exactly `steps` times.
        steps--;
        
        for (; steps >= 0; steps--) {
            sprite.moveBy(stepX, stepY);
            
            // A coarse test over the whole step, with any cell mask (-1) and inexact overlap,
            // decides whether the step must be replayed in small moves.
            boolean hasCollision = hitsCell(sprite, 0, -1, false) || 
                                   hasCollision(sprite, 0, spriteLayers[0], 0, false) || 
                                   hasCollisionIn(sprite, 0, layerIndices, 0, false);
            
            if (hasCollision) {
                // On a hit the step restarts from its start position and advances by sub-steps,
                // testing exactly only when a whole pixel changes.
                sprite.setFixedPosition(baseX, baseY);
                
                for (int i = 0; i < subSteps; i++) {
                    prevX = sprite.x;
                    prevY = sprite.y;
                    sprite.moveBy(miniX, miniY);
                    
                    boolean xChanged = sprite.x != prevX;
                    boolean yChanged = sprite.y != prevY;
                    
                    if (xChanged || yChanged) {
                        if (xChanged) {
                            // Moving on an axis clears that axis's earlier block bits, so only the
                            // latest blocking contact is reported.
                            result &= ~6;
                        }
                        if (yChanged) {
                            result &= ~65;
                        }
                        
                        boolean layerIn = hasCollisionIn(sprite, 0, layerIndices, 0, true);
                        if (layerIn) {
                            result |= 128;
                        }
                        
                        boolean triggerAfterMove = z && hitsCell(sprite, 0, 4, false);
                        if (triggerAfterMove) {
                            result |= 32;
                        }
                        
                        // Moving down also checks box 1 against mask-2 cells and layer 0; moving
                        // up does not.
                        if (layerIn || triggerAfterMove ||
                            hitsCell(sprite, 0, 1, true) || 
                            hasCollision(sprite, 0, spriteLayers[0], 0, true) || 
                            sprite.y > prevY && (hitsCell(sprite, 1, 2, true) || 
                                                hasCollision(sprite, 1, spriteLayers[0], 1, true))) {
                            
                            // Backing out only the x part tests whether x alone caused the
                            // contact.
                            sprite.moveBy(-miniX, 0);
                            
                            boolean xHit = xChanged && !hasCollisionIn(sprite, 0, layerIndices, 0, true) && 
                                          !hitsCell(sprite, 0, 1, true) && 
                                          !hasCollision(sprite, 0, spriteLayers[0], 0, true) && 
                                          (sprite.y <= prevY || !hitsCell(sprite, 1, 2, true) && 
                                           !hasCollision(sprite, 1, spriteLayers[0], 1, true)) && 
                                          (!z || !hitsCell(sprite, 0, 4, false));
                            
                            // If undoing x clears every contact, x was blocking: x snaps back to
                            // the previous whole pixel.
                            if (xHit) {
                                result |= (deltaX > 0 ? 4 : 2);
                                sprite.fixedX = prevX << 8;
                            } else {
                                // Otherwise x is put back and y is undone and snapped; if x still
                                // collides after that, it is undone too, so both axes are
                                // reported.
                                sprite.moveBy(miniX, -miniY);
                                sprite.fixedY = prevY << 8;
                                result |= (deltaY > 0 ? 1 : 64);
                                
                                if (xChanged && (hasCollisionIn(sprite, 0, layerIndices, 0, true) || 
                                                 hitsCell(sprite, 0, 1, true) || 
                                                 hasCollision(sprite, 0, spriteLayers[0], 0, true) || 
                                                 z && hitsCell(sprite, 0, 4, false))) {
                                    sprite.moveBy(-miniX, 0);
                                    result |= (deltaX > 0 ? 4 : 2);
                                    sprite.fixedX = prevX << 8;
                                }
                            }
                            // Without z the sub-steps carry on, which lets the sprite slide along
                            // the free axis.
                            stop = z;
                        }
                    }
                    
                    // Velocity is kept on an axis with no block bit and zeroed on a blocked one.
                    sprite.velX = (result & 6) != 0 ? 0 : deltaX;
                    sprite.velY = (result & 65) != 0 ? 0 : deltaY;
                    
                    // Without z, touching a mask-4 cell moves x to the full target and lifts the
                    // sprite one pixel at a time until no cell with mask bits 1 or 4 touches it,
                    // then clears vertical velocity.
                    if (!z && hitsCell(sprite, 0, 4, false)) {
                        sprite.setFixedPosition(newFixedX, sprite.fixedY);
                        do {
                            sprite.y--;
                        } while (hitsCell(sprite, 0, 5, false));
                        sprite.fixedY = sprite.y << 8;
                        sprite.velY = 0;
                        result |= 32;
                    }
                    
                    // Stops once both axes are blocked, since the remaining sub-steps could not
                    // move the sprite.
                    if (sprite.velX == 0 && sprite.velY == 0) {
                        break;
                    }
                    
                    if (stop) {
                        break;
                    }
                }
            }
            
            if (stop) {
                break;
            }
            // The next step starts from where this one ended, whether or not it was replayed.
            baseX = sprite.fixedX;
            baseY = sprite.fixedY;
        }
        
        return result;
    }
    
    /**
     * Like moveSprite, but afterwards puts back the chosen velocity components that a block would
     * have zeroed.
     */
    public final int moveSpriteKeepVel(Actor2 sprite, int[] layerIndices, boolean z, boolean keepX, boolean keepY) {
        int savedVelX = sprite.velX;
        int savedVelY = sprite.velY;
        int result = moveSprite(sprite, layerIndices, z);
        
        if (keepX) {
            sprite.velX = savedVelX;
        }
        if (keepY) {
            sprite.velY = savedVelY;
        }
        
        return result;
    }
    
    public final int moveSpriteKeepVelX(Actor2 sprite, int[] layerIndices, boolean z, boolean keepX) {
        return moveSpriteKeepVel(sprite, layerIndices, z, keepX, false);
    }
    
    /**
     * Moves by (dx, dy) in 1/256 pixel, leaving the sprite's own velocity unchanged afterwards.
     */
    public final int moveSpriteBy(Actor2 sprite, int[] layerIndices, boolean z, int dx, int dy) {
        int savedVelX = sprite.velX;
        int savedVelY = sprite.velY;
        sprite.velX = dx;
        sprite.velY = dy;
        int result = moveSprite(sprite, layerIndices, z);
        sprite.velX = savedVelX;
        sprite.velY = savedVelY;
        return result;
    }
    
    /**
     * Box indices past either sprite's box count never collide.
     */
    public static boolean collides(Actor2 a, int aIdx, Actor2 b, int bIdx, boolean z) {
        return (aIdx < a.boxes.count && bIdx < b.boxes.count) ? Actor2.overlaps(a, aIdx, b, bIdx, z) : false;
    }
    
    /**
     * Returns the indices in others whose box otherIdx overlaps sprite's box spriteIdx, with
     * sprite itself skipped. The array is scanned from the end and each hit goes in at slot 0, and
     * firstOnly returns the highest matching index.
     */
    public final byte[] findCollisions(Actor2 sprite, int spriteIdx, Actor2[] others, int otherIdx, boolean exact, boolean firstOnly) {
        byte[] result = new byte[0];
        
        if (spriteIdx >= sprite.boxes.count) {
            return result;
        }
        
        byte index = (byte)others.length;
        for (index--; index >= 0; index--) {
            if (sprite != others[index] && collides(sprite, spriteIdx, others[index], otherIdx, exact)) {
                result = GameUtil.resizeArray(result, 0, 1);
                result[0] = index;
                if (firstOnly) {
                    break;
                }
            }
        }
        
        return result;
    }
    
    public final boolean hasCollision(Actor2 sprite, int spriteIdx, Actor2[] others, int otherIdx, boolean exact) {
        return findCollisions(sprite, spriteIdx, others, otherIdx, exact, true).length > 0;
    }
    
    /**
     * A null layer list never collides; otherwise the first listed layer with a hit ends the
     * search.
     */
    private boolean hasCollisionIn(Actor2 sprite, int spriteIdx, int[] layerIndices, int layerParamIdx, boolean exact) {
        if (layerIndices != null) {
            for (int index = layerIndices.length - 1; index >= 0; index--) {
                byte[] result = findCollisions(sprite, spriteIdx, spriteLayers[layerIndices[index]], layerParamIdx, exact, true);
                if (result.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns (gx, gy) pairs of cells whose shape mask shares a bit with mask and whose shape
     * overlaps the box; a box with mask 0 never hits.
     */
    private short[][] findCellHits(Actor2 sprite, int spriteIdx, int mask, boolean exact, boolean firstOnly) {
        short[][] result = new short[0][];
        
        if (spriteIdx >= sprite.boxes.count || sprite.boxes.masks[spriteIdx] == 0) {
            return result;
        }
        
        // The box's pixel rectangle becomes an inclusive cell range, clipped to the grid.
        int startX = sprite.x + sprite.boxes.getOffsetX(spriteIdx);
        int startY = sprite.y + sprite.boxes.getOffsetY(spriteIdx);
        int gridX1 = startX / this.gridWidth;
        int gridY1 = startY / this.gridHeight;
        
        int gridX2 = (startX + sprite.boxes.getWidth(spriteIdx) - 1) / this.gridWidth;
        int gridY2 = (startY + sprite.boxes.getHeight(spriteIdx) - 1) / this.gridHeight;
        
        gridX1 = Math.max(gridX1, 0);
        gridX2 = Math.min(gridX2, this.gridCountH - 1);
        gridY1 = Math.max(gridY1, 0);
        gridY2 = Math.min(gridY2, this.gridCountV - 1);
        
        int px = gridX1 * this.gridWidth;
        int py = gridY1 * this.gridHeight;
        
        int gy = gridY1;
        for (; gy <= gridY2; gy++) {
            int pxx = px;
            int gx = gridX1;
            
            for (; gx <= gridX2; gx++) {
                int shape = getCellShape(gx, gy);
                // The mask test uses the untransformed masks in slot 0, while the overlap uses the
                // tile set for the cell's transform.
                int shapeMask = this.tileSets[0].masks[shape];
                
                if ((shapeMask & mask) != 0) {
                    // The cell's pixel origin (pxx, py) lets overlapsTile place the shape within
                    // the map.
                    TileSet tileSet = this.tileSets[getCellTransform(gx, gy)];
                    if (Actor2.overlapsTile(sprite, spriteIdx, tileSet, shape, pxx, py, exact)) {
                        short[] added = new short[2];
                        result = GameUtil.resizeArray(result, 0, 1);
                        result[0] = added;
                        added[0] = (short)gx;
                        added[1] = (short)gy;
                        if (firstOnly) {
                            return result;
                        }
                    }
                }
                pxx += this.gridWidth;
            }
            py += this.gridHeight;
        }
        
        return result;
    }
    
    /**
     * True when the box touches at least one matching cell; the search stops at the first hit.
     */
    public final boolean hitsCell(Actor2 sprite, int spriteIdx, int mask, boolean exact) {
        return findCellHits(sprite, spriteIdx, mask, exact, true).length > 0;
    }
    
    /**
     * Reads /gameconfig in this order: a shape count, then 4-byte mask plus 4 bytes per shape,
     * then the section offsets, then one image count per bank.
     */
    public TileMap() {
        this.renderer = null;
        byte[] configData = GameUtil.readResource("/gameconfig");
        int offset = 0;
        
        int shapeCount = configData[offset++] & 0xFF;
        
        this.tileSets = new TileSet[4];
        this.tileSets[0] = new TileSet();
        
        for (int i = 0; i < shapeCount; i++) {
            int mask = GameUtil.readInt(configData, offset); offset += 4;
            byte b1 = configData[offset++];
            byte b2 = configData[offset++];
            byte b3 = configData[offset++];
            byte b4 = configData[offset++];
            this.tileSets[0].add(mask, new byte[]{b1, b2, b3, b4});
        }
        
        // Each offset is an unsigned byte, so a section can start no later than entry 255.
        int sectionCount = configData[offset++] & 0xFF;
        this.sectionOffsets = new short[sectionCount];
        
        for (int i = 0; i < sectionCount; i++) {
            this.sectionOffsets[i] = (short)(configData[offset++] & 0xFF);
        }
        
        int imageBankCount = configData[offset++] & 0xFF;
        imageBase = new short[imageBankCount];
        
        int totalImages = 0;
        // Running totals give each bank's first slot; banks of 3 and 5 images start at 0 and 3,
        // for 8 images in all.
        for (int i = 0; i < imageBankCount; i++) {
            imageBase[i] = (short)totalImages;
            totalImages += configData[offset++] & 0xFF;
        }
        
        this.images = new Image[totalImages];
        
        // Bank i is read from /img<i>.pak, and file k fills slot imageBase[i] + k.
        for (int i = 0; i < imageBase.length; i++) {
            GameUtil.openPak("/img" + i + ".pak");
            for (int k = 0; k < GameUtil.files.length; k++) {
                int index = k + imageBase[i];
                this.images[index] = GameUtil.loadImage(k);
            }
        }
        
        GameUtil.closePak();
        // Layers are set up here so addSprite and paint work before the first level loads.
        initSpriteLayers();
    }
}
