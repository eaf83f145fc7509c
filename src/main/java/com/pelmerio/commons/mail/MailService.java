/*
 * Turns a MailMessage into a MimeMessage and sends it in one call. Settings are read again on
 * every send and a new Session is built from them, so changed properties apply to the next mail.
 * The body is either a single part or a multipart chosen from the text, HTML and attachments
 * present; any MessagingException becomes a MailException.
 */
package com.pelmerio.commons.mail;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.util.StringUtil;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends mails through SMTP. Settings: dwo.mail.smtp.host (localhost), dwo.mail.smtp.port (25),
 * dwo.mail.smtp.user and dwo.mail.smtp.password (authentication when a user is set),
 * dwo.mail.smtp.from (sender of the messages that have none).
 */
public class MailService {

	private static final String HTML = "text/html; charset=utf-8";

	public void send(MailMessage msg) throws MailException {
		try {
			String user = Platform.getProperty("dwo.mail.smtp.user");
			Properties props = new Properties();
			props.put("mail.smtp.host", setting("dwo.mail.smtp.host", "localhost"));
			props.put("mail.smtp.port", setting("dwo.mail.smtp.port", "25"));
			// Authentication is asked for only when a user is set; an empty user gives false.
			props.put("mail.smtp.auth", Boolean.toString(StringUtil.isNotEmpty(user)));
			MimeMessage m = new MimeMessage(Session.getInstance(props));
			// The sender of the message wins over the setting; when both are empty no From is set.
			String from = StringUtil.isNotEmpty(msg.getFrom()) ? msg.getFrom() : Platform.getProperty("dwo.mail.smtp.from");
			if(StringUtil.isNotEmpty(from)) {
				m.setFrom(new InternetAddress(from));
			}
			addRecipients(m, Message.RecipientType.TO, msg.getTo());
			addRecipients(m, Message.RecipientType.CC, msg.getCc());
			addRecipients(m, Message.RecipientType.BCC, msg.getBcc());
			m.setSubject(msg.getSubject(), "utf-8");
			String text = msg.getContentText();
			String html = msg.getContentHtml();
			// A single body is used when there are no attachments and at most one of text and HTML
			// is set.
			if(msg.getMimeParts().isEmpty() && (text==null || html==null)) {
				// A single body
				if(html!=null) {
					m.setContent(html, HTML);
				} else {
					m.setText(StringUtil.toString(text), "utf-8");
				}
			} else {
				// Text and HTML are alternatives; with attachments, the parts are mixed,
				// and text and HTML together are one alternative part, the first
				MimeMultipart mp = new MimeMultipart(msg.getMimeParts().isEmpty() ? "alternative" : "mixed");
				MimeMultipart body = text!=null && html!=null && !msg.getMimeParts().isEmpty() ? new MimeMultipart("alternative") : mp;
				if(text!=null) {
					MimeBodyPart b = new MimeBodyPart();
					b.setText(text, "utf-8");
					body.addBodyPart(b);
				}
				if(html!=null) {
					MimeBodyPart b = new MimeBodyPart();
					b.setContent(html, HTML);
					body.addBodyPart(b);
				}
				// Only true in the nested case, where the alternative is wrapped in a part of the
				// mixed.
				if(body!=mp) {
					MimeBodyPart b = new MimeBodyPart();
					b.setContent(body);
					mp.addBodyPart(b);
				}
				for(MailMimePart p: msg.getMimeParts()) {
					MimeBodyPart b = new MimeBodyPart();
					b.setDataHandler(new DataHandler(new ByteArrayDataSource(p.getContent(), p.getContentType())));
					if(p.getFileName()!=null) {
						b.setFileName(p.getFileName());
					}
					mp.addBodyPart(b);
				}
				m.setContent(mp);
			}
			Transport.send(m, user, Platform.getProperty("dwo.mail.smtp.password"));
		} catch(MessagingException ex) {
			// Malformed addresses also end here, since InternetAddress throws an AddressException,
			// a MessagingException.
			throw new MailException(ex, "Error while sending the mail {0}", msg.getSubject());
		}
	}

	/**
	 * A missing or empty property gives the default, so an unset port gives 25.
	 */
	private static String setting(String name, String defaultValue) {
		String v = Platform.getProperty(name);
		return StringUtil.isNotEmpty(v) ? v : defaultValue;
	}

	/**
	 * A null array adds nothing; each address is parsed, and one bad address stops the send.
	 */
	private static void addRecipients(MimeMessage m, Message.RecipientType type, String[] addresses) throws MessagingException {
		if(addresses!=null) {
			for(String a: addresses) {
				m.addRecipient(type, new InternetAddress(a));
			}
		}
	}
}
