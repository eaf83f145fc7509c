/*
 * Describes who a push notification goes to: a target type plus optional ids. The isWeb, isIos and
 * isAndroid checks work by exclusion, so ALL, USERID, DEVICEID, TAGS and an unset type report true
 * for every platform.
 */
package com.pelmerio.j2ee.services.notifications;

/**
 * Recipient for push notifications
 */
public class PushRecipient {
	public enum TYPE {
		ALL,
		USERID,
		DEVICEID,
		TAGS,
		WEB,
		MOBILE,
		ANDROID,
		IOS,
	}
	
	private TYPE type;
	/**
	 * Left null by the no-argument and type-only constructors.
	 */
	private String[] ids;
	
	public PushRecipient() {
	}
	public PushRecipient(TYPE type) {
		this.type = type;
	}
	public PushRecipient(TYPE type, String[] ids) {
		this.type = type;
		this.ids = ids;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String[] getIds() {
		return ids;
	}

	public void setIds(String[] ids) {
		this.ids = ids;
	}
	
	/**
	 * MOBILE excludes web but counts for both phone platforms; IOS, for example, gives isWeb
	 * false, isIos true and isAndroid false.
	 */
	public boolean isWeb() {
		if(type==TYPE.ANDROID || type==TYPE.IOS || type==TYPE.MOBILE) {
			return false;
		}
		return true;
	}
	public boolean isIos() {
		if(type==TYPE.ANDROID || type==TYPE.WEB) {
			return false;
		}
		return true;
	}
	public boolean isAndroid() {
		if(type==TYPE.IOS || type==TYPE.WEB) {
			return false;
		}
		return true;
	}
}
