package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed lock: in-process, so a second holder of a key gets false
 * from tryLock until the first closes it.
 */
public class DLock implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        locked = locked || HELD.add(key);
        return locked;
    }

    @Override
    public void close() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }
}
