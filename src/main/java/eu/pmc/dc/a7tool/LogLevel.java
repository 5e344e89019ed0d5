/*
 * Severity printed as the prefix of each AppController log line.
 */
package eu.pmc.dc.a7tool;

public enum LogLevel {
	DEBUG, INFO
}
