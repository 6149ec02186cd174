package com.torneno.connectedsystems.http.converter.bodyparsing.util;

import com.torneno.connectedsystems.http.converter.bodyparsing.document.DocumentConfig;
import com.torneno.connectedsystems.http.converter.bodyparsing.document.IndexFilenamePair;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility class for handling JSON path parsing and conversion.
 */
public final class JsonPathUtil {

  private JsonPathUtil() {}

  public static final String RESPONSE_BODY_ROOT_PATH = "fv!result.body";

  /**
   * Converts document targetFields into a Map keyed by a json path to the position of the document configuration in the collection.
   * ex.
   * input: [ { "filename": "myFile.jpeg", "location": "fv!result.body" } ]
   * output: { Map.of("", Pair.of(1, "myFile.jpeg")) }
   * @param documentString The list of document configurations.
   * @return A map of JSON paths, each mapped to the 1-based index of the configuration and its filename.
   */
  public static Map<String, IndexFilenamePair> unpackTargetFields(List<DocumentConfig> documentString) {
    // A LinkedHashMap keeps configurations in list order. A repeated path replaces the earlier
    // entry's value but keeps its original position.
    final Map<String, IndexFilenamePair> targetFieldMap = new LinkedHashMap<>();
    final String prefix = RESPONSE_BODY_ROOT_PATH;

    for (int i = 0; i < documentString.size(); i++) {
      final DocumentConfig docString = documentString.get(i);
      final String fullPath = docString.getLocation();
      // Null locations and those outside the body root are skipped, but they still use up an
      // index. Indexes therefore match positions in the full list.
      if (fullPath != null && fullPath.startsWith(prefix)) {
        String jsonPath = fullPath.substring(prefix.length());
        // "fv!result.body" becomes "" and "fv!result.body.a.b" becomes "a.b". Only one leading dot
        // is removed.
        if (jsonPath.startsWith(".")) {
          jsonPath = jsonPath.substring(1);
        }
        // Indexes are 1-based, so the first configuration gets 1.
        final IndexFilenamePair indexFilenamePair = new IndexFilenamePair(i + 1, docString.getFilename());
        targetFieldMap.put(jsonPath, indexFilenamePair);
      }
    }
    return targetFieldMap;
  }

  /**
   * Extracts the qualified name from the path parts, skipping the first part
   */
  public static String buildQualifiedName(String[] pathParts) {
    // ["fv!result", "a", "b"] gives "a.b". A one-part or empty array gives "".
    return Arrays.stream(pathParts).skip(1).collect(Collectors.joining("."));
  }

}
