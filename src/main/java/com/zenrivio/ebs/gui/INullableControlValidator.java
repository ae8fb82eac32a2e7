/*
 * Checks a control's value and throws NullableControlException to reject it.
 */
package com.zenrivio.ebs.gui;

public interface INullableControlValidator
{
    void validateData(Object data, INullableControl control)
            throws NullableControlException;
}
