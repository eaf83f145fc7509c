/*
 * Runs SendEmailAction and PushNotificationAction through the platform task executor inside the
 * sample web app and checks their effects. These are the mails received by a local GreenMail SMTP
 * server and the push log lines. Further checks cover how failures of SMTP or of the push service
 * surface. The run helper turns each task's outcome into a returned Throwable.
 */
package com.pelmerio.j2ee.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.pelmerio.commons.Platform;
import com.pelmerio.commons.log.CommonsLogger;
import com.pelmerio.commons.mail.MailException;
import com.pelmerio.commons.mail.MailMimePart;
import com.pelmerio.commons.platform.PropertyService;
import com.pelmerio.commons.tasks.Task;
import com.pelmerio.commons.tasks.TaskException;
import com.pelmerio.commons.tasks.TaskExecutorContext;
import com.pelmerio.commons.tasks.TaskExecutorService;
import com.pelmerio.commons.util.Callback;
import com.pelmerio.commons.util.io.StreamUtil;
import com.pelmerio.j2ee.services.notifications.PushNotification;
import com.pelmerio.j2ee.services.notifications.PushNotificationException;
import com.pelmerio.j2ee.services.notifications.PushNotificationService;
import com.pelmerio.j2ee.services.notifications.PushRecipient;
import com.pelmerio.platform.events.EventAction;
import com.pelmerio.test.WebAppServer;

public class EventActionsTest {

	/** Runs the action through the task executor; returns its failure, or null. */
	static Throwable run(EventAction action) {
		// A one-slot array, because the anonymous callback cannot assign a local variable.
		Throwable[] failure = new Throwable[1];
		// run reads failure[0] as soon as exec returns, so it only sees a failure the callback
		// received before then.
		Platform.getService(TaskExecutorService.class).<Void>createExecutor(false).exec(new Task<Void>() {
			@Override
			public Void execute(TaskExecutorContext context) throws TaskException {
				action.execute();
				return null;
			}
		}, null, new Callback<Void>() {
			public void success(Void result) {}
			public void failure(Throwable t) { failure[0] = t; }
		});
		return failure[0];
	}

	@Test
	public void emailGoesBySmtpToEveryRecipient() throws Exception {
		// GreenMail on a free port, started before the web app and stopped in finally.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try(WebAppServer s = WebAppServer.webApp()) {
			// host from pelmerio.properties, the free port put at run time
			Platform.getService(PropertyService.class).putProperty("dwo.mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
			// Subject, text and HTML each take a pattern and arguments: "Order {0}" with 42 gives
			// "Order 42".
			assertNull(run(new SendEmailAction().from("app@example.com").to("a@example.com").cc("c@example.com").bcc("b@example.com")
					.subject("Order {0}", 42).text("Hello {0}", "Ann").html("<b>{0}</b>", "Ann")
					.mimePart(new MailMimePart("x,y".getBytes(), "text/csv", "order.csv"))));
			MimeMessage[] received = smtp.getReceivedMessages();
			assertEquals(3, received.length); // to, cc and bcc
			MimeMessage m = received[0];
			assertEquals("Order 42", m.getSubject());
			assertEquals("app@example.com", m.getFrom()[0].toString());
			assertEquals("a@example.com", InternetAddress.toString(m.getRecipients(MimeMessage.RecipientType.TO)));
			assertEquals("c@example.com", InternetAddress.toString(m.getRecipients(MimeMessage.RecipientType.CC)));
			// mixed -> (alternative -> text, html), attachment
			Multipart mp = (Multipart)m.getContent();
			assertTrue(mp.getContentType().startsWith("multipart/mixed"), mp.getContentType());
			// Two parts: the text/HTML alternative and the CSV attachment.
			assertEquals(2, mp.getCount());
			Multipart alt = (Multipart)mp.getBodyPart(0).getContent();
			assertTrue(alt.getContentType().startsWith("multipart/alternative"), alt.getContentType());
			// Inside the alternative, the plain text comes first and the HTML second.
			assertEquals("Hello Ann", alt.getBodyPart(0).getContent());
			assertEquals("<b>Ann</b>", alt.getBodyPart(1).getContent());
			assertEquals("order.csv", mp.getBodyPart(1).getFileName());
			assertEquals("x,y", StreamUtil.readString(mp.getBodyPart(1).getInputStream(), "utf-8"));

			// no recipient: nothing sent, no error
			assertNull(run(new SendEmailAction().subject("nobody").text("x")));
			assertEquals(3, smtp.getReceivedMessages().length);
		} finally {
			smtp.stop();
		}
		// SMTP failure (nobody listens any more)
		Throwable t = run(new SendEmailAction().to("a@example.com").subject("lost"));
		// The send error reaches the callback as a TaskException whose cause is the MailException.
		assertTrue(t instanceof TaskException && t.getCause() instanceof MailException, String.valueOf(t));
	}

	@Test
	public void pushGoesToTheBeanServiceWhenThereAreRecipients() throws Exception {
		List<String> logged = new ArrayList<String>();
		Handler h = new Handler() {
			// Only push log lines are kept, so other logging cannot change the count.
			public void publish(LogRecord r) { if(r.getMessage().startsWith("Push notification")) logged.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		CommonsLogger.LOGGER.addHandler(h);
		try(WebAppServer s = WebAppServer.webApp()) {
			assertNull(run(new PushNotificationAction().type("USERID").ids("ann", "bob").text("Order {0}", 42)
					.notificationUrl("https://x.org/{0}", 42).page("/orders/{0}", 42)));
			assertNull(run(new PushNotificationAction().type(PushRecipient.TYPE.ALL).text("all")));
			// An empty id list sends nothing, so the three actions give two log lines.
			assertNull(run(new PushNotificationAction().type("USERID").ids().text("none")));
			assertEquals(2, logged.size(), logged.toString());
			// The line carries a 36-character id of hex digits and dashes, then the type, ids,
			// text, URL and a payload holding the page.
			assertTrue(logged.get(0).matches("Push notification [-0-9a-f]{36} to USERID \\[ann, bob\\]: Order 42 \\(url: https://x.org/42, payload: \\{\"url\":\"/orders/42\"\\}\\)"), logged.get(0));
			// Type ALL has no ids, and without notificationUrl or page the URL and payload are
			// logged as null.
			assertTrue(logged.get(1).endsWith(" to ALL null: all (url: null, payload: null)"), logged.get(1));
			// An unknown type name fails when type is called, not when the action runs.
			assertThrows(IllegalArgumentException.class, () -> new PushNotificationAction().type("BAD"));
		} finally {
			CommonsLogger.LOGGER.removeHandler(h);
		}
	}

	/**
	 * A push service that fails on every send, to check how the action reports the failure.
	 */
	public static class FailingPush implements PushNotificationService {
		public String send(PushRecipient recipient, PushNotification notification) throws PushNotificationException {
			throw new PushNotificationException(null, "down");
		}
	}

	@Test
	public void pushServiceFailureIsATaskException(@TempDir File dir) throws Exception {
		// Declares FailingPush as the default bean of the push bean type, which is the type
		// PluginPelmerio resolves for PushNotificationService.
		String beans = "<beans><bean type=\"" + PushNotificationService.BEAN_TYPE + "\" name=\"default\" class=\"" + FailingPush.class.getName() + "\"/></beans>";
		try(WebAppServer s = WebAppServer.webAppWith(dir, "WEB-INF/pelmerio-beans.xml", beans)) {
			Throwable t = run(new PushNotificationAction().type("ALL").text("x"));
			assertTrue(t instanceof TaskException && t.getCause() instanceof PushNotificationException, String.valueOf(t));
		}
	}
}
