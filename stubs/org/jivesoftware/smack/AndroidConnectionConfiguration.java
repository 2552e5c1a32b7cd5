/* Stand-in for Smack's Android port class AndroidConnectionConfiguration (absent from Smack 3.2.1, not served), over 3.2.1's ConnectionConfiguration. */
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration
{
    public AndroidConnectionConfiguration(String host, int port, String serviceName)
    {
        super(host, port, serviceName);
        useSystemTrustStore();
    }

    /** A server at host, whose service name is the host too (an account's domain). */
    public AndroidConnectionConfiguration(String host, int port) throws XMPPException
    {
        super(host, port);
        useSystemTrustStore();
    }

    /** As on Android, the platform's trust store (here the JVM's javax.net.ssl.trustStore, when set) checks the server's certificate. */
    private void useSystemTrustStore()
    {
        // Without the property, Smack's default trust store path stays in place.
        if (System.getProperty("javax.net.ssl.trustStore") != null) setTruststorePath(System.getProperty("javax.net.ssl.trustStore"));
    }
}
