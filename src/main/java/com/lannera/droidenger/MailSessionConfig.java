/*
 * Collects a user name, a password and a java.util.Properties set for a JavaMail session. The
 * store is POP3 with the host "none". The useStartTLS flag chooses the transport: plain SMTP
 * upgraded with STARTTLS, or SMTPS.
 */
package com.lannera.droidenger;

import java.util.Properties;

public final class MailSessionConfig {
    Properties properties;
    String username;
    String password;
    boolean startTls;

    public MailSessionConfig(final String user, final String pass,
                             final String host, final String port, final boolean useStartTLS) {

        this.username = user;
        this.password = pass;

        this.properties = new Properties();

        // Turns off JavaMail's protocol trace output.
        this.properties.put("mail.debug", "false");

        this.properties.setProperty("mail.store.protocol", "pop3");
        this.properties.setProperty("mail.pop3.host", "none");
        // The credentials stay in the username and password fields, and only the user name goes
        // into the properties.
        this.properties.setProperty("mail.user", user);

        this.startTls = useStartTLS;

        // With STARTTLS the plain "smtp" transport upgrades the connection. Otherwise "smtps" uses
        // TLS from the start. Both branches use the port argument.
        if (startTls) {
            this.properties.setProperty("mail.transport.protocol", "smtp");
            this.properties.setProperty("mail.smtp.host", host);
            this.properties.put("mail.smtp.port", port);
            this.properties.put("mail.smtp.starttls.enable", "true");
            this.properties.put("mail.smtp.auth", "true");
            // With quitwait set to false, the transport closes after sending QUIT without waiting
            // for the server's reply.
            this.properties.setProperty("mail.smtp.quitwait", "false");
            // Socket read timeout in milliseconds, so 20000 is 20 seconds.
            this.properties.put("mail.smtp.timeout", "20000");
        } else {
            this.properties.setProperty("mail.transport.protocol", "smtps");
            this.properties.setProperty("mail.smtps.host", host);
            this.properties.put("mail.smtps.port", port);
            this.properties.put("mail.smtps.auth", "true");
            this.properties.setProperty("mail.smtps.quitwait", "false");
            this.properties.put("mail.smtps.timeout", "20000");
        }
    }
}
