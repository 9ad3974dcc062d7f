// Stand-in for the form platform's page cache; it lasts as long as its view: a plain in-memory version, not the platform itself.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void put(Map<String, String> values);
}
