/*
 * Groups fixed string constants into nested holders for action names, field names and values. Each
 * class has a private constructor, so none can be instantiated.
 */
package com.torneno.connectedsystems.templates.blueprism;

public final class BluePrismReservedWords {

    private BluePrismReservedWords() {
    }

    public static final class Actions {
        public static final String INITIALISE = "Initialise";
        public static final String CLEAN_UP = "CleanUp";

        private Actions() {
        }
    }

    public static final class Fields {
        public static final String BP_INSTANCE = "bpInstance";

        private Fields() {
        }
    }

    public static final class Values {
        public static final String AUTO = "auto";

        private Values() {
        }
    }
}
