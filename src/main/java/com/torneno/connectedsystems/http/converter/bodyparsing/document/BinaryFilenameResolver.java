/*
 * Works out a basename and extension for one binary response document by feeding candidate names
 * into a FileResolution builder in a fixed order. The first document config's filename comes first
 * and, when it already has an extension, ends the search at once. Otherwise the names are offered
 * in this order: the Content-Disposition filename, the Content-Type MIME lookup, the endpoint URL
 * path (only while the builder still reports a null field) and the default document name. Callers
 * get an instance through getResolver and then call resolve.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.document;

import com.torneno.documentwriting.FileResolution;
import com.torneno.documentwriting.FilenameResolver;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public final class BinaryFilenameResolver implements FilenameResolver {

    private static final Logger LOG = LogManager.getLogger(BinaryFilenameResolver.class);
    /**
     * Characters that cannot appear in a document name: double quote, backslash, slash, semicolon,
     * colon, pipe, question mark, apostrophe, angle brackets and asterisk. useUrl cuts the last
     * path segment at the first of them.
     */
    private static final String INVALID_DOCNAME_CHARS_REGEX = "[\\\"\\\\/;:|\\?'<>\\*]";
    private List<DocumentConfig> documentConfigs;
    private Header contentDisposition;
    private Header contentType;
    private String endpointUrl;
    private String defaultDocName;
    /**
     * Each resolver creates its own builder, so every name source below writes into the same
     * builder and resolve builds the combined result.
     */
    private FileResolution.RememberBuilder builder;

    private BinaryFilenameResolver(List<DocumentConfig> documentConfigs,
                                   Header contentDisposition,
                                   Header contentType,
                                   String endpointUrl,
                                   String defaultDocName) {
        this.documentConfigs = documentConfigs;
        this.contentDisposition = contentDisposition;
        this.contentType = contentType;
        this.endpointUrl = endpointUrl;
        this.defaultDocName = defaultDocName;
        this.builder = FileResolution.builder();
    }

    public static BinaryFilenameResolver getResolver(List<DocumentConfig> documentConfigs,
                                                     Header contentDisposition,
                                                     Header contentType,
                                                     String endpointUrl,
                                                     String defaultDocName) {
        return new BinaryFilenameResolver(documentConfigs,
                contentDisposition,
                contentType,
                endpointUrl,
                defaultDocName);
    }

    public FileResolution resolve() {
        FileResolution fileResolution = setFileNameAndExtension();
        return fileResolution;
    }

    private FileResolution setFileNameAndExtension() {
        String givenFileName = null;
        if (this.documentConfigs != null && !this.documentConfigs.isEmpty()) {
            // Only the first document config is used since we're returning one file
            givenFileName = this.documentConfigs.get(0).getFilename();
        }

        // 1. Check the configured filename & extension -- if basename and extension are both valid, immediately return
        if (StringUtils.isNotBlank(givenFileName)) {
            // A name such as "report.pdf" passes and is split into basename "report" and extension
            // "pdf", which skips the headers, content type and URL entirely.
            if (isValidFileNameWithExtension(givenFileName)) {
                builder
                        .basename(FilenameUtils.getBaseName(givenFileName))
                        .extension(FilenameUtils.getExtension(givenFileName));
                return builder.build();
            }

            // At minimum, set the filename
            builder.basename(givenFileName);
        }

        // 2. Content Disposition Check
        useContentDisposition(contentDisposition);
        // 3. Content Type Check
        useContentType(contentType);
        // 4. Url Check
        if (builder.hasNullField()) {
            // The URL is consulted only when the builder still reports a missing field after the
            // header checks.
            useUrl(endpointUrl);
        }
        // 5. Configured filename or Default filename
        useDefault();

        return builder.build();
    }

    private void useContentDisposition(Header contentDispHeader) {
        if (contentDispHeader == null) {
            return;
        }

        // Every header element that carries a filename parameter is offered, so a header with
        // several such elements feeds the builder more than once.
        for (HeaderElement element : contentDispHeader.getElements()) {
            NameValuePair fileNameParameter = element.getParameterByName("filename");
            if (fileNameParameter != null) {
                String fileName = fileNameParameter.getValue();
                if (StringUtils.isNotBlank(fileName)) {
                    // If valid filename & extension for document exists, we want extension and basename
                    if (isValidFileNameWithExtension(fileName)) {
                        builder.extension(FilenameUtils.getExtension(fileName));
                    }
                    // If not we want to only use provided filename -- we still consider this a valid file name
                    builder.basename(FilenameUtils.getBaseName(fileName));
                }
            }
        }
    }

    private void useContentType(Header contentTypeHeader) {
        if (contentTypeHeader == null) {
            return;
        }

        // Drops parameters, so "application/pdf; charset=UTF-8" is looked up as "application/pdf"
        // in Tika's default MIME registry.
        String contentType = StringUtils.substringBefore(contentTypeHeader.getValue(), ";");
        try {
            builder.extension(MimeTypes.getDefaultMimeTypes().forName(contentType).getExtension());
        } catch (MimeTypeException e) {
            // Do not apply extension
            LOG.debug("Could not infer extension from content type due to MimeTypeException");
        }
    }

    private void useUrl(String url) {
        try {
            // Only the path is used, query parameters are not needed
            URIBuilder uriBuilder = new URIBuilder(Optional.ofNullable(url).orElse(""));
            String path = uriBuilder.getPath();
            if (StringUtils.isBlank(path)) {
                return;
            }

            String lastPathPart = FilenameUtils.getName(path);
            if (StringUtils.isNotBlank(lastPathPart)) {
                // For a path ending in "report.pdf;v=2" the split keeps "report.pdf", giving
                // extension "pdf" and basename "report".
                String fileNameFromEndpoint = lastPathPart.split(INVALID_DOCNAME_CHARS_REGEX)[0];
                builder.extension(FilenameUtils.getExtension(fileNameFromEndpoint));
                builder.basename(FilenameUtils.getBaseName(fileNameFromEndpoint));
            }
        } catch (URISyntaxException e) {
            // Do not apply extension
            LOG.debug("Could not infer filename or extension from url due to URISyntaxException");
        }
    }

    /**
     * Runs on every path that did not return early, offering the default document name and an
     * empty extension as the final candidates.
     */
    private void useDefault() {
        builder.basename(defaultDocName);
        builder.extension("");
    }

    /**
     * Requires a period that is neither the first nor the last character: "a.txt" passes, while
     * ".txt" (index 0) and "a." (index equal to length minus one) fail.
     */
    private boolean isValidFileNameWithExtension(String filename) {
        int indexOfLastPeriod = filename.lastIndexOf('.');
        if (indexOfLastPeriod > 0 && indexOfLastPeriod != filename.length() - 1) {
            // Period is not the first or last character in the filename (aka valid)
            return true;
        }
        return false;
    }
}
