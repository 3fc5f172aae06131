/*
 * Shared logging helpers and a decoder for method-parameter strings.
 */
package com.gardedor.fdbc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class Commons
{
    public static Logger getLog()
    {
        return Logger.getLogger("FDBC");
    }

    public static void error(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        getLog().severe(sw.toString());
    }

    /**
     * Splits on character U+001E into alternating keys and values, dropping an unpaired trailing
     * key; later duplicate keys overwrite earlier ones. Example: a, 1, b separated by U+001E give
     * {a=1}. Null input returns null.
     */
    public static Map<String, String> decodeMethodParameters(String params)
    {
        if (params == null)
            return null;
        Map<String, String> prms = new TreeMap<>();
        String[] kv = params.split("\\u001E");
        for (int i = 0; i < kv.length; i += 2) {
            if (i + 1 == kv.length) break;
            prms.put(kv[i], kv[i + 1]);
        }
        return prms;
    }
}
