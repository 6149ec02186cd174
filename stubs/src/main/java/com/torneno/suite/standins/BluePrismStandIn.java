// Stand-in for an outside service: a Blue Prism server's web services, served by the start under
// /suite/stand-ins/blueprism. GET /ws/ lists the processes and objects it holds, GET /ws/{Name}?wsdl
// gives each one's WSDL 1.1 (rpc, parts typed with the s: prefix), and POST /ws/{Name} runs a SOAP
// 1.1 call after a Basic challenge: the outputs are computed from the inputs by the process or
// action, and bad input is answered with a SOAP fault (HTTP 500).
package com.torneno.suite.standins;

import com.torneno.suite.host.HostSettings;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class BluePrismStandIn extends HttpServlet {
  private static final Namespace WSDL = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
  private static final Namespace WSDL_SOAP = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
  private static final Namespace XS = Namespace.getNamespace("s", "http://www.w3.org/2001/XMLSchema");
  private static final Namespace SOAP_ENV = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

  /** A fault the caller's input caused. */
  static final class Fault extends RuntimeException {
    Fault(String message) {
      super(message);
    }
  }

  /** One operation: its typed inputs and outputs (name to s: type) and what it computes. */
  record Operation(String name, Map<String, String> inputs, Map<String, String> outputs,
      Function<Map<String, String>, Map<String, String>> body) {
  }

  /** A published process (one operation named after it) or business object (one per action). */
  record Service(String name, String description, List<Operation> operations) {
  }

  private static final Map<String, Service> PROCESSES = new LinkedHashMap<>();
  private static final Map<String, Service> OBJECTS = new LinkedHashMap<>();

  static {
    add(PROCESSES, new Service("RegisterClaim", "Registers a claim and rates its priority", List.of(
        new Operation("RegisterClaim",
            types("claimant", "s:string", "amount", "s:decimal", "urgent", "s:boolean", "evidence", "s:base64Binary"),
            types("reference", "s:string", "priority", "s:string", "payable", "s:decimal", "evidenceBytes", "s:decimal"),
            BluePrismStandIn::registerClaim))));
    add(PROCESSES, new Service("CountWords", "Counts the words and characters of a text", List.of(
        new Operation("CountWords", types("text", "s:string"), types("words", "s:decimal", "characters", "s:decimal"),
            in -> {
              String text = required(in, "text").trim();
              return Map.of("words", String.valueOf(text.isEmpty() ? 0 : text.split("\\s+").length),
                  "characters", String.valueOf(text.length()));
            }))));
    add(OBJECTS, new Service("Calculator", "Arithmetic on two numbers", List.of(
        new Operation("Add", types("a", "s:decimal", "b", "s:decimal"), types("result", "s:decimal"),
            in -> Map.of("result", plain(number(in, "a").add(number(in, "b"))))),
        new Operation("Divide", types("a", "s:decimal", "b", "s:decimal"), types("result", "s:decimal"),
            in -> {
              BigDecimal divisor = number(in, "b");
              if (divisor.signum() == 0) {
                throw new Fault("Division by zero: b must not be 0");
              }
              return Map.of("result", plain(number(in, "a").divide(divisor, 10, RoundingMode.HALF_UP)));
            }))));
  }

  private static void add(Map<String, Service> services, Service service) {
    services.put(service.name(), service);
  }

  private static Map<String, String> types(String... namesAndTypes) {
    Map<String, String> types = new LinkedHashMap<>();
    for (int i = 0; i < namesAndTypes.length; i += 2) {
      types.put(namesAndTypes[i], namesAndTypes[i + 1]);
    }
    return types;
  }

  private static Map<String, String> registerClaim(Map<String, String> in) {
    String claimant = required(in, "claimant");
    BigDecimal amount = number(in, "amount");
    if (amount.signum() < 0) {
      throw new Fault("amount must not be negative");
    }
    boolean urgent = Boolean.parseBoolean(in.getOrDefault("urgent", "false"));
    byte[] evidence;
    try {
      evidence = Base64.getMimeDecoder().decode(in.getOrDefault("evidence", ""));
    } catch (IllegalArgumentException e) {
      throw new Fault("evidence is not base64: " + e.getMessage());
    }
    String reference = "CLM-" + claimant.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+", "-") + "-"
        + sha256(evidence).substring(0, 8);
    String priority = urgent ? "HIGH" : amount.compareTo(new BigDecimal("1000")) > 0 ? "MEDIUM" : "LOW";
    BigDecimal payable = evidence.length == 0 ? BigDecimal.ZERO : amount;
    return Map.of("reference", reference, "priority", priority, "payable", plain(payable),
        "evidenceBytes", String.valueOf(evidence.length));
  }

  private static String required(Map<String, String> in, String name) {
    String value = in.get(name);
    if (value == null || value.isBlank()) {
      throw new Fault(name + " is required");
    }
    return value;
  }

  private static BigDecimal number(Map<String, String> in, String name) {
    String value = required(in, name);
    try {
      return new BigDecimal(value.trim());
    } catch (NumberFormatException e) {
      throw new Fault(name + " is not a number: " + value);
    }
  }

  private static String plain(BigDecimal number) {
    return number.stripTrailingZeros().toPlainString();
  }

  private static String sha256(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Service find(String name) {
    Service service = PROCESSES.get(name);
    return service != null ? service : OBJECTS.get(name);
  }

  private static String name(HttpServletRequest request) {
    String path = request.getPathInfo();
    return path == null || !path.startsWith("/ws/") ? null : path.substring("/ws/".length());
  }

  private static String wsBase(HttpServletRequest request) {
    String url = request.getRequestURL().toString();
    return url.substring(0, url.indexOf("/ws/") + "/ws/".length());
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String name = name(request);
    if (name == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    } else if (name.isEmpty()) {
      write(response, 200, "text/html", listing(wsBase(request)));
    } else if (find(name) != null && request.getParameter("wsdl") != null) {
      write(response, 200, "text/xml", new XMLOutputter().outputString(wsdl(find(name), wsBase(request))));
    } else {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }

  /** The listing page: loose HTML (br tags) that is well-formed once those are gone. */
  private static String listing(String wsBase) {
    StringBuilder html = new StringBuilder("<html><head><title>Blue Prism Web Services</title></head><body>");
    html.append("<h1>Blue Prism Web Services</h1><br>");
    for (Map.Entry<String, Map<String, Service>> section : List.of(Map.entry("Processes", PROCESSES),
        Map.entry("Objects", OBJECTS))) {
      html.append("<h2>").append(section.getKey()).append("</h2>");
      if (section.getValue().isEmpty()) {
        html.append("<p>None</p>");
      }
      for (Service service : section.getValue().values()) {
        html.append("<p><b>").append(service.name()).append("</b> <a href=\"").append(wsBase).append(service.name())
            .append("?wsdl\">").append(wsBase).append(service.name()).append("?wsdl</a> - ")
            .append(service.description()).append("<br></p>");
      }
    }
    return html.append("</body></html>").toString();
  }

  private static Element wsdl(Service service, String wsBase) {
    Namespace tns = Namespace.getNamespace("tns", "urn:blueprism:webservice:" + service.name());
    Element definitions = new Element("definitions", WSDL).setAttribute("name", service.name())
        .setAttribute("targetNamespace", tns.getURI());
    definitions.addNamespaceDeclaration(WSDL_SOAP);
    definitions.addNamespaceDeclaration(XS);
    definitions.addNamespaceDeclaration(tns);
    definitions.addContent(new Element("types", WSDL)
        .addContent(new Element("schema", XS).setAttribute("targetNamespace", tns.getURI())));
    Element portType = new Element("portType", WSDL).setAttribute("name", service.name() + "PortType");
    Element binding = new Element("binding", WSDL).setAttribute("name", service.name() + "Binding")
        .setAttribute("type", "tns:" + service.name() + "PortType")
        .addContent(new Element("binding", WSDL_SOAP).setAttribute("style", "rpc")
            .setAttribute("transport", "http://schemas.xmlsoap.org/soap/http"));
    for (Operation operation : service.operations()) {
      definitions.addContent(message(operation.name() + "Request", operation.inputs()));
      definitions.addContent(message(operation.name() + "Response", operation.outputs()));
      portType.addContent(new Element("operation", WSDL).setAttribute("name", operation.name())
          .addContent(new Element("input", WSDL).setAttribute("message", "tns:" + operation.name() + "Request"))
          .addContent(new Element("output", WSDL).setAttribute("message", "tns:" + operation.name() + "Response")));
      binding.addContent(new Element("operation", WSDL).setAttribute("name", operation.name())
          .addContent(new Element("operation", WSDL_SOAP).setAttribute("soapAction", ""))
          .addContent(new Element("input", WSDL).addContent(body(tns)))
          .addContent(new Element("output", WSDL).addContent(body(tns))));
    }
    definitions.addContent(portType);
    definitions.addContent(binding);
    definitions.addContent(new Element("service", WSDL).setAttribute("name", service.name() + "Service")
        .addContent(new Element("port", WSDL).setAttribute("name", service.name() + "Port")
            .setAttribute("binding", "tns:" + service.name() + "Binding")
            .addContent(new Element("address", WSDL_SOAP).setAttribute("location", wsBase + service.name()))));
    return definitions;
  }

  private static Element body(Namespace tns) {
    return new Element("body", WSDL_SOAP).setAttribute("use", "literal").setAttribute("namespace", tns.getURI());
  }

  private static Element message(String name, Map<String, String> parts) {
    Element message = new Element("message", WSDL).setAttribute("name", name);
    parts.forEach((part, type) -> message.addContent(new Element("part", WSDL).setAttribute("name", part)
        .setAttribute("type", type)));
    return message;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String name = name(request);
    Service service = name == null ? null : find(name);
    if (service == null) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    if (!authorized(request.getHeader("Authorization"))) {
      response.setHeader("WWW-Authenticate", "Basic realm=\"Blue Prism\"");
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    try {
      Element call = call(request);
      Operation operation = service.operations().stream().filter(o -> o.name().equals(call.getName())).findFirst()
          .orElseThrow(() -> new Fault("No operation " + call.getName() + " on " + service.name()));
      Map<String, String> inputs = new LinkedHashMap<>();
      for (Element part : call.getChildren()) {
        if (operation.inputs().containsKey(part.getName())) {
          inputs.put(part.getName(), part.getText());
        }
      }
      Element result = new Element(operation.name() + "Response");
      Map<String, String> outputs = operation.body().apply(inputs);
      operation.outputs().keySet().forEach(out -> result.addContent(new Element(out).setText(outputs.get(out))));
      write(response, 200, "text/xml", envelope(result));
    } catch (Fault e) {
      write(response, 500, "text/xml", envelope(new Element("Fault", SOAP_ENV)
          .addContent(new Element("faultcode").setText("soapenv:Client"))
          .addContent(new Element("faultstring").setText(e.getMessage()))));
    }
  }

  private static boolean authorized(String header) {
    String expected = HostSettings.get("standins.blueprism.username", "bpuser") + ":"
        + HostSettings.get("standins.blueprism.password", "bppassword");
    // Only the single username and password pair read from the settings is accepted, whereas a
    // Blue Prism server checks Basic credentials against its own user accounts.
    return header != null && header.startsWith("Basic ") && expected.equals(
        new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
  }

  private static Element call(HttpServletRequest request) throws IOException {
    try {
      SAXBuilder builder = new SAXBuilder();
      builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = builder.build(request.getInputStream());
      Element body = document.getRootElement().getChild("Body", SOAP_ENV);
      if (body == null || body.getChildren().size() != 1) {
        throw new Fault("The envelope's Body must hold one call");
      }
      return body.getChildren().get(0);
    } catch (JDOMException e) {
      throw new Fault("Malformed request: " + e.getMessage());
    }
  }

  private static String envelope(Element content) {
    return new XMLOutputter().outputString(new Element("Envelope", SOAP_ENV)
        .addContent(new Element("Body", SOAP_ENV).addContent(content)));
  }

  private static void write(HttpServletResponse response, int status, String type, String body) throws IOException {
    response.setStatus(status);
    response.setContentType(type + ";charset=utf-8");
    response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
  }
}
