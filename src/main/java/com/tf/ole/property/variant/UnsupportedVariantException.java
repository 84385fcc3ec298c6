package com.tf.ole.property.variant;

import org.apache.poi.hpsf.Variant;
import org.apache.poi.util.HexDump;

/**
 * The variant type is defined, but HPSF currently does not support it.
 *
 */
public abstract class UnsupportedVariantException extends VariantValue {

  /**
   * The constructor. It initializes this object with a message naming the
   * unsupported variant type.
   */
  public UnsupportedVariantException(final long type, final Object value) {
    super(type, value, "HPSF does not yet support the variant type " + type
      + " (" + Variant.getVariantName(type) + ", "
      + HexDump.toHex(type) + "). If you "
      + "want support for this variant type in one of the next POI releases "
      + "please submit a request for enhancement (RFE) to "
      + "<http://nagoya.apache.org/bugzilla/>! Thank you!");
  }

}
