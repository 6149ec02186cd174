package com.torneno.connectedsystems.http.openapi.parser;

import com.google.common.collect.ImmutableList;

import io.swagger.parser.Swagger20Parser;
import io.swagger.parser.SwaggerCompatConverter;
import io.swagger.parser.SwaggerParser;
import io.swagger.parser.SwaggerParserExtension;

import java.util.List;

/*
Parser Architecture:
Extends SwaggerParser to use its own SwaggerParserExtensions (defined here)

[SwaggerConverterDecorator] ===> (decorates)
    [SwaggerParserDecorator] ===>  (extends and decorates)
        [SwaggerParser] ===> (facade/driver for)
            [SwaggerParserExtension (OpenAPIV3Parser, SwaggerConverter, *SwaggerConverterDecorator)]
*/
public class SwaggerParserDecorator extends SwaggerParser {

  // Excludes SwaggerConverterDecorator EXT
  private static final List<SwaggerParserExtension> EXTENSIONS =
      ImmutableList.of(
          new SwaggerCompatConverter(),
          new Swagger20Parser()
      );

  /*
  Purpose:  Overrides SwaggerParser.getExtensions so only the extensions defined here are used.
   */
  @Override
  public List<SwaggerParserExtension> getExtensions() {
    // Returns the same shared immutable list on every call, in the order SwaggerParser will try
    // it.
    return EXTENSIONS;
  }
}
