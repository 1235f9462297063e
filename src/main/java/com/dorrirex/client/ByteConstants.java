/*
 * Holds one boxed zero byte, visible to code in this package.
 */
package com.dorrirex.client;

public final class ByteConstants {
	
	protected static final Byte zeroByte = 0;

}
