package chat.scrt.android;

/** Sizes an image down to the page's limits, keeping its aspect ratio. */
final class ImageResizePolicy {
    private ImageResizePolicy() {}

    /**
     * The largest size of the same aspect ratio within maxPixels and maxSide, never larger than
     * the source: an image that already fits keeps its size.
     */
    static int[] fit(int width, int height, long maxPixels, int maxSide) {
        double scale = Math.min(1.0, Math.min((double) maxSide / Math.max(width, height),
                Math.sqrt((double) maxPixels / ((double) width * height))));
        if (scale >= 1.0) return new int[] {width, height};
        // The small margin keeps a side that lands on a whole number from rounding down by one.
        int fittedWidth = Math.max(1, (int) (width * scale + 1e-6));
        int fittedHeight = Math.max(1, (int) (height * scale + 1e-6));
        while ((long) fittedWidth * fittedHeight > maxPixels) {
            if (fittedWidth >= fittedHeight) fittedWidth--; else fittedHeight--;
        }
        return new int[] {fittedWidth, fittedHeight};
    }
}
