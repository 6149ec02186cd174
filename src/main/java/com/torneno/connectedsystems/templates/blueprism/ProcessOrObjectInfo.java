package com.torneno.connectedsystems.templates.blueprism;

/**
 * One entry of the Blue Prism web-service listing: a process or object name, the URL of its WSDL
 * and its description.
 */
public class ProcessOrObjectInfo {
    private final String name;
    private final String url;
    private final String description;

    public ProcessOrObjectInfo(String name, String url, String description) {
        this.name = name;
        this.url = url;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
