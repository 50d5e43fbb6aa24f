/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's side of one run: its installer variables, resources and temporary folder. */
public class IAProxy
{
    private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

    private final Map<String, Object> variables;
    private final Map<String, Object> variablesSet = new LinkedHashMap<String, Object>();
    private File tempDirectory;

    public IAProxy(Map<String, Object> variables)
    {
        this.variables = new HashMap<String, Object>(variables);
    }

    /** Replaces each $NAME$ with its value (unset: empty) and $/$ with the file separator. */
    public String substitute(String text)
    {
        Matcher m = VARIABLE.matcher(text);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            Object value = name.equals("/") ? File.separator : variables.get(name);
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(result);
        return result.toString();
    }

    public Object getVariable(String name)
    {
        return variables.get(bare(name));
    }

    public void setVariable(String name, Object value)
    {
        variables.put(bare(name), value);
        variablesSet.put(bare(name), value);
    }

    /** The variables set during this run, in the order they were first set. */
    public Map<String, Object> getVariablesSet()
    {
        return variablesSet;
    }

    private static String bare(String name)
    {
        return name.replaceAll("^\\$|\\$$", "");
    }

    public synchronized File getTempDirectory() throws IOException
    {
        if (tempDirectory == null)
            tempDirectory = Files.createTempDirectory("installer").toFile();
        return tempDirectory;
    }

    /** A relative name is taken under the resource folder, $IA_PROJECT_DIR$. */
    public URL getResource(String name)
    {
        File file = new File(substitute(name));
        if (!file.isAbsolute())
            file = new File(substitute("$IA_PROJECT_DIR$"), file.getPath());
        try {
            return file.isFile() ? file.toURI().toURL() : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public Object getService(Class<?> service)
    {
        return service == CustomError.class ? new CustomError() : null;
    }
}
