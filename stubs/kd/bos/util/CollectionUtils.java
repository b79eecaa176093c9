package kd.bos.util;

/**
 * Stand-in for the platform's collection helper: commons-collections'.
 */
public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
