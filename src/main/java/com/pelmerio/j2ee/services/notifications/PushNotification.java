/*
 * Plain holder for a notification's message text, message URL and payload map, filled through
 * setters after the no-argument constructor; every field starts out null.
 */
package com.pelmerio.j2ee.services.notifications;

import java.util.Map;

/**
 * Content of a push notification: message, URL and JSON payload.
 */
public class PushNotification {

	private String message;
	private String messageUrl;
	/**
	 * setPayload stores the map as given; it does not copy it.
	 */
	private Map<String,Object> payload;

	public PushNotification() {
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessageUrl() {
		return messageUrl;
	}

	public void setMessageUrl(String messageUrl) {
		this.messageUrl = messageUrl;
	}

	/**
	 * Null until set.
	 */
	public Map<String,Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String,Object> payload) {
		this.payload = payload;
	}
}
