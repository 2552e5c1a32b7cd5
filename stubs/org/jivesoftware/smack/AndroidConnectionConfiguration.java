/* Stand-in for Smack's Android port class AndroidConnectionConfiguration (absent from Smack 3.2.1, not served), over 3.2.1's ConnectionConfiguration. */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration
{
    public AndroidConnectionConfiguration(String host, int port, String serviceName)
    {
        super(host, port, serviceName);
    }

    /** A server at host, whose service name is the host too (an account's domain). */
    public AndroidConnectionConfiguration(String host, int port) throws XMPPException
    {
        super(host, port);
    }
}
