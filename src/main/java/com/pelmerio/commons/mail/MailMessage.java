/*
 * Mutable holder read by MailService.send; the recipient arrays are kept as given and getMimeParts
 * returns the live list that addMimePart fills. Which of the text and HTML bodies are null, and
 * whether attachments exist, decide the MIME structure of the sent mail.
 */
package com.pelmerio.commons.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * Mail to send: addresses, subject, text and/or HTML body, attachments.
 */
public class MailMessage {

	/**
	 * Null or empty means the sender comes from the dwo.mail.smtp.from setting.
	 */
	private String from;
	/**
	 * Null means no recipients of this kind; cc and bcc work the same way.
	 */
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String subject;
	private String contentText;
	private String contentHtml;
	private List<MailMimePart> mimeParts = new ArrayList<MailMimePart>();

	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String[] getTo() {
		return to;
	}
	public void setTo(String[] to) {
		this.to = to;
	}
	public String[] getCc() {
		return cc;
	}
	public void setCc(String[] cc) {
		this.cc = cc;
	}
	public String[] getBcc() {
		return bcc;
	}
	public void setBcc(String[] bcc) {
		this.bcc = bcc;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getContentText() {
		return contentText;
	}
	public void setContentText(String contentText) {
		this.contentText = contentText;
	}
	public String getContentHtml() {
		return contentHtml;
	}
	public void setContentHtml(String contentHtml) {
		this.contentHtml = contentHtml;
	}
	public List<MailMimePart> getMimeParts() {
		return mimeParts;
	}
	public void addMimePart(MailMimePart part) {
		mimeParts.add(part);
	}
}
