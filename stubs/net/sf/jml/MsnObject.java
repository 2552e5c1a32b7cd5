/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

import java.security.MessageDigest;

/** A display picture: its bytes and their SHA-1 (in hex). */
public class MsnObject
{
    final byte[] data;
    private final String sha1d;

    private MsnObject(byte[] data, String sha1d) { this.data = data; this.sha1d = sha1d; }

    /**
     * creator is ignored, and the library writes SHA1D in Base64, not hex.
     */
    public static MsnObject getInstance(String creator, byte[] data)
    {
        StringBuilder hex = new StringBuilder();
        try
        {
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        return new MsnObject(data.clone(), hex.toString());
    }

    public String getSha1d() { return sha1d; }
}
