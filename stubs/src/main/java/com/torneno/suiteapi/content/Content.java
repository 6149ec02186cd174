// Stand-in for the platform: an item of the content store.
package com.torneno.suiteapi.content;

public class Content {
    /** The current (latest) version of a document. */
    public static final Integer VERSION_CURRENT = ContentConstants.VERSION_CURRENT;


    private Long id;
    private String uuid;
    private String name;
    private String description;
    private Long parent;
    private Integer state;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Long getParent() { return parent; }
    public void setParent(Long parent) { this.parent = parent; }
    public Integer getState() { return state; }
    public void setState(Integer state) { this.state = state; }
    public Integer getType() { return ContentConstants.TYPE_OTHER; }

    /** The size in bytes; only documents have one (Document overrides this). */
    public Integer getSize() { return null; }
}
