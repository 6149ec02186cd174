package com.torneno.connectedsystems.templateframework.templates.google.vision;

/**
 * The kinds of analysis the Vision API runs on an image. The key is both the stored choice value's
 * label key in the bundle and, upper-cased through {@link #getFeatureType()}, the feature type sent
 * to the API.
 */
public enum AnalysisType {
    LABEL_DETECTION("labelDetection"),
    TEXT_DETECTION("textDetection"),
    DOCUMENT_TEXT_DETECTION("documentTextDetection"),
    FACE_DETECTION("faceDetection"),
    LANDMARK_DETECTION("landmarkDetection"),
    LOGO_DETECTION("logoDetection"),
    SAFE_SEARCH_DETECTION("safeSearchDetection"),
    IMAGE_PROPERTIES("imageProperties"),
    CROP_HINTS("cropHints"),
    WEB_DETECTION("webDetection"),
    OBJECT_LOCALIZATION("objectLocalization");

    private final String key;

    AnalysisType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getFeatureType() {
        return name();
    }

    /**
     * Null when the value matches no constant.
     */
    public static AnalysisType fromName(String name) {
        for (AnalysisType analysisType : values()) {
            if (analysisType.name().equals(name)) {
                return analysisType;
            }
        }
        return null;
    }
}
