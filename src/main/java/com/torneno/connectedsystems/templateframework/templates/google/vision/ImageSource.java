package com.torneno.connectedsystems.templateframework.templates.google.vision;

/**
 * Where the image to analyze comes from: a public or Cloud Storage URL, or a document whose content
 * is sent base64-encoded.
 */
public enum ImageSource {
    URL("imageUrl"),
    DOCUMENT("imageDocument");

    private final String key;

    ImageSource(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null when the value matches no constant.
     */
    public static ImageSource fromName(String name) {
        for (ImageSource imageSource : values()) {
            if (imageSource.name().equals(name)) {
                return imageSource;
            }
        }
        return null;
    }
}
