/*
 * Builds Swing form layouts from arrays of LabelledField descriptors, each a caption plus a
 * control, a caller-built label, or a GroupBox of sub-fields. The public add lays the fields out
 * in NORMAL style as one vertical column of rows. Each GroupBox becomes a nested JForm laid out in
 * NESTED style, and all groups in one call share the same label and control widths. The UI is
 * built lazily: the first componentShown event calls the overridable CreateUI hook, and a failure
 * resets the flag so the next show tries again. Row gap, column gap, insets and label colour are
 * read while add runs, so set them before calling it.
 */
package com.zenrivio.ebs.gui;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

///////////////////////////////////////////////////////////////////////////////

public class JForm extends javax.swing.JPanel 
{
    /**
     * Returned by getInsets, so BoxLayout keeps this margin around the children in every style;
     * setInsets(Insets) stores the caller's own object rather than a copy of it.
     */
    protected java.awt.Insets m_Inset = new java.awt.Insets(10, 10, 10, 10);
    /**
     * Row gap is the height of the vertical struts between rows, and column gap is the width of
     * the strut between a label and its control; add reads both while it builds, so later changes
     * only affect later calls.
     */
    protected int     m_RowGap = 12, m_ColumnGap = 10;

    public final static java.awt.Color DEFAULT_LABEL_COLOUR = new java.awt.Color(92, 92, 155);
    /**
     * Per-form colour used for captions and titled-border titles in NORMAL, GROUPBOX and NESTED
     * styles; LABEL and BOXED leave labels in the default colour.
     */
    protected java.awt.Color m_LabelTextColour = DEFAULT_LABEL_COLOUR;

    /**
     * Lazy-build flag for the componentShown handler; it is set before CreateUI runs and cleared
     * again when CreateUI throws GUIException.
     */
    boolean           m_bHasUI = false;
    
    /**
     * Packs components left to right into one horizontal BoxLayout panel. Text fields keep their
     * maximum width but have their height capped at the preferred height, so they stretch only
     * sideways; every other JComponent is pinned to its preferred size. Plain AWT components such
     * as struts are added unchanged, and an empty array yields an empty panel.
     */
    static JPanel ControlArray(java.awt.Component[] aControls)
    {
        JPanel oResult = new JPanel();
        oResult.setLayout(new BoxLayout(oResult, BoxLayout.X_AXIS));
        
        for (int i = 0; i < aControls.length; i++)
        {
            oResult.add(aControls[i]);
            if (aControls[i] instanceof JComponent)
            {
                JComponent oCont = (JComponent)aControls[i];
                if (oCont instanceof JTextField)
                {
                    oCont.setMaximumSize(new java.awt.Dimension(
                        oCont.getMaximumSize().width, oCont.getPreferredSize().height));
                }
                else
                {
                    oCont.setMaximumSize(oCont.getPreferredSize());
                    oCont.setMinimumSize(oCont.getPreferredSize());
                }
            }
        }        
        
        return (oResult);
    }
    
    /**
     * A 1x1 GridLayout makes the wrapped component fill whatever size the wrapper gets, whatever
     * its own maximum size is.
     */
    static JPanel Strech(JComponent oCont)
    {
        JPanel oResult;
        
        oResult = new JPanel(new java.awt.GridLayout(1, 1));
        oResult.add(oCont);
        return (oResult);
    }

    static java.awt.Component HorizontalSpace(int nWidth)
    {
        return (javax.swing.Box.createHorizontalStrut(nWidth));
    }

    static java.awt.Component Glue()
    {
        return (javax.swing.Box.createHorizontalGlue());
    }

    /**
     * Returns a caption-less field whose control is a JPanel holding a zero-width rigid area, so
     * NORMAL style adds the panel itself as a blank row nHeight tall.
     */
    static LabelledField VerticalSpace(int nHeight)
    {
        java.awt.Component oStrut = javax.swing.Box.createRigidArea(new java.awt.Dimension(0, nHeight));
        return (new LabelledField(null, ControlArray(new java.awt.Component[] { oStrut })));
    }
    
    /**
     * Static, so it uses DEFAULT_LABEL_COLOUR rather than any form's m_LabelTextColour.
     */
    static JLabel ColouredLabel(String cText)
    {
        JLabel oLabel;
        
        oLabel = new JLabel(cText);
        oLabel.setForeground(DEFAULT_LABEL_COLOUR);
        return (oLabel);
    }

    /**
     * Only the caption text is stored; the JLabel itself is created later by add.
     */
    static LabelledField FormField(String cCaption, JComponent cControl)
    {
        return (new LabelledField(cCaption, cControl));
    }
    
    /**
     * The caller supplies a ready-made label with a null caption. NESTED style keeps this label,
     * sizes it to the group's label width and places it before the control; NORMAL style counts
     * its preferred width toward the caption column width.
     */
    static LabelledField ControlField(JComponent oLabel, JComponent oControl)
    {
        LabelledField oResult;
                
        oResult = new LabelledField(null, oControl);
        oResult.label = oLabel;
        return (oResult);
    }
    
    /**
     * The RLabelledField type is what makes NORMAL style right-align this caption within the
     * caption column.
     */
    static LabelledField RFormField(String cCaption, JComponent cControl)
    {
        return (new RLabelledField(cCaption, cControl));
    }

    /**
     * The controls are bundled by ControlArray into one panel that becomes the field's control;
     * because the caption is non-null, NORMAL style builds a labelled row around that panel
     * instead of using the panel as the row.
     */
    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2 })));
    }

    /**
     * Right-aligned caption variant of the two-control overload; the controls are bundled the same
     * way.
     */
    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2 })));
    }

    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3 })));
    }

    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4 })));
    }

    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5 })));
    }

    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6 })));
    }

    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6, java.awt.Component cControl7)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6, cControl7 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6, java.awt.Component cControl7)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6, cControl7 })));
    }

    /**
     * Eight controls is the largest overload; for more, build the panel with ControlArray and pass
     * it to FormField(String, JComponent).
     */
    static LabelledField FormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6, java.awt.Component cControl7, java.awt.Component cControl8)
    {
        return (new LabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6, cControl7, cControl8 })));
    }

    static LabelledField RFormField(String cCaption, java.awt.Component cControl1, java.awt.Component cControl2, java.awt.Component cControl3, java.awt.Component cControl4, java.awt.Component cControl5, java.awt.Component cControl6, java.awt.Component cControl7, java.awt.Component cControl8)
    {
        return (new RLabelledField(cCaption, ControlArray(new java.awt.Component[] { cControl1, cControl2, cControl3, cControl4, cControl5, cControl6, cControl7, cControl8 })));
    }
                                
    /**
     * Passing true to JPanel requests double buffering. The listener defers all child creation
     * until the first time the form is shown.
     */
    public JForm()
    {
        super(true);
        
        addComponentListener(new java.awt.event.ComponentAdapter()
            {
                public void componentShown(java.awt.event.ComponentEvent ev) 
                {
                    if (!m_bHasUI)
                    {
                        // Uses the parent container's cursor, so the form must already be inside a
                        // container when it is first shown. The old cursor is saved so it can be
                        // put back after the build.
                        Container oParent = getParent();
                        java.awt.Cursor oCrs = oParent.getCursor();
                        oParent.setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
                        
                        try
                        {
                            // Set before building so a repeated show event during CreateUI does
                            // not start a second build.
                            m_bHasUI = true;
                            CreateUI();
                            // For a JPanel this reinstalls the look-and-feel delegate, and that
                            // step revalidates and repaints, so the newly added children get laid
                            // out.
                            updateUI();
                        }
                        catch (GUIException ex)
                        {
                            JOptionPane.showMessageDialog(getParent(), "An error occured while trying to switch to the requested view:\n\n" + ex.getMessage(), "Error switching view",
                                    JOptionPane.ERROR_MESSAGE);
                            // Clearing the flag lets the next show event run CreateUI again.
                            m_bHasUI = false;
                        }

                        // Reached after success and after a GUIException alike, because the catch
                        // block does not rethrow.
                        oParent.setCursor(oCrs);
                    }
                }
            });
    }

    /**
     * Empty here. A subclass overrides it to fill the form, for example by calling
     * add(LabelledField[]), and can throw GUIException to abort the view switch with an error
     * dialog.
     */
    protected void CreateUI() throws GUIException
    {
    }
    
    protected boolean HasUI()
    {
        return (m_bHasUI);
    }
    
    /**
     * Overrides the border-derived insets, so every layout in this form uses m_Inset as its
     * margin.
     */
    public java.awt.Insets getInsets()
    {
        return (m_Inset);
    }

    /**
     * Public entry point: NORMAL style with zero starting widths, so the shared group label and
     * control widths come purely from measuring the sub-fields.
     */
    public void add(LabelledField[] aFields)
    {
        add(aFields, Style.NORMAL, 0, 0);
    }

    /**
     * Each branch sets this form's layout and appends rows to it; nLabelWidth and nControlWidth
     * are used as fixed widths by NESTED and as starting minimums by NORMAL's group measurement.
     */
    private void add(LabelledField[] aFields, int nStyle, int nLabelWidth, int nControlWidth)
    {
        int         i;

        switch (nStyle)
        {
            case Style.LABEL :
            {
                JComponent  oLabelPanel;
                JComponent  oControlPanel;

                // Size the labels to match their controls:
                for (i = 0; i < aFields.length; i++)
                {
                    // Create the label:
                    aFields[i].label = new JLabel(aFields[i].caption);
                    // Each label takes its control's preferred height, so the label column and the
                    // control column, both separated by the same m_RowGap struts, stay aligned row
                    // by row.
                    aFields[i].label.setPreferredSize(new java.awt.Dimension(aFields[i].label.getPreferredSize().width,
                                                                    aFields[i].control.getPreferredSize().height));
                    aFields[i].label.setMinimumSize(new java.awt.Dimension(aFields[i].label.getMinimumSize().width,
                                                                aFields[i].control.getPreferredSize().height));
                    aFields[i].label.setMaximumSize(aFields[i].label.getPreferredSize());
                    // Capping the control at its preferred size stops BoxLayout from stretching
                    // it.
                    aFields[i].control.setMaximumSize(aFields[i].control.getPreferredSize());
                }

                oLabelPanel = Box.createVerticalBox();
                oControlPanel = Box.createVerticalBox();

                for (i = 0; i < aFields.length; i++)
                {
                    oLabelPanel.add(aFields[i].label);
                    oLabelPanel.add(Box.createVerticalStrut(m_RowGap));

                    // Trailing glue keeps each control left-aligned in the control column.
                    Container oCont = Box.createHorizontalBox();
                    oCont.add(aFields[i].control);
                    oCont.add(Box.createHorizontalGlue());

                    oControlPanel.add(oCont);
                    oControlPanel.add(Box.createVerticalStrut(m_RowGap));
                }

                oLabelPanel.add(Box.createVerticalGlue());
                oControlPanel.add(Box.createVerticalGlue());

                setLayout(new javax.swing.BoxLayout(this, BoxLayout.X_AXIS));
                // Pinning the label column's maximum width to its preferred width sends all spare
                // horizontal space to the control column.
                oLabelPanel.setMaximumSize(new java.awt.Dimension(oLabelPanel.getPreferredSize().width, oLabelPanel.getMaximumSize().height));
                add(oLabelPanel);
                add(Box.createHorizontalStrut(m_ColumnGap));
                add(oControlPanel);
            }
            break;

            case Style.GROUPBOX :
            {
                for (i = 0; i < aFields.length; i++)
                {
                    // In this style the label slot holds a bordered panel that contains the
                    // control, with the caption drawn as the border title.
                    aFields[i].label = new JPanel();

                    TitledBorder oBorder = new javax.swing.border.TitledBorder(
                                        new javax.swing.border.EtchedBorder(), 
                                        aFields[i].caption)
                    {
                        public Insets getBorderInsets(java.awt.Component c, Insets insets)
                        {
                            super.getBorderInsets(c, insets);
                            // Trims 6 px from the titled border's top inset to tighten the space
                            // under the title; for example, a reported top inset of 20 becomes 14.
                            insets.top -= 6;
                            return (insets);
                        }
                    };
                    oBorder.setTitleColor(m_LabelTextColour);

                    aFields[i].label.setBorder(oBorder);

                    aFields[i].label.setLayout(new BoxLayout(aFields[i].label, BoxLayout.X_AXIS));
                    aFields[i].control.setMaximumSize(aFields[i].control.getPreferredSize());

                    aFields[i].label.add(Box.createHorizontalStrut(5));
                    aFields[i].label.add(aFields[i].control);
                    aFields[i].label.add(Box.createHorizontalGlue());
                    aFields[i].label.add(Box.createHorizontalStrut(5));
                    // Adds 8 px to the preferred height, and the minimum and maximum heights below
                    // are then pinned to that padded value; a box preferring 40 px becomes fixed
                    // at 48 px tall while its width can still stretch.
                    aFields[i].label.setPreferredSize(new java.awt.Dimension(aFields[i].label.getPreferredSize().width,
                                                      aFields[i].label.getPreferredSize().height + 8));
                    aFields[i].label.setMinimumSize(new java.awt.Dimension(aFields[i].label.getMinimumSize().width,
                                                      aFields[i].label.getPreferredSize().height));
                    aFields[i].label.setMaximumSize(new java.awt.Dimension(aFields[i].label.getMaximumSize().width,
                                                      aFields[i].label.getPreferredSize().height));
                }

                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

                for (i = 0; i < aFields.length; i++)
                {
                    add(aFields[i].label);
                    add(Box.createVerticalStrut(m_RowGap));
                }

                add(Box.createVerticalGlue());
            }
            break;

            case Style.NORMAL :
            {
                JPanel[]    aRows;
                // Running maxima from the first pass; combo and spinner widths are tracked
                // separately so each kind can be normalised on its own.
                int         nMaxCaptionWidth = 0, nMaxComboWidth = 0, nMaxSpinnerWidth = 0;
                
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                
                aRows = new JPanel[aFields.length];
                
                // Find size of labels:
                int             nTempMax, nGroupMaxLabelWidth = nLabelWidth, nGroupMaxControlWidth = nControlWidth;
                // Scratch label used only to measure group sub-field captions without creating
                // their real labels, which NESTED style makes later.
                JLabel          oTempLabel = new JLabel();
                GroupBox        oGrp;
                LabelledField[] aSubFields;
                
                for (i = 0; i < aFields.length; i++)
                {
                    // A group becomes a nested JForm that takes this form's row gap, the group's
                    // insets and a raised etched titled border; its rows are filled in during the
                    // second pass.
                    if (aFields[i] instanceof GroupBox)
                    {   
                        int         nSubField;
                        JForm       oForm = new JForm();
                        
                        aRows[i] = oForm;
                        oForm.setRowGap(m_RowGap);
                        
                        oGrp = (GroupBox)aFields[i];
                        oForm.setInsets(oGrp.insets);
                        
                        TitledBorder oBorder = new javax.swing.border.TitledBorder(
                                        new javax.swing.border.EtchedBorder(javax.swing.border.EtchedBorder.RAISED), 
                                        aFields[i].caption);
                        oBorder.setTitleColor(m_LabelTextColour);
                        aRows[i].setBorder(oBorder);
                        
                        aSubFields = oGrp.subfields;
                        
                        // The label and combo/spinner maxima accumulate over the sub-fields of
                        // every group in this call, starting from the passed widths, so all groups
                        // share one label width and one control width and their columns line up.
                        for (nSubField = 0; nSubField < aSubFields.length; nSubField++)
                        {
                            // Get the width needed for the labels:
                            if (aSubFields[nSubField].caption != null)
                            {
                                oTempLabel.setText(aSubFields[nSubField].caption);
                                nTempMax = oTempLabel.getPreferredSize().width;
                                nGroupMaxLabelWidth = Math.max(nTempMax, nGroupMaxLabelWidth);
                            }
                            else 
                            if (aSubFields[nSubField].label != null)
                            {                                
                                nTempMax = aSubFields[nSubField].label.getPreferredSize().width;
                                nGroupMaxLabelWidth = Math.max(nTempMax, nGroupMaxLabelWidth);
                            }
                            
                            // Get the width needed for some of the controls:
                            if (aSubFields[nSubField].control instanceof JComboBox
                                || aSubFields[nSubField].control instanceof JSpinner)
                            {
                                nTempMax = aSubFields[nSubField].control.getPreferredSize().width;
                                nGroupMaxControlWidth = Math.max(nTempMax, nGroupMaxControlWidth);
                            }
                        }
                    }
                    else 
                    if (aFields[i].caption == null && aFields[i].control instanceof JPanel)
                    {
                        // A caption-less JPanel control, such as one from VerticalSpace or
                        // ControlArray, is used as the row itself, with no caption column.
                        aRows[i] = (JPanel)aFields[i].control;
                    }
                    else
                    {
                        aRows[i] = new JPanel();
                        aRows[i].setLayout(new BoxLayout(aRows[i], BoxLayout.X_AXIS));
                    
                        if (aFields[i].caption != null)
                        {
                            // A fresh label is created for every captioned field, replacing any
                            // label already set on it.
                            aFields[i].label = new JLabel(aFields[i].caption);
                            aFields[i].label.setForeground(m_LabelTextColour);

                            // RLabelledField captions are right-aligned inside the common caption
                            // width set in the second pass.
                            if (aFields[i] instanceof RLabelledField)
                            {
                                ((JLabel)aFields[i].label).setHorizontalAlignment(SwingConstants.RIGHT);
                            }
                            
                            // The caption column width is the widest caption; for example,
                            // captions 60 and 85 px wide give 85 px.
                            nTempMax = aFields[i].label.getPreferredSize().width;
                            nMaxCaptionWidth = Math.max(nTempMax, nMaxCaptionWidth);
                        } 
                        else 
                        if (aFields[i].label != null)
                        {                            
                            nTempMax = aFields[i].label.getPreferredSize().width;
                            nMaxCaptionWidth = Math.max(nTempMax, nMaxCaptionWidth);
                        }

                        if (aFields[i].control != null)
                        {
                            if (aFields[i].control instanceof JComboBox)
                            {   
                                // Only combo boxes and spinners are measured; other control types
                                // keep their own widths.
                                nTempMax = aFields[i].control.getPreferredSize().width;
                                nMaxComboWidth = Math.max(nTempMax, nMaxComboWidth);
                            }   
                            else
                            if (aFields[i].control instanceof JSpinner)
                            {   
                                nTempMax = aFields[i].control.getPreferredSize().width;
                                nMaxSpinnerWidth = Math.max(nTempMax, nMaxSpinnerWidth);
                            }   
                        }   
                    }
                }   
                
                
                // If the combobox and spinner widths are sufficiently close, make them both the larger of the two;
                if (Math.abs(nMaxComboWidth - nMaxSpinnerWidth) < 15)
                    nMaxComboWidth = nMaxSpinnerWidth = Math.max(nMaxSpinnerWidth, nMaxComboWidth);
                
                // Add the rows together:
                add(Box.createVerticalStrut(2));
                
                // Second pass. By now, combo and spinner widths that differed by under 15 px have
                // been merged to the larger value: 118 and 106 both become 118, while 150 and 60
                // stay as they are.
                for (i = 0; i < aFields.length; i++)
                {
                    if (aFields[i] instanceof GroupBox)
                    {
                        ((JForm)aRows[i]).add(((GroupBox)aFields[i]).subfields, Style.NESTED, nGroupMaxLabelWidth, nGroupMaxControlWidth);
                    }
                    else
                    if (aFields[i].control != aRows[i])
                    {
                        if (aFields[i].caption != null)
                        {                            
                            if (aFields[i].control != null)
                            {
                                // Captioned rows with a control get a label exactly
                                // nMaxCaptionWidth wide and as tall as the taller of label and
                                // control, so every control starts at the same x position; a
                                // caption-only row keeps its label's natural size.
                                aFields[i].label.setPreferredSize(new java.awt.Dimension(nMaxCaptionWidth, 
                                                                                    Math.max(aFields[i].label.getPreferredSize().height, 
                                                                                             aFields[i].control.getPreferredSize().height)));
                            }

                            // Fixing minimum and maximum at the preferred size stops BoxLayout
                            // from resizing the label.
                            aFields[i].label.setMinimumSize(aFields[i].label.getPreferredSize());
                            aFields[i].label.setMaximumSize(aFields[i].label.getPreferredSize());

                            // The leading strut is 4 px before a label that is followed by a
                            // control, and 2 px for a caption-only row.
                            if (aFields[i].control != null)
                                aRows[i].add(Box.createHorizontalStrut(4));
                            else
                                aRows[i].add(Box.createHorizontalStrut(2));
                            aRows[i].add(aFields[i].label);

                            aRows[i].add(Box.createHorizontalStrut(m_ColumnGap));
                        }
                        
                        if (aFields[i].control != null)
                        {
                            // Combo boxes and spinners take the normalised widths from the first
                            // pass; their heights stay as they are.
                            if (aFields[i].control instanceof JComboBox)
                                aFields[i].control.setPreferredSize(
                                new java.awt.Dimension(nMaxComboWidth, aFields[i].control.getPreferredSize().height));
                            else
                            if (aFields[i].control instanceof JSpinner)
                                aFields[i].control.setPreferredSize(
                                new java.awt.Dimension(nMaxSpinnerWidth, aFields[i].control.getPreferredSize().height));
                            
                            // Every control except labels and text fields is capped at its
                            // preferred size, so only those two kinds stretch as the row widens.
                            if (!(aFields[i].control instanceof JLabel) && !(aFields[i].control instanceof JTextField))
                                aFields[i].control.setMaximumSize(aFields[i].control.getPreferredSize());

                            aRows[i].add(aFields[i].control);
                        }

                        // Glue takes up the spare width, keeping the row's content left-aligned.
                        aRows[i].add(Box.createHorizontalGlue());
                        aRows[i].add(Box.createHorizontalStrut(2));
                        // The row's height is pinned to its preferred height while its maximum
                        // width stays open, so rows stretch only sideways in the vertical column.
                        aRows[i].setMinimumSize(new java.awt.Dimension(aRows[i].getMinimumSize().width,aRows[i].getPreferredSize().height));
                        aRows[i].setMaximumSize(new java.awt.Dimension(aRows[i].getMaximumSize().width,aRows[i].getPreferredSize().height));
                    }
                    else
                    {
                        // Widen the panel to at least the previous control's width:
                        if (i > 0) // Don't do this to the first row
                        {
                            // Compares preferred widths with the previous field's control, which
                            // this loop may already have resized; a previous width of 200 and a
                            // panel width of 150 make the panel 200 wide. The previous field must
                            // have a control for this to happen.
                            if (aFields[i-1].control != null)
                            {
                                java.awt.Dimension oDim = aFields[i].control.getPreferredSize();
                                java.awt.Dimension oDimPrev = aFields[i-1].control.getPreferredSize();
                                if (oDimPrev.width > oDim.width)
                                {   
                                    aFields[i].control.setPreferredSize(new java.awt.Dimension(oDimPrev.width, aFields[i].control.getPreferredSize().height));
                                }
                            }
                        }
                    }
                    
                    add(aRows[i]);
                    
                    // Gaps go only between rows, with none after the last one, and a row gap of 0
                    // adds no struts at all.
                    if ((i != aFields.length - 1) && (m_RowGap != 0))
                        add(Box.createVerticalStrut(m_RowGap));
                }   
                
                // Trailing glue pushes all rows to the top when the form is taller than its
                // content.
                add(Box.createVerticalGlue());
            }
            break;

            case Style.BOXED :
            {
                JPanel[]    aRows;
                int         nMaxCaptionWidth = 0;
                
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                
                aRows = new JPanel[aFields.length];
                
                // Find size of labels:
                for (i = 0; i < aFields.length; i++)
                {
                    aRows[i] = new JPanel();
                    aRows[i].setLayout(new BoxLayout(aRows[i], BoxLayout.X_AXIS));
                    
                    // Labels here are plain JLabels in the default colour; every field in this
                    // style needs a non-null control, because the control's preferred height is
                    // read below.
                    aFields[i].label = new JLabel(aFields[i].caption);
                    nMaxCaptionWidth = Math.max(aFields[i].label.getPreferredSize().width, nMaxCaptionWidth);
                }   
                
                for (i = 0; i < aFields.length; i++)
                {
                    // Every label becomes the widest caption's width and its own control's height.
                    aFields[i].label.setPreferredSize(new java.awt.Dimension(
                            nMaxCaptionWidth, aFields[i].control.getPreferredSize().height));
                    aFields[i].label.setMinimumSize(new java.awt.Dimension(
                            nMaxCaptionWidth, aFields[i].control.getPreferredSize().height));
                    aFields[i].label.setMaximumSize(aFields[i].label.getPreferredSize());

                    aFields[i].control.setMaximumSize(aFields[i].control.getPreferredSize());

                    aRows[i].add(aFields[i].label);
                    aRows[i].add(Box.createHorizontalStrut(m_ColumnGap));
                    aRows[i].add(aFields[i].control);
                    aRows[i].add(Box.createHorizontalGlue());

                    aRows[i].setMinimumSize(new java.awt.Dimension(aRows[i].getMinimumSize().width,aRows[i].getPreferredSize().height));
                    aRows[i].setMaximumSize(new java.awt.Dimension(aRows[i].getMaximumSize().width,aRows[i].getPreferredSize().height));

                    add(aRows[i]);
                    // Unlike NORMAL style, a gap strut follows every row, including the last.
                    add(Box.createVerticalStrut(m_RowGap));
                }   
                
                add(Box.createVerticalGlue());
            }
            break;
            
            case Style.NESTED:
            {
                JPanel[]    aRows;
                
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
                // A 6 px strut separates the first row from the group's titled border.
                add(Box.createVerticalStrut(6));
                
                aRows = new JPanel[aFields.length];
                
                // Create the labels and panels:
                for (i = 0; i < aFields.length; i++)
                {
                    aRows[i] = new JPanel();
                    aRows[i].setLayout(new BoxLayout(aRows[i], BoxLayout.X_AXIS));
                    
                    // Only captioned fields get a new label; a label supplied through ControlField
                    // is kept.
                    if (aFields[i].caption != null)
                    {
                        aFields[i].label = new JLabel(aFields[i].caption);
                        aFields[i].label.setForeground(m_LabelTextColour);
                    }
                }   
                
                // Put the controls in:
                for (i = 0; i < aFields.length; i++)
                {
                    if (aFields[i].label != null)
                    {
                        // The label width comes from the parent's shared group width rather than
                        // from this group alone, so labels line up across all group boxes in one
                        // form; a control must be present for its height.
                        aFields[i].label.setPreferredSize(new java.awt.Dimension(
                                nLabelWidth, aFields[i].control.getPreferredSize().height));
                        aFields[i].label.setMinimumSize(aFields[i].label.getPreferredSize());
                        aFields[i].label.setMaximumSize(aFields[i].label.getPreferredSize());

                        aRows[i].add(aFields[i].label);
                        aRows[i].add(Box.createHorizontalStrut(m_ColumnGap));
                    }
                    
                    if (aFields[i].control instanceof JComboBox
                        || aFields[i].control instanceof JSpinner)
                    {
                        // Combo boxes and spinners all take the shared control width measured
                        // across every group.
                        aFields[i].control.setPreferredSize(
                                new java.awt.Dimension(nControlWidth, aFields[i].control.getPreferredSize().height));
                    }
                    else
                    if (aFields[i].control instanceof JPanel)
                    {
                        // Widen the panel to at least the previous control's width:
                        if (i > 0) // Don't do this to the first row
                        {
                            // Panels are widened to at least the previous control's preferred
                            // width, as in NORMAL style.
                            if (aFields[i-1].control != null)
                            {
                                java.awt.Dimension oDim = aFields[i].control.getPreferredSize();
                                java.awt.Dimension oDimPrev = aFields[i-1].control.getPreferredSize();
                                if (oDimPrev.width > oDim.width)
                                {   
                                    aFields[i].control.setPreferredSize(new java.awt.Dimension(oDimPrev.width, aFields[i].control.getPreferredSize().height));
                                }
                            }
                        }
                    }
                    
                    // As in NORMAL style, only labels and text fields remain free to grow past
                    // their preferred size.
                    if (!(aFields[i].control instanceof JLabel) && !(aFields[i].control instanceof JTextField))
                    {
                        aFields[i].control.setMaximumSize(aFields[i].control.getPreferredSize());
                    }
                    
                    aRows[i].add(aFields[i].control);
                    aRows[i].add(Box.createHorizontalGlue());
                    
                    aRows[i].setMinimumSize(new java.awt.Dimension(aRows[i].getMinimumSize().width,aRows[i].getPreferredSize().height));
                    aRows[i].setMaximumSize(new java.awt.Dimension(aRows[i].getMaximumSize().width,aRows[i].getPreferredSize().height));
                    
                    add(aRows[i]);
                    
                    if (i != aFields.length - 1)
                        add(Box.createVerticalStrut(m_RowGap));
                }
                
                add(Box.createVerticalGlue());
                
                // Pinning the group's maximum height and its minimum size to its preferred size
                // keeps the group box at its content height inside the parent's vertical column.
                setMaximumSize(new java.awt.Dimension(getMaximumSize().width,getPreferredSize().height));
                setMinimumSize(getPreferredSize());
            }
            break;
        }
    }
    
    // Getters:
    public java.awt.Color getLabelColour()
    {
        return (m_LabelTextColour);
    }

    public int getColumnGap()
    {
        return (m_ColumnGap);
    }

    public int getRowGap()
    {
        return (m_RowGap);
    }
    
    // Setters:
    public void setColumnGap(int nGap)
    {
        m_ColumnGap = nGap;
    }

    public void setInsets(int nTop, int nLeft, int nBottom, int nRight)
    {
        m_Inset = new java.awt.Insets(nTop, nLeft, nBottom, nRight);
    }

    public void setInsets(java.awt.Insets oInsets)
    {
        m_Inset = oInsets;
    }

    public void setRowGap(int nGap)
    {
        m_RowGap = nGap;
    }
    
    ///////////////////////////////////////////////////////////////////////////

    public final static class Style
    {
        /**
         * Selectors for the layout branches in the private add; the public add passes NORMAL, and
         * NORMAL passes NESTED for group boxes.
         */
        final static int LABEL = 0;
        final static int GROUPBOX = 1;
        final static int NORMAL = 2;
        final static int BOXED = 3;
        final static int NESTED = 4;
    }

    ///////////////////////////////////////////////////////////////////////////
    
    public static class LabelledField
    {
        /**
         * Caption text; when it is null, add creates no label of its own, and NORMAL style may use
         * a JPanel control as the whole row.
         */
        String                      caption = null;
        /**
         * Filled in by add for captioned fields, or set directly by ControlField.
         */
        JComponent                  label = null;
        JComponent                  control;
        
        LabelledField(String cCap, JComponent oControl)
        {
            caption = cCap;
            control = oControl;
        }

        /**
         * The control must be a JComponent, since it is cast to one and stored like any other
         * control.
         */
        LabelledField(String cCap, INullableControl oControl)
        {
            this(cCap, (JComponent)oControl);
        }
        
        /**
         * The control must implement INullableControl. On failure the message is rebuilt as "Error
         * in field:", the caption and the original message on separate lines, and the failing
         * field from the original exception is kept.
         */
        public void validateData(INullableControlValidator oVal) throws NullableControlException
        {
            try
            {
                ((INullableControl)control).validateData(oVal);
            }
            catch (NullableControlException ex)
            {
                String cError = "Error in field:\n" + caption + "\n" + ex.getExceptionMessage();
                throw (new NullableControlException(cError, ex.getField()));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////

    public static class RLabelledField extends LabelledField
    {
        /**
         * Adds no state; NORMAL style checks for this type to right-align the caption.
         */
        RLabelledField(String cCap, JComponent oControl)
        {
            super(cCap, oControl);
        }
    }

    
    ///////////////////////////////////////////////////////////////////////////

    public static class GroupBox extends LabelledField
    {
        LabelledField[] subfields;
        java.awt.Insets insets;
        
        /**
         * A group has no control of its own; its sub-fields become rows of a nested form, and the
         * default insets of 15 px on each side become that form's insets.
         */
        public GroupBox(String cCaption, LabelledField[] aItems)
        {
            super(cCaption, (JComponent)null);
            subfields = aItems;
            insets = new java.awt.Insets(15,15,15,15);
        }
        
        /**
         * Same as the other constructor, but with explicit insets for the nested form.
         */
        public GroupBox(String cCaption, int nTopInset, int nLeftInset, int nBottomInset, int nRightInset, LabelledField[] aItems)
        {
            super(cCaption, (JComponent)null);
            subfields = aItems;
            insets = new java.awt.Insets(nTopInset, nLeftInset, nBottomInset, nRightInset);
        }
    }
}

///////////////////////////////////////////////////////////////////////////////
