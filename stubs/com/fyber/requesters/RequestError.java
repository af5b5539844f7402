/*
 * Stand-in for the Fyber SDK's request error (com.fyber.requesters.RequestError), which can't be
 * had here. a() is its description, as the caller names it.
 */
package com.fyber.requesters;

public class RequestError {
	private final String description;

	public RequestError(String description) {
		this.description = description;
	}

	public String a() {
		return description;
	}
}
