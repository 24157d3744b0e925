/*
 * Two static string helpers: an emptiness test and a count of non-overlapping occurrences of one
 * string in another.
 */
package com.sollanex.util;

/**
 * 字符串处理方法
 */
public class StringUtil {
    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String text) {
        // Only null and the empty string count as empty, and whitespace does not.
        if ("".equals(text) || text == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 统计子串在字符串中出现的次数
     */
    public static int getCountInStr(String source, String part) {
        int count = 0;
        if (source.indexOf(part) < 0) {
            return 0;
        } else {
            // Each match cuts the source just after it, so matches never overlap: "aaaa" with "aa"
            // counts 2.
            while (source.indexOf(part) >= 0) {
                count++;
                source = source.substring(source.indexOf(part) + part.length());
            }
            return count;
        }

    }
    public static void main(String[] args) {

        String source = "";
        String part2 = "<td>";
    }
}
