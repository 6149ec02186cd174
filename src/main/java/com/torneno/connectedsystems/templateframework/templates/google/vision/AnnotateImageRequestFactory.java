/*
 * Turns a Vision integration's property state into the nested maps of an annotate request. Both
 * public entry points run the same generate path and differ only in the diagnostics flag, which
 * swaps document bytes for localized placeholder text. The analysis type and image source come
 * from LocalTypeFactory's lookups, and the field keys it declares are read back here, so the two
 * classes must agree on keys and enum constant names.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleConstants;
import com.torneno.connectedsystems.templateframework.templates.shared.MissingFieldsException;
import com.torneno.connectedsystems.templateframework.templates.shared.PropertyStateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the images:annotate request body {"requests":[{image, features, image_context}]} from the
 * integration state. A document image is sent base64-encoded; the diagnostics copy shows a note in
 * its place.
 */
public final class AnnotateImageRequestFactory {

    /**
     * The Vision API rejects requests whose JSON body exceeds 10 MB, so the encoded image must stay
     * below that.
     */
    static final long MAX_ENCODED_SIZE_BYTES = 10L * 1024 * 1024;

    /**
     * Used only to fetch the placeholder text that replaces document content in the diagnostics
     * copy.
     */
    private final VisionLocalizer localizer;

    public AnnotateImageRequestFactory(Locale locale) {
        this.localizer = new VisionLocalizer(locale);
    }

    public Map<String, Object> generateAnnotateImageRequest(PropertyState rootState)
        throws IOException, MissingFieldsException, DocumentSizeException {
        return generate(rootState, false);
    }

    public Map<String, Object> generateAnnotateImageRequestForDiagnostics(PropertyState rootState)
        throws IOException, MissingFieldsException, DocumentSizeException {
        return generate(rootState, true);
    }

    /**
     * The analysis type is checked before any image field, so a missing type is reported first. A
     * missing image field or an oversized document then throws before features or context are
     * read, and LinkedHashMap keeps the order image, features, image_context when serialized.
     */
    private Map<String, Object> generate(PropertyState rootState, boolean forDiagnostics)
        throws IOException, MissingFieldsException, DocumentSizeException {
        AnalysisType analysisType = LocalTypeFactory.getAnalysisType(rootState);
        if (analysisType == null) {
            throw MissingFieldsException.builder().addFieldKey(GoogleConstants.ANALYSIS_TYPE).build();
        }

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("image", createImage(rootState, forDiagnostics));
        request.put(GoogleConstants.FEATURES, Collections.singletonList(createFeature(rootState, analysisType)));
        request.put("image_context", createImageContext(rootState, analysisType));

        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("requests", Collections.singletonList(request));
        return requestMap;
    }

    private Map<String, Object> createImage(PropertyState rootState, boolean forDiagnostics)
        throws IOException, MissingFieldsException, DocumentSizeException {
        Map<String, Object> image = new LinkedHashMap<>();
        // Any source other than DOCUMENT, including an unset or unrecognized one, takes the URL
        // branch and so requires a URL.
        if (LocalTypeFactory.getImageSource(rootState) == ImageSource.DOCUMENT) {
            Document document = PropertyStateUtils.getValueForKey(rootState, LocalTypeFactory.IMAGE_DOCUMENT);
            if (document == null || document.getInputStream() == null) {
                throw MissingFieldsException.builder().addFieldKey(LocalTypeFactory.IMAGE_DOCUMENT).build();
            }
            // The diagnostics copy still checks that a document is present, but it never reads the
            // stream, so the content is neither loaded nor shown.
            if (forDiagnostics) {
                image.put("content", localizer.getText(GoogleConstants.VisionRequestKeys.BASE64_ALT_CONTENT));
            } else {
                byte[] bytes;
                try (InputStream inputStream = document.getInputStream()) {
                    bytes = inputStream.readAllBytes();
                }
                String encoded = Base64.getEncoder().encodeToString(bytes);
                // Base64 output is ASCII, so its char length equals its byte size, 4*ceil(n/3). A
                // 7,864,320-byte file encodes to exactly 10,485,760 chars and passes, while one
                // more byte gives 10,485,764 and throws. The whole file is already in memory at
                // this point.
                if (encoded.length() > MAX_ENCODED_SIZE_BYTES) {
                    throw new DocumentSizeException(bytes.length, encoded.length());
                }
                image.put("content", encoded);
            }
        } else {
            String url = PropertyStateUtils.getValueForKey(rootState, LocalTypeFactory.IMAGE_URL);
            // A whitespace-only URL counts as missing, but a usable URL is sent untrimmed.
            if (url == null || url.trim().isEmpty()) {
                throw MissingFieldsException.builder().addFieldKey(LocalTypeFactory.IMAGE_URL).build();
            }
            image.put("source", Collections.singletonMap("imageUri", url));
        }
        return image;
    }

    private Map<String, Object> createFeature(PropertyState rootState, AnalysisType analysisType) {
        Map<String, Object> feature = new LinkedHashMap<>();
        feature.put("type", analysisType.getFeatureType());
        // When unset the field is omitted. intValue drops any fraction, so 2.9 becomes 2, and the
        // form key doubles as the JSON field name.
        Number maxResults = PropertyStateUtils.getValueForKey(rootState, LocalTypeFactory.MAX_RESULTS);
        if (maxResults != null) {
            feature.put(LocalTypeFactory.MAX_RESULTS, maxResults.intValue());
        }
        return feature;
    }

    /**
     * Only crop hints take a context: the comma-separated aspect ratios, e.g. "1.0, 1.77".
     */
    private Map<String, Object> createImageContext(PropertyState rootState, AnalysisType analysisType) {
        Map<String, Object> imageContext = new LinkedHashMap<>();
        if (analysisType == AnalysisType.CROP_HINTS) {
            String ratios = PropertyStateUtils.getValueForKey(rootState, GoogleConstants.CROP_ASPECT_RATIO);
            if (ratios != null && !ratios.trim().isEmpty()) {
                List<Float> aspectRatios = new ArrayList<>();
                // Each piece is trimmed and parsed, so "1.0, 1.77" gives [1.0, 1.77]. split drops
                // trailing empty pieces, so "1.0," gives [1.0], while an inner empty piece as in
                // "1.0,,2" makes parseFloat throw NumberFormatException to the caller.
                for (String ratio : ratios.split(",")) {
                    aspectRatios.add(Float.parseFloat(ratio.trim()));
                }
                imageContext.put("cropHintsParams", Collections.singletonMap("aspectRatios", aspectRatios));
            }
        }
        // For other analysis types or blank ratios the map is empty, so image_context is still
        // sent, as {}.
        return imageContext;
    }
}
