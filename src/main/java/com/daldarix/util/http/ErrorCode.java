/*
 * Defines three integer codes: SUCCESS 0, FAILED 1 and SEESION_ERROR 2.
 */
package com.daldarix.util.http;

public class ErrorCode {
	public static final int SUCCESS = 0;
	
	public static final int FAILED = 1;
	
	public static final int SEESION_ERROR = 2;
}
