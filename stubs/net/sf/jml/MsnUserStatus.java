/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml;

/** A presence, with the code that getStatus gives and parseStr reads back. */
public enum MsnUserStatus
{
    ONLINE("NLN"), BUSY("BSY"), IDLE("IDL"), AWAY("AWY"), HIDE("HDN"), OFFLINE("FLN"), ON_THE_PHONE("PHN");

    private final String code;

    MsnUserStatus(String code) { this.code = code; }

    public String getStatus() { return code; }

    /** The status whose code is given, or null for an unknown code. */
    public static MsnUserStatus parseStr(String code)
    {
        for (MsnUserStatus status : values()) if (status.code.equals(code)) return status;
        return null;
    }
}
