package com.galritro.apac.common.camera_legacy;

/**
 * A photo taken or added in {@link CameraActivity}: its file name, the driver's notes, the
 * rotation already applied to the JPEG, and the JPEG bytes with their size.
 */
public class Photo {

    public String name;
    public String notes;
    public int rotation;
    /**
     * The caller supplies size beside data; the constructor does not derive one from the other.
     */
    public int size;
    public byte[] data;

    public Photo(String name, String notes, int rotation, int size, byte[] data) {
        this.name = name;
        this.notes = notes;
        this.rotation = rotation;
        this.size = size;
        this.data = data;
    }
}
