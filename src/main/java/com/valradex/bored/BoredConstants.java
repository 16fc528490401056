/*
 * Shared command words and the newline delimiter that frame the text protocol between server and
 * clients.
 */
package com.valradex.bored;

public class BoredConstants {
	public static final String playTag = "play";
	public static final String beginTag = "begin";
	public static final String stopTag = "stop";
	public static final String amServerTag = "amServer";
	
	public static final String DELIM = "\n";
	
	public static final String fileTransferTag = "file";
}
