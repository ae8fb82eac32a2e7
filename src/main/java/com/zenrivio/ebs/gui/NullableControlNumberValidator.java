package com.zenrivio.ebs.gui;

/**
 * <code>NullableControlNumberValidator</code> is a class responsible for
 * validating nullable control input fields.
 * 
 */
public class NullableControlNumberValidator
         implements INullableControlValidator {

  /**
   * Creates a new nullable control number validator instance.
   */
  public NullableControlNumberValidator(final Integer minimum,
                                        final Integer maximum) {
    // At least one of minimum and maximum should be non-null; with both null, building the error
    // message throws IllegalArgumentException.
    super();

    this._minimum = minimum;
    this._maximum = maximum;
  }

  /**
   * Validates the given data.
   * 
   * @param data The data to validate.
   * @param owningControl The control that owns the given data.
   * @exception NullableControlException Thrown when the given data proofs to be
   *            invalid.
   */
  public void validateData(final Object data,
                           final INullableControl owningControl)
           throws NullableControlException {
    // Null means no value was entered and is always accepted, whatever the bounds.
    if (data == null) {
      /* Null's valid */
      return;
    }

    try {
      boolean outOfRange = false;
      // Values too large for an int are reported as out of range instead of failing in
      // Integer.parseInt. For example, "3000000000" parses as 3.0E9, which is above
      // Integer.MAX_VALUE (2147483647). Text that parseDouble rejects goes to the non-numeric
      // branch.
      outOfRange = (Double.parseDouble(data.toString()) > Integer.MAX_VALUE) ||
                   (data.toString().length() > 10);  // validate bound prior to parse to integer
      if (!outOfRange) {
        int number = Integer.parseInt(data.toString());
  
        // Both bounds are inclusive, so a value equal to a bound passes.
        if ((_minimum != null) && (number < _minimum.intValue())) {
          outOfRange = true;
        } else if ((_maximum != null) && (number > _maximum.intValue())) {
          outOfRange = true;
        }
      }

      if (outOfRange) {
        throw new NullableControlException(
                           "Specified value is out of range. Value must be " + 
                           getBoundString() +
                           ".",
                           owningControl);
      }
    } catch (NumberFormatException nfe) {
      throw new NullableControlException(
                                "Non-numeric data in input, \"" +
                                data.toString() +
                                "\"",
                                owningControl);
    }  
  }
  
  /**
   * With neither bound set this throws IllegalArgumentException instead of returning a message.
   */
  private String getBoundString() {
    if ((this._minimum == null) && (this._maximum == null)) {
      throw new IllegalArgumentException("<no bounds>");
    } else if ((this._minimum == null) &&
               (this._maximum != null)) {
      return "at most " + this._maximum.intValue();
    } else if ((this._minimum != null) &&
               (this._maximum == null)) {
      return "at least " + this._minimum.intValue();
    } else {
      return "between " + this._minimum.intValue() +
             " and " + this._maximum.intValue();
    }
  }

  private Integer _minimum = null;
  private Integer _maximum = null;
}
