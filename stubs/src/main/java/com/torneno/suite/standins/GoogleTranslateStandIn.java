// Stand-in for an outside service: Google's Cloud Translation API v2 and the OAuth 2.0 token
// endpoint of Google service accounts, served by the start under /suite/stand-ins/google-translate.
// POST /token trades a service account's signed JWT (jwt-bearer grant) for an access token; the
// API calls (GET /language/translate/v2, .../v2/detect, .../v2/languages) need such a token.
// Translation goes word by word through a small word list (unknown words stay as they are);
// detection looks at the script first, then at which language's words the text holds.
package com.torneno.suite.standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoogleTranslateStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String API = "/language/translate/v2";
  private static final Pattern WORD = Pattern.compile("\\p{L}+");
  private static final Pattern TAG = Pattern.compile("<[^>]*>");

  /** The languages the word list covers, code to English name. */
  static final Map<String, String> LANGUAGES = new LinkedHashMap<>();
  /** The languages told apart by their script alone. */
  private static final Map<Character.UnicodeScript, String> SCRIPTS = Map.of(
      Character.UnicodeScript.CYRILLIC, "ru", Character.UnicodeScript.GREEK, "el",
      Character.UnicodeScript.HAN, "zh", Character.UnicodeScript.HIRAGANA, "ja",
      Character.UnicodeScript.KATAKANA, "ja", Character.UnicodeScript.ARABIC, "ar",
      Character.UnicodeScript.HEBREW, "he", Character.UnicodeScript.HANGUL, "ko");
  /** Each row: one word in en, de, fr, es, it, ru. */
  private static final String[][] WORDS = {
      {"hello", "hallo", "bonjour", "hola", "ciao", "привет"},
      {"world", "welt", "monde", "mundo", "mondo", "мир"},
      {"good", "gut", "bon", "bueno", "buono", "хороший"},
      {"morning", "morgen", "matin", "mañana", "mattina", "утро"},
      {"thank", "danke", "merci", "gracias", "grazie", "спасибо"},
      {"you", "du", "vous", "tú", "tu", "ты"},
      {"yes", "ja", "oui", "sí", "sì", "да"},
      {"no", "nein", "non", "no", "no", "нет"},
      {"house", "haus", "maison", "casa", "casa", "дом"},
      {"water", "wasser", "eau", "agua", "acqua", "вода"},
      {"cat", "katze", "chat", "gato", "gatto", "кошка"},
      {"dog", "hund", "chien", "perro", "cane", "собака"},
      {"book", "buch", "livre", "libro", "libro", "книга"},
      {"friend", "freund", "ami", "amigo", "amico", "друг"},
      {"the", "der", "le", "el", "il", ""},
      {"is", "ist", "est", "es", "è", "есть"},
      {"and", "und", "et", "y", "e", "и"},
      {"my", "mein", "mon", "mi", "mio", "мой"},
      {"red", "rot", "rouge", "rojo", "rosso", "красный"},
      {"big", "groß", "grand", "grande", "grande", "большой"},
      {"small", "klein", "petit", "pequeño", "piccolo", "маленький"},
      {"day", "tag", "jour", "día", "giorno", "день"},
      {"night", "nacht", "nuit", "noche", "notte", "ночь"},
      {"love", "liebe", "amour", "amor", "amore", "любовь"},
  };
  private static final String[] WORD_LANGUAGES = {"en", "de", "fr", "es", "it", "ru"};

  static {
    LANGUAGES.put("en", "English");
    LANGUAGES.put("de", "German");
    LANGUAGES.put("fr", "French");
    LANGUAGES.put("es", "Spanish");
    LANGUAGES.put("it", "Italian");
    LANGUAGES.put("ru", "Russian");
  }

  private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

  /** An error the caller's input caused, answered in the API's error form. */
  static final class ApiError extends RuntimeException {
    final int code;

    ApiError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    JsonNode answer;
    try {
      if ("/token".equals(path) && "POST".equals(request.getMethod())) {
        answer = token(request);
      } else {
        checkToken(request);
        if ((API).equals(path)) {
          answer = translate(request);
        } else if ((API + "/detect").equals(path)) {
          answer = detect(request);
        } else if ((API + "/languages").equals(path)) {
          answer = languages(request);
        } else {
          throw new ApiError(404, "Not found: " + path);
        }
      }
    } catch (ApiError e) {
      ObjectNode error = JSON.createObjectNode();
      error.putObject("error").put("code", e.code).put("message", e.getMessage());
      response.setStatus(e.code);
      answer = error;
    }
    response.setContentType("application/json; charset=UTF-8");
    response.getOutputStream().write(JSON.writeValueAsBytes(answer));
  }

  /** The jwt-bearer grant: the assertion must name its issuer and audience and not have expired. */
  private JsonNode token(HttpServletRequest request) {
    if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(request.getParameter("grant_type"))) {
      // Token errors come back in the API's nested error object with code and message. Google's
      // token endpoint instead answers with the flat OAuth error and error_description fields.
      throw new ApiError(400, "unsupported_grant_type");
    }
    String assertion = request.getParameter("assertion");
    String[] parts = assertion == null ? new String[0] : assertion.split("\\.");
    JsonNode claims;
    try {
      // Only the claims part is decoded, and iss and aud just need to be present. The signature is
      // never checked, unlike Google's endpoint, which verifies it with the service account's key
      // and requires the audience to be its own token URL.
      claims = parts.length == 3 ? JSON.readTree(Base64.getUrlDecoder().decode(parts[1])) : null;
    } catch (IOException | IllegalArgumentException e) {
      claims = null;
    }
    if (claims == null || claims.path("iss").asText().isEmpty() || claims.path("aud").asText().isEmpty()
        || claims.path("exp").asLong() * 1000 < System.currentTimeMillis()) {
      throw new ApiError(400, "invalid_grant: Invalid JWT");
    }
    String token = "ya29." + UUID.randomUUID();
    // Issued tokens stay valid for as long as this servlet lives, even though expires_in says
    // 3600. Google's tokens stop working after that hour.
    issuedTokens.add(token);
    return JSON.createObjectNode().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600);
  }

  private void checkToken(HttpServletRequest request) {
    String authorization = request.getHeader("Authorization");
    // Only a bearer token this servlet issued is let through. Google's v2 API also accepts an API
    // key in the key parameter.
    if (authorization == null || !authorization.startsWith("Bearer ") || !issuedTokens.contains(authorization.substring(7))) {
      throw new ApiError(401, "Request had invalid authentication credentials.");
    }
  }

  private JsonNode translate(HttpServletRequest request) {
    String[] texts = request.getParameterValues("q");
    String target = request.getParameter("target");
    String source = request.getParameter("source");
    String model = request.getParameter("model") == null ? "nmt" : request.getParameter("model");
    if (texts == null) {
      throw new ApiError(400, "Required Text");
    }
    // The target must be one of the six listed languages, whereas Google accepts any of the more
    // than a hundred languages it supports.
    if (target == null || !LANGUAGES.containsKey(target)) {
      throw new ApiError(400, "Invalid Value: target language " + target);
    }
    if (source != null && !source.isEmpty() && !LANGUAGES.containsKey(source)) {
      throw new ApiError(400, "Invalid Value: source language " + source);
    }
    if (!"nmt".equals(model) && !"base".equals(model)) {
      throw new ApiError(400, "Invalid Value: model " + model);
    }
    // When format is left out, the text is handled as plain text here. Google's v2 API treats a
    // missing format as html.
    boolean html = "html".equals(request.getParameter("format"));
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode translations = answer.putObject("data").putArray("translations");
    for (String text : texts) {
      ObjectNode translation = translations.addObject();
      String from = source == null || source.isEmpty() ? detectLanguage(html ? TAG.matcher(text).replaceAll(" ") : text)[0] : source;
      translation.put("translatedText", html ? translateHtml(text, from, target) : translateText(text, from, target));
      if (source == null || source.isEmpty()) {
        translation.put("detectedSourceLanguage", from);
      }
      translation.put("model", model);
    }
    return answer;
  }

  private JsonNode detect(HttpServletRequest request) {
    String[] texts = request.getParameterValues("q");
    if (texts == null) {
      throw new ApiError(400, "Required Text");
    }
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode detections = answer.putObject("data").putArray("detections");
    for (String text : texts) {
      String[] detected = detectLanguage(text);
      double confidence = Double.parseDouble(detected[1]);
      detections.addArray().addObject().put("language", detected[0]).put("confidence", confidence)
          .put("isReliable", confidence >= 0.5);
    }
    return answer;
  }

  private JsonNode languages(HttpServletRequest request) {
    ObjectNode answer = JSON.createObjectNode();
    ArrayNode languages = answer.putObject("data").putArray("languages");
    boolean named = request.getParameter("target") != null;
    LANGUAGES.forEach((code, name) -> {
      ObjectNode language = languages.addObject().put("language", code);
      // Names are always given in English whatever target asks for, whereas Google returns them
      // translated into the target language.
      if (named) {
        language.put("name", name);
      }
    });
    return answer;
  }

  /** Translates the text between the tags and keeps the tags. */
  private static String translateHtml(String html, String from, String to) {
    StringBuilder out = new StringBuilder();
    Matcher tag = TAG.matcher(html);
    int last = 0;
    while (tag.find()) {
      out.append(translateText(html.substring(last, tag.start()), from, to)).append(tag.group());
      last = tag.end();
    }
    return out.append(translateText(html.substring(last), from, to)).toString();
  }

  /** Replaces each word the list knows in the source language by the target language's word. */
  static String translateText(String text, String from, String to) {
    int fromColumn = List.of(WORD_LANGUAGES).indexOf(from);
    int toColumn = List.of(WORD_LANGUAGES).indexOf(to);
    StringBuilder out = new StringBuilder();
    Matcher word = WORD.matcher(text);
    int last = 0;
    while (word.find()) {
      out.append(text, last, word.start());
      String translated = fromColumn < 0 || toColumn < 0 ? null : lookUp(word.group().toLowerCase(), fromColumn, toColumn);
      if (translated == null) {
        out.append(word.group());
      } else if (Character.isUpperCase(word.group().charAt(0)) && !translated.isEmpty()) {
        out.append(Character.toUpperCase(translated.charAt(0))).append(translated.substring(1));
      } else {
        out.append(translated);
      }
      last = word.end();
    }
    return out.append(text.substring(last)).toString();
  }

  private static String lookUp(String word, int fromColumn, int toColumn) {
    for (String[] row : WORDS) {
      if (row[fromColumn].equals(word)) {
        return row[toColumn];
      }
    }
    return null;
  }

  /** {language, confidence}: by script, else by the share of words each Latin language's list holds. */
  static String[] detectLanguage(String text) {
    Map<String, Integer> byScript = new LinkedHashMap<>();
    int letters = 0;
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
      int codePoint = text.codePointAt(i);
      if (Character.isLetter(codePoint)) {
        letters++;
        String language = SCRIPTS.get(Character.UnicodeScript.of(codePoint));
        if (language != null) {
          byScript.merge(language, 1, Integer::sum);
        }
      }
    }
    if (letters == 0) {
      return new String[] {"und", "0.0"};
    }
    String best = null;
    int bestCount = 0;
    for (Map.Entry<String, Integer> entry : byScript.entrySet()) {
      if (entry.getValue() > bestCount) {
        best = entry.getKey();
        bestCount = entry.getValue();
      }
    }
    if (best != null && bestCount * 2 > letters) {
      return new String[] {best, String.valueOf(Math.round(100.0 * bestCount / letters) / 100.0)};
    }
    int[] hits = new int[WORD_LANGUAGES.length];
    int words = 0;
    Matcher word = WORD.matcher(text.toLowerCase());
    while (word.find()) {
      words++;
      for (int column = 0; column < WORD_LANGUAGES.length; column++) {
        for (String[] row : WORDS) {
          if (row[column].equals(word.group())) {
            hits[column]++;
            break;
          }
        }
      }
    }
    int bestColumn = 0;
    for (int column = 1; column < hits.length; column++) {
      if (hits[column] > hits[bestColumn]) {
        bestColumn = column;
      }
    }
    return new String[] {WORD_LANGUAGES[bestColumn], String.valueOf(Math.round(100.0 * hits[bestColumn] / words) / 100.0)};
  }
}
