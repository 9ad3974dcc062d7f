// Stand-in for the form platform's temporary file cache; files live in memory under a URL: a plain in-memory version, not the platform itself.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file for timeout seconds (the stand-in keeps it for the run) and gives its URL. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID() + "&name=" + name;
        files.put(url, data.clone());
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data == null) {
            throw new IllegalArgumentException("no temporary file at " + url);
        }
        return new ByteArrayInputStream(data);
    }
}
