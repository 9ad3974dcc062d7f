// Stand-in for the form platform's resource strings; a string is its own text: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // This stub ignores the resource id and the project and always uses the given text,
        // whereas the platform looks up a translated text by the id.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
