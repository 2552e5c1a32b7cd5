/* Stand-in for net.sf.jml (the MSN library: not served, and its network is gone), written from the app's callers. */
package net.sf.jml.exception;

/** Given to exceptionCaught when an account is unknown or its password is wrong. */
public class IncorrectPasswordException extends RuntimeException {}
