// Stand-in for the platform: the documents route over the content store.
// POST /suite/documents?name=N&folder=F with the bytes answers {"id":N};
// GET /suite/documents/{id} answers the bytes of the document's current version.
package com.torneno.suite.host;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

final class DocumentsServlet extends HttpServlet {
  private final ContentService contentService;

  DocumentsServlet(ContentService contentService) {
    this.contentService = contentService;
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The parameters come from the query alone: the body is the document, whatever its content type.
    MultiMap<String> query = new MultiMap<>();
    UrlEncoded.decodeTo(request.getQueryString() == null ? "" : request.getQueryString(), query, StandardCharsets.UTF_8);
    String name = query.getValue("name", 0);
    if (name == null || name.isEmpty()) {
      response.sendError(400, "name is required");
      return;
    }
    Long folder = query.getValue("folder", 0) == null ? null : Long.valueOf(query.getValue("folder", 0));
    Document document = new Document(folder, FilenameUtils.getBaseName(name), FilenameUtils.getExtension(name));
    Long id;
    try (ContentOutputStream out = contentService.upload(document, ContentConstants.UNIQUE_NONE)) {
      IOUtils.copy(request.getInputStream(), out);
      id = out.getContentId();
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      response.sendError(400, e.getMessage());
      return;
    }
    response.setContentType("application/json");
    response.getWriter().write("{\"id\":" + id + "}");
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/", "");
    try {
      Document document = contentService.download(Long.valueOf(path), ContentConstants.VERSION_CURRENT, false)[0];
      response.setContentType("application/octet-stream");
      response.setHeader("Content-Disposition",
          "attachment; filename=\"" + document.getName() + "." + document.getExtension() + "\"");
      Files.copy(Paths.get(document.getInternalFilename()), response.getOutputStream());
    } catch (NumberFormatException | InvalidContentException e) {
      response.sendError(404, "No document " + path);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      response.sendError(400, e.getMessage());
    }
  }
}
