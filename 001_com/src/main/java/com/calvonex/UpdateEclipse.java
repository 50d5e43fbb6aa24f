package com.calvonex;

import com.zerog.ia.api.pub.IAProxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

/** Add-ons installed into Eclipse separately from the main installation. */
public class UpdateEclipse
{
    /**
     * The IU ids of the add-ons listed in registryFile, where each entry maps an add-on's name to
     * its IU id, comma-joined in key order. Null when the file does not exist or can't be read.
     */
    public static String p2AddOnNames(IAProxy ip, String registryFile)
    {
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(registryFile)) {
            registry.load(in);
        } catch (IOException e) {
            return null;
        }
        StringBuilder names = new StringBuilder();
        for (String name : new TreeSet<String>(registry.stringPropertyNames())) {
            if (names.length() > 0)
                names.append(',');
            names.append(registry.getProperty(name));
        }
        return names.toString();
    }
}
