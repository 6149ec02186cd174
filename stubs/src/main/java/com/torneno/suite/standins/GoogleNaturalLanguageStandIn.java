// Stand-in for an outside service: Google's Cloud Natural Language API v1, served by the start
// under /suite/stand-ins/google-nl. POST /v1/documents:annotateText?key=K analyses the document's
// text for the features asked: sentences and tokens (syntax), entities (runs of capitalised
// words, numbers), the sentiment from a small word list, and a category from topic words.
// The API key must be the one in the settings (standins.google.apiKey).
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoogleNaturalLanguageStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern SENTENCE = Pattern.compile("[^.!?]+[.!?]*");
  private static final Pattern TOKEN = Pattern.compile("\\p{L}[\\p{L}'-]*|\\d+(?:[.,]\\d+)?|[^\\s\\p{L}\\d]");
  private static final Pattern ENTITY = Pattern.compile("\\p{Lu}\\p{L}+(?:\\s+\\p{Lu}\\p{L}+)*|\\d+(?:[.,]\\d+)?");
  private static final Set<String> POSITIVE = Set.of("good", "great", "excellent", "happy", "love", "like", "wonderful", "best", "nice", "thanks");
  private static final Set<String> NEGATIVE = Set.of("bad", "terrible", "awful", "sad", "hate", "worst", "poor", "angry", "broken", "late");
  private static final Set<String> DETERMINERS = Set.of("a", "an", "the", "this", "that", "these", "those", "my", "your", "our");
  private static final Set<String> PRONOUNS = Set.of("i", "you", "he", "she", "it", "we", "they", "me", "him", "her", "us", "them");
  private static final Set<String> VERBS = Set.of("is", "are", "was", "were", "be", "have", "has", "had", "do", "does", "did", "love", "like", "hate", "go", "went");
  private static final Map<String, Set<String>> CATEGORIES = Map.of(
      "/Finance", Set.of("bank", "money", "loan", "invoice", "payment", "price", "stock"),
      "/Travel", Set.of("flight", "hotel", "airport", "trip", "train", "travel"),
      "/Computers & Electronics", Set.of("computer", "software", "laptop", "phone", "server", "network"),
      "/Food & Drink", Set.of("food", "restaurant", "coffee", "pizza", "dinner", "wine"));
  private static final Set<String> LANGUAGES = Set.of("en", "es", "fr", "de", "it", "ja", "zh", "pt", "ko");

  /** An error answered in the API's error form. */
  static final class ApiError extends RuntimeException {
    final int code;
    final String status;

    ApiError(int code, String status, String message) {
      super(message);
      this.code = code;
      this.status = status;
    }
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JsonNode answer;
    JsonNode body = JSON.readTree(request.getInputStream());
    try {
      if (!"/v1/documents:annotateText".equals(request.getPathInfo())) {
        throw new ApiError(404, "NOT_FOUND", "Not found: " + request.getPathInfo());
      }
      if (!HostSettings.get("standins.google.apiKey", "google-api-key").equals(request.getParameter("key"))) {
        throw new ApiError(400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
      }
      answer = annotate(body);
    } catch (ApiError e) {
      ObjectNode error = JSON.createObjectNode();
      error.putObject("error").put("code", e.code).put("message", e.getMessage()).put("status", e.status);
      response.setStatus(e.code);
      answer = error;
    }
    response.setContentType("application/json; charset=UTF-8");
    response.getOutputStream().write(JSON.writeValueAsBytes(answer));
  }

  private JsonNode annotate(JsonNode body) {
    JsonNode document = body.path("document");
    JsonNode features = body.path("features");
    if (document.isMissingNode()) {
      throw new ApiError(400, "INVALID_ARGUMENT", "One of content, or gcs_content_uri must be set.");
    }
    String given = document.path("language").asText("en");
    // An absent or empty language falls back to en here, whereas Google detects the language
    // itself and reports the one it found.
    String language = given.isEmpty() ? "en" : given;
    if (!LANGUAGES.contains(language)) {
      throw new ApiError(400, "INVALID_ARGUMENT", "The language " + language + " is not supported for document analysis.");
    }
    String content = document.path("content").asText("");
    if ("HTML".equals(document.path("type").asText())) {
      content = content.replaceAll("<[^>]*>", " ");
    }
    ObjectNode answer = JSON.createObjectNode();
    List<int[]> sentences = new ArrayList<>();
    Matcher sentence = SENTENCE.matcher(content);
    while (sentence.find()) {
      if (!sentence.group().trim().isEmpty()) {
        int start = sentence.start() + (sentence.group().length() - sentence.group().stripLeading().length());
        sentences.add(new int[] {start, sentence.end()});
      }
    }
    if (features.path("extractSyntax").asBoolean()) {
      ArrayNode sentenceNodes = answer.putArray("sentences");
      for (int[] range : sentences) {
        ObjectNode node = sentenceNodes.addObject();
        // Offsets are always character positions here, and any encodingType in the request is
        // ignored. Google sets beginOffset to -1 when encodingType is left out.
        node.putObject("text").put("content", content.substring(range[0], range[1]).trim()).put("beginOffset", range[0]);
        node.set("sentiment", sentiment(content.substring(range[0], range[1])));
      }
      ArrayNode tokens = answer.putArray("tokens");
      Matcher token = TOKEN.matcher(content);
      while (token.find()) {
        ObjectNode node = tokens.addObject();
        node.putObject("text").put("content", token.group()).put("beginOffset", token.start());
        node.putObject("partOfSpeech").put("tag", partOfSpeech(token.group()));
        node.put("lemma", token.group().toLowerCase(Locale.ROOT));
      }
    }
    if (features.path("extractEntities").asBoolean() || features.path("extractEntitySentiment").asBoolean()) {
      ArrayNode entities = answer.putArray("entities");
      Matcher entity = ENTITY.matcher(content);
      while (entity.find()) {
        boolean sentenceStart = sentences.stream().anyMatch(range -> range[0] == entity.start());
        if (sentenceStart && !entity.group().contains(" ") && !Character.isDigit(entity.group().charAt(0))) {
          continue;
        }
        ObjectNode node = entities.addObject();
        node.put("name", entity.group());
        // Only NUMBER or OTHER is ever given, while Google also tells apart types such as PERSON,
        // LOCATION and ORGANIZATION.
        node.put("type", Character.isDigit(entity.group().charAt(0)) ? "NUMBER" : "OTHER");
        node.put("salience", Math.round(1000.0 * entity.group().length() / Math.max(1, content.length())) / 1000.0);
        node.putArray("mentions").addObject().putObject("text").put("content", entity.group()).put("beginOffset", entity.start());
        if (features.path("extractEntitySentiment").asBoolean()) {
          int[] around = sentenceOf(sentences, entity.start());
          node.set("sentiment", sentiment(content.substring(around[0], around[1])));
        }
      }
    }
    if (features.path("extractDocumentSentiment").asBoolean()) {
      answer.set("documentSentiment", sentiment(content));
    }
    if (features.path("classifyText").asBoolean()) {
      ArrayNode categories = answer.putArray("categories");
      String[] words = content.toLowerCase(Locale.ROOT).split("\\W+");
      CATEGORIES.forEach((name, topicWords) -> {
        long hits = java.util.Arrays.stream(words).filter(topicWords::contains).count();
        if (hits > 0) {
          categories.addObject().put("name", name).put("confidence", Math.min(0.99, 0.5 + 0.1 * hits));
        }
      });
    }
    answer.put("language", language);
    return answer;
  }

  private static int[] sentenceOf(List<int[]> sentences, int offset) {
    return sentences.stream().filter(range -> range[0] <= offset && offset < range[1]).findFirst().orElse(new int[] {0, 0});
  }

  /** Score: (positive - negative) / words that carry a feeling; magnitude: their count. */
  private static ObjectNode sentiment(String text) {
    int positive = 0;
    int negative = 0;
    for (String word : text.toLowerCase(Locale.ROOT).split("\\W+")) {
      positive += POSITIVE.contains(word) ? 1 : 0;
      negative += NEGATIVE.contains(word) ? 1 : 0;
    }
    int total = positive + negative;
    return JSON.createObjectNode().put("score", total == 0 ? 0.0 : (double) (positive - negative) / total)
        .put("magnitude", (double) total);
  }

  private static String partOfSpeech(String token) {
    String word = token.toLowerCase(Locale.ROOT);
    if (!Character.isLetterOrDigit(token.charAt(0))) {
      return "PUNCT";
    }
    if (Character.isDigit(token.charAt(0))) {
      return "NUM";
    }
    if (DETERMINERS.contains(word)) {
      return "DET";
    }
    if (PRONOUNS.contains(word)) {
      return "PRON";
    }
    if (VERBS.contains(word) || word.endsWith("ed") || word.endsWith("ing")) {
      return "VERB";
    }
    if (POSITIVE.contains(word) || NEGATIVE.contains(word) || word.endsWith("ful") || word.endsWith("ous")) {
      return "ADJ";
    }
    return word.endsWith("ly") ? "ADV" : "NOUN";
  }
}
