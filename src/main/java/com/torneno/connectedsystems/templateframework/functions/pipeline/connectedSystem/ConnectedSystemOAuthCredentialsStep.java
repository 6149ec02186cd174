/*
 * Fetches OAuth configuration data from the connected system template selected by the
 * configuration descriptor's template key. execute resolves the key to a template descriptor. It
 * rejects an unresolved key, or a template that is not marked as OAuth, with a ScriptException. It
 * then creates a template instance and asks it for its OAuth configuration using the same
 * configuration descriptor. The context must already hold both the connected system descriptor and
 * the configuration descriptor.
 */
package com.torneno.connectedsystems.templateframework.functions.pipeline.connectedSystem;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.oauth.OAuthConnectedSystemTemplate;
import com.torneno.connectedsystems.templateframework.functions.auth.OAuthConfigurationToTalsatraDictionaryMapper;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineContext;
import com.torneno.connectedsystems.templateframework.functions.pipeline.talsatraTransformationPipeline.TalsatraFunctionPipelineStep;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemDescriptor;
import com.torneno.connectedsystems.templateframework.functions.v2.ConnectedSystemTemplateDescriptor;
import com.torneno.core.expr.exceptions.ScriptException;

import java.util.Optional;

public class ConnectedSystemOAuthCredentialsStep implements TalsatraFunctionPipelineStep<OAuthConfigurationData> {
  private final transient OAuthConfigurationToTalsatraDictionaryMapper oAuthConfigurationToTalsatraDictionaryMapper;

  public ConnectedSystemOAuthCredentialsStep(
      OAuthConfigurationToTalsatraDictionaryMapper oAuthConfigurationToTalsatraDictionaryMapper) {
    this.oAuthConfigurationToTalsatraDictionaryMapper = oAuthConfigurationToTalsatraDictionaryMapper;
  }

  @Override
  public OAuthConfigurationData execute(TalsatraFunctionPipelineContext context) throws ScriptException {

    ConnectedSystemDescriptor connectedSystemDescriptor = context.getConnectedSystemDescriptor();
    // The configuration descriptor must be set on the context before this step runs, since a
    // method is called on it here and it is handed to the template again below.
    String connectedSystemTemplateKey = context.getConfigurationDescriptor().getConnectedSystemTemplateKey();

    Optional<ConnectedSystemTemplateDescriptor> connectedSystemTemplateDescriptorOptional = connectedSystemDescriptor.getOnlyOrConnectedTemplateDescriptor(connectedSystemTemplateKey);

    // An empty result means no template matched the key; the error message names that key.
    if (!connectedSystemTemplateDescriptorOptional.isPresent()) {
      throw new ScriptException(connectedSystemTemplateKey + " was not a valid Template Key");
    }
    ConnectedSystemTemplateDescriptor connectedSystemTemplateDescriptor = connectedSystemTemplateDescriptorOptional.get();
    // This flag is what guards the cast below. The error message here names the connected system
    // id, not the template key used above.
    if (!connectedSystemTemplateDescriptor.isOAuth()) {
      throw new ScriptException(connectedSystemDescriptor.getId()+ " does not support OAuth2.0");
    }

    ConnectedSystemTemplate connectedSystemTemplate = connectedSystemTemplateDescriptor.createInstance();
    // If an instance does not implement OAuthConnectedSystemTemplate even though isOAuth returned
    // true, this cast throws ClassCastException rather than ScriptException.
    OAuthConnectedSystemTemplate oAuthConnectedSystemTemplate = (OAuthConnectedSystemTemplate) connectedSystemTemplate;
    OAuthConfigurationData oAuthConfiguration
            = oAuthConnectedSystemTemplate.getOAuthConfiguration(context.getConfigurationDescriptor());
    return oAuthConfiguration;
  }
}
