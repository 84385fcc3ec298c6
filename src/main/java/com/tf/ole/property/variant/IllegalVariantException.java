package com.tf.ole.property.variant;

import com.tf.ole.helper.VariantHelper;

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
        + VariantTypeNames.getName(type) + ", "
        + VariantHelper.describe(type) + ") is illegal in "
        + "this context.");
  }

}
