/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

/** A panel the host shows among its own; Next asks okToContinue. */
public abstract class CustomCodePanel extends JPanel
{
    public abstract boolean setupUI(CustomCodePanelProxy proxy);

    public abstract boolean okToContinue();
}
