package com.zenrivio.ebs.gui;

import java.text.SimpleDateFormat;

/**
 * This class is a SimpleDateFormat preset to one of a few fixed patterns.
 */
public class EBSDateFormat extends SimpleDateFormat
{
	/**
	 * SDF format for a date and time
	 */
	public static final int FORMAT_DATE_TIME    = 1;

	/**
	 * SDF format for a date and time with milliseconds
	 */
	public static final int FORMAT_DATE_TIME_MS = 2;

	/**
	 * SDF format for a date with no time
	 */
	public static final int FORMAT_DATE         = 3;

	/**
	 * SDF format for a time that is not a point in time
	 */
	public static final int FORMAT_TIME         = 4;

	/**
	 * SDF format for a time that is not a point in time, with milliseconds
	 */
	public static final int FORMAT_TIME_MS      = 5;


	/**
	 * Creates a formatter for one of the FORMAT_ styles.
	 */
	public EBSDateFormat ( int style )
	{
		// The default pattern set here is replaced by applyPattern below, so the locale's default
		// never takes effect.
		super();

		String pattern = null;

		switch ( style ) {
			case FORMAT_DATE_TIME: {
				pattern = "yyyy-MM-dd HH:mm:ss";
				break;
			}
			case FORMAT_DATE_TIME_MS: {
				pattern = "yyyy-MM-dd HH:mm:ss.SSS";
				break;
			}
			case FORMAT_DATE: {
				pattern = "yyyy-MM-dd";
				break;
			}
			case FORMAT_TIME: {
				pattern = "HH:mm:ss";
				break;
			}
			case FORMAT_TIME_MS: {
				pattern = "HH:mm:ss.SSS";
				break;
			}
			default: {
				// An unknown style fails before any pattern is applied, so no half-configured
				// formatter is returned.
				throw ( new IllegalArgumentException("Incorrect argument to EBSDateFormat: " + style) );
			}
		}

		this.applyPattern( pattern );
	}
}
