/*
 * Truncation listener for JSON that may carry Base64 documents. Only strings whose every chunk
 * consists of Base64 characters are buffered and cut to maxSize; any other string is relayed as it
 * arrives. Characters dropped by truncation are subtracted from the diagnostics stream's byte
 * count.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.document.JsonBase64Suggester;
import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.streamingjson.JsonType;

public class JsonWithDocsStringTruncationListener extends JsonListenerAbstractPublisher {

    /**
     * Assumed true at each string start and cleared by the first chunk that contains a non-Base64
     * character; it then stays false for the rest of that string.
     */
    private boolean isInBase64String;

    public JsonWithDocsStringTruncationListener(int maxSize, DiagnosticsOutputStream diagnosticsOutputStream) {
        super(maxSize, diagnosticsOutputStream);
    }

    @Override
    public void startValue(String[] path, JsonType type) {
        // relay start value
        notifier.startValue(path, type);

        if (type == JsonType.STRING) {
            // reset state
            isInBase64String = true;
            truncated = false;
            currentString = new StringBuilder();
        }
    }

    @Override
    public void endValue(String[] path, JsonType type) {

        if (type == JsonType.STRING) {
            flushPartialString();
        }
        notifier.endValue(path, type);
    }

    @Override
    public void stringPartialValue(char[] bytes, int len) {

        // Every chunk after truncation is dropped, and its length is taken off the byte count.
        if (truncated) {
            this.diagnosticsOutputStream.decreaseByteCount(len);
            return;
        }

        if (!isInBase64String) {
            // documents are only in base 64 strings, all other strings are just relayed. Note: this is only the case when the request is JSON WithDocs
            notifier.stringPartialValue(bytes, len);
            return;
        }

        // Each chunk is checked on its own. The first chunk that fails flushes everything buffered
        // so far, that chunk included.
        isInBase64String = isBase64(bytes, len);
        currentString.append(bytes, 0, len);
        int currentSize = currentString.length();

        if (!isInBase64String) {
            flushPartialString();
        } else if (currentSize > maxSize) {
            // Example: with maxSize 100 and 130 buffered characters, 30 are taken off the byte
            // count and 97 characters plus "..." are relayed.
            int extraLen = currentSize - maxSize;
            this.diagnosticsOutputStream.decreaseByteCount(extraLen);
            // ignore everything after this
            truncated = true;
            wasTruncated = true;
            notifier.stringPartialValue(currentString.toString().toCharArray(), maxSize - 3);
            notifier.stringPartialValue("...".toCharArray(), 3);
            currentString = new StringBuilder(0);
        }
    }

    private boolean isBase64(char[] chars, int len) {
        for (int i = 0; i < len; i++) {
            if (JsonBase64Suggester.charIsNotBase64(chars[i])) {
                return false;
            }
        }
        return true;
    }

}
