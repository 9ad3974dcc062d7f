// Stand-in for the form platform's application cache: a plain in-memory version, not the platform itself.
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);
}
