/*
 * Exercises the MAPI store and transport end to end through JavaMail's Session lookup, with
 * messages kept as .eml files under a temporary profile directory whose path is put in the
 * armapi.profiles system property. Each test starts from an Inbox of three plain text messages
 * written by makeProfile, then adds a multipart message and reads it back, marks and expunges a
 * deletion, sends and inspects the Outbox and sent folder, or swaps in a message class by
 * property. The static helpers build the MIME content shared by the reading and sending tests, so
 * both sets of assertions depend on one part layout.
 */
package com.zaldetra.mail.mapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses the provider as other programs do, through Session.getStore("mapistore") and
 * getTransport("mapitransport"), over the stand-in of stubs/armapi, on a profile folder made here.
 */
public class MAPIProviderTest {

	/**
	 * Fixed byte arrays used as attachment bodies; the tests compare them byte for byte after
	 * storing and reading back, so any change in how part data is stored or re-encoded fails them.
	 */
	static final byte[] PDF = { '%', 'P', 'D', 'F', 0, 1, 2, (byte) 0xff, (byte) 0xfe, '\r', '\n', 13, 10 };
	static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 13 };

	/**
	 * JUnit gives each test a fresh directory, which is why makeProfile must set armapi.profiles
	 * again before every test.
	 */
	@TempDir
	File m_Profiles;

	File m_Inbox;
	/**
	 * Per test instance; makeProfile sets the profile name and some tests add more keys, which
	 * only take effect in Sessions created after they are set.
	 */
	Properties m_Props = new Properties();

	/** A message subclass named by com.zaldetra.mail.mapi.message.class. */
	public static class CustomMessage extends MAPIMessage {
		/**
		 * Passes folder and message number straight to MAPIMessage, so the runtime class is the
		 * only thing makesMessagesOfTheNamedClass can observe.
		 */
		public CustomMessage(Folder folder, int msgno) {
			super(folder, msgno);
		}
	}

	@BeforeEach
	void makeProfile() throws Exception {
		// Must happen before any store or transport is created, so the provider looks for profiles
		// under this test's temporary directory.
		System.setProperty("armapi.profiles", m_Profiles.getPath());
		m_Inbox = new File(m_Profiles, "alice/Inbox");
		m_Inbox.mkdirs();
		m_Props.setProperty("com.zaldetra.mail.mapi.profile", "alice");
		// Files are named 1.eml to 3.eml so that message numbers 1 to 3 carry subjects Message 1
		// to Message 3, which the numbering assertions in the tests rely on.
		for (int iLoop = 1; iLoop <= 3; iLoop++) {
			MimeMessage message = new MimeMessage(Session.getInstance(m_Props));
			message.setSubject("Message " + iLoop);
			message.setText("Text " + iLoop);
			save(message, new File(m_Inbox, iLoop + ".eml"));
		}
	}

	static void save(MimeMessage message, File file) throws Exception {
		// Fixes the headers before writing, so the file holds exactly the bytes that
		// readsContentAttachmentsHeadersAndDates later expects writeTo to reproduce.
		message.saveChanges();
		try (OutputStream out = new FileOutputStream(file)) {
			message.writeTo(out);
		}
	}

	/**
	 * Overwrites any file of that name and returns it, so it can feed a FileDataSource directly.
	 */
	static File file(File dir, String strName, byte[] bytes) throws Exception {
		File file = new File(dir, strName);
		Files.write(file.toPath(), bytes);
		return file;
	}

	static MimeBodyPart attachment(DataSource source, String strFileName, String strDisposition, String strContentID)
			throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setDataHandler(new DataHandler(source));
		part.setFileName(strFileName);
		part.setDisposition(strDisposition);
		// A null Content-ID leaves the header off, as for the PDF attachment.
		if (strContentID != null) part.setContentID(strContentID);
		return part;
	}

	/** text/plain and text/html, an attachment from a file and an inline image from bytes with a Content-ID. */
	MimeMultipart mixed(File dir) throws Exception {
		// Nests as mixed(alternative(text, html), pdf, png); the reading test expects the provider
		// to return these as four flat parts in that order: text, html, pdf, png.
		MimeMultipart mixed = new MimeMultipart();
		MimeMultipart alternative = new MimeMultipart("alternative");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Plain body", "UTF-8");
		MimeBodyPart html = new MimeBodyPart();
		html.setText("<b>HTML body</b>", "UTF-8", "html");
		alternative.addBodyPart(text);
		alternative.addBodyPart(html);
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(alternative);
		mixed.addBodyPart(body);
		mixed.addBodyPart(attachment(new FileDataSource(file(dir, "report.pdf", PDF)), "report.pdf",
				Part.ATTACHMENT, null));
		mixed.addBodyPart(attachment(new ByteArrayDataSource(PNG, "image/png"), "logo.png",
				Part.INLINE, "<logo@localhost>"));
		return mixed;
	}

	Folder openInbox(Store store) throws Exception {
		Folder folder = store.getFolder("INBOX");
		// READ_WRITE is needed for the DELETED flag set in deletesOnCloseWithExpungeOnly.
		folder.open(Folder.READ_WRITE);
		return folder;
	}

	static byte[] read(InputStream in) throws Exception {
		// Closes the stream it is given, so each part's input stream is released after reading.
		try (InputStream stream = in) {
			return stream.readAllBytes();
		}
	}

	@Test
	void readsContentAttachmentsHeadersAndDates() throws Exception {
		MimeMessage mime = new MimeMessage(Session.getInstance(m_Props));
		mime.setSubject("Mixed");
		mime.setSentDate(new Date(1700000000000L));
		mime.setReplyTo(InternetAddress.parse("r1@localhost, r2@localhost"));
		mime.setHeader("X-Priority", "1");
		mime.setContent(mixed(m_Profiles));
		File eml = new File(m_Inbox, "4.eml");
		save(mime, eml);
		// The received date is expected to come from this modification time, while the sent date
		// comes from the Date header set above.
		eml.setLastModified(1710000000000L);

		Store store = Session.getInstance(m_Props).getStore("mapistore");
		assertFalse(store.isConnected());
		store.connect();
		assertTrue(store.isConnected());
		Folder folder = openInbox(store);
		// The range is inclusive, so 2..3 yields two messages.
		Message[] chunk = folder.getMessages(2, 3);
		assertEquals(2, chunk.length);
		assertEquals("text/plain", chunk[0].getContentType());
		assertEquals("Message 2", chunk[0].getSubject());
		assertEquals("Message 3", chunk[1].getSubject());
		MAPIMessage message = (MAPIMessage) folder.getMessage(4);
		assertEquals("Mixed", message.getSubject());
		assertEquals(1700000000000L, message.getSentDate().getTime());
		assertEquals(1710000000000L, message.getReceivedDate().getTime());
		assertEquals("1", message.getHeader("X-Priority", null));
		// Two Reply-To addresses joined by the "," delimiter with no space, against the
		// "r1@localhost, r2@localhost" given to setReplyTo.
		assertEquals("r1@localhost,r2@localhost", message.getHeader("reply-to", ","));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		message.writeTo(written);
		// writeTo must yield the stored file unchanged, byte for byte.
		assertArrayEquals(Files.readAllBytes(eml.toPath()), written.toByteArray());

		MAPIMultipart multipart = (MAPIMultipart) message.getContent();
		assertEquals(4, multipart.getCount());
		MAPIBodyPart text = (MAPIBodyPart) multipart.getBodyPart(0);
		assertTrue(text.isMimeType("text/plain"));
		assertNull(text.getDisposition());
		assertNull(text.getFileName());
		assertTrue(text.getContentType().startsWith("text/plain; charset=UTF-8"), text.getContentType());
		assertEquals("Plain body", new String(read(text.getInputStream()), "UTF-8"));
		assertEquals("Plain body", text.getContent());
		MAPIBodyPart html = (MAPIBodyPart) multipart.getBodyPart(1);
		assertTrue(html.isMimeType("text/html"));
		assertTrue(html.getContentType().startsWith("text/html"), html.getContentType());
		assertEquals("<b>HTML body</b>", html.getContent());
		MAPIBodyPart pdf = (MAPIBodyPart) multipart.getBodyPart(2);
		assertEquals("attachment", pdf.getDisposition());
		assertEquals("report.pdf", pdf.getFileName());
		assertEquals(PDF.length, pdf.getSize());
		assertArrayEquals(PDF, read(pdf.getInputStream()));
		// For a binary part getContent returns an InputStream, checked against the same bytes as
		// getInputStream.
		assertArrayEquals(PDF, read((InputStream) pdf.getContent()));
		MAPIBodyPart png = (MAPIBodyPart) multipart.getBodyPart(3);
		assertEquals("inline", png.getDisposition());
		assertTrue(png.isMimeType("image/png"));
		assertEquals("<logo@localhost>", png.getContentID());
		assertArrayEquals(PNG, read(png.getInputStream()));
		folder.close(false);
		store.close();
		assertFalse(store.isConnected());
	}

	@Test
	void deletesOnCloseWithExpungeOnly() throws Exception {
		Store store = Session.getInstance(m_Props).getStore("mapistore");
		store.connect();
		Folder folder = openInbox(store);
		folder.getMessage(2).setFlags(new Flags(Flags.Flag.DELETED), true);
		// Closing without expunge keeps the flagged message: the reopened folder still counts
		// three.
		folder.close(false);
		folder = openInbox(store);
		assertEquals(3, folder.getMessageCount());
		folder.getMessage(2).setFlags(new Flags(Flags.Flag.DELETED), true);
		// Expunging on close removes message 2, so the survivors renumber as Message 1 and Message
		// 3.
		folder.close(true);
		folder = openInbox(store);
		Message[] messages = folder.getMessages();
		assertEquals(2, messages.length);
		assertEquals("Message 1", messages[0].getSubject());
		assertEquals("Message 3", messages[1].getSubject());
		store.close();
	}

	@Test
	void sendsAMultipartMessage() throws Exception {
		// Names the folder that receives a copy of each sent message, checked below as alice/Sent
		// Items.
		m_Props.setProperty("com.zaldetra.mail.mapi.sent_folder", "Sent Items");
		Session session = Session.getInstance(m_Props);
		MimeMessage mime = new MimeMessage(session);
		mime.setFrom("alice@localhost");
		mime.setRecipients(RecipientType.TO, "bob@localhost");
		mime.setRecipients(RecipientType.CC, "carol@localhost");
		mime.setRecipients(RecipientType.BCC, "dave@localhost");
		mime.setSubject("Report");
		mime.setHeader("X-Priority", "1");
		mime.setHeader("X-Tracking", "42");
		mime.setContent(mixed(m_Profiles));
		mime.saveChanges();
		Transport transport = session.getTransport("mapitransport");
		transport.connect();
		assertTrue(transport.isConnected());
		// getAllRecipients includes the BCC address, and the Outbox file is expected to keep the
		// Bcc header as well.
		transport.sendMessage(mime, mime.getAllRecipients());
		transport.close();
		assertFalse(transport.isConnected());

		File[] outbox = new File(m_Profiles, "alice/Outbox").listFiles();
		assertEquals(1, outbox.length);
		assertEquals(1, new File(m_Profiles, "alice/Sent Items").listFiles().length);
		MimeMessage sent = new MimeMessage(session, new FileInputStream(outbox[0]));
		assertEquals("Report", sent.getSubject());
		assertEquals("alice@localhost", sent.getFrom()[0].toString());
		assertEquals("bob@localhost", sent.getRecipients(RecipientType.TO)[0].toString());
		assertEquals("carol@localhost", sent.getRecipients(RecipientType.CC)[0].toString());
		assertEquals("dave@localhost", sent.getRecipients(RecipientType.BCC)[0].toString());
		assertEquals("1", sent.getHeader("X-Priority", null));
		assertEquals("42", sent.getHeader("X-Tracking", null));
		Multipart mixed = (Multipart) sent.getContent();
		Multipart alternative = (Multipart) mixed.getBodyPart(0).getContent();
		assertEquals("Plain body", alternative.getBodyPart(0).getContent().toString().trim());
		assertEquals("<b>HTML body</b>", alternative.getBodyPart(1).getContent().toString().trim());
		// the transport hands the attachments on in no set order
		boolean bPdfFirst = "report.pdf".equals(mixed.getBodyPart(1).getFileName());
		// Chooses parts 1 and 2 by file name, since either attachment may come first.
		MimeBodyPart pdf = (MimeBodyPart) mixed.getBodyPart(bPdfFirst ? 1 : 2);
		assertEquals("report.pdf", pdf.getFileName());
		assertArrayEquals(PDF, read(pdf.getInputStream()));
		MimeBodyPart png = (MimeBodyPart) mixed.getBodyPart(bPdfFirst ? 2 : 1);
		assertEquals("<logo@localhost>", png.getContentID());
		assertEquals(Part.INLINE, png.getDisposition());
		assertArrayEquals(PNG, read(png.getInputStream()));
	}

	@Test
	void makesMessagesOfTheNamedClass() throws Exception {
		// The store is expected to create every message with this class instead of MAPIMessage.
		m_Props.setProperty("com.zaldetra.mail.mapi.message.class", CustomMessage.class.getName());
		Store store = Session.getInstance(m_Props).getStore("mapistore");
		store.connect();
		Folder folder = openInbox(store);
		assertTrue(folder.getMessage(1) instanceof CustomMessage);
		// Index 2 of the array is message number 3.
		assertTrue(folder.getMessages()[2] instanceof CustomMessage);
		store.close();
	}
}
