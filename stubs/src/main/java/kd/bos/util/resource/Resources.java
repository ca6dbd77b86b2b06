// Stand-in for the platform's localized texts: gives the default text, filled with the arguments.
package kd.bos.util.resource;

import java.text.MessageFormat;

public class Resources {

    public static String getString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
