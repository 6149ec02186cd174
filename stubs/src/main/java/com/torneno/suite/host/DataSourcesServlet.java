// Stand-in for the platform: its data-source registry, through which data stores reach a data
// source by uuid. The DataSourceProvider beans it collects (qualifier "cachedCompositeMember": 003's
// connected-system data sources) name and open them; an opened one is kept until its definition
// changes (DataSourceInvalidator).
//   GET  /suite/data-sources         answers [{"uuid","name","type"}, ...]
//   POST /suite/data-sources/{uuid}  body {"sql": "...", "parameters": [...]} runs the statement on
//        a connection of that data source: {"rows": [...]} or {"updateCount": n}; 404 for a data
//        source no provider knows, 502 with the message for an SQL failure.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.rdbms.datasource.DataSourceInvalidator;
import com.torneno.rdbms.datasource.DataSourceProvider;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.annotation.BeanFactoryAnnotationUtils;
import org.springframework.context.ApplicationContext;

final class DataSourcesServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  private final transient Collection<DataSourceProvider> providers;
  private final transient DataSourceInvalidator openDataSources;

  DataSourcesServlet(ApplicationContext context) {
    this.providers = BeanFactoryAnnotationUtils.qualifiedBeansOfType((ListableBeanFactory) context.getAutowireCapableBeanFactory(),
        DataSourceProvider.class, "cachedCompositeMember").values();
    this.openDataSources = context.getBean(DataSourceInvalidator.class);
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    List<Object> descriptors = new ArrayList<>();
    providers.forEach(provider -> provider.getDescriptors().forEach(d ->
        descriptors.add(Map.of("uuid", d.getUuid(), "name", d.getName(), "type", d.getType().name()))));
    write(response, 200, descriptors);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String uuid = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    DataSource dataSource = openDataSources.getOrOpen(uuid, u -> providers.stream().map(provider -> provider.get(u))
        .flatMap(Optional::stream).findFirst().orElse(null));
    if (dataSource == null) {
      write(response, 404, Map.of("error", "No data source " + uuid));
      return;
    }
    JsonNode call = JSON.readTree(request.getInputStream());
    try (Connection connection = dataSource.getConnection();
        PreparedStatement statement = connection.prepareStatement(call.path("sql").asText())) {
      for (int i = 0; i < call.path("parameters").size(); i++) {
        statement.setObject(i + 1, JSON.treeToValue(call.path("parameters").get(i), Object.class));
      }
      if (!statement.execute()) {
        write(response, 200, Map.of("updateCount", statement.getUpdateCount()));
        return;
      }
      List<Map<String, Object>> rows = new ArrayList<>();
      try (ResultSet resultSet = statement.getResultSet()) {
        ResultSetMetaData columns = resultSet.getMetaData();
        while (resultSet.next()) {
          Map<String, Object> row = new LinkedHashMap<>();
          for (int column = 1; column <= columns.getColumnCount(); column++) {
            Object value = resultSet.getObject(column);
            row.put(columns.getColumnLabel(column),
                value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
          }
          rows.add(row);
        }
      }
      write(response, 200, Map.of("rows", rows));
    } catch (SQLException e) {
      write(response, 502, Map.of("error", String.valueOf(e.getMessage())));
    }
  }

  private static void write(HttpServletResponse response, int status, Object body) throws IOException {
    response.setStatus(status);
    response.setContentType("application/json");
    JSON.writeValue(response.getOutputStream(), body);
  }
}
