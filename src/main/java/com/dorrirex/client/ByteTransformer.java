/*
 * Fills byte arrays with values from a counter that advances by a fixed step.
 */
package com.dorrirex.client;

final class ByteTransformer {
    final GoClientImpl owner;
    private final long step;
    private long counter;

    ByteTransformer(final GoClientImpl owner) {
        this.owner = owner;

        step = 1023023231;
        counter = 12020130012340124L;
    }

    public final void transform(final byte[] block) {
        for (int i = 0; i < block.length; i++) {
            counter = counter + step;
            // The counter persists between calls, so each call continues the sequence, and only
            // its low eight bits are stored.
            block[i] = (byte) counter;
        }
    }
}
