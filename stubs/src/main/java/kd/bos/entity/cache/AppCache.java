// Stand-in for the form platform's application cache: one in-memory map per application, shared by all
// views: a plain in-memory version, not the platform itself.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {

    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String appId) {
        // Values stay in this process's memory, with no serialization or expiry, whereas the
        // platform's app cache is a shared distributed cache.
        return CACHES.computeIfAbsent(appId, k -> new IAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        });
    }
}
