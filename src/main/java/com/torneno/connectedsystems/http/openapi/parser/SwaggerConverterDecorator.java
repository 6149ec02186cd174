package com.torneno.connectedsystems.http.openapi.parser;

import io.swagger.models.Swagger;
import io.swagger.models.auth.OAuth2Definition;
import io.swagger.models.auth.SecuritySchemeDefinition;
import io.swagger.parser.util.SwaggerDeserializationResult;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.parser.converter.SwaggerConverter;
import io.swagger.v3.parser.core.models.AuthorizationValue;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
  Parser Architecture:
  Simple Facade for SwaggerConverter. NOTE: This class (eventually) uses SwaggerParserDecorator

[SwaggerConverterDecorator] ===> (decorates)
    [SwaggerParserDecorator] ===>  (extends and decorates)
        [SwaggerParser] ===> (facade/driver for)
            [SwaggerParserExtension (OpenAPIV3Parser, SwaggerConverter, *SwaggerConverterDecorator)]
*/
public class SwaggerConverterDecorator extends SwaggerConverter {

  /*
  Extends SwaggerConverter's readLocation, but uses SwaggerParserDecorator
  and decorates results to avoid null NPE.
   */
  @Override
  public SwaggerParseResult readLocation(String url, List<AuthorizationValue> auths,
      ParseOptions options) {

    // Null options means no reference resolution.
    boolean resolve = false;
    if (options != null) {
      resolve = options.isResolve();
    }

    // Facade delegation pattern which is sensitive to SwaggerParserDecorator getExtensions so to
    // not include SwaggerConverterDecorator
    SwaggerParserDecorator swaggerParser = new SwaggerParserDecorator();
    // SwaggerParserDecorator lists only the Swagger 1.x/2.0 readers, so this call never loops back
    // into this class.
    SwaggerDeserializationResult result = swaggerParser.readWithInfo(url, convert(auths), resolve);

    // This calls the overridden convert below, so the OAuth2 scopes patch runs before conversion.
    return convert(result);
  }

  /**
   * Purpose:  Adds in empty scopes to OAuth2 definitions that have no scopes.
   * <p>
   *
   * @param parse is the SwaggerDeserializationResult class
   * @return super.convert(parse) which is the SwaggerParseResult the converted result
   */
  @Override
  public SwaggerParseResult convert(SwaggerDeserializationResult parse) {
    // With no Swagger model there is nothing to patch, so the result is passed on as is.
    if (parse == null || parse.getSwagger() == null) {
      return super.convert(parse);
    }

    Swagger swagger = parse.getSwagger();
    Map<String, SecuritySchemeDefinition> securityDefinitions = swagger.getSecurityDefinitions();

    if (securityDefinitions != null) {
      securityDefinitions.forEach((key, securitySchemeDefinition) -> {
        // Compares against the OAuth2 type name; the cast relies on definitions of that type being
        // OAuth2Definition.
        if (SecurityScheme.Type.OAUTH2.toString().equals(securitySchemeDefinition.getType())) {
          OAuth2Definition oAuth2Definition = (OAuth2Definition) securitySchemeDefinition;
          if (oAuth2Definition.getScopes() == null) {
            // Changes the parsed model in place. Only null scopes are replaced; existing scopes
            // are kept.
            oAuth2Definition.setScopes(new HashMap<>());
          }
        }
      });
    }

    return super.convert(parse);
  }
}
