/*
 * An input control whose value may be null for "no value", checked by a validator.
 */
package com.zenrivio.ebs.gui;

public interface INullableControl
{
    void setNullableSelection(Object obj);

    Object getNullableSelection();

    void validateData(INullableControlValidator validator) 
            throws NullableControlException;

}
