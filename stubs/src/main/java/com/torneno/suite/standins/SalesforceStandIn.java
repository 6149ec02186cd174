// Stand-in for an outside service: a Salesforce org's REST API, served by the start under
// /suite/stand-ins/salesforce (the connected system's instance URL). It issues OAuth tokens (password
// grant with the HMAC signature Salesforce adds, authorization code and refresh token grants), keeps
// a small schema and the records created in it in memory, and answers sobjects (list, describe,
// create, read, update, delete), SOQL (SELECT fields or COUNT() FROM o [WHERE ...] [ORDER BY ...]
// [LIMIT n] [OFFSET n]), SOSL (FIND {term} [IN ... FIELDS] [RETURNING o(f, ...), ...]) and the org's
// limits with the status codes and error bodies Salesforce uses. The org's user and connected app
// come from the host's settings standins.salesforce.*.
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SalesforceStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final String API = "/services/data/v55.0";
  private static final long DAILY_API_REQUESTS = 15000;
  private static final long DATA_STORAGE_MB = 5;
  private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
  private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
  private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]+)\"");
  private static final Pattern SOSL = Pattern.compile("(?is)\\s*FIND\\s+(?:\\{(.*?)}|'(.*?)')\\s*(?:IN\\s+\\w+\\s+FIELDS)?\\s*(?:RETURNING\\s+(.*))?");
  private static final Pattern RETURNING_ITEM = Pattern.compile("\\s*(\\w+)\\s*(?:\\(([^)]*)\\))?\\s*(?:,|$)");

  /** A request Salesforce answers with an error status and body. */
  static final class ApiError extends RuntimeException {
    final int status;
    final Object body;

    ApiError(int status, String errorCode, String message) {
      super(message);
      this.status = status;
      this.body = List.of(Map.of("message", message, "errorCode", errorCode));
    }

    ApiError(int status, Map<String, String> oauthError) {
      super(oauthError.get("error"));
      this.status = status;
      this.body = oauthError;
    }
  }

  record Field(String name, String label, String soapType, String type, boolean createable, boolean updateable,
      boolean nillable, boolean defaultedOnCreate, List<String> picklist, String referenceTo) {
    Map<String, Object> describe() {
      Map<String, Object> field = new LinkedHashMap<>();
      field.put("name", name);
      field.put("label", label);
      field.put("soapType", soapType);
      field.put("type", type);
      field.put("createable", createable);
      field.put("updateable", updateable);
      field.put("nillable", nillable);
      field.put("defaultedOnCreate", defaultedOnCreate);
      field.put("dependentPicklist", false);
      field.put("referenceTo", referenceTo == null ? List.of() : List.of(referenceTo));
      field.put("picklistValues", picklist.stream().map(v -> Map.of("label", v, "value", v, "active", true)).toList());
      return field;
    }
  }

  record SObject(String name, String label, String keyPrefix, boolean createable, boolean updateable,
      boolean deletable, Map<String, Field> fields) {
    Field field(String name) {
      return fields.values().stream().filter(f -> f.name().equalsIgnoreCase(name)).findFirst().orElseThrow(
          () -> new ApiError(400, "INVALID_FIELD", "No such column '" + name + "' on entity '" + this.name + "'"));
    }
  }

  private final Map<String, SObject> schema = new LinkedHashMap<>();
  private final Map<String, Map<String, Map<String, Object>>> records = new HashMap<>();
  private final Map<String, Instant> accessTokens = new HashMap<>();
  private final Map<String, String> refreshTokens = new HashMap<>();
  private final Map<String, String> codes = new HashMap<>();
  private long nextId = 1;
  private long apiRequests;

  public SalesforceStandIn() {
    object("Account", "001", true, true, true,
        field("Name", "Account Name", "xsd:string", "string", true, true, false, false),
        picklist("Industry", "Industry", "Agriculture", "Banking", "Energy", "Technology"),
        field("AnnualRevenue", "Annual Revenue", "xsd:double", "currency", true, true, true, false),
        field("NumberOfEmployees", "Employees", "xsd:int", "int", true, true, true, false),
        field("Active__c", "Active", "xsd:boolean", "boolean", true, true, false, true),
        field("Description", "Description", "xsd:string", "textarea", true, true, true, false));
    object("Contact", "003", true, true, true,
        field("FirstName", "First Name", "xsd:string", "string", true, true, true, false),
        field("LastName", "Last Name", "xsd:string", "string", true, true, false, false),
        field("Email", "Email", "xsd:string", "email", true, true, true, false),
        new Field("AccountId", "Account ID", "tns:ID", "reference", true, true, true, false, List.of(), "Account"),
        field("Birthdate", "Birthdate", "xsd:date", "date", true, true, true, false));
    object("Attachment", "00P", true, true, true,
        field("Name", "File Name", "xsd:string", "string", true, true, false, false),
        new Field("ParentId", "Parent ID", "tns:ID", "reference", true, false, false, false, List.of(), "Account"),
        field("Body", "Body", "xsd:base64Binary", "base64", true, true, false, false),
        field("BodyLength", "Body Length", "xsd:int", "int", false, false, true, true),
        field("ContentType", "Content Type", "xsd:string", "string", true, true, true, false));
    object("AccountHistory", "017", false, false, false,
        new Field("AccountId", "Account ID", "tns:ID", "reference", false, false, false, false, List.of(), "Account"),
        field("Field", "Changed Field", "xsd:string", "picklist", false, false, false, false));
    String[] industries = {"Agriculture", "Banking", "Energy", "Technology"};
    for (int i = 1; i <= 12; i++) {
      Map<String, Object> account = new LinkedHashMap<>();
      account.put("Name", String.format("Account %02d", i));
      account.put("Industry", industries[i % 4]);
      account.put("AnnualRevenue", 10000.0 * i);
      account.put("NumberOfEmployees", (long) (5 * i));
      String id = insert(schema.get("Account"), account);
      if (i <= 3) {
        insert(schema.get("Contact"), new LinkedHashMap<>(Map.of("FirstName", "Contact", "LastName", "Number " + i,
            "Email", "contact" + i + "@example.com", "AccountId", id)));
        insert(schema.get("AccountHistory"), new LinkedHashMap<>(Map.of("AccountId", id, "Field", "created")));
      }
    }
  }

  private void object(String name, String prefix, boolean createable, boolean updateable, boolean deletable,
      Field... fields) {
    Map<String, Field> all = new LinkedHashMap<>();
    all.put("Id", new Field("Id", name + " ID", "tns:ID", "id", false, false, false, true, List.of(), null));
    Arrays.stream(fields).forEach(f -> all.put(f.name(), f));
    all.put("CreatedDate", field("CreatedDate", "Created Date", "xsd:dateTime", "datetime", false, false, false, true));
    schema.put(name, new SObject(name, name, prefix, createable, updateable, deletable, all));
    records.put(name, new LinkedHashMap<>());
  }

  private static Field field(String name, String label, String soapType, String type, boolean createable,
      boolean updateable, boolean nillable, boolean defaulted) {
    return new Field(name, label, soapType, type, createable, updateable, nillable, defaulted, List.of(), null);
  }

  private static Field picklist(String name, String label, String... values) {
    return new Field(name, label, "xsd:string", "picklist", true, true, true, false, List.of(values), null);
  }

  // ---------------------------------------------------------------- routing

  @Override
  protected synchronized void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    String method = request.getMethod();
    try {
      if (path.equals("/services/oauth2/token") && method.equals("POST")) {
        send(response, 200, token(request));
      } else if (path.equals("/services/oauth2/authorize") && method.equals("GET")) {
        authorize(request, response);
      } else if (path.startsWith(API + "/") || path.matches("/services/data/v\\d+\\.0/limits/?")) {
        // limits answers under any version: the OAuth test template asks for it under v37.0.
        authenticate(request.getHeader("Authorization"));
        apiRequests++;
        api(method, path.replaceFirst("/services/data/v\\d+\\.0/", ""), request, response);
      } else {
        throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
      }
    } catch (ApiError e) {
      send(response, e.status, e.body);
    }
  }

  private void api(String method, String path, HttpServletRequest request, HttpServletResponse response)
      throws IOException {
    List<String> parts = Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toList();
    String resource = parts.isEmpty() ? "" : parts.get(0);
    if (resource.equals("limits") && method.equals("GET") && parts.size() == 1) {
      send(response, 200, limits());
    } else if (resource.equals("query") && method.equals("GET") && parts.size() == 1) {
      send(response, 200, query(request.getParameter("q")));
    } else if (resource.equals("search") && method.equals("GET") && parts.size() == 1) {
      send(response, 200, search(request.getParameter("q")));
    } else if (resource.equals("sobjects") && parts.size() == 1 && method.equals("GET")) {
      send(response, 200, Map.of("encoding", "UTF-8", "maxBatchSize", 200,
          "sobjects", schema.values().stream().map(this::describeGlobal).toList()));
    } else if (resource.equals("sobjects") && parts.size() >= 2) {
      SObject object = sobject(parts.get(1));
      if (parts.size() == 2 && method.equals("POST")) {
        send(response, 201, Map.of("id", create(object, body(request)), "success", true, "errors", List.of()));
      } else if (parts.size() == 3 && parts.get(2).equals("describe") && method.equals("GET")) {
        Map<String, Object> describe = new LinkedHashMap<>(describeGlobal(object));
        describe.put("fields", object.fields().values().stream().map(Field::describe).toList());
        send(response, 200, describe);
      } else if (parts.size() == 3 && method.equals("GET")) {
        send(response, 200, view(object, existing(object, parts.get(2)), new ArrayList<>(object.fields().keySet())));
      } else if (parts.size() == 3 && method.equals("PATCH")) {
        update(object, existing(object, parts.get(2)), body(request));
        response.setStatus(204);
      } else if (parts.size() == 3 && method.equals("DELETE")) {
        if (!object.deletable()) {
          throw new ApiError(400, "INVALID_TYPE_FOR_OPERATION", "entity type " + object.name() + " does not support delete");
        }
        existing(object, parts.get(2));
        records.get(object.name()).remove(parts.get(2));
        response.setStatus(204);
      } else {
        throw new ApiError(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
      }
    } else {
      throw new ApiError(404, "NOT_FOUND", "The requested resource does not exist");
    }
  }

  private Map<String, Object> describeGlobal(SObject object) {
    Map<String, Object> describe = new LinkedHashMap<>();
    describe.put("name", object.name());
    describe.put("label", object.label());
    describe.put("keyPrefix", object.keyPrefix());
    describe.put("createable", object.createable());
    describe.put("updateable", object.updateable());
    describe.put("deletable", object.deletable());
    describe.put("queryable", true);
    describe.put("searchable", true);
    return describe;
  }

  private SObject sobject(String name) {
    return object(name).orElseThrow(() -> new ApiError(404, "NOT_FOUND", "The requested resource does not exist"));
  }

  /** The object of the schema of that name, in any case. */
  private Optional<SObject> object(String name) {
    return schema.values().stream().filter(o -> o.name().equalsIgnoreCase(name)).findFirst();
  }

  /** The object a query names; an unknown one is an INVALID_TYPE error. */
  private SObject queried(String name) {
    return object(name).orElseThrow(() -> new ApiError(400, "INVALID_TYPE", "sObject type '" + name + "' is not supported."));
  }

  private Map<String, Object> existing(SObject object, String id) {
    Map<String, Object> record = records.get(object.name()).get(id);
    if (record == null) {
      throw new ApiError(404, "NOT_FOUND", "Provided external ID field does not exist or is not accessible: " + id);
    }
    return record;
  }

  // ---------------------------------------------------------------- OAuth

  private static String setting(String key, String defaultValue) {
    return HostSettings.get("standins.salesforce." + key, defaultValue);
  }

  private Map<String, Object> token(HttpServletRequest request) {
    String clientId = request.getParameter("client_id");
    String clientSecret = request.getParameter("client_secret");
    String basic = request.getHeader("Authorization");
    if (basic != null && basic.startsWith("Basic ")) {
      String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      clientId = pair[0];
      clientSecret = pair.length > 1 ? pair[1] : null;
    }
    String grant = String.valueOf(request.getParameter("grant_type"));
    if (!List.of("password", "authorization_code", "refresh_token").contains(grant)) {
      throw oauthError("unsupported_grant_type", "grant type not supported");
    }
    if (!setting("clientId", "sf-client-id").equals(clientId)) {
      throw oauthError("invalid_client_id", "client identifier invalid");
    }
    if (!setting("clientSecret", "sf-client-secret").equals(clientSecret)) {
      throw oauthError("invalid_client", "invalid client credentials");
    }
    boolean refreshable = false;
    if (grant.equals("password")) {
      String password = setting("password", "sf-password") + setting("securityToken", "sf-token");
      if (!setting("username", "ops@example.com").equals(request.getParameter("username"))
          || !password.equals(request.getParameter("password"))) {
        throw oauthError("invalid_grant", "authentication failure");
      }
    } else if (grant.equals("authorization_code")) {
      if (codes.remove(String.valueOf(request.getParameter("code"))) == null) {
        throw oauthError("invalid_grant", "invalid authorization code");
      }
      refreshable = true;
    } else if (!refreshTokens.containsKey(String.valueOf(request.getParameter("refresh_token")))) {
      throw oauthError("invalid_grant", "expired access/refresh token");
    }
    String instanceUrl = instanceUrl(request);
    String accessToken = "00Dxx0000001gPL!" + UUID.randomUUID().toString().replace("-", "");
    accessTokens.put(accessToken, Instant.now().plusSeconds(Long.parseLong(setting("tokenTtlSeconds", "3600"))));
    String id = instanceUrl + "/id/00Dxx0000001gPLEAY/005xx000001Sv6AAAS";
    String issuedAt = String.valueOf(System.currentTimeMillis());
    Map<String, Object> token = new LinkedHashMap<>();
    token.put("access_token", accessToken);
    token.put("instance_url", instanceUrl);
    token.put("id", id);
    token.put("token_type", "Bearer");
    token.put("issued_at", issuedAt);
    token.put("signature", sign(clientSecret, id + issuedAt));
    if (refreshable) {
      String refreshToken = "5Aep" + UUID.randomUUID().toString().replace("-", "");
      refreshTokens.put(refreshToken, clientId);
      token.put("refresh_token", refreshToken);
    }
    return token;
  }

  private static ApiError oauthError(String error, String description) {
    return new ApiError(400, Map.of("error", error, "error_description", description));
  }

  private static String sign(String key, String data) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The user is taken as logged in and consenting: the code goes straight back to the caller. */
  private void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String redirectUri = request.getParameter("redirect_uri");
    if (!setting("clientId", "sf-client-id").equals(request.getParameter("client_id")) || redirectUri == null) {
      throw oauthError("invalid_client_id", "client identifier invalid");
    }
    String code = "aPrx" + UUID.randomUUID().toString().replace("-", "");
    codes.put(code, redirectUri);
    String state = request.getParameter("state");
    response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
        + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
  }

  private void authenticate(String authorization) {
    Instant expiry = authorization == null || !authorization.startsWith("Bearer ") ? null
        : accessTokens.get(authorization.substring(7).trim());
    if (expiry == null || expiry.isBefore(Instant.now())) {
      throw new ApiError(401, "INVALID_SESSION_ID", "Session expired or invalid");
    }
  }

  private static String instanceUrl(HttpServletRequest request) {
    String url = request.getRequestURL().toString();
    return url.substring(0, url.length() - request.getPathInfo().length());
  }

  // ---------------------------------------------------------------- records

  /** The JSON body, or a multipart body: binary parts named after their field plus a JSON part. */
  private static Map<String, Object> body(HttpServletRequest request) throws IOException {
    byte[] bytes = request.getInputStream().readAllBytes();
    String contentType = String.valueOf(request.getContentType());
    try {
      if (!contentType.startsWith("multipart/")) {
        return JSON.readValue(bytes, new TypeReference<LinkedHashMap<String, Object>>() { });
      }
      Matcher boundary = BOUNDARY.matcher(contentType);
      if (!boundary.find()) {
        throw new ApiError(400, "JSON_PARSER_ERROR", "The multipart body has no boundary");
      }
      Map<String, Object> values = new LinkedHashMap<>();
      String text = new String(bytes, StandardCharsets.ISO_8859_1);
      for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
        int headerEnd = part.indexOf("\r\n\r\n");
        Matcher name = PART_NAME.matcher(headerEnd < 0 ? "" : part.substring(0, headerEnd));
        if (!name.find()) {
          continue;
        }
        String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
        byte[] partBytes = content.getBytes(StandardCharsets.ISO_8859_1);
        if (part.substring(0, headerEnd).toLowerCase(Locale.ROOT).contains("application/json")) {
          values.putAll(JSON.readValue(partBytes, new TypeReference<LinkedHashMap<String, Object>>() { }));
        } else {
          values.put(name.group(1), partBytes);
        }
      }
      return values;
    } catch (com.fasterxml.jackson.core.JacksonException e) {
      throw new ApiError(400, "JSON_PARSER_ERROR", e.getOriginalMessage());
    }
  }

  private String create(SObject object, Map<String, Object> values) {
    if (!object.createable()) {
      throw new ApiError(400, "INVALID_TYPE_FOR_OPERATION", "entity type " + object.name() + " does not support insert");
    }
    Map<String, Object> record = new LinkedHashMap<>();
    values.forEach((name, value) -> {
      Field field = object.field(name);
      if (!field.createable()) {
        throw new ApiError(400, "INVALID_FIELD_FOR_INSERT_UPDATE",
            "Unable to create/update fields: " + field.name() + ". Please check the security settings of this field.");
      }
      set(object, record, field, value);
    });
    List<String> missing = object.fields().values().stream()
        .filter(f -> f.createable() && !f.nillable() && !f.defaultedOnCreate() && record.get(f.name()) == null)
        .map(Field::name).toList();
    if (!missing.isEmpty()) {
      throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: " + missing);
    }
    return insert(object, record);
  }

  private String insert(SObject object, Map<String, Object> record) {
    String id = object.keyPrefix() + String.format("xx%010dAAA", nextId++);
    record.put("Id", id);
    record.put("CreatedDate", OffsetDateTime.now(ZoneOffset.UTC).format(DATETIME));
    object.fields().values().stream().filter(f -> f.soapType().equals("xsd:boolean"))
        .forEach(f -> record.putIfAbsent(f.name(), false));
    records.get(object.name()).put(id, record);
    return id;
  }

  private void update(SObject object, Map<String, Object> record, Map<String, Object> values) {
    Map<String, Object> changed = new LinkedHashMap<>(record);
    values.forEach((name, value) -> {
      Field field = object.field(name);
      if (!field.updateable()) {
        throw new ApiError(400, "INVALID_FIELD_FOR_INSERT_UPDATE",
            "Unable to create/update fields: " + field.name() + ". Please check the security settings of this field.");
      }
      if ((value == null || "".equals(value)) && !field.nillable()) {
        throw new ApiError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + field.name() + "]");
      }
      set(object, changed, field, value);
    });
    record.putAll(changed);
  }

  /** Stores a value in the field's type, as Salesforce converts JSON values; blank is null. */
  private void set(SObject object, Map<String, Object> record, Field field, Object value) {
    if (value == null || "".equals(value)) {
      record.put(field.name(), null);
      return;
    }
    Object stored;
    String text = value instanceof byte[] ? null : String.valueOf(value);
    try {
      stored = switch (field.soapType()) {
        case "xsd:double" -> new BigDecimal(text).doubleValue();
        case "xsd:int" -> new BigDecimal(text).longValueExact();
        case "xsd:boolean" -> {
          if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException();
          }
          yield Boolean.parseBoolean(text);
        }
        case "xsd:date" -> LocalDate.parse(text).toString();
        case "xsd:dateTime" -> OffsetDateTime.parse(text.replace("Z", "+00:00")).format(DATETIME);
        case "xsd:base64Binary" -> {
          byte[] bytes = value instanceof byte[] b ? b : Base64.getMimeDecoder().decode(text);
          if (object.fields().containsKey("BodyLength")) {
            record.put("BodyLength", (long) bytes.length);
          }
          yield Base64.getEncoder().encodeToString(bytes);
        }
        default -> text;
      };
    } catch (RuntimeException e) {
      throw new ApiError(400, "JSON_PARSER_ERROR", "Cannot deserialize instance of " + field.soapType().substring(4)
          + " from VALUE_STRING value " + text + " or request may be missing a required field");
    }
    if (field.referenceTo() != null && !records.get(field.referenceTo()).containsKey(stored)) {
      throw new ApiError(400, "INVALID_CROSS_REFERENCE_KEY", field.label() + ": id value of incorrect type: " + stored);
    }
    record.put(field.name(), stored);
  }

  private Map<String, Object> view(SObject object, Map<String, Object> record, List<String> fields) {
    Map<String, Object> view = new LinkedHashMap<>();
    view.put("attributes", Map.of("type", object.name(), "url", API + "/sobjects/" + object.name() + "/" + record.get("Id")));
    fields.forEach(f -> view.put(f, record.get(f)));
    return view;
  }

  /** The org's limits: the API requests served since the start, and 2 KB of data storage a record as Salesforce counts. */
  private Map<String, Object> limits() {
    long storedMb = records.values().stream().mapToLong(Map::size).sum() * 2 / 1024;
    return Map.of("DailyApiRequests", Map.of("Max", DAILY_API_REQUESTS, "Remaining", DAILY_API_REQUESTS - apiRequests),
        "DataStorageMB", Map.of("Max", DATA_STORAGE_MB, "Remaining", DATA_STORAGE_MB - storedMb));
  }

  // ---------------------------------------------------------------- SOQL

  private Map<String, Object> query(String soql) {
    if (soql == null || soql.isBlank()) {
      throw new ApiError(400, "MALFORMED_QUERY", "A query string has to be specified");
    }
    Soql parser = new Soql(soql);
    parser.expect("SELECT");
    boolean count = parser.accept("COUNT");
    List<String> selected = new ArrayList<>();
    if (count) {
      parser.expect("(");
      parser.expect(")");
    } else {
      do {
        selected.add(parser.identifier());
      } while (parser.accept(","));
    }
    parser.expect("FROM");
    SObject object = queried(parser.peek());
    parser.next();
    List<String> fields = selected.stream().map(f -> object.field(f).name()).toList();
    Predicate<Map<String, Object>> where = parser.accept("WHERE") ? parser.or(object) : r -> true;
    Comparator<Map<String, Object>> order = null;
    if (parser.accept("ORDER")) {
      parser.expect("BY");
      do {
        Field field = object.field(parser.identifier());
        boolean descending = parser.accept("DESC");
        if (!descending) {
          parser.accept("ASC");
        }
        boolean nullsLast = descending;
        if (parser.accept("NULLS")) {
          nullsLast = parser.accept("LAST");
          if (!nullsLast) {
            parser.expect("FIRST");
          }
        }
        Comparator<Object> values = (a, b) -> compare(field, a, b);
        values = nullsLast ? Comparator.nullsLast(descending ? values.reversed() : values)
            : Comparator.nullsFirst(descending ? values.reversed() : values);
        Comparator<Map<String, Object>> byField = Comparator.comparing(r -> r.get(field.name()), values);
        order = order == null ? byField : order.thenComparing(byField);
      } while (parser.accept(","));
    }
    long limit = parser.accept("LIMIT") ? Long.parseLong(parser.next()) : Long.MAX_VALUE;
    long offset = parser.accept("OFFSET") ? Long.parseLong(parser.next()) : 0;
    if (parser.peek() != null) {
      throw new ApiError(400, "MALFORMED_QUERY", "unexpected token: " + parser.peek());
    }
    var rows = records.get(object.name()).values().stream().filter(where);
    if (order != null) {
      rows = rows.sorted(order);
    }
    List<Map<String, Object>> result = rows.skip(offset).limit(limit).toList();
    Map<String, Object> answer = new LinkedHashMap<>();
    answer.put("totalSize", result.size());
    answer.put("done", true);
    answer.put("records", count ? List.of() : result.stream().map(r -> view(object, r, fields)).toList());
    return answer;
  }

  /** Compares two stored values of a field (or a stored value and a literal) in the field's type. */
  private static int compare(Field field, Object a, Object b) {
    switch (field.soapType()) {
      case "xsd:double", "xsd:int":
        return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
      case "xsd:boolean":
        return Boolean.compare(Boolean.parseBoolean(String.valueOf(a)), Boolean.parseBoolean(String.valueOf(b)));
      case "xsd:dateTime":
        return instant(a).compareTo(instant(b));
      default:
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }
  }

  private static Instant instant(Object value) {
    String text = String.valueOf(value);
    if (text.length() == 10) {
      return LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant();
    }
    return OffsetDateTime.parse(text.replace("Z", "+00:00").replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toInstant();
  }

  /** A tokenizer and recursive-descent parser for the SOQL forms above. */
  private static final class Soql {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*('(?:\\\\.|[^'\\\\])*'|!=|<>|<=|>=|[=<>(),]|-?\\d[\\w.:+-]*|[\\w.]+)");
    private final List<String> tokens = new ArrayList<>();
    private int position;

    Soql(String text) {
      Matcher matcher = TOKEN.matcher(text);
      int end = 0;
      while (matcher.find() && matcher.start() == end) {
        tokens.add(matcher.group(1));
        end = matcher.end();
      }
      if (!text.substring(end).isBlank()) {
        throw new ApiError(400, "MALFORMED_QUERY", "unexpected token: " + text.substring(end).trim());
      }
    }

    String peek() {
      return position < tokens.size() ? tokens.get(position) : null;
    }

    String next() {
      if (position >= tokens.size()) {
        throw new ApiError(400, "MALFORMED_QUERY", "unexpected end of query");
      }
      return tokens.get(position++);
    }

    boolean accept(String keyword) {
      if (keyword.equalsIgnoreCase(peek())) {
        position++;
        return true;
      }
      return false;
    }

    void expect(String keyword) {
      if (!accept(keyword)) {
        throw new ApiError(400, "MALFORMED_QUERY", "expecting '" + keyword + "', found '" + peek() + "'");
      }
    }

    String identifier() {
      String token = next();
      if (!token.matches("[A-Za-z][\\w.]*")) {
        throw new ApiError(400, "MALFORMED_QUERY", "unexpected token: " + token);
      }
      return token;
    }

    Predicate<Map<String, Object>> or(SObject object) {
      Predicate<Map<String, Object>> predicate = and(object);
      while (accept("OR")) {
        predicate = predicate.or(and(object));
      }
      return predicate;
    }

    Predicate<Map<String, Object>> and(SObject object) {
      Predicate<Map<String, Object>> predicate = factor(object);
      while (accept("AND")) {
        predicate = predicate.and(factor(object));
      }
      return predicate;
    }

    Predicate<Map<String, Object>> factor(SObject object) {
      if (accept("NOT")) {
        return factor(object).negate();
      }
      if (accept("(")) {
        Predicate<Map<String, Object>> inner = or(object);
        expect(")");
        return inner;
      }
      Field field = object.field(identifier());
      boolean not = accept("NOT");
      if (accept("IN")) {
        expect("(");
        List<Object> values = new ArrayList<>();
        do {
          values.add(literal());
        } while (accept(","));
        expect(")");
        Predicate<Map<String, Object>> in = r -> r.get(field.name()) != null
            && values.stream().anyMatch(v -> v != null && compare(field, r.get(field.name()), v) == 0);
        return not ? in.negate() : in;
      }
      if (accept("LIKE")) {
        Pattern like = like(String.valueOf(literal()));
        Predicate<Map<String, Object>> matches = r -> r.get(field.name()) != null
            && like.matcher(String.valueOf(r.get(field.name()))).matches();
        return not ? matches.negate() : matches;
      }
      if (not) {
        throw new ApiError(400, "MALFORMED_QUERY", "expecting IN or LIKE after NOT");
      }
      String operator = next();
      Object value = literal();
      return r -> {
        Object stored = r.get(field.name());
        if (value == null || stored == null) {
          boolean equal = value == stored;
          return switch (operator) {
            case "=" -> equal;
            case "!=", "<>" -> !equal;
            default -> false;
          };
        }
        int c = compare(field, stored, value);
        return switch (operator) {
          case "=" -> c == 0;
          case "!=", "<>" -> c != 0;
          case "<" -> c < 0;
          case "<=" -> c <= 0;
          case ">" -> c > 0;
          case ">=" -> c >= 0;
          default -> throw new ApiError(400, "MALFORMED_QUERY", "unexpected token: " + operator);
        };
      };
    }

    Object literal() {
      String token = next();
      if (token.startsWith("'")) {
        return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "\u0000$1")
            .replace("\u0000%", "\\%").replace("\u0000_", "\\_").replaceAll("\u0000(.)", "$1");
      }
      if (token.equalsIgnoreCase("null")) {
        return null;
      }
      return token;
    }

    /** LIKE: % and _ are wildcards unless escaped; matching ignores case. */
    static Pattern like(String pattern) {
      StringBuilder regex = new StringBuilder();
      for (int i = 0; i < pattern.length(); i++) {
        char c = pattern.charAt(i);
        if (c == '\\' && i + 1 < pattern.length()) {
          regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
        } else if (c == '%') {
          regex.append(".*");
        } else if (c == '_') {
          regex.append('.');
        } else {
          regex.append(Pattern.quote(String.valueOf(c)));
        }
      }
      return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
  }

  // ---------------------------------------------------------------- SOSL

  private Map<String, Object> search(String sosl) {
    Matcher matcher = SOSL.matcher(sosl == null ? "" : sosl);
    if (!matcher.matches()) {
      throw new ApiError(400, "MALFORMED_SEARCH", "No search term found. The search term must be enclosed in braces.");
    }
    String term = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).replace("*", "").trim();
    if (term.length() < 2) {
      throw new ApiError(400, "INVALID_SEARCH", "search term must be longer than one character: " + term);
    }
    List<String> words = Arrays.asList(term.toLowerCase(Locale.ROOT).split("\\s+"));
    Map<SObject, List<String>> returning = new LinkedHashMap<>();
    if (matcher.group(3) == null) {
      schema.values().forEach(o -> returning.put(o, List.of("Id")));
    } else {
      Matcher item = RETURNING_ITEM.matcher(matcher.group(3).trim());
      while (item.find() && !item.group().isEmpty()) {
        SObject object = queried(item.group(1));
        List<String> fields = item.group(2) == null || item.group(2).isBlank() ? List.of("Id")
            : Arrays.stream(item.group(2).split("(?i)\\s+(WHERE|ORDER|LIMIT)\\s+")[0].split(","))
                .map(f -> object.field(f.trim()).name()).toList();
        returning.put(object, fields);
      }
    }
    List<Map<String, Object>> found = new ArrayList<>();
    returning.forEach((object, fields) -> {
      List<String> searched = object.fields().values().stream()
          .filter(f -> f.soapType().equals("xsd:string") && !f.type().equals("base64")).map(f -> f.name()).toList();
      records.get(object.name()).values().stream()
          .filter(r -> {
            String text = searched.stream().map(f -> String.valueOf(r.get(f))).reduce("", (a, b) -> a + " " + b).toLowerCase(Locale.ROOT);
            return words.stream().allMatch(text::contains);
          })
          .forEach(r -> found.add(view(object, r, fields)));
    });
    return Map.of("searchRecords", found);
  }

  private static void send(HttpServletResponse response, int status, Object body) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json;charset=UTF-8");
    response.getOutputStream().write(JSON.writeValueAsBytes(body));
  }
}
