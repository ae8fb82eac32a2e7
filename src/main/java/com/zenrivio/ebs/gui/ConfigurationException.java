package com.zenrivio.ebs.gui;

/**
 * Configuration error wrapping an underlying exception.
 */
public class ConfigurationException extends GUIException
{
	public ConfigurationException(Exception internalException)
	{
		super(internalException);
	}

	protected String getExceptionMessage()
	{
		// Adds no message of its own to the wrapped exception.
		return null;
	}
}
