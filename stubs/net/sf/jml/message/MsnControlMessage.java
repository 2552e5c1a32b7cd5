/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message;

/** A typing notice: typingUser names who is typing. */
public class MsnControlMessage
{
    private String typingUser;

    public void setTypingUser(String typingUser) { this.typingUser = typingUser; }

    public String getTypingUser() { return typingUser; }
}
