/*
 * Lists the image types that can be uploaded. Each constant carries a MIME name and a file
 * extension, which are set once in the constructor and read through the two accessors.
 */
package retrofit.io;

/**
 * The types of uploaded images, with their MIME type and file extension.
 */
public enum MimeType {
    JPEG("image/jpeg", "jpg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif");

    private final String mimeName;
    private final String extension;

    MimeType(String mimeName, String extension) {
        this.mimeName = mimeName;
        this.extension = extension;
    }

    /** The MIME type, for example "image/jpeg". */
    public String mimeName() {
        return mimeName;
    }

    /** The lower-case file extension, without the dot, for example "jpg". */
    public String extension() {
        return extension;
    }
}
