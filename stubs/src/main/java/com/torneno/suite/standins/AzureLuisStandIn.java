// Stand-in for an outside service: Azure Language Understanding (LUIS) v2.0 and the Bing spell
// check v7.0 it uses, served by the start under /suite/stand-ins/luis. GET /{region}/luis/api/v2.0/apps
// lists the apps (programmatic key as subscription-key), GET /{region}/luis/v2.0/apps/{appId}?q=...
// scores each of the app's intents by the share of its cue words the query holds and finds the
// app's entities and numbers (endpoint key in the Ocp-Apim-Subscription-Key header; spellCheck=true
// corrects known misspellings first, with the Bing key), and GET /bing/v7.0/SpellCheck?text=...
// flags those misspellings. The keys are the settings' standins.luis.*.
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AzureLuisStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern APPS = Pattern.compile("/([a-z0-9]+)/luis/api/v2\\.0/apps/?");
  private static final Pattern QUERY = Pattern.compile("/([a-z0-9]+)/luis/v2\\.0/apps/([^/]+)");
  private static final Pattern WORD = Pattern.compile("[\\p{L}']+|\\d+(?:\\.\\d+)?");
  private static final Map<String, String> MISSPELLINGS = Map.of(
      "teh", "the", "ligth", "light", "wether", "weather", "tommorow", "tomorrow", "flihgt", "flight", "trun", "turn");

  /** An app: its intents with their cue words, and its entity type with the words of that type. */
  record App(String id, String name, String culture, Map<String, List<String>> intents, String entityType,
      List<String> entityWords) {
  }

  private static final Map<String, App> APPS_BY_ID = new LinkedHashMap<>();

  static {
    add(new App("7b0c5a2e-1f4d-4d8a-9a61-3c2f1e0a9b11", "HomeAutomation", "en-us",
        Map.of("TurnOn", List.of("turn", "on", "switch", "start"), "TurnOff", List.of("turn", "off", "stop", "shut")),
        "Device", List.of("light", "lamp", "heater", "tv", "fan")));
    add(new App("2d9e4f61-8c3b-4b7e-a5d0-6e1f2a3b4c22", "Travel", "en-us",
        Map.of("BookFlight", List.of("book", "flight", "fly", "ticket"), "GetWeather", List.of("weather", "rain", "temperature", "forecast")),
        "Location", List.of("paris", "london", "berlin", "tokyo", "madrid")));
  }

  private static void add(App app) {
    APPS_BY_ID.put(app.id(), app);
  }

  /** An error answered with its status and the service's error form. */
  static final class ServiceError extends RuntimeException {
    final int status;

    ServiceError(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    JsonNode answer;
    try {
      Matcher apps = APPS.matcher(path);
      Matcher query = QUERY.matcher(path);
      if (apps.matches()) {
        // Only the subscription-key query parameter is read here. The LUIS authoring API also
        // takes the key in the Ocp-Apim-Subscription-Key header, which this stub answers with 401.
        checkKey(request.getParameter("subscription-key"), "standins.luis.programmaticKey", "luis-programmatic-key");
        // The skip parameter is ignored, so every list starts from the first app. LUIS skips that
        // many apps before taking.
        answer = listApps(apps.group(1), Integer.parseInt(request.getParameter("take") == null ? "100" : request.getParameter("take")));
      } else if (query.matches()) {
        // Only the header is read here. The LUIS v2.0 endpoint also accepts the endpoint key as
        // the subscription-key query parameter, which this stub answers with 401.
        checkKey(request.getHeader("Ocp-Apim-Subscription-Key"), "standins.luis.endpointKey", "luis-endpoint-key");
        answer = query(request, query.group(2));
      } else if ("/bing/v7.0/SpellCheck".equals(path)) {
        checkKey(request.getHeader("Ocp-Apim-Subscription-Key"), "standins.luis.spellCheckKey", "bing-spell-check-key");
        answer = spellCheck(request.getParameter("text"));
      } else {
        throw new ServiceError(404, "Resource not found");
      }
    } catch (ServiceError e) {
      ObjectNode error = JSON.createObjectNode();
      error.putObject("error").put("code", String.valueOf(e.status)).put("message", e.getMessage());
      response.setStatus(e.status);
      answer = error;
    }
    response.setContentType("application/json; charset=UTF-8");
    response.getOutputStream().write(JSON.writeValueAsBytes(answer));
  }

  private static void checkKey(String key, String setting, String defaultKey) {
    if (key == null || !key.equals(HostSettings.get(setting, defaultKey))) {
      throw new ServiceError(401, "Access denied due to invalid subscription key. Make sure to provide a valid key for an active subscription.");
    }
  }

  private static JsonNode listApps(String region, int take) {
    ArrayNode apps = JSON.createArrayNode();
    APPS_BY_ID.values().stream().limit(take).forEach(app -> apps.addObject().put("id", app.id()).put("name", app.name())
        .put("culture", app.culture()).put("endpoints", region).put("activeVersion", "0.1"));
    return apps;
  }

  private static JsonNode query(HttpServletRequest request, String appId) {
    App app = APPS_BY_ID.get(appId);
    if (app == null) {
      throw new ServiceError(400, "The application ID is invalid: " + appId);
    }
    String query = request.getParameter("q");
    if (query == null || query.isEmpty()) {
      throw new ServiceError(400, "The query is empty");
    }
    ObjectNode answer = JSON.createObjectNode().put("query", query);
    String understood = query;
    if ("true".equals(request.getParameter("spellCheck"))) {
      // The Bing key is read from a request header. LUIS v2.0 takes
      // bing-spell-check-subscription-key as a query parameter, so a query that passes it that way
      // gets 401 from this stub.
      checkKey(request.getHeader("bing-spell-check-subscription-key"), "standins.luis.spellCheckKey", "bing-spell-check-key");
      understood = corrected(query);
      if (!understood.equals(query)) {
        answer.put("alteredQuery", understood);
      }
    }
    List<String> words = new ArrayList<>();
    Matcher word = WORD.matcher(understood.toLowerCase(Locale.ROOT));
    while (word.find()) {
      words.add(word.group());
    }
    Map<String, Double> scores = new LinkedHashMap<>();
    app.intents().forEach((intent, cues) -> scores.put(intent,
        Math.round(1000.0 * cues.stream().filter(words::contains).count() / cues.size()) / 1000.0));
    double best = scores.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
    scores.put("None", Math.round(1000 * (1 - best)) / 1000.0);
    Map.Entry<String, Double> top = scores.entrySet().stream().max(Map.Entry.comparingByValue()).get();
    answer.putObject("topScoringIntent").put("intent", top.getKey()).put("score", top.getValue());
    if ("true".equals(request.getParameter("verbose"))) {
      ArrayNode intents = answer.putArray("intents");
      scores.entrySet().stream().sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
          .forEach(entry -> intents.addObject().put("intent", entry.getKey()).put("score", entry.getValue()));
    }
    ArrayNode entities = answer.putArray("entities");
    Matcher token = WORD.matcher(understood);
    while (token.find()) {
      String lower = token.group().toLowerCase(Locale.ROOT);
      String type = Character.isDigit(lower.charAt(0)) ? "builtin.number" : app.entityWords().contains(lower) ? app.entityType() : null;
      if (type != null) {
        ObjectNode entity = entities.addObject().put("entity", lower).put("type", type)
            .put("startIndex", token.start()).put("endIndex", token.end() - 1);
        if (!type.startsWith("builtin")) {
          entity.put("score", 0.9);
        } else {
          entity.putObject("resolution").put("value", token.group());
        }
      }
    }
    return answer;
  }

  private static String corrected(String text) {
    StringBuilder out = new StringBuilder();
    Matcher word = WORD.matcher(text);
    int last = 0;
    while (word.find()) {
      out.append(text, last, word.start()).append(MISSPELLINGS.getOrDefault(word.group().toLowerCase(Locale.ROOT), word.group()));
      last = word.end();
    }
    return out.append(text.substring(last)).toString();
  }

  private static JsonNode spellCheck(String text) {
    if (text == null) {
      throw new ServiceError(400, "Parameter text is required");
    }
    ObjectNode answer = JSON.createObjectNode().put("_type", "SpellCheck");
    ArrayNode flagged = answer.putArray("flaggedTokens");
    Matcher word = WORD.matcher(text);
    while (word.find()) {
      String suggestion = MISSPELLINGS.get(word.group().toLowerCase(Locale.ROOT));
      if (suggestion != null) {
        ObjectNode token = flagged.addObject().put("offset", word.start()).put("token", word.group()).put("type", "UnknownToken");
        token.putArray("suggestions").addObject().put("suggestion", suggestion).put("score", 0.9);
      }
    }
    return answer;
  }
}
