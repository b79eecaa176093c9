package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed cache: an in-process map a region.
 */
public class DistributeCache {

    private static final Map<String, DistributeCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static DistributeCache getCache(String region) {
        return REGIONS.computeIfAbsent(region, name -> new DistributeCache());
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }
}
