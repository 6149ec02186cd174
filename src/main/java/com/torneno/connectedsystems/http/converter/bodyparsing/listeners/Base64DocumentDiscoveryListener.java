/*
 * Scans a stream of JSON events for string values that look like Base64-encoded documents and
 * collects up to five suggestions, each a dictionary holding a file name and a location under
 * fv!result.body. startValue resets a shared byte buffer for each string. stringPartialValue
 * copies Base64 characters into the buffer and drops the string at the first other character.
 * endValue filters by length, skips paths already suggested, decodes the buffered prefix to detect
 * a file extension and records the config. init must run first, since it creates the buffer and
 * collections, and cleanup publishes the list.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.listeners;

import com.torneno.connectedsystems.http.converter.bodyparsing.document.JsonBase64Suggester;
import com.torneno.connectedsystems.http.converter.bodyparsing.util.JsonPathUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.FluentDictionary;
import com.torneno.documentwriting.streams.DetectingOutputStream;
import com.torneno.streamingjson.AbstractPublisher;
import com.torneno.streamingjson.JsonListener;
import com.torneno.streamingjson.JsonType;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Set;

/**
 * Published Results: list of document configs (name and location) for values that look like Base64 encoded documents
 */
public class Base64DocumentDiscoveryListener extends AbstractPublisher implements JsonListener {

    /**
     * Once this many configs are collected, shouldReturn turns every later event into a no-op.
     */
    private static final int MAX_DOC_SUGGESTIONS = 5;

    /**
     * Holds the leading characters of the current string as bytes and is reused for every string;
     * only this prefix is decoded to guess the type.
     */
    private ByteBuffer prefix;

    private boolean isBase64;

    private List<Dictionary> documentConfig;
    /**
     * Qualified paths that already produced a suggestion, so that each path yields at most one
     * config.
     */
    private Set<String> pathsObserved;

    @Override
    public void init() {
        this.documentConfig = Lists.newArrayList();
        this.pathsObserved = Sets.newHashSet();

        int capacity = 5461;

        // pad the capacity of the prefix buffer that is later decoded as Base64
        capacity = capacity + (capacity % 4);

        this.prefix = ByteBuffer.allocate(capacity);
    }

    @Override
    public void startValue(String[] path, JsonType type) {
        if (shouldReturn(type, true)) {
            return;
        }

        this.prefix.clear();
        this.isBase64 = true;
    }

    @Override
    public void endValue(String[] path, JsonType type) {
        if (shouldReturn(type, this.isBase64)) {
            return;
        }

        int pos = this.prefix.position();

        // The position is the number of characters buffered, capped by the buffer's capacity, so
        // strings under 256 characters are never suggested.
        if (pos < 256) {
            return;
        }

        // Base64 text whose length leaves remainder 1 mod 4 cannot decode, because one trailing
        // character carries fewer than 8 bits; for example, 257 characters are skipped here.
        if (pos % 4 == 1) {
            return;
        }

        String joinedPath = JsonPathUtil.buildQualifiedName(path);
        if (pathsObserved.contains(joinedPath)) {
            return;
        }
        // The path is marked before decoding, so if a string at this path fails to decode, later
        // strings at the same path are not tried.
        pathsObserved.add(joinedPath);

        String basename;
        String locationSuffix;
        // A one-segment path is the top-level value, so the file is named body and the location is
        // fv!result.body itself; deeper values take their last segment as the name and append the
        // qualified path to the location.
        if (path.length == 1) {
            basename = "body";
            locationSuffix = "";
        } else {
            basename = path[path.length - 1];
            locationSuffix = "." + joinedPath;
        }

        String extension;
        try {
            extension = guessExtension();
        } catch (IllegalArgumentException e) {
            // invalid base64!
            return;
        }
        String filename = basename + "." + extension;
        String location = "fv!result.body" + locationSuffix;
        Dictionary config = FluentDictionary.create()
                .put("name", Type.STRING.valueOf(filename))
                .put("location", Type.STRING.valueOf(location))
                .toDictionary();

        this.documentConfig.add(config);
    }

    @Override
    public void numberValue(BigDecimal value) {
    }

    @Override
    public void stringPartialValue(char[] chars, int len) {
        if (shouldReturn(JsonType.STRING, this.isBase64)) {
            return;
        }

        // Once the buffer is full, later chunks are neither stored nor checked for Base64. Within
        // the chunk that fills it, overflowing characters are still checked but not stored.
        if (!this.prefix.hasRemaining()) {
            return;
        }

        for (int i = 0; i < len; i++) {
            char current = chars[i];
            if (JsonBase64Suggester.charIsNotBase64(current)) {
                isBase64 = false;
                return;
            }

            try {
                prefix.put((byte) current);
            } catch (BufferOverflowException ex) {
                //Do Nothing
            }
        }
    }

    @Override
    public void booleanValue(boolean value) {
    }

    @Override
    public void nullValue() {
    }

    @Override
    public void cleanup() {
        publishResults(getDocumentConfig());
    }

    /**
     * Skips the event unless it is a string still considered Base64 and the cap is not yet
     * reached. startValue passes true, so only the type and the cap apply there.
     */
    private boolean shouldReturn(JsonType type, boolean base64) {
        if (JsonType.STRING != type) {
            return true;
        }
        if (!base64) {
            return true;
        }
        if (this.documentConfig.size() >= MAX_DOC_SUGGESTIONS) {
            return true;
        }
        return false;
    }

    public List<Dictionary> getDocumentConfig() {
        return this.documentConfig;
    }

    private String guessExtension() {
        // flip limits decoding to the bytes written; the decoder returns a new buffer. Input that is
        // neither basic nor URL-safe Base64 throws IllegalArgumentException, which endValue catches.
        prefix.flip();
        ByteBuffer decoded;
        try {
            // The first attempt consumes the duplicate, which leaves prefix's position untouched
            // so the URL-safe decoder reads the same bytes.
            decoded = Base64.getDecoder().decode(prefix.duplicate());
        } catch (IllegalArgumentException e) {
            decoded = Base64.getUrlDecoder().decode(prefix);
        }
        String extension = DetectingOutputStream.getExtension(decoded.array());
        return extension;
    }
}
