/*
 * Holds static helpers shared by the Vision templates. One builds form state from a type and any
 * existing configuration; the other finds an error reported inside a Vision annotate reply. The
 * private constructor keeps the class from being instantiated.
 */
package com.torneno.connectedsystems.templateframework.templates.google.vision;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.StateGenerator;
import com.torneno.connectedsystems.templateframework.templates.shared.HttpException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public final class VisionUtils {

    public static final String RESPONSES_KEY = "responses";
    public static final String ERROR_KEY = "error";

    private VisionUtils() {}

    public static PropertyState getGoogleVisionState(ConfigurationDescriptor currentConfigurationDescriptor,
                                                     LocalTypeDescriptor localTypeDescriptor,
                                                     ExecutionContext executionContext) {
        StateGenerator stateGenerator = new StateGenerator(localTypeDescriptor);
        PropertyState propertyState;
        // A null descriptor or one with empty state gets the default state; otherwise the saved
        // root state is merged into the type, starting at the empty root path.
        if (currentConfigurationDescriptor == null || currentConfigurationDescriptor.getState().isEmpty()) {
            propertyState = stateGenerator.generateDefaultState(localTypeDescriptor);
        }else{
            PropertyState rootState = currentConfigurationDescriptor.getRootState();
            propertyState = stateGenerator.generateFromExistingState(localTypeDescriptor, rootState, new PropertyPath());
        }

        return propertyState;
    }

    /**
     * Looks only at the first entry under responses. A reply with no responses key or with an
     * empty list returns without throwing.
     */
    public static void checkGoogleUnhandledException(Map<String, Object> responseJson, HttpResponse httpResponse) throws IOException, HttpException {
        ObjectMapper mapper = new ObjectMapper();
        List<Map<String, Object>> responsesAsList = (List<Map<String, Object>>) responseJson.get(RESPONSES_KEY);

        Object error = null;
        if(responsesAsList != null && responsesAsList.size() != 0){
            // Entries after the first are not examined, even if they carry an error.
            Map<String, Object> responseAsMap = (Map<String, Object>) responsesAsList.get(0);
            error = responseAsMap.get(ERROR_KEY);
        }

        // For example, {responses:[{error:{...}}]} throws an HttpException carrying the reply's
        // status line and the first entry serialized as JSON, while
        // {responses:[{labelAnnotations:[...]}]} returns normally.
        if(error != null){
            throw new HttpException(httpResponse.getStatusLine(), mapper.writeValueAsString(responsesAsList.get(0)));
        }
    }

}
