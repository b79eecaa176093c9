package kd.ssc.hstc.util;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 对象取值工具
 */
public class ObjectUtils {

    /**
     * A Boolean, or the text "true".
     */
    public static boolean getBooleanValOfObject(Object obj) {
        return obj instanceof Boolean ? (Boolean) obj : "true".equals(String.valueOf(obj));
    }

    /**
     * A Number, or numeric text; 0 for null or other text.
     */
    public static Long getLongValOfObject(Object obj) {
        return obj instanceof Number ? ((Number) obj).longValue() : NumberUtils.toLong(String.valueOf(obj));
    }
}
