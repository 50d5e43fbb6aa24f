/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

import java.util.Map;

public class CustomCodePanelProxy extends IAProxy
{
    public CustomCodePanelProxy(Map<String, Object> variables)
    {
        super(variables);
    }
}
