/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** An account address; toString gives the address itself. */
public class Email
{
    private final String address;

    private Email(String address) { this.address = address; }

    public static Email parseStr(String address) { return address == null ? null : new Email(address.trim()); }

    public String getEmailAddress() { return address; }

    @Override
    public String toString() { return address; }
}
