/*
 * Portal connection that only sets its path to "/VSIPLXX/" and adds a main entry point.
 */
package com.calvonex.portal;

/** Sourcery VSIPL++ integration to the {@link PortalConnection}. */
public class SVXXPortalConnection extends PortalConnection
{
    @Override
    protected String
    getPath()
    {
        return "/VSIPLXX/";
    }
       
    public static void
    main(String[] args)
    {
        SVXXPortalConnection pc = new SVXXPortalConnection();
        pc.doMain(args);
    }
}
