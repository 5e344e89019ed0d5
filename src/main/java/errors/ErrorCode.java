/*
 * Codes that reportError prints in brackets, which tests search for.
 */
package errors;

public enum ErrorCode {
	COMPILERFAIL, DIRTYFIRMWARE, OTHER
}
