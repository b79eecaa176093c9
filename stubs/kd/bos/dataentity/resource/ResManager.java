package kd.bos.dataentity.resource;

/**
 * Stand-in for the platform's text resources: there is one language, so the given text is the text.
 */
public class ResManager {

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return text;
    }
}
