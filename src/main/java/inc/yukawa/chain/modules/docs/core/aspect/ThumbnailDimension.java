package inc.yukawa.chain.modules.docs.core.aspect;

/**
 * The sizes of thumbnails, in pixels; a thumbnail keeps its image's aspect ratio within them.
 */
public enum ThumbnailDimension {
    SMALL(64, 64),
    MEDIUM(128, 128),
    LARGE(256, 256);

    private final int width;
    private final int height;

    ThumbnailDimension(int width, int height) {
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
