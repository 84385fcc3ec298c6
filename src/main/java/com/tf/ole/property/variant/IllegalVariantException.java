package com.tf.ole.property.variant;

import org.apache.poi.hpsf.Variant;
import org.apache.poi.util.HexDump;

/**
 * A variant value whose type is illegal in its context.
 * 
 */
public class IllegalVariantException extends VariantValue {

  /**
   * The constructor
   * @param type The variant's type.
   * @param value The variant's value.
   * @param exceptionMessage The exception's message.
   */
  public IllegalVariantException(final long type, final Object value,
      final String exceptionMessage) {
    super(type, value, exceptionMessage);
  }

  /**
   * The constructor. 
   * 
   * @param type The variant's type.
   * @param value The variant's value.
   */
  public IllegalVariantException(final long type, final Object value) {
    this(type, value, "The variant type " + type + " ("
        + Variant.getVariantName(type) + ", "
        + HexDump.toHex(type) + ") is illegal in "
        + "this context.");
  }

}
