/*
 * Checks that isEmpty is true for null and "" but not for a space, and that getCountInStr counts
 * each occurrence of a substring, giving 0 when there is none.
 */
package com.sollanex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void emptyAndCount() {
        assertTrue(StringUtil.isEmpty(null));
        assertTrue(StringUtil.isEmpty(""));
        assertFalse(StringUtil.isEmpty(" "));
        assertEquals(2, StringUtil.getCountInStr("<td>a</td><td>b</td>", "<td>"));
        assertEquals(0, StringUtil.getCountInStr("abc", "<td>"));
    }
}
