/*
 * Four-character Macintosh clipboard types.
 */
package com.tf.ole.property.variant;

public class FormatNames
{
	/**
	 * Four question marks, four characters like the other type here.
	 */
	public static final String DEFAULT_FORMAT_NAME = "????";

	/**
	 * The Macintosh picture type.
	 */
	public static final String METAFILE_FORMAT_NAME = "PICT";
}
