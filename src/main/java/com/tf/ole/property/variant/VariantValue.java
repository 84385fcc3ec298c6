package com.tf.ole.property.variant;

import com.tf.ole.property.PropertyBase;

/**
 * A variant value. A variant value is a value carrying its type information
 * for interpretation.
 * 
 */
public abstract class VariantValue extends PropertyBase {

  /**
   * The variant value's type.
   */
  private long type;

  /**
   * The variant value.
   */
  private Object value;

  /**
   * The constructor. 
   * @param type The value's type.
   * @param value The value.
   * @param exceptionMessage The message to be given by {@link Exception}.
   */
  public VariantValue(final long type, final Object value,
      final String exceptionMessage) {
    super(exceptionMessage);
    this.type = type;
    this.value = value;
  }


  /**
   * Returns this value's type
   * @return this value's type
   */
  public long getType() {
    return type;
  }

  /**
   * Returns this value 
   * @return this value
   */
  public Object getValue() {
    return value;
  }
}
