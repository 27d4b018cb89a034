package flipboard.model;

/**
 * An item's image as the server sends it: its URLs by size, the original size, the hints
 * ("nocrop", "graphic") and an optional focus point (fractions of the width and height).
 */
public class Image {
    public String smallURL;
    public String mediumURL;
    public String largeURL;
    public String xlargeURL;
    public int original_width;
    public int original_height;
    public String original_hints;
    /** The point to keep in view when the image is cropped, as fractions; null for the centre. */
    public float[] focus;

    public Image() {
    }

    public Image(String smallURL, String largeURL) {
        this.smallURL = smallURL;
        this.largeURL = largeURL;
    }

    public String getLargestUrl() {
        return getLargestAvailableUrl();
    }

    public int getOriginal_width() {
        return original_width;
    }

    public int getOriginal_height() {
        return original_height;
    }

    public String getOriginal_hints() {
        return original_hints;
    }

    public String getLargeURL() {
        return largeURL;
    }

    /** The largest URL the image has. */
    public String getLargestAvailableUrl() {
        if (xlargeURL != null) return xlargeURL;
        if (largeURL != null) return largeURL;
        if (mediumURL != null) return mediumURL;
        return smallURL;
    }

    /** Width over height; 1 when the size is unknown. */
    public float aspectRatio() {
        return original_width > 0 && original_height > 0 ? (float) original_width / original_height : 1f;
    }

    public boolean isGraphic() {
        return original_hints != null && original_hints.contains("graphic");
    }

    public boolean canCrop() {
        return original_hints == null || !original_hints.contains("nocrop");
    }
}
