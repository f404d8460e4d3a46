/*
 * Stand-in for the ad SDK's request status: there is no ad network here.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {
	private final String message;

	public InMobiAdRequestStatus(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
