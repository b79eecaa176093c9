package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's string helper: commons-lang's.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
}
