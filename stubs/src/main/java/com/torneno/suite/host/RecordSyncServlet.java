// Stand-in for the platform: the record replication service's part in syncing a record type
// whose source is a connected system's table. Each call names the record source as JSON:
//   {"connectedSystemUuid":"...","table":"Account","recordIdField":"Id",
//    "fields":[{"name":"Id","type":"string"},...],"filter":"Industry = 'Energy'"}
// POST /suite/record-sync/sync (plus "batchSize", "recordTypeUuid") reads the whole source page
//   by page through the sequential reader: {"batches":[sizes],"rows":[...]}.
// POST /suite/record-sync/preview (plus "limit"): {"rows":[...],"totalCount":n}.
// POST /suite/record-sync/rows (plus "ids":[...]): {"rows":[...]}.
// Readers come from 004's ConnectedSystemDataReaderFactory. A source failure answers 502 with
// its kind (the sync's exception class) and message; any other failure (an unknown connected
// system, ...) 500 with its class and message; a malformed call 400.
package com.torneno.suite.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torneno.connectedsystems.salesforce.query.ConnectedSystemDataReaderFactory;
import com.torneno.record.data.query.Batch;
import com.torneno.record.data.query.BatchWithCursor;
import com.torneno.record.data.query.Cursor;
import com.torneno.record.data.query.SequentialSourceDataReader;
import com.torneno.record.datasync.error.RecordDataSyncException;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.ApplicationContext;

final class RecordSyncServlet extends HttpServlet {
  private static final ObjectMapper JSON = new ObjectMapper();

  final ApplicationContext context;
  private final ConnectedSystemDataReaderFactory readers;
  private final SourceTableUrnGenerator urns;

  RecordSyncServlet(ApplicationContext context) {
    this.context = context;
    this.readers = context.getBean(ConnectedSystemDataReaderFactory.class);
    this.urns = context.getBean(SourceTableUrnGenerator.class);
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo();
    Map<String, Object> answer = new LinkedHashMap<>();
    int status = 200;
    try {
      JsonNode call = JSON.readTree(request.getInputStream());
      ReadOnlyRecordSource source = source(call);
      String correlationId = UUID.randomUUID().toString();
      switch (path) {
        case "/sync" -> sync(source, call, correlationId, answer);
        case "/preview" -> {
          int limit = call.path("limit").asInt(10);
          var reader = readers.getPreviewDataReader(source, correlationId);
          answer.put("rows", rows(reader.readPreview(limit)));
          answer.put("totalCount", reader.readPreviewTotalCount(limit));
        }
        case "/rows" -> {
          Set<Object> ids = new LinkedHashSet<>();
          call.path("ids").forEach(id -> ids.add(id.asText()));
          answer.put("rows", rows(readers.getByIdSourceDataReader(source).readAllColumns(ids)));
        }
        default -> {
          status = 404;
          answer.put("error", "No such route: " + path);
        }
      }
    } catch (IllegalArgumentException e) {
      status = 400;
      answer.put("error", e.getMessage());
    } catch (RuntimeException e) {
      Throwable failure = ExceptionUtils.getThrowableList(e).stream()
          .filter(RecordDataSyncException.class::isInstance).findFirst().orElse(e);
      status = failure instanceof RecordDataSyncException ? 502 : 500;
      answer.put("error", failure.getClass().getSimpleName());
      answer.put("message", failure.getMessage());
    }
    response.setStatus(status);
    response.setContentType("application/json");
    JSON.writeValue(response.getOutputStream(), answer);
  }

  private <C extends Cursor> void sync(ReadOnlyRecordSource source, JsonNode call, String correlationId,
      Map<String, Object> answer) {
    int batchSize = call.path("batchSize").asInt(1000);
    String recordTypeUuid = call.path("recordTypeUuid").asText(UUID.randomUUID().toString());
    SequentialSourceDataReader<C> reader = readers.getSequentialDataReader(source, recordTypeUuid, correlationId);
    List<Integer> batches = new ArrayList<>();
    List<Map<String, Object>> rows = new ArrayList<>();
    C cursor = reader.getInitialCursor();
    BatchWithCursor<C> batch;
    do {
      try {
        batch = reader.readNext(cursor, batchSize);
      } catch (RuntimeException e) {
        throw reader.getSourceExceptionTranslator().translateSourceException(e);
      }
      if (!batch.getRows().isEmpty()) {
        batches.add(batch.getRows().size());
        rows.addAll(rows(batch));
      }
      cursor = batch.getCursor();
    } while (batch.isMoreDataAvailable());
    answer.put("batches", batches);
    answer.put("rows", rows);
  }

  private ReadOnlyRecordSource source(JsonNode call) {
    String connectedSystemUuid = call.path("connectedSystemUuid").asText("");
    String table = call.path("table").asText("");
    if (connectedSystemUuid.isEmpty() || table.isEmpty()) {
      throw new IllegalArgumentException("connectedSystemUuid and table are required");
    }
    List<ReadOnlyRecordSourceField> fields = new ArrayList<>();
    call.path("fields").forEach(f -> fields.add(new ReadOnlyRecordSourceField(f.path("name").asText(), f.path("type").asText("string"))));
    return new ReadOnlyRecordSource(RecordSourceType.CONNECTED_SYSTEM,
        urns.generate(RecordSourceType.CONNECTED_SYSTEM, connectedSystemUuid, table),
        call.path("recordIdField").asText("Id"), fields, call.path("filter").asText(null), Map.of());
  }

  /** Rows as JSON values: dates, times and timestamps in their ISO text. */
  private static List<Map<String, Object>> rows(Batch batch) {
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Map<String, Object> row : batch.getRows()) {
      Map<String, Object> copy = new LinkedHashMap<>();
      row.forEach((k, v) -> copy.put(k, v instanceof java.util.Date ? v.toString() : v));
      rows.add(copy);
    }
    return rows;
  }
}
