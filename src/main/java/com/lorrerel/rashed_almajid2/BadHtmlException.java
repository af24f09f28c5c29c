/*
 * Signals that an address gave no status page, and carries that address plus a message resource
 * for whoever catches it.
 */
package com.lorrerel.rashed_almajid2;

/**
 * A stream's status page that is not one. html is the address whose page was bad, which callers
 * remember so as not to ask it again; messageResId is the message to show.
 */
public class BadHtmlException extends Exception {
    public final int messageResId;
    public final String html;

    public BadHtmlException(int messageResId, String html) {
        // The address also becomes getMessage().
        super(html);
        this.messageResId = messageResId;
        this.html = html;
    }
}
