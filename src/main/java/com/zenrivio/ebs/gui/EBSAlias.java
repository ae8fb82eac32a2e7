package com.zenrivio.ebs.gui;

import org.w3c.dom.Element;

/**
 * Maps an alias code to a command. In XML they are stored as the "code" and "command" attributes
 * of one element.
 */
public class EBSAlias {
	private static final String ATTR_CODE = "code";
	private static final String ATTR_COMMAND = "command"; 
	private String _alias;
	private String _command;
	
	/**
	 * Constructor
	 * @param alias		The alias code
	 * @param command	The command the alias maps to
	 */
	public EBSAlias(String alias, String command) {
		_alias = alias;
		_command = command;
	}
	
	/**
	 * CTor from an XML Element
	 * @param eAlias	The Element object to copy data from
	 * @throws EBSFormatException 
	 */
	public EBSAlias(Element eAlias) throws EBSFormatException {
		_alias = eAlias.getAttribute(ATTR_CODE);
		_command = eAlias.getAttribute(ATTR_COMMAND);
		// A missing attribute reads as an empty string.
		if ((_alias.length() == 0) || (_command.length() == 0)) {
			throw new EBSFormatException("Alias' source and target must not be empty strings");	
		}	
	}
	
	/**
	 * Writes this alias to the Element parameter
	 * @param eAlias	The element to write the alias attributes to
	 */
	public void toXML(Element eAlias) {
    	// This writes the same two attributes that the Element constructor reads, so an alias
    	// round-trips through one element.
    	eAlias.setAttribute(ATTR_CODE, _alias);
    	eAlias.setAttribute(ATTR_COMMAND, _command);
	}
	
	/**
	 * Returns the alias code
	 */
	public String getAlias() {
		return _alias;
	}
	
	/**
	 * Sets the alias code
	 */
	public void setAlias(String alias) {
		_alias = alias;
	}
	
	/**
	 * Returns the command the alias maps to
	 */
	public String getCommand() {
		return _command;
	}

	/**
	 * Sets the command the alias maps to
	 */
	public void setCommand(String command) {
		_command = command;
	}
}
