import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game sprite: position and velocity (8.8 fixed point), an animation
 * (frame lists over the frames of its type), per-frame hit boxes and
 * the per-actor state the game logic keeps in it.
 */
public final class Actor2 {
	// Pixel position (= fixed position >> 8)
	public short		x, y;
	// Position and velocity, 8.8 fixed point
	public int			fixedX, fixedY;
	public int			velX, velY;
	// Drawing
	public boolean		visible;
	public int			depth;
	public int			z;
	// Bounding box of the current frame's image, relative to (x, y)
	public int			boundsX, boundsY;
	// Hit boxes of the current frame (shared and never modified: flip switches to the mirrored set)
	public TileSet		boxes;
	// Identity and logic
	public byte			type;
	public byte			variant;
	public byte			state;
	public byte			action;
	public int			frame;
	public short		timer;
	public byte			facing;
	public int[]		vars;
	public Actor2[]		children;
	public Actor2		owner;
	public byte[][]		animations;
	public short		col, row;
	public byte			patrolRange;
	public byte			layer;
	// Lane of a flight-cinematic bolt (written by GameScreen)
	public byte			lane;

	// Frame data of the type, shared by all copies
	private Image[]		frameImages;
	private byte[]		frameX, frameY;
	private TileSet[][]	frameBoxes;
	// Sprite transform the frames are drawn with (2 = TRANS_MIRROR)
	private int			transform;
	private Image		image;
	private int			boundsWidth, boundsHeight;

	public Actor2() {
		// 26 slots: create() writes its V initial vars straight into this array, so a definition
		// with V above 26 throws ArrayIndexOutOfBoundsException.
		this.vars	= new int[26];
		this.boxes	= new TileSet();
		// Facing right (2) goes with transform 0; flip() keeps the two in step from then on.
		this.facing	= 2;
	}

	/**
	 * Builds an actor type from its definition (an entry of /config.pak).
	 * Multi-byte numbers are big-endian; s = signed, u = unsigned.
	 *
	 * u8   type
	 * u8   layer            TileMap.spriteLayers index the actor is added to
	 * s8   depth            draw order, smaller is drawn first
	 * u8   patrolRange      patrol range in cells
	 * u8   flags            bit 0: visible
	 * s16  velX, s16 velY   initial velocity, 8.8 px per tick
	 * u8   V                number of initial vars (0..26); vars[0..V-1] follow, the rest are 0
	 * V x  s32 var
	 * u8   F                number of frames
	 * F x {
	 *   u8  bank, u8 index  image = images[imageBase[bank] + index]; bank 0xFF = no image (not drawn)
	 *   s8  dx, s8 dy       top-left of the image relative to the actor origin (x, y)
	 *   u8  n               number of boxes (0..5); boxes n..4 are empty (0, 0, 0, 0, mask 0)
	 *   n x { s8 x, s8 y, u8 w, u8 h, u8 mask }   box relative to the origin, mask = TileSet.masks bits
	 * }
	 * u8   A                number of animations (at least 1; animation 0 needs at least 1 frame)
	 * A x { u8 L, L x u8 frame }   frame numbers (< F), one per tick
	 *
	 * Everything is given facing right. Mirrored (facing left) the image and each
	 * box are reflected about the origin: left = -(dx + width), box x = -(x + w).
	 * The new actor shows animation 0, frame 0, facing right (2).
	 */
	public static Actor2 create(byte[] def, Image[] images, short[] imageBase) {
		Actor2 a = new Actor2();
		int p = 0;
		a.type		= def[p++];
		a.layer		= def[p++];
		a.depth		= def[p++];
		a.patrolRange	= def[p++];
		a.visible	= (def[p++] & 1) != 0;
		// Only the low byte is masked, so the high byte keeps its sign. Bytes 0xFF 0x80 give -128,
		// which is -0.5 px per tick.
		a.velX		= (def[p] << 8) | (def[p + 1] & 0xFF);
		a.velY		= (def[p + 2] << 8) | (def[p + 3] & 0xFF);
		p += 4;
		int count = def[p++] & 0xFF;
		for (int i = 0; i < count; i++, p += 4) {
			// The first byte needs no mask, because shifting it by 24 pushes any sign extension
			// out of the int.
			a.vars[i] = (def[p] << 24) | ((def[p + 1] & 0xFF) << 16) | ((def[p + 2] & 0xFF) << 8) | (def[p + 3] & 0xFF);
		}
		count = def[p++] & 0xFF;
		a.frameImages	= new Image[count];
		a.frameX		= new byte[count];
		a.frameY		= new byte[count];
		// Indexed by transform, which is why updateFrame needs transform in 0..3. Only the mirror
		// bits 1 and 2 have sets here, so flip() must be given values below 4.
		a.frameBoxes	= new TileSet[4][count];
		for (int f = 0; f < count; f++) {
			int bank = def[p++] & 0xFF;
			int index = def[p++] & 0xFF;
			if (bank != 0xFF) {
				a.frameImages[f] = images[imageBase[bank] + index];
			}
			a.frameX[f] = def[p++];
			a.frameY[f] = def[p++];
			int n = def[p++] & 0xFF;
			TileSet set = new TileSet();
			// Every frame gets exactly 5 boxes, so a box number means the same slot in every
			// frame. If n is above 5, the extra boxes are not skipped and everything after them is
			// read from the wrong offset.
			for (int b = 0; b < 5; b++) {
				if (b < n) {
					set.add(def[p + 4] & 0xFF, new byte[] { def[p], def[p + 1], def[p + 2], def[p + 3] });
					p += 5;
				} else {
					set.add(0, new byte[4]);
				}
			}
			a.frameBoxes[0][f] = set;
			//The same boxes under each transform (1, 2 = mirror, 3) about the origin
			for (int t = 1; t < 4; t++) {
				a.frameBoxes[t][f] = set.copy();
				// Reflected about the origin. For example, box x 2, w 6 under mirror (2) becomes x
				// -8.
				a.frameBoxes[t][f].transform(t, 0, 0);
			}
		}
		count = def[p++] & 0xFF;
		a.animations = new byte[count][];
		for (int i = 0; i < count; i++) {
			a.animations[i] = new byte[def[p++] & 0xFF];
			System.arraycopy(def, p, a.animations[i], 0, a.animations[i].length);
			p += a.animations[i].length;
		}
		a.setAnimation(0, 0);
		return a;
	}

	/**
	 * Returns an independent actor in the same state: own vars, children array,
	 * position, animation and mirror state; the frame data is shared.
	 */
	public Actor2 copy() {
		Actor2 c = new Actor2();
		c.x			= this.x;
		c.y			= this.y;
		c.fixedX	= this.fixedX;
		c.fixedY	= this.fixedY;
		c.velX		= this.velX;
		c.velY		= this.velY;
		c.visible	= this.visible;
		c.depth		= this.depth;
		c.z			= this.z;
		c.boundsX	= this.boundsX;
		c.boundsY	= this.boundsY;
		c.boxes		= this.boxes;
		c.type		= this.type;
		c.variant	= this.variant;
		c.state		= this.state;
		c.action	= this.action;
		c.frame		= this.frame;
		c.timer		= this.timer;
		c.facing	= this.facing;
		// vars are copied by value into the fresh array made by the constructor. Arrays of other
		// lengths would overflow or leave slots 0.
		System.arraycopy(this.vars, 0, c.vars, 0, this.vars.length);
		if (this.children != null) {
			c.children = new Actor2[this.children.length];
			// Only the array is new; the child actors themselves are shared with the original.
			System.arraycopy(this.children, 0, c.children, 0, this.children.length);
		}
		c.owner		= this.owner;
		c.animations= this.animations;
		c.col		= this.col;
		c.row		= this.row;
		c.patrolRange	= this.patrolRange;
		c.layer		= this.layer;
		c.frameImages	= this.frameImages;
		c.frameX		= this.frameX;
		c.frameY		= this.frameY;
		c.frameBoxes	= this.frameBoxes;
		c.transform		= this.transform;
		c.image			= this.image;
		c.boundsWidth	= this.boundsWidth;
		c.boundsHeight	= this.boundsHeight;
		return c;
	}

	/**
	 * Sets the position (8.8 fixed point)
	 */
	public void setFixedPosition(int fixedX, int fixedY) {
		this.fixedX	= fixedX;
		this.fixedY	= fixedY;
		// The >> 8 rounds down, so fixedX -1 gives x -1, not 0. The short cast wraps pixel
		// positions beyond ±32767.
		this.x		= (short)(fixedX >> 8);
		this.y		= (short)(fixedY >> 8);
	}

	/**
	 * Moves by an 8.8 fixed point delta, without collision checks
	 */
	public void moveBy(int dx, int dy) {
		this.setFixedPosition(this.fixedX + dx, this.fixedY + dy);
	}

	/**
	 * Applies the velocity, without collision checks
	 */
	public void applyVelocity() {
		this.moveBy(this.velX, this.velY);
	}

	/**
	 * Shows the given frame of the given animation
	 */
	public void setAnimation(int anim, int frame) {
		this.action	= (byte)anim;
		this.frame	= frame;
		this.updateFrame();
	}

	/**
	 * Steps one frame forward, wrapping to the first frame after the last
	 */
	public void animate() {
		// A one-frame animation stays on frame 0.
		this.frame = (this.frame + 1 < this.animations[this.action].length) ? this.frame + 1 : 0;
		this.updateFrame();
	}

	/**
	 * Steps one frame forward unless at the last frame.
	 * @return true if the last frame was already shown (nothing stepped)
	 */
	public boolean playOnce() {
		if (this.frame < this.animations[this.action].length - 1) {
			this.frame++;
			this.updateFrame();
			return false;
		}
		return true;
	}

	/**
	 * Steps one frame forward, looping inside the frames first..last
	 * (last is limited to the animation's last frame; first == last holds that frame)
	 */
	public void advanceAnimation(int first, int last) {
		if (last > this.animations[this.action].length - 1) {
			last = this.animations[this.action].length - 1;
		}
		// With first 2 and last 4 the frames run 2, 3, 4, 2, ... A frame outside the range jumps
		// to first.
		this.frame = (this.frame < first || this.frame >= last) ? first : this.frame + 1;
		this.updateFrame();
	}

	/**
	 * Steps one frame backward unless at the first frame.
	 * @return true if the first frame was already shown (nothing stepped)
	 */
	public boolean stepBack() {
		if (this.frame > 0) {
			this.frame--;
			this.updateFrame();
			return false;
		}
		return true;
	}

	/**
	 * Applies a Sprite transform on top of the current one (2 = TRANS_MIRROR turns the actor
	 * around); mirrors the image, the bounds and the hit boxes and sets facing (2 right, 6 left)
	 */
	public void flip(int transform) {
		// XOR, so flipping twice with the same value restores the original. Facing follows bit 2
		// only.
		this.transform ^= transform;
		this.facing = (byte)(((this.transform & 2) != 0) ? 6 : 2);
		this.updateFrame();
	}

	/**
	 * Takes the image, bounds and boxes of the current frame
	 */
	private void updateFrame() {
		// Actors made with new Actor2() rather than create() have no frame data; they keep their
		// fields unchanged here.
		if (this.animations == null) {
			return;
		}
		// Frame numbers are unsigned, 0..255.
		int f = this.animations[this.action][this.frame] & 0xFF;
		this.boxes			= this.frameBoxes[this.transform][f];
		this.image			= this.frameImages[f];
		this.boundsWidth	= (this.image == null) ? 0 : this.image.getWidth();
		this.boundsHeight	= (this.image == null) ? 0 : this.image.getHeight();
		// Mirrored, dx -4 with width 16 gives boundsX -12: the image spans -12..4 instead of
		// -4..12.
		this.boundsX		= ((this.transform & 2) != 0) ? -(this.frameX[f] + this.boundsWidth) : this.frameX[f];
		this.boundsY		= ((this.transform & 1) != 0) ? -(this.frameY[f] + this.boundsHeight) : this.frameY[f];
	}

	public int getBoundsWidth() {
		return this.boundsWidth;
	}

	public int getBoundsHeight() {
		return this.boundsHeight;
	}

	/**
	 * Draws the current frame; (offX, offY) maps map pixels to the screen
	 */
	public void paint(Graphics g, int offX, int offY) {
		if (this.image != null) {
			g.drawRegion(this.image, 0, 0, this.boundsWidth, this.boundsHeight, this.transform,
				this.x + this.boundsX + offX, this.y + this.boundsY + offY - this.z, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns a copy of the array with delta empty slots inserted at index
	 * (delta > 0), or with -delta elements removed from index on (delta < 0)
	 */
	public static Actor2[] resizeArray(Actor2[] a, int index, int delta) {
		return (Actor2[]) GameUtil.resized(a, a.length, new Actor2[a.length + delta], index, delta);
	}

	public static Actor2[] insert(Actor2[] a, int index, int delta) {
		return resizeArray(a, index, delta);
	}

	/**
	 * Tests box boxA of a against box boxB of b
	 * @param checkMasks If set, boxes whose masks share no bits never collide
	 */
	public static boolean overlaps(Actor2 a, int boxA, Actor2 b, int boxB, boolean checkMasks) {
		// Box numbers past the count of either set never collide.
		return boxA < a.boxes.count && boxB < b.boxes.count
			&& TileSet.collidesIfMasked(a.boxes, boxA, a.x, a.y, b.boxes, boxB, b.x, b.y, checkMasks);
	}

	/**
	 * Tests box boxA of a against the tile shape of a set placed at (px, py)
	 */
	public static boolean overlapsTile(Actor2 a, int boxA, TileSet set, int tile, int px, int py, boolean checkMasks) {
		return TileSet.collidesIfMasked(a.boxes, boxA, a.x, a.y, set, tile, px, py, checkMasks);
	}
}
