package com.dorrirex.client;

/**
 * Plain holder of message fields, all starting null or zero; no setter copies or checks its
 * argument.
 */
public final class MessageBuffer {
    /**
     * kind, flags, key, trailer, signature and label have no getter here, so set values can't be
     * read back.
     */
    private byte kind = 0x0;
    private byte flags = 0x0;
    private byte[] key = null;
    private byte[] data = null;
    private byte[] header = null;
    private byte[] trailer = null;
    private byte[] signature = null;
    private byte[] checksum = null;
    private String label = null;
    private byte[] nonce = null;

    public MessageBuffer() {
    }

    protected final void setKind(final byte value) {
        this.kind = value;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through getData.
     */
    protected final void setData(final byte[] value) {
        this.data = value;
    }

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

    protected final byte[] getChecksum() {
        return this.checksum;
    }

    protected final void setSignature(final byte[] value) {
        this.signature = value;
    }

    protected final byte[] getNonce() {
        return this.nonce;
    }

    protected final void setChecksum(final byte[] value) {
        this.checksum = value;
    }

    protected final void setNonce(final byte[] value) {
        this.nonce = value;
    }
}
