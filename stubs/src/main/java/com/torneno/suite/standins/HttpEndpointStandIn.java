// Stand-in for an outside service: an HTTP endpoint for the HTTP integrations, served by the start
// under /suite/stand-ins/http. Whatever the method, it answers by the path (or the status query
// parameter, which wins over the path):
//   /echo (and any other path)  200 with the request it received as JSON: method, path, query
//                               (name to list of values), headers (lower-case name to list of
//                               values), contentType and body (text)
//   /json                       200 with the JSON the request sent (or {} for none)
//   /binary?name=N              200 with the request body's bytes (or a few fixed bytes) as
//                               application/octet-stream, Content-Disposition attachment; filename=N
//   /redirect?to=URL&code=303   the redirect status (302 by default) with Location: URL (default
//                               /suite/stand-ins/http/echo)
//   /status/NNN, ?status=NNN    NNN with the echo as body; 401 also sends WWW-Authenticate: Basic
//                               (or the challenge query parameter), 405 sends Allow: GET
package com.torneno.suite.standins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpEndpointStandIn extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
    byte[] body = req.getInputStream().readAllBytes();
    String status = req.getParameter("status") != null ? req.getParameter("status")
        : path.startsWith("/status/") ? path.substring("/status/".length()) : null;
    if (status != null) {
      int code = Integer.parseInt(status);
      if (code == 401) {
        resp.setHeader("WWW-Authenticate", req.getParameter("challenge") != null ? req.getParameter("challenge") : "Basic realm=\"stand-in\"");
      } else if (code == 405) {
        resp.setHeader("Allow", "GET");
      }
      writeJson(resp, code, echo(req, path, body));
    } else if (path.equals("/json")) {
      writeJson(resp, 200, body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body));
    } else if (path.equals("/binary")) {
      String name = req.getParameter("name") != null ? req.getParameter("name") : "stand-in.bin";
      byte[] bytes = body.length == 0 ? new byte[] {0, 1, 2, 3, (byte) 0xff} : body;
      resp.setStatus(200);
      resp.setContentType("application/octet-stream");
      resp.setHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
      resp.setContentLength(bytes.length);
      resp.getOutputStream().write(bytes);
    } else if (path.equals("/redirect")) {
      String code = req.getParameter("code");
      resp.setStatus(code == null ? 302 : Integer.parseInt(code));
      resp.setHeader("Location", req.getParameter("to") != null ? req.getParameter("to") : req.getContextPath() + req.getServletPath() + "/echo");
    } else {
      writeJson(resp, 200, echo(req, path, body));
    }
  }

  private static ObjectNode echo(HttpServletRequest req, String path, byte[] body) {
    ObjectNode echo = JSON.createObjectNode();
    echo.put("method", req.getMethod());
    echo.put("path", path);
    ObjectNode query = echo.putObject("query");
    req.getParameterMap().forEach((name, values) -> {
      ArrayNode list = query.putArray(name);
      for (String value : values) {
        list.add(value);
      }
    });
    ObjectNode headers = echo.putObject("headers");
    for (String name : Collections.list(req.getHeaderNames())) {
      ArrayNode list = headers.putArray(name.toLowerCase());
      Collections.list(req.getHeaders(name)).forEach(list::add);
    }
    echo.put("contentType", req.getContentType());
    echo.put("body", new String(body, StandardCharsets.UTF_8));
    return echo;
  }

  private static void writeJson(HttpServletResponse resp, int status, Object json) throws IOException {
    resp.setStatus(status);
    resp.setContentType("application/json");
    resp.setCharacterEncoding("UTF-8");
    JSON.writeValue(resp.getOutputStream(), json);
  }
}
