package com.torneno.connectedsystems.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class used to construct an {@link HttpPost}
 */
public final class HttpPostBuilder {
    /**
     * Form parameters are kept in insertion order. Duplicate names are all kept, not replaced.
     */
    private List<NameValuePair> nvps = new ArrayList<>();
    private HttpPost post;

    private HttpPostBuilder(String postUrl) {
        this.post = new HttpPost(postUrl);
    }

    private HttpPostBuilder(URI postUrl) {
        this.post = new HttpPost(postUrl);
    }

    /**
     * Initializes builder
     * @param postUrl Url to POST to
     * @return builder
     */
    public static HttpPostBuilder builder(URI postUrl) {
        return new HttpPostBuilder(postUrl);
    }

    /**
     * Initializes builder
     * @param postUrl Url to POST to
     * @return builder
     */
    public static HttpPostBuilder builder(String postUrl) {
        // HttpPost parses the string on construction, so an invalid URL fails here rather than in
        // build.
        return new HttpPostBuilder(postUrl);
    }

    /**
     * Adds a header to the request
     * @param name Name of param
     * @param value Value of param
     * @return builder
     */
    public HttpPostBuilder addToHeader(String name, String value) {
        // addHeader appends, so adding the same name twice sends both headers.
        post.addHeader(name, value);
        return this;
    }

    /**
     * Adds an entry to the form body
     * @param name Name of param
     * @param value Value of param
     * @return builder
     */
    public HttpPostBuilder addToBody(String name, String value) {
        addToParamList(name, value);
        return this;
    }

    /**
     * Adds an entry to the form body if the argument is true
     * @param name Name of param
     * @param value Value of param
     * @param condition Whether the condition is true
     * @return builder
     */
    public HttpPostBuilder addToBody(String name, String value, boolean condition) {
        if (condition) {
            addToParamList(name, value);
        }
        return this;
    }

    /**
     * Adds all key value pairs in a map to the form body
     * @param params Map to add to form (key as name, value as value)
     * @param condition Whether the condition is true
     * @return builder
     */
    public HttpPostBuilder addToBody(Map<String, String> params, boolean condition) {
        if (condition) {
            // The map's iteration order decides the order of these form entries.
            params.forEach(this::addToParamList);
        }
        return this;
    }

    /**
     * Builder complete, adds params to post and returns
     * @return http post
     * @throws UnsupportedEncodingException
     */
    public HttpPost build() throws UnsupportedEncodingException {
        // The entity is built from the list as it stands now. An empty list gives an empty body.
        // Calling build again replaces the entity on the same HttpPost instance.
        this.post.setEntity(new UrlEncodedFormEntity(this.nvps, "UTF-8"));
        return this.post;
    }

    private void addToParamList(String name, String value) {
        nvps.add(new BasicNameValuePair(name, value));
    }
}
