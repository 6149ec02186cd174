/*
 * Declares the Vision connected-system form, which holds only an API key, and the integration
 * form, whose fields are chosen from the current state. The choice fields store enum constant
 * names, which getAnalysisType and getImageSource map back through fromName. The package-private
 * key constants are also read by AnnotateImageRequestFactory. generateDefaultValuesAtPropertyState
 * fills both choice fields, so a form built from that state shows the URL field and no crop ratio
 * field.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import static com.torneno.connectedsystems.DomainSpecificLanguage.choice;
import static com.torneno.connectedsystems.DomainSpecificLanguage.documentProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.encryptedTextProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.integerProperty;
import static com.torneno.connectedsystems.DomainSpecificLanguage.textProperty;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.torneno.connectedsystems.templateframework.templates.google.GoogleConstants;
import com.torneno.connectedsystems.templateframework.templates.shared.PropertyStateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds the local types of the Vision connected system and integration forms. The integration form
 * shows the URL or the document field according to the chosen image source, and the crop aspect
 * ratios only for crop hints.
 */
public final class LocalTypeFactory {

    /**
     * These keys are read back under the same names by AnnotateImageRequestFactory, and the first
     * two equal the keys of ImageSource's constants.
     */
    static final String IMAGE_URL = "imageUrl";
    static final String IMAGE_DOCUMENT = "imageDocument";
    static final String MAX_RESULTS = "maxResults";

    private final VisionLocalizer localizer;

    public LocalTypeFactory(Locale locale) {
        this.localizer = new VisionLocalizer(locale);
    }

    /**
     * The API key is the only connection setting: it is required, stored encrypted and
     * customizable at import.
     */
    public LocalTypeDescriptor createConnectedSystemRootTypeDescriptor() {
        return LocalTypeDescriptor.builder()
            .name("GoogleVisionConfiguration")
            .properties(encryptedTextProperty()
                .key(GoogleConstants.API_KEY)
                .label(localizer.getPropertyLabel(GoogleConstants.API_KEY))
                .instructionText(localizer.getPropertyInstructions(GoogleConstants.API_KEY))
                .isImportCustomizable(true)
                .isRequired(true)
                .build())
            .build();
    }

    /**
     * The given state, or null, decides which dependent fields are shown.
     */
    public LocalTypeDescriptor createIntegrationRootTypeDescriptor(PropertyState state) {
        // With a null state both lookups return null, which gives the URL field and no crop ratio
        // field.
        ImageSource imageSource = getImageSource(state);
        AnalysisType analysisType = getAnalysisType(state);

        List<PropertyDescriptor> properties = new ArrayList<>();
        // Each choice stores the constant name, e.g. "CROP_HINTS", which fromName must match
        // exactly and case-sensitively, and only the displayed name is localized. It refreshes
        // always because this value decides whether the crop ratio field exists.
        properties.add(textProperty()
            .key(GoogleConstants.ANALYSIS_TYPE)
            .label(localizer.getPropertyLabel(GoogleConstants.ANALYSIS_TYPE))
            .isRequired(true)
            .refresh(RefreshPolicy.ALWAYS)
            .choices(Arrays.stream(AnalysisType.values())
                .map(type -> choice().name(localizer.getLocalizedAnalysisType(type)).value(type.name()).build())
                .toArray(Choice[]::new))
            .build());
        // Also refreshed always, because this value switches between the document field and the
        // URL field.
        properties.add(textProperty()
            .key(GoogleConstants.IMAGE_SOURCE)
            .label(localizer.getPropertyLabel(GoogleConstants.IMAGE_SOURCE))
            .isRequired(true)
            .refresh(RefreshPolicy.ALWAYS)
            .choices(Arrays.stream(ImageSource.values())
                .map(source -> choice().name(localizer.getLocalizedImageSource(source)).value(source.name()).build())
                .toArray(Choice[]::new))
            .build());
        if (imageSource == ImageSource.DOCUMENT) {
            properties.add(documentProperty()
                .key(IMAGE_DOCUMENT)
                .label(localizer.getPropertyLabel(IMAGE_DOCUMENT))
                .instructionText(localizer.getPropertyInstructions(IMAGE_DOCUMENT))
                .isExpressionable(true)
                .isRequired(true)
                .build());
        } else {
            // Reached for URL and for a null or unknown source, which matches the request
            // factory's treatment of any source other than DOCUMENT.
            properties.add(textProperty()
                .key(IMAGE_URL)
                .label(localizer.getPropertyLabel(IMAGE_URL))
                .instructionText(localizer.getPropertyInstructions(IMAGE_URL))
                .isExpressionable(true)
                .isRequired(true)
                .build());
        }
        // Not required, and when left empty the request carries no maxResults.
        properties.add(integerProperty()
            .key(MAX_RESULTS)
            .label(localizer.getPropertyLabel(MAX_RESULTS))
            .instructionText(localizer.getPropertyInstructions(MAX_RESULTS))
            .isExpressionable(true)
            .build());
        // Only crop hints get this field, because theirs is the only request context that reads
        // it. The field is optional, and leaving it blank leaves that context empty.
        if (analysisType == AnalysisType.CROP_HINTS) {
            properties.add(textProperty()
                .key(GoogleConstants.CROP_ASPECT_RATIO)
                .label(localizer.getPropertyLabel(GoogleConstants.CROP_ASPECT_RATIO))
                .instructionText(localizer.getPropertyInstructions(GoogleConstants.CROP_ASPECT_RATIO))
                .isExpressionable(true)
                .build());
        }
        return LocalTypeDescriptor.builder()
            .name("GoogleVisionIntegration")
            .properties(properties.toArray(new PropertyDescriptor[0]))
            .build();
    }

    /**
     * Fills the analysis type and the image source when they have no value yet.
     */
    public void generateDefaultValuesAtPropertyState(PropertyState propertyState) {
        // fromName also returns null for an unrecognized stored string, so such a value is
        // overwritten with the default, not only a missing one.
        if (getAnalysisType(propertyState) == null) {
            PropertyStateUtils.setValueAtKey(propertyState, GoogleConstants.ANALYSIS_TYPE, AnalysisType.LABEL_DETECTION.name());
        }
        if (getImageSource(propertyState) == null) {
            PropertyStateUtils.setValueAtKey(propertyState, GoogleConstants.IMAGE_SOURCE, ImageSource.URL.name());
        }
    }

    /**
     * A null state short-circuits before PropertyStateUtils is called. Otherwise the stored string
     * must equal a constant name exactly, or the result is null.
     */
    static ImageSource getImageSource(PropertyState state) {
        return state == null ? null : ImageSource.fromName(PropertyStateUtils.getValueForKey(state, GoogleConstants.IMAGE_SOURCE));
    }

    /**
     * The same lookup for the analysis type, and its null result is what makes the request factory
     * throw a missing-field error for that key.
     */
    static AnalysisType getAnalysisType(PropertyState state) {
        return state == null ? null : AnalysisType.fromName(PropertyStateUtils.getValueForKey(state, GoogleConstants.ANALYSIS_TYPE));
    }
}
