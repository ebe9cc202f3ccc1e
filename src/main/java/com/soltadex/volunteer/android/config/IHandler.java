/*
 * Integer result codes from zero to three, shared as interface constants.
 */
package com.soltadex.volunteer.android.config;

public interface IHandler {
	
	int SUCCESS = 0;
	
	int FAIL = 1;

	int AUTH_FAIL = 2;
	
	int EXECRPTION = 3;
	
}
