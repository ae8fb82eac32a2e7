/*
 * Spinner for choosing a day between optional limits; it steps one day at a time and shows the
 * date as dd MMM yyyy.
 */
package com.zenrivio.ebs.gui;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class JDateControl extends JSpinner
{
    protected SpinnerDateModel model;

    public JDateControl(Date min, Date sel, Date max)
    {
        super();

        // A minimum equal to the selected date is moved back one day before the model is built.
        if (min != null && min.equals(sel))
        {
            Calendar cal = Calendar.getInstance();

            cal.setTime(sel);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            min = cal.getTime();
        }

        Init(sel, min, max);
    }

    private void Init(Date sel, Date min, Date max)
    {
        model = new SpinnerDateModel(sel, min, max, Calendar.DAY_OF_MONTH);
        setModel(model);

        // set the spinner editor
        JSpinner.DateEditor editor = new JSpinner.DateEditor(this, "dd MMM yyyy");

        // The text field is read-only, so the date can change only through the spinner arrows.
        editor.getTextField().setEditable(false);
        setEditor(editor);
    }

    public Date getSelectedDate()
    {
        return model.getDate();
    }
}
