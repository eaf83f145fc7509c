package com.pelmerio.j2ee.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationException;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;
import com.pelmerio.platform.events.EventAction;

import java.util.Map;

/**
 * Send a notification to a push service.
 */
public class PushNotificationAction extends EventAction {

	private PushRecipient recipient;
	private PushNotification notification;
	
	/**
	 * Constructor.
	 */
	public PushNotificationAction() {
		recipient = new PushRecipient();
		notification = new PushNotification();
	}
	/**
	 * @return the recipient
	 */
	public PushRecipient getRecipient() {
		return recipient;
	}
	
	/**
	 * @return the notification
	 */
	public PushNotification getNotification() {
		return notification;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type the type name
	 */
	public PushNotificationAction type(String type) {
		// The name must match a PushRecipient.TYPE constant exactly. valueOf throws
		// IllegalArgumentException otherwise, and NullPointerException for null.
		this.recipient.setType(PushRecipient.TYPE.valueOf(type));
		return this;
	}
	/**
	 * Sets the type.
	 * 
	 * @param type the type
	 */
	public PushNotificationAction type(PushRecipient.TYPE type) {
		this.recipient.setType(type);
		return this;
	}
	
	/**
	 * Sets the identifiers.
	 * 
	 * @param ids the identifiers
	 */
	public PushNotificationAction ids(String... ids) {
		this.recipient.setIds(ids);
		return this;
	}

	/**
	 * Sets the notification contents.
	 * 
	 * @param body the message
	 * @param params associated parameters
	 */
	public PushNotificationAction text(String body, Object... params) {
		this.notification.setMessage(StringUtil.format(body, params));
		return this;
	}

	/**
	 * Sets the HTTP(s) URL.
	 * 
	 * @param url the url
	 * @param params associated parameters
	 */
	public PushNotificationAction notificationUrl(String url, Object... params) {
		this.notification.setMessageUrl(StringUtil.format(url, params));
		return this;
	}

	/**
	 * Sets the JSON content.
	 * 
	 * @param object a JsonObject
	 */
	public PushNotificationAction payload(Map<String,Object> object) {
		this.notification.setPayload(object);
		return this;
	}

	/**
	 * Sets an internal application URL to open on the device.
	 * 
	 * @param url The url
	 * @param params The parameters
	 */
	public PushNotificationAction page(String url, Object... params) {
		// Creates the payload on first use and keeps existing entries. page() after payload() adds
		// "url" to that map, while payload() afterwards replaces it.
		Map<String,Object> p = notification.getPayload();
		if(p==null) {
			p = new JsonObject();
			notification.setPayload(p);
		}
		p.put("url",StringUtil.format(url, params));
		return this;
	}
	
	protected void doExecute() throws TaskException {
		// A skipped send completes without error.
		if(shouldSend()) {
			PushNotificationService svc = Platform.getService(PushNotificationService.class);
			try {
				svc.send(getRecipient(),getNotification());
			} catch(PushNotificationException ex) {
				// Push failures surface only as TaskException.
				throw new TaskException(ex);
			}
		}
	}
	
	// Should we really send
	protected boolean shouldSend() {
		// A null id list still sends. Only a non-null but empty list suppresses the send.
		if(recipient.getIds()!=null) {
			if(StringArray.isEmpty(recipient.getIds())) {
				return false;
			}
		}
		return true;
	}
}
