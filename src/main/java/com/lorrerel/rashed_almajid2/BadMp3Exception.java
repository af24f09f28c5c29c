/*
 * Signals a broken ID3 tag and carries only a message resource id. getMessage() is null because no
 * text is passed.
 */
package com.lorrerel.rashed_almajid2;

/**
 * An MP3 whose ID3 tag is broken: it claims more bytes than there are. messageResId is the message
 * to show.
 */
public class BadMp3Exception extends Exception {
    public final int messageResId;

    public BadMp3Exception(int messageResId) {
        this.messageResId = messageResId;
    }
}
