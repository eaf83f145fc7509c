package com.pelmerio.j2ee.services.notifications;

/**
 * Service used to send push notifications.
 */
public interface PushNotificationService {
	/**
	 * Bean type that identifies push notification service implementations.
	 */
	public static final String BEAN_TYPE = "pelmerio/push-notifications";

	/**
	 * Submit push notification for the recipient.
	 */
	public String send(PushRecipient recipient, PushNotification notification) throws PushNotificationException;
}
