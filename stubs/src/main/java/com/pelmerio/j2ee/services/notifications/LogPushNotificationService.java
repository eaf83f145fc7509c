// Stand-in for a push notification server (not the real push service): it logs what it would send.
package com.pelmerio.j2ee.services.notifications;

import com.pelmerio.commons.Platform;

import java.util.Arrays;
import java.util.UUID;

/**
 * Push service bean ("pelmerio/push-notifications") that logs each notification and returns its id.
 */
public class LogPushNotificationService implements PushNotificationService {

	@Override
	public String send(PushRecipient recipient, PushNotification notification) throws PushNotificationException {
		String id = UUID.randomUUID().toString();
		Platform.log("Push notification {0} to {1} {2}: {3} (url: {4}, payload: {5})", id, recipient.getType(), Arrays.toString(recipient.getIds()), notification.getMessage(), notification.getMessageUrl(), notification.getPayload());
		return id;
	}
}
