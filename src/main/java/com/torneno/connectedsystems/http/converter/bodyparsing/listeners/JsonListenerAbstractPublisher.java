/*
 * Base for listeners that relay JSON events downstream while limiting string sizes. Numbers,
 * booleans, nulls and custom values pass straight to the notifier, and subclasses handle value
 * starts, ends and string chunks through the shared buffer and flags. cleanup relays cleanup
 * downstream and then publishes whether any string was truncated during the parse.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.streams.DiagnosticsOutputStream;
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonListenerNotifier;

import java.math.BigDecimal;

/**
 * Published Results: Boolean wasTruncated(): Has a string value exceeded the maxSize
 */
public abstract class JsonListenerAbstractPublisher extends AbstractPublisher implements JsonListener {

    protected int maxSize;
    protected JsonListenerNotifier notifier = new JsonListenerNotifier();

    /**
     * Per-string flag that subclasses reset at each string start; wasTruncated, by contrast, stays
     * set for the rest of the parse once any string is cut.
     */
    protected boolean truncated;
    protected StringBuilder currentString;
    protected boolean wasTruncated = false;
    protected DiagnosticsOutputStream diagnosticsOutputStream;

    public JsonListenerAbstractPublisher(int maxSize, DiagnosticsOutputStream diagnosticsOutputStream) {
        this.maxSize = maxSize;
        this.diagnosticsOutputStream = diagnosticsOutputStream;
    }

    @Override
    public void init() {
        notifier.init();
    }

    @Override
    public void numberValue(BigDecimal value) {
        notifier.numberValue(value);
    }

    @Override
    public void booleanValue(boolean value) {
        notifier.booleanValue(value);
    }

    @Override
    public void nullValue() {
        notifier.nullValue();
    }

    @Override
    public void customValue(Object value) {
        notifier.customValue(value);
    }

    @Override
    public void cleanup() {
        notifier.cleanup();
        publishResults(wasTruncated());
    }

    public void addListener(JsonListener jsonListener) {
        notifier.addListener(jsonListener);
    }

    /**
     * Sends the whole buffer as one chunk and replaces it with an empty builder. A string start
     * must have set currentString first.
     */
    protected void flushPartialString() {
        notifier.stringPartialValue(currentString.toString().toCharArray(), currentString.length());
        currentString = new StringBuilder(0);
    }
    public boolean wasTruncated () {
        return wasTruncated;
    }
}
