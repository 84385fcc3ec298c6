/*
 * The VT_ name of a variant type.
 */
package com.tf.ole.property.variant;

import org.apache.poi.hpsf.Variant;

public class VariantTypeNames {

	public static String getName(long type) {
		return Variant.getVariantName(type);
	}
}
