// Stand-in for the platform: the host program. It builds one Spring application context from the
// project's top-level configurations and the platform's stand-in configurations, and serves HTTP
// with Jetty under the context path /suite.
package com.torneno.suite.host;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentService;

import com.torneno.connectedsystems.http.oauth.OAuthMobileFilter;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.filter.RequestContextFilter;
import org.springframework.web.servlet.DispatcherServlet;

public final class PlatformHost {
  /** The project's top-level configurations and the platform's stand-in configurations. */
  static final List<Class<?>> CONFIGURATIONS = List.of(ContentStoreConfig.class, PlatformBeansConfig.class, RecordSourcesConfig.class,
      ConnectedSystemsPlatformSpringConfig.class, OAuthPlatformSpringConfig.class,
      com.torneno.connectedsystems.templateframework.ConnectedSystemsTemplateFrameworkSpringConfig.class,
      com.torneno.connectedsystems.templateframework.persistence.ConnectedSystemTemplateFrameworkPersistenceSpringConfig.class,
      com.torneno.connectedsystems.templateframework.migration.ConnectedSystemTemplateMigrationSpringConfig.class,
      com.torneno.connectedsystems.ConnectedSystemsSpringConfig.class,
      com.torneno.connectedsystems.http.ConnectedSystemsHttpSpringConfig.class,
      com.torneno.connectedsystems.ConnectedSystemSalesforceSpringConfig.class,
      com.torneno.suite.datasource.DataSourcesSpringConfig.class);

  /** The configurations of the web context behind /suite/api/*. */
  static final List<Class<?>> WEB_CONFIGURATIONS = List.of(ApiWebSpringConfig.class,
      com.torneno.connectedsystems.v1.config.ConnectedSystemAPISpringConfig.class,
      com.torneno.connectedsystems.v1.api.ConnectedSystemController.class,
      com.torneno.connectedsystems.v1.api.ConnectedSystemUpdateAPIExceptionHandler.class);

  private PlatformHost() {
  }

  public static void main(String[] args) throws Exception {
    Server server = start(Integer.parseInt(HostSettings.get("port", "8080")));
    System.out.println("Serving on http://localhost:" + port(server) + "/suite");
    server.join();
  }

  public static Server start(int port) throws Exception {
    // Work a request hands to another thread (the SAML log-in's token requests) runs as its user.
    SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    CONFIGURATIONS.forEach(context::register);
    WebApplicationContextUtils.registerWebApplicationScopes(context.getBeanFactory());
    context.refresh();

    ConnectedSystemPlugins connectedSystems = new ConnectedSystemPlugins(context);
    ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
    handler.setContextPath("/suite");

    AnnotationConfigWebApplicationContext web = new AnnotationConfigWebApplicationContext();
    web.setParent(context);
    WEB_CONFIGURATIONS.forEach(web::register);
    DispatcherServlet dispatcher = new DispatcherServlet(web);
    dispatcher.setThrowExceptionIfNoHandlerFound(true);
    handler.addServlet(new ServletHolder(dispatcher), "/api/*");
    handler.addServlet(new ServletHolder(new StatusServlet()), "");
    handler.addServlet(new ServletHolder(new io.prometheus.client.exporter.MetricsServlet()), "/metrics");
    handler.addServlet(new ServletHolder(new DocumentsServlet(context.getBean(ContentService.class))), "/documents/*");
    handler.addServlet(new ServletHolder(new SmartServicesServlet(context, connectedSystems.addTo(new PluginLoader()).load())), "/smart-services/*");
    handler.addServlet(new ServletHolder(new FunctionsServlet(context)), "/functions/*");
    handler.addServlet(new ServletHolder(new ObjectsServlet(context)), "/objects/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.BluePrismStandIn()), "/stand-ins/blueprism/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.SalesforceStandIn()), "/stand-ins/salesforce/*");
    handler.addServlet(new ServletHolder(new RecordSyncServlet(context)), "/record-sync/*");
    handler.addServlet(new ServletHolder(new DataSourcesServlet(context)), "/data-sources/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.GoogleTranslateStandIn()), "/stand-ins/google-translate/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.GoogleVisionStandIn()), "/stand-ins/google-vision/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.GoogleNaturalLanguageStandIn()), "/stand-ins/google-nl/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.AwsMachineLearningStandIn()), "/stand-ins/aws-ml/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.AzureLuisStandIn()), "/stand-ins/luis/*");
    handler.addFilter(new FilterHolder(new RequestContextFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    handler.addFilter(new FilterHolder(new SecurityContextPersistenceFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
    context.getBeanProvider(OAuthMobileFilter.class).ifAvailable(f -> handler.addFilter(new FilterHolder(f), "/oauth/callback", EnumSet.of(DispatcherType.REQUEST)));
    handler.addFilter(new FilterHolder((Filter) PlatformHost::signInTheSettingsUser), "/*", EnumSet.of(DispatcherType.REQUEST));
    handler.addServlet(new ServletHolder(new OAuthCallbackServlet(context)), "/oauth/callback");
    handler.addServlet(new ServletHolder(new SamlLoginServlet(context)), "/saml/*");
    handler.addServlet(new ServletHolder(new ReactionsServlet(context)), "/reactions/*");
    handler.addServlet(new ServletHolder(new ClientApisServlet(context)), "/client-apis/*");
    handler.addServlet(new ServletHolder(new TemplateLogosServlet(context.getBean(
        com.torneno.connectedsystems.templateframework.registry.v2.ConnectedSystemTemplateRegistry.class))),
        "/rest/a/integrations/latest/connectedSystem/type/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.OAuthTokenServerStandIn()), "/stand-ins/oauth/*");
    handler.addServlet(new ServletHolder(new com.torneno.suite.standins.HttpEndpointStandIn()), "/stand-ins/http/*");

    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(handler);
    server.addLifeCycleListener(connectedSystems);
    server.start();
    return server;
  }

  /**
   * A request nobody signed in on (no SAML log-in on its session) runs as the settings' user
   * (current.user.name), with an anonymous authentication, which the session does not keep.
   */
  private static void signInTheSettingsUser(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    SecurityContext security = SecurityContextHolder.getContext();
    if (security.getAuthentication() == null) {
      security.setAuthentication(new AnonymousAuthenticationToken("host", SpringSecurityContextHelper.getCurrentSecurityContext(),
          AuthorityUtils.createAuthorityList("ROLE_USER")));
    }
    chain.doFilter(request, response);
  }

  public static int port(Server server) {
    return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** Answers on /suite itself, so that a caller can see the host is up. */
  static final class StatusServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      response.setContentType("application/json");
      response.getWriter().write("{\"status\":\"up\"}");
    }
  }
}
