package galnofen.android.bannerad;

/**
 * The sizes a banner ad can have, in density-independent pixels.
 */
public enum BannerSize {
	Size320x50(320, 50);

	private final int width;
	private final int height;

	BannerSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
