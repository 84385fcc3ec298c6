/*
 * Constant holder; implementing classes inherit STREAM_KIND, equal to 1.
 */
package com.tf.ole.compound;

public interface StreamKind {
	public static final int STREAM_KIND = 1;
}
