/*
 * Tests custompanel, a Swing panel with two radio buttons that set installer variables and an
 * editor pane that holds a link. The button test builds the panel against a CustomCodePanelProxy
 * and reads the variables back after each selection. The link test runs main in a separate
 * headless JVM whose PATH holds fake mozilla and opera scripts. Opening the link then reaches a
 * script that records which browser got which URL.
 */
package com.zerog.ia.customcode.util.fileutils;

import static org.junit.Assert.assertEquals;

import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JRadioButton;
import javax.swing.event.HyperlinkEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomPanelTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the panel's direct children are searched, not nested containers, in the order
     * getComponents gives.
     */
    private static <T> List<T> components(custompanel panel, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        for (Component c : panel.getComponents())
            if (type.isInstance(c))
                found.add(type.cast(c));
        return found;
    }

    @Test
    public void choosingYesOrNoSetsTheVariables()
    {
        custompanel panel = new custompanel();
        CustomCodePanelProxy proxy = new CustomCodePanelProxy(Collections.emptyMap());
        panel.setupUI(proxy);
        // Before any choice is made, setupUI leaves CEIP_SET false and CEIP_SET_NONE true.
        assertEquals(false, proxy.getVariable("CEIP_SET"));
        assertEquals(true, proxy.getVariable("CEIP_SET_NONE"));

        List<JRadioButton> buttons = components(panel, JRadioButton.class);
        // The first button means yes and the second no; each selection flips both variables
        // together.
        buttons.get(0).setSelected(true);
        assertEquals(true, proxy.getVariable("CEIP_SET"));
        assertEquals(false, proxy.getVariable("CEIP_SET_NONE"));
        buttons.get(1).setSelected(true);
        assertEquals(false, proxy.getVariable("CEIP_SET"));
        assertEquals(true, proxy.getVariable("CEIP_SET_NONE"));
    }

    /** Clicks the panel's first link: run by linkOpensTheFirstBrowserFound with a PATH of its own. */
    public static void main(String[] args) throws Exception
    {
        custompanel panel = new custompanel();
        panel.setupUI(new CustomCodePanelProxy(Collections.emptyMap()));
        JEditorPane pane = components(panel, JEditorPane.class).get(0);
        // Sends an ACTIVATED event, the kind a click produces, for the URL given on the command
        // line.
        pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(args[0])));
    }

    @Test
    public void linkOpensTheFirstBrowserFound() throws Exception
    {
        File bin = tmp.newFolder("bin");
        File opened = new File(tmp.getRoot(), "opened");
        for (String browser : new String[] {"mozilla", "opera"}) {
            File script = new File(bin, browser);
            // Each script appends its own name and its first argument to opened, so the file shows
            // which browser ran and with what.
            Files.write(script.toPath(), ("#!/bin/sh\necho " + browser + " \"$1\" >> " + opened + "\n").getBytes());
            script.setExecutable(true);
        }
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                               "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                                               CustomPanelTest.class.getName(), "http://links.example/learn");
        // The fake browsers' directory comes first on PATH, ahead of the system directories.
        pb.environment().put("PATH", bin + ":/usr/bin:/bin");
        assertEquals(0, pb.inheritIO().start().waitFor());
        // The browser may be started without waiting for it, so this polls for up to 5 s until the
        // file fills.
        for (int i = 0; i < 50 && opened.length() == 0; i++)
            Thread.sleep(100);
        // Only mozilla's line is there, so mozilla was tried first and opera never ran.
        assertEquals("mozilla http://links.example/learn\n", new String(Files.readAllBytes(opened.toPath())));
    }
}
