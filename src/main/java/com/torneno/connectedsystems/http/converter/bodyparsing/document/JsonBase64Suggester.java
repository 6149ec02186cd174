package com.torneno.connectedsystems.http.converter.bodyparsing.document;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.BitSet;

/**
 * Walks dictionaries, variants and their lists recursively, and returns true as soon as any string
 * looks base64-encoded.
 */
public class JsonBase64Suggester {

    /**
     * Lower limit used when checking the size of a String.
     */
    public static final int LENGTH_THRESHOLD = 256;

    /**
     * A BitSet with all valid (default: false) bits in the Base 64 character set set to true. Used to
     * efficiently PASS/FAIL a Base64 check.
     */
    private static final BitSet VALID_CHARS = new BitSet(128);

    static {
        VALID_CHARS.set('A', 'Z' + 1); // 65 -> 91
        VALID_CHARS.set('a', 'z' + 1); // 97 -> 123
        VALID_CHARS.set('0', '9' + 1); // 48 -> 58
        VALID_CHARS.set('/');
        VALID_CHARS.set('+');
        VALID_CHARS.set('_'); // Also valid: substitute for '/'
        VALID_CHARS.set('-'); // Also valid: substitute for '+'
        VALID_CHARS.set('='); // Also valid for padding at end of str
    }

    public static boolean charIsNotBase64(char c) {
        // Any char at or above 128 is rejected before the lookup, which keeps the set limited to
        // ASCII.
        return c >= 128 || !VALID_CHARS.get(c);
    }

    public boolean containsBase64(Value value) {
        if (value == null || value.isNull()) {
            return false;
        }
        value = value.getRuntimeValue();
        final Type type = value.getType();

        if (Type.DICTIONARY.equals(type)) {
            return dictionary((Dictionary) value.getValue());

        } else if (Type.LIST_OF_DICTIONARY.equals(type)) {
            return listOfDictionary((Dictionary[]) value.getValue());

        } else if (Type.VARIANT.equals(type)) {
            return this.variant((Variant) value.getValue());

        } else if (Type.LIST_OF_VARIANT.equals(type)) {
            return this.listOfVariant((Variant[]) value.getValue());

        } else if (Type.STRING.equals(type)) {
            return isBase64((String) value.getValue());

        } else if (Type.LIST_OF_STRING.equals(type)) {
            return listOfString((String[]) value.getValue());

        } else {
            return false;
        }
    }

    private boolean variant(Variant value) {
        // A Variant re-enters containsBase64 as a Value, so nesting can go to any depth.
        return containsBase64((Value)value);
    }

    private boolean listOfString(String[] value) {
        for (String s : value) {
            if (isBase64(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean listOfDictionary(Dictionary[] value) {
        for (Dictionary d : value) {
            if (dictionary(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method that determines if the provided string appears to be base 64-encoded.
     * Specifically, we determine whether the string is long enough, its length is not
     * one more than a multiple of four, and its chars are all contained in the Base64 set.
     *
     * @param str the string to check
     * @return true if string is base 64
     */
    private boolean isBase64(String str) {
        // First, check length here -- should be cheapest check.
        // A Base64 encoding never has a length of one more than a multiple of four.
        final int size = str.length();
        // Example: a 257-character string is rejected because 257 % 4 == 1, while lengths 256 or
        // 258 can still pass.
        if (str.isEmpty() || size < LENGTH_THRESHOLD || size % 4 == 1) {
            return false;
        }
        // Next, check chars one by one
        for (char c : str.toCharArray()) {
            // Standard and URL-safe characters are both accepted, even mixed within one string.
            if (charIsNotBase64(c)) {
                return false;
            }
        }
        return true;
    }

    private boolean listOfVariant(Variant[] value) {
        for (Variant v : value) {
            if (this.variant(v)) {
                return true;
            }
        }
        return false;
    }
    private boolean dictionary(Dictionary dictionary) {
        // Only the values are inspected; dictionary keys are never checked.
        for (String key : dictionary.getFieldKeys()) {
            Value v = dictionary.getValue(key);
            if (containsBase64(v)) {
                return true;
            }
        }
        return false;
    }


}
