/* Stand-in for the installer host's file helpers, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.customcode.util.fileutils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class ExtractToFile
{
    /** Copies the resource at url to the file at path. */
    public static void extractResource(URL url, String path) throws IOException
    {
        OtherUtils.bufStreamCopy(url.openStream(), new FileOutputStream(path));
    }
}
