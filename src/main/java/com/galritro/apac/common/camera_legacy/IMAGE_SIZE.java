package com.galritro.apac.common.camera_legacy;

/**
 * Named picture resolutions that {@link CameraActivity} accepts as its resolution extra.
 */
public enum IMAGE_SIZE {
    /**
     * All three sizes are 4:3 landscape, width before height, the order getDimensions returns.
     */
    SMALL(640, 480),
    MEDIUM(1024, 768),
    LARGE(1600, 1200);

    private final int width;
    private final int height;

    IMAGE_SIZE(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return width and height of the size, e.g. {1024, 768} for MEDIUM
     */
    public static int[] getDimensions(IMAGE_SIZE size) {
        return new int[]{size.width, size.height};
    }
}
