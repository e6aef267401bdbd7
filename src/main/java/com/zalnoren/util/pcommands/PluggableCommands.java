package com.zalnoren.util.pcommands;

import java.io.PrintStream;

/**
 * A group of console commands, registered as a service with the properties "group" and
 * "description". The console calls {@link #executeCommand(String, String[], PrintStream)}.
 */
public interface PluggableCommands {

	/**
	 * Executes a command of this group.
	 * @param command the command name
	 * @param arguments the command arguments
	 * @param out the stream the output goes to
	 */
	void executeCommand(String command, String[] arguments, PrintStream out);

	/**
	 * @return the name of this group
	 */
	String getGroupName();

	/**
	 * @return the help message of this group
	 */
	String getGroupHelpMessage();

	/**
	 * @return the names, description and parameters of each command of this group
	 */
	CommandInfo[] getCommandsInfo();
}
