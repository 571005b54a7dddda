import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
	public Image[] images;
	public ImageList() {
		initImages();
	}

	public final int getImageWidth(int aImageID) {
		return images[aImageID].getWidth();
	}

	public final int getImageHeight(int aImageID) {
		return images[aImageID].getHeight();
	}

	private void initImages() {
		images = new Image[0];
	}

	// Grows the array by one and appends the image at the end.
	public final void addImage(Image i) {
		int imgCount = images.length;
		Image[] oldImg = images;
		images = new Image[imgCount + 1];
		System.arraycopy(oldImg, 0, images, 0, imgCount);
		images[imgCount] = i;
	}

	public final void drawImage(Graphics g, int aImageID, int x, int y) {
		g.drawImage(images[aImageID], x, y, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawImageAnchored(Graphics g, int aImageID, int x, int y, int anchor) {
		GameUtil.drawAnchored(g, images[aImageID], x, y, anchor);
	}

	public final void drawImageClipped(Graphics g, int aImageID, int x, int y, int xClip, int yClip, int wClip, int hClip) {
		GameUtil.drawClipped(g, images[aImageID], x, y, xClip, yClip, wClip, hClip);
	}

	// Draws the image with its top-left at (x, y) after a Sprite transform (TRANS_*).
	public final void drawTile(Graphics g, int aImageID, int x, int y, int transform) {
		Image img = images[aImageID];
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
	}

	// Draws the image after a Sprite transform, placed inside the box (x, y, w, h) by the anchor
	// (e.g. HCENTER | BOTTOM = 33: centred horizontally, standing on the box's bottom edge).
	public final void drawSprite(Graphics g, int aImageID, int x, int y, int w, int h, int transform, int anchor) {
		Image img = images[aImageID];
		if ((anchor & Graphics.HCENTER) != 0) {
			x += w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x += w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y += h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y += h;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
