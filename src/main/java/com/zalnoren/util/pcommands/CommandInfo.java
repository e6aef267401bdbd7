package com.zalnoren.util.pcommands;

/**
 * Holds a command's names, description and parameter format. The arrays are stored and returned by
 * reference, not copied.
 */
public class CommandInfo {
    /** command(s) name(s) & description */
    private final String[] names;
    private final String   description;
    /** command format */
    private final String[] params;

    public CommandInfo( String[] names, String description, String[] params) {
        this.names = names;
        this.description = description;
        this.params = params;
    }// end CommandInfo.new

    public String[] getNames() {
        return this.names;
    }// end getNames

    public String getDescription() {
        return this.description;
    }// end getDescription

    public String[] getParams() {
        return this.params;
    }// end getParams

}// end CommandInfo
