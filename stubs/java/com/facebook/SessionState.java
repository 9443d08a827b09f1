/*
 * Stand-in for the Facebook SDK's SessionState (the Facebook SDK can't be had here): the states
 * that the stand-in Session goes through.
 */
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED.
	 */
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
