// Part of the sign-in stand-ins: reads the parameters of a query string or a form body.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class QueryStrings {
    private QueryStrings() {
    }

    /**
     * The decoded parameters, the last value of a repeated one; empty for a null string.
     */
    public static Map<String, String> parse(String raw) {
        final Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
