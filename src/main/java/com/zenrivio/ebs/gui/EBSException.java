package com.zenrivio.ebs.gui;

/**
 * Base class for EBS exceptions; the message combines the subclass's text with the cause's message.
 */
public abstract class EBSException extends Exception
{

	public EBSException ( Exception e ) 
	{
		super( e );
	}

	/**
	 * we do this to force all subclasses to return an error message.
	 */
	public final String getMessage() 
	{
		// getExceptionMessage text comes first on its own line, followed by the cause's message.
		// Either part is left out when it is null.
		StringBuffer sb = new StringBuffer();

		String errorText = this.getExceptionMessage();
		Throwable cause  = this.getCause();

		if ( errorText != null ) {
			sb.append( errorText + "\n" );
		}

		if ( cause != null ) {
			// A cause whose own message is null appends the text "null".
			sb.append( cause.getMessage() );
		}

		return sb.toString();
	}

	protected abstract String getExceptionMessage();
}
