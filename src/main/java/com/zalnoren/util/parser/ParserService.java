package com.zalnoren.util.parser;

import java.io.OutputStream;

/**
 * Represents an interface to a command line parser.
 * The caller should provide the input stream from which the command data 
 * is fetched and keep consuming the data from.
 * The consumption is done by a prompt group switched lastly
 */
public interface ParserService{

	/**
	 * Sets the stream that command output is written to.
	 */
	void setOutputStream(OutputStream os);
	
	/**
	 * Gives command to the parser for processing
	 * @param command
	 */
	void parseCommand(String command);

	/**
	 * Creates a new instance of the parser
	 * @return a new instance of this service
	 */
	ParserService getInstance();
	
	/**
	 * Stop parsing
	 */
	void release();
	
	/**
	 * Gets the name of the group selected at the moment for processing commands
	 * @return current prompt
	 */
	String getCurrectGroupName();
	
	/**
	 * Turns prompt output on or off.
	 */
	void setPromptEnabled(boolean enabled);
}
