package com.pelmerio.j2ee.events;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMessage;
import com.pelmerio.commons.mail.MailMimePart;
import com.pelmerio.commons.mail.MailService;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.util.StringArray;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.platform.events.EventAction;

/**
 * This action sends an email, using the platform {@link MailService}.
 */
public class SendEmailAction extends EventAction {

	private MailMessage mailMessage;
	
	/**
	 * Constructor.
	 */
	public SendEmailAction() {
		// One message per action, filled by the fluent setters and sent on each execution.
		mailMessage = new MailMessage();
	}
	
	/**
	 * @return the mailMessage
	 */
	public MailMessage getMailMessage() {
		return mailMessage;
	}
	
	/**
	 * Sets the from address.
	 * 
	 * @param name the from address
	 */
	public SendEmailAction from(String name) {
		this.mailMessage.setFrom(name);
		return this;
	}
	
	/**
	 * Sets the to address.
	 * 
	 * @param name the to address
	 */
	public SendEmailAction to(String... name) {
		this.mailMessage.setTo(name);
		return this;
	}

	/**
	 * Sets the CC.
	 * 
	 * @param name the CC
	 */
	public SendEmailAction cc(String... name) {
		this.mailMessage.setCc(name);
		return this;
	}

	/**
	 * Sets the BCC.
	 * 
	 * @param name the BCC
	 */
	public SendEmailAction bcc(String... name) {
		this.mailMessage.setBcc(name);
		return this;
	}

	/**
	 * Sets the subject.
	 * 
	 * @param title the title
	 * @param params associated parameters
	 */
	public SendEmailAction subject(String title, Object... params) {
		this.mailMessage.setSubject(StringUtil.format(title, params));
		return this;
	}

	/**
	 * Sets the text body.
	 * 
	 * @param content the text content
	 * @param params associated parameters
	 */
	public SendEmailAction text(String content, Object... params) {
		this.mailMessage.setContentText(StringUtil.format(content, params));
		return this;
	}
	
	/**
	 * Sets the HTML body.
	 * 
	 * @param content the HTML content
	 * @param params associated parameters
	 */
	public SendEmailAction html(String content, Object... params) {
		this.mailMessage.setContentHtml(StringUtil.format(content, params));
		return this;
	}
	
	/**
	 * Adds the specified MIME part to the mail message. 

	 * @param mimePart the MIME part
	 */
	public SendEmailAction mimePart(MailMimePart mimePart) {
		this.mailMessage.addMimePart(mimePart);
		return this;
	}
	
	protected void doExecute() throws TaskException {
		if(shouldSend()) {
			// The mail service is looked up at send time.
			MailService svc = Platform.getService(MailService.class);
			try {
				svc.send(getMailMessage());
			} catch(MailException ex) {
				// Mail failures surface only as TaskException.
				throw new TaskException(ex);
			}
		}
	}
	
	// Should we really send
	protected boolean shouldSend() {
		// Sends only when at least one of To, Cc or Bcc has entries. Otherwise the action does
		// nothing and raises no error.
		if(	StringArray.isEmpty(mailMessage.getTo()) && 
				StringArray.isEmpty(mailMessage.getCc()) && 
				StringArray.isEmpty(mailMessage.getBcc()) ) {
			return false;
		}
		return true;
	}
	
}
