// Stand-in for the platform: constants of the content store.
package com.torneno.suiteapi.content;

public final class ContentConstants {

    /** No name-uniqueness check when creating content. */
    public static final int UNIQUE_NONE = 0;
    /** The current (latest) version of a document. */
    public static final int VERSION_CURRENT = -1;
    /** The id of the root folder of the knowledge centers (the default parent of stored objects). */
    public static final Long KNOWLEDGE_ROOT = 1L;

    /** The content type of a document ({@link Content#getType()}); other content has another type. */
    public static final int TYPE_DOCUMENT = 1;
    public static final int TYPE_OTHER = 0;

    private ContentConstants() {
    }
}
