/*
 * Holds a list of images and a fixed arrangement for placing them in a shared area. Each
 * LayoutType keeps one Region per image slot. A region's x, y, width and height are fractions of
 * the whole area, from 0 to 1. getRegion reads the slot for an image index from the current
 * layout, which starts as SINGLE.
 */
package flipboard.gui;

import flipboard.model.Image;

import java.util.ArrayList;
import java.util.List;

public final class ImageLayout {
    final List<Image> images = new ArrayList<Image>();
    LayoutType layout = LayoutType.SINGLE;

    public final int getImageCount() {
        return images.size();
    }

    /**
     * The index must be below the current layout's count. An index past the end throws
     * ArrayIndexOutOfBoundsException, and the image count is not checked against it.
     */
    public final Region getRegion(int imageIndex) {
        return this.layout.regions[imageIndex];
    }

    public static final class Region {
        final float x;
        final float y;
        final float width;
        final float height;

        Region(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Every constant's regions tile the unit square with no overlap. For example, in
     * TRIPLE_ONE_PORT_TWO_LAND the left half is one image and the right half is split into top and
     * bottom quarters.
     */
    enum LayoutType {
        SINGLE(new float[][]{{0.0f, 0.0f, 1.0f, 1.0f}}),

        DOUBLE_PORT(new float[]{0.0f, 0.0f, 0.5f, 1.0f}, new float[]{0.5f, 0.0f, 0.5f, 1.0f}),
        DOUBLE_LAND(new float[]{0.0f, 0.0f, 1.0f, 0.5f}, new float[]{0.0f, 0.5f, 1.0f, 0.5f}),

        TRIPLE_ONE_PORT_TWO_LAND(new float[]{0.0f, 0.0f, 0.5f, 1.0f},
                new float[]{0.5f, 0.0f, 0.5f, 0.5f},
                new float[]{0.5f, 0.5f, 0.5f, 0.5f}),

        TRIPLE_ONE_LAND_TWO_PORT(new float[]{0.0f, 0.0f, 1.0f, 0.5f},
                new float[]{0.0f, 0.5f, 0.5f, 0.5f},
                new float[]{0.5f, 0.5f, 0.5f, 0.5f}),

        QUAD(new float[]{0.0f, 0.0f, 0.5f, 0.5f},
                new float[]{0.5f, 0.0f, 0.5f, 0.5f},
                new float[]{0.0f, 0.5f, 0.5f, 0.5f},
                new float[]{0.5f, 0.5f, 0.5f, 0.5f});

        final int count;
        final Region[] regions;

        /**
         * Each varargs row is read as x, y, width and height, in that order. The count is the
         * number of rows.
         */
        LayoutType(float[]... layout) {
            this.count = layout.length;
            this.regions = new Region[count];
            for (int i = 0; i < count; i++) {
                this.regions[i] = new Region(layout[i][0], layout[i][1], layout[i][2], layout[i][3]);
            }
        }
    }
}
