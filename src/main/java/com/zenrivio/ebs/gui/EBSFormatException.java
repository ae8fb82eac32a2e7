package com.zenrivio.ebs.gui;

/**
 * This class represents an error in the format of EBS calls or input.
 */
public class EBSFormatException extends EBSException
{
	//this is the text of the exception (if known)
	private String _text;

	/**
	 * Creates a format exception with the given cause
	 */
	public EBSFormatException( Exception cause, String text ) 
	{
		// The cause may be null; the base class then shows only this class's text.
		super( cause );
		_text = text;
	}
	
	/**
	 * Creates a format exception without a cause.
	 */
	public EBSFormatException( String text ) 
	{
		this( null, text );
	}

	/**
	 * Creates a format exception with a cause and no text.
	 */
	public EBSFormatException( Exception cause ) 
	{
		this( cause, null );
	}

	/**
	 * Generates a generic error message about the problem encountered.
	 */
	protected String getExceptionMessage()
	{
		// This is never null, so every message starts with this line. When no text was given, it
		// ends in "null".
		return "A format exception has occured: " + _text;
	}

}
