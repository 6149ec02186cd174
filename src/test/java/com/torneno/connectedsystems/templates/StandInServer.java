package com.torneno.connectedsystems.templates;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Serves one of the start's stand-in servlets on a free port, under the path the start gives it. */
public final class StandInServer {
  private StandInServer() {
  }

  /** @return the started server; its base URL is http://localhost:{port}/suite/stand-ins/{name} */
  public static Server start(String name, HttpServlet standIn) throws Exception {
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/suite");
    handler.addServlet(new ServletHolder(standIn), "/stand-ins/" + name + "/*");
    Server server = new Server(0);
    server.setHandler(handler);
    server.start();
    return server;
  }

  public static String url(Server server, String name) {
    return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/suite/stand-ins/" + name;
  }
}
