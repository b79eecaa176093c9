package kd.bos.orm.util;

/**
 * Stand-in for the platform's ORM collection helper: commons-collections'.
 */
public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}
