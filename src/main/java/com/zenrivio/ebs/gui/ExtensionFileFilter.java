package com.zenrivio.ebs.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

//
// File chooser filter accepting directories and the
// files whose name ends with the extension (with its dot)
//
public class ExtensionFileFilter extends FileFilter
{
    private String _extension;
    private String _description;

    public ExtensionFileFilter(String extension, String description)
    {
        _extension = extension;
        _description = description;
    }

    public boolean accept(File f)
    {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(_extension.toLowerCase());
    }

    public String getDescription()
    {
        return _description;
    }

    public String getExtension()
    {
        return _extension;
    }
}
