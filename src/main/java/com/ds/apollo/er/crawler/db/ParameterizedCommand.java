/*
 * Holds a command string and its parameters. Null or empty commands are rejected, and a null list
 * becomes an empty list, so getParameters never returns null; a non-null list is stored without
 * copying.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collections;
import java.util.List;

public class ParameterizedCommand {
	
	private final String cmd;
	private final List<String> parameters;

	public ParameterizedCommand(String cmd, List<String> parameters) {
		this.cmd = Strings.requireNotNullOrEmpty(cmd, "cmd");
		this.parameters = parameters!=null ? parameters : Collections.emptyList();
	}

	public String getCmd() {
		return cmd;
	}

	public List<String> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return "ParameterizedCommand [cmd=" + cmd + ", parameters=" + parameters + "]";
	}
	
	
	

}
