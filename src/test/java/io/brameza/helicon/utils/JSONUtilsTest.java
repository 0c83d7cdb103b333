/*
 * Checks that isJSONValid accepts only a JSON object or array; a bare number, truncated or plain
 * text, the empty string and null all give false.
 */
package io.brameza.helicon.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JSONUtilsTest {

    @Test
    void onlyJsonObjectsAndArraysAreValid() {
        assertTrue(JSONUtils.isJSONValid("{\"id\": 1}"));
        assertTrue(JSONUtils.isJSONValid("[1, 2]"));
        assertFalse(JSONUtils.isJSONValid("not json"));
        assertFalse(JSONUtils.isJSONValid("{\"id\": "));
        assertFalse(JSONUtils.isJSONValid("42"));
        assertFalse(JSONUtils.isJSONValid(""));
        assertFalse(JSONUtils.isJSONValid(null));
    }
}
