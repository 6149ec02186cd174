// Stand-in for the platform: the outcome of a content-store write, naming the content it touched.
package com.torneno.suiteapi.content;

public class ContentOutcome {

    private final Long[] id;

    public ContentOutcome(Long... id) {
        this.id = id;
    }

    public Long[] getId() {
        return id;
    }
}
