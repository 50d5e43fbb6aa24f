/* Stand-in for the installer host's file helpers, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.customcode.util.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OtherUtils
{
    /** Copies everything from in to out, then closes both. */
    public static void bufStreamCopy(InputStream in, OutputStream out) throws IOException
    {
        try (InputStream is = in; OutputStream os = out) {
            is.transferTo(os);
        }
    }
}
