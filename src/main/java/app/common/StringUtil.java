/*
 * Null-tolerant string helpers used across the package. They check for empty or blank text,
 * URL-encode in UTF-8 form style, and parse integers that yield 0 instead of throwing.
 */
package app.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串工具: 空值判断, URL编码, 数字转换
 */
public class StringUtil {

    /**
     * null 或长度为0
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * null, 空串或只含空白字符
     */
    public static boolean isBlank(String str) {
        // trim removes only characters up to U+0020, so "  \t" is blank but a string of U+3000
        // spaces is not.
        return str == null || str.trim().length() == 0;
    }

    /**
     * UTF-8 URL编码; null 返回空串
     */
    public static String encodeUrl(String str) {
        if (str == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+" and "a&b=c" into "a%26b%3Dc".
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this branch is not reached in
            // practice.
            return str;
        }
    }

    /**
     * 转换为整数, 不是数字时返回0
     */
    public static int toInt(String str) {
        if (isBlank(str)) {
            return 0;
        }
        try {
            // The value is trimmed first, so " 42 " gives 42, while text outside the int range,
            // such as "9999999999", throws and gives 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
