/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.message;

/** A text message. */
public class MsnInstantMessage
{
    private final String content;

    public MsnInstantMessage(String content) { this.content = content; }

    public String getContent() { return content; }
}
