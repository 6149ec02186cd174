// Stand-in for an outside service: Google's Cloud Vision API v1, served by the start under
// /suite/stand-ins/google-vision. POST /v1/images:annotate?key=K reads each request's image (base64
// content, or fetched from source.imageUri) and answers the features it asks for from the pixels:
// IMAGE_PROPERTIES (dominant colours), LABEL_DETECTION (colour, tone and orientation labels),
// CROP_HINTS (the largest centred crop of each aspect ratio) and SAFE_SEARCH_DETECTION (from the
// share of skin-toned pixels). Features that need a trained model (text, faces, logos, landmarks,
// objects, web) find nothing, as the API answers for an image without them. An image that cannot
// be read gets the per-image error. The API key must be the one in the settings
// (standins.google.apiKey).
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GoogleVisionStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String[] LIKELIHOOD = {"VERY_UNLIKELY", "UNLIKELY", "POSSIBLE", "LIKELY", "VERY_LIKELY"};
  private static final Object[][] COLOR_NAMES = {
      {"Black", 0, 0, 0}, {"White", 255, 255, 255}, {"Gray", 128, 128, 128}, {"Red", 220, 30, 30},
      {"Green", 40, 170, 40}, {"Blue", 30, 60, 220}, {"Yellow", 240, 220, 40}, {"Orange", 250, 140, 20},
      {"Purple", 130, 40, 160}, {"Pink", 250, 160, 190}, {"Brown", 130, 80, 40}, {"Cyan", 40, 210, 220}};

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    JsonNode body = JSON.readTree(request.getInputStream());
    ObjectNode answer = JSON.createObjectNode();
    if (!"/v1/images:annotate".equals(request.getPathInfo())) {
      error(answer.putObject("error"), 404, "Not found: " + request.getPathInfo()).put("status", "NOT_FOUND");
      response.setStatus(404);
    } else if (!HostSettings.get("standins.google.apiKey", "google-api-key").equals(request.getParameter("key"))) {
      error(answer.putObject("error"), 400, "API key not valid. Please pass a valid API key.").put("status", "INVALID_ARGUMENT");
      response.setStatus(400);
    } else {
      ArrayNode responses = answer.putArray("responses");
      for (JsonNode imageRequest : body.path("requests")) {
        responses.add(annotate(imageRequest));
      }
    }
    response.setContentType("application/json; charset=UTF-8");
    response.getOutputStream().write(JSON.writeValueAsBytes(answer));
  }

  private static ObjectNode error(ObjectNode error, int code, String message) {
    return error.put("code", code).put("message", message);
  }

  private ObjectNode annotate(JsonNode imageRequest) {
    ObjectNode result = JSON.createObjectNode();
    BufferedImage image;
    try {
      image = read(imageRequest.path("image"));
    } catch (IOException | IllegalArgumentException e) {
      image = null;
    }
    if (image == null) {
      error(result.putObject("error"), 3, "Bad image data.");
      return result;
    }
    List<double[]> colors = dominantColors(image);
    for (JsonNode feature : imageRequest.path("features")) {
      int maxResults = feature.path("maxResults").asInt(10);
      switch (feature.path("type").asText()) {
        case "IMAGE_PROPERTIES":
          ArrayNode colorNodes = result.putObject("imagePropertiesAnnotation").putObject("dominantColors").putArray("colors");
          for (double[] color : colors.subList(0, Math.min(maxResults, colors.size()))) {
            ObjectNode node = colorNodes.addObject();
            node.putObject("color").put("red", (int) color[0]).put("green", (int) color[1]).put("blue", (int) color[2]);
            // Score and pixelFraction both get the bucket's share of sampled pixels, while the
            // Vision API gives each colour a score of its own beside its pixel fraction.
            node.put("score", color[3]).put("pixelFraction", color[3]);
          }
          break;
        case "LABEL_DETECTION":
          ArrayNode labels = result.putArray("labelAnnotations");
          labels(image, colors).entrySet().stream()
              .sorted((a, b) -> Double.compare(b.getValue(), a.getValue())).limit(maxResults)
              .forEach(label -> labels.addObject().put("description", label.getKey()).put("score", label.getValue())
                  .put("topicality", label.getValue()));
          break;
        case "CROP_HINTS":
          ArrayNode hints = result.putObject("cropHintsAnnotation").putArray("cropHints");
          JsonNode ratios = imageRequest.path("image_context").path("cropHintsParams").path("aspectRatios");
          List<Double> aspectRatios = new ArrayList<>();
          ratios.forEach(ratio -> aspectRatios.add(ratio.asDouble()));
          if (aspectRatios.isEmpty()) {
            aspectRatios.add((double) image.getWidth() / image.getHeight());
          }
          for (double ratio : aspectRatios) {
            hints.add(cropHint(image, ratio));
          }
          break;
        case "SAFE_SEARCH_DETECTION":
          int level = (int) Math.min(4, Math.floor(skinFraction(image) * 5));
          // Spoof, medical and violence are fixed at VERY_UNLIKELY, and adult always trails racy
          // by one level, where the Vision API rates each of them from the image; a skin share of
          // 0.45 gives level floor(2.25) = 2, so racy is POSSIBLE and adult UNLIKELY.
          result.putObject("safeSearchAnnotation").put("adult", LIKELIHOOD[Math.max(0, level - 1)])
              .put("racy", LIKELIHOOD[level]).put("spoof", LIKELIHOOD[0]).put("medical", LIKELIHOOD[0])
              .put("violence", LIKELIHOOD[0]);
          break;
        default:
          // Nothing of the kind found in this image.
          break;
      }
    }
    return result;
  }

  private static BufferedImage read(JsonNode image) throws IOException {
    if (image.hasNonNull("content")) {
      return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.get("content").asText())));
    }
    String uri = image.path("source").path("imageUri").asText(null);
    if (uri == null) {
      return null;
    }
    try (InputStream in = new URL(uri).openStream()) {
      return ImageIO.read(in);
    }
  }

  /** Colours by share of pixels, quantised to 4 levels a channel: {red, green, blue, fraction}. */
  private static List<double[]> dominantColors(BufferedImage image) {
    Map<Integer, double[]> buckets = new HashMap<>();
    int step = Math.max(1, (int) Math.sqrt((double) image.getWidth() * image.getHeight() / 40000));
    int samples = 0;
    for (int y = 0; y < image.getHeight(); y += step) {
      for (int x = 0; x < image.getWidth(); x += step) {
        int rgb = image.getRGB(x, y);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        double[] bucket = buckets.computeIfAbsent((r >> 6) << 4 | (g >> 6) << 2 | (b >> 6), key -> new double[4]);
        bucket[0] += r;
        bucket[1] += g;
        bucket[2] += b;
        bucket[3]++;
        samples++;
      }
    }
    List<double[]> colors = new ArrayList<>();
    for (double[] bucket : buckets.values()) {
      colors.add(new double[] {bucket[0] / bucket[3], bucket[1] / bucket[3], bucket[2] / bucket[3],
          Math.round(1000.0 * bucket[3] / samples) / 1000.0});
    }
    colors.sort((a, b) -> Double.compare(b[3], a[3]));
    return colors;
  }

  private static Map<String, Double> labels(BufferedImage image, List<double[]> colors) {
    Map<String, Double> labels = new HashMap<>();
    double brightness = 0;
    double saturation = 0;
    for (double[] color : colors) {
      labels.merge(colorName(color), color[3], Double::sum);
      brightness += color[3] * (color[0] + color[1] + color[2]) / 765;
      double max = Math.max(color[0], Math.max(color[1], color[2]));
      double min = Math.min(color[0], Math.min(color[1], color[2]));
      saturation += color[3] * (max == 0 ? 0 : (max - min) / max);
    }
    labels.replaceAll((name, share) -> Math.round(1000 * Math.min(0.99, 0.5 + share / 2)) / 1000.0);
    labels.put(brightness > 0.6 ? "Bright" : brightness < 0.3 ? "Dark" : "Midtone", 0.7);
    if (saturation < 0.1) {
      labels.put("Monochrome", 0.8);
    }
    labels.put(image.getWidth() > image.getHeight() ? "Landscape orientation"
        : image.getWidth() < image.getHeight() ? "Portrait orientation" : "Square", 0.6);
    return labels;
  }

  private static String colorName(double[] color) {
    String best = null;
    double bestDistance = Double.MAX_VALUE;
    for (Object[] named : COLOR_NAMES) {
      double distance = Math.pow(color[0] - (int) named[1], 2) + Math.pow(color[1] - (int) named[2], 2)
          + Math.pow(color[2] - (int) named[3], 2);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = (String) named[0];
      }
    }
    return best;
  }

  private static ObjectNode cropHint(BufferedImage image, double ratio) {
    int width = image.getWidth();
    int height = image.getHeight();
    int cropWidth = Math.min(width, (int) Math.round(height * ratio));
    int cropHeight = Math.min(height, (int) Math.round(cropWidth / ratio));
    int left = (width - cropWidth) / 2;
    int top = (height - cropHeight) / 2;
    ObjectNode hint = JSON.createObjectNode();
    ArrayNode vertices = hint.putObject("boundingPoly").putArray("vertices");
    vertices.addObject().put("x", left).put("y", top);
    vertices.addObject().put("x", left + cropWidth - 1).put("y", top);
    vertices.addObject().put("x", left + cropWidth - 1).put("y", top + cropHeight - 1);
    vertices.addObject().put("x", left).put("y", top + cropHeight - 1);
    double fraction = (double) cropWidth * cropHeight / ((double) width * height);
    // Confidence is a fixed 0.8 for each hint, unlike the Vision API, which rates each hint;
    // importanceFraction is just the crop's share of the area, so ratio 1 on a 400 by 300 image
    // gives a 300 by 300 crop at x 50, y 0 and 0.75.
    return hint.put("confidence", 0.8).put("importanceFraction", Math.round(1000 * fraction) / 1000.0);
  }

  private static double skinFraction(BufferedImage image) {
    int skin = 0;
    int total = 0;
    int step = Math.max(1, Math.min(image.getWidth(), image.getHeight()) / 100);
    for (int y = 0; y < image.getHeight(); y += step) {
      for (int x = 0; x < image.getWidth(); x += step) {
        int rgb = image.getRGB(x, y);
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        skin += r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && Math.abs(r - g) > 15 ? 1 : 0;
        total++;
      }
    }
    return (double) skin / total;
  }
}
