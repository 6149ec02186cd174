/*
 * Relays JSON events unchanged, except that each string is buffered whole. A string longer than
 * maxSize is cut to maxSize characters ending in an ellipsis, and a string within the limit
 * reaches downstream listeners as one chunk when the value ends.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.streamingjson.JsonType;

public class JsonStringTruncationListener extends JsonListenerAbstractPublisher {



    public JsonStringTruncationListener(int maxSize, DiagnosticsOutputStream diagnosticsOutputStream) {
        super(maxSize, diagnosticsOutputStream);
    }

    @Override
    public void startValue(String[] path, JsonType type) {
        // relay start value
        notifier.startValue(path, type);

        if (type == JsonType.STRING) {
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
        // comply with end early contract
        if (truncated) {
            return;
        }

        // Chunks are buffered until endValue, so the size checked is that of the whole string so
        // far.
        currentString.append(bytes, 0, len);

        int currentSize = currentString.length();
        if (currentSize > maxSize) {
            // ignore everything after this
            truncated = true;
            wasTruncated = true;
            // Example: with maxSize 10 and 12 buffered characters, the first 7 characters plus
            // "..." are relayed, ten in all. The emptied buffer then makes endValue's flush send
            // only an empty chunk.
            notifier.stringPartialValue(currentString.toString().toCharArray(), maxSize - 3);
            notifier.stringPartialValue("...".toCharArray(), 3);
            currentString = new StringBuilder(0);
        }
    }
}
