package com.zenrivio.ebs.gui;

/*

This class is a tuple of a task ID and its description.

 */

public class EBSTask
{
    /**
     * Both fields are set once in the constructor and never change afterwards.
     */
    private int _id;
    private String _desc;
    
    public EBSTask(int id, String desc)
    {
        _id = id;
        _desc = desc;
    }
    
    public int getID()
    {
        return _id;
    }
    
    public String getDesc()
    {
        return _desc;
    }
    
}
