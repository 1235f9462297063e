/*
 * Mutable holder for a message's parts, filled and read by package code through protected
 * accessors that do no validation.
 */
package com.dorrirex.client;

public final class MessageBuffer {
    /**
     * kind, flags, key, trailer, salt and label have no getter here, so set values can't be
     * read back.
     */
    private byte kind = 0x0;
    private byte flags = 0x0;
    private byte[] key = null;
    private byte[] data = null;
    private byte[] header = null;
    private byte[] trailer = null;
    private byte[] salt = null;
    /**
     * Unlike the other fields listed above, iv, data, header and cipherKey can be both set and
     * read.
     */
    private byte[] iv = null;
    private String label = null;
    private byte[] cipherKey = null;

    public MessageBuffer() {
    }

    protected final void setKind(final byte value) {
        this.kind = value;
    }

    /**
     * Stores the caller's array reference itself, so later changes to that array show up in
     * getData.
     */
    protected final void setData(final byte[] value) {
        this.data = value;
    }

    /**
     * Returns null until setData has been called.
     */
    protected final byte[] getData() {
        return this.data;
    }

    protected final void setHeader(final byte[] value) {
        this.header = value;
    }

    protected final byte[] getHeader() {
        return this.header;
    }

    protected final void setTrailer(final byte[] value) {
        this.trailer = value;
    }

    /**
     * Returns null until setIv has been called.
     */
    protected final byte[] getIv() {
        return this.iv;
    }

    protected final void setSalt(final byte[] value) {
        this.salt = value;
    }

    /**
     * Returns null until setCipherKey has been called.
     */
    protected final byte[] getCipherKey() {
        return this.cipherKey;
    }

    protected final void setIv(final byte[] value) {
        this.iv = value;
    }

    protected final void setCipherKey(final byte[] value) {
        this.cipherKey = value;
    }
}
