/*
 * Drives TestEmail's prompts for MAPI receiving and sending against a temporary profiles directory
 * holding an Inbox of two hand-written messages for the profile alice. Answers go through
 * TestEmailTest.run; the tests then check the printed listing, the single file written to the
 * Outbox, or the error printed for a profile that has no directory.
 */
package com.zaldetra.testmail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TestEmail's MAPI jobs through the provider and the stand-in of stubs/armapi, on a profile
 * folder made here.
 */
public class MapiTest {

	@TempDir
	File m_Profiles;

	File m_Profile;

	@BeforeEach
	void makeProfile() throws Exception {
		System.setProperty("armapi.profiles", m_Profiles.getPath());
		m_Profile = new File(m_Profiles, "alice");
		File inbox = new File(m_Profile, "Inbox");
		inbox.mkdirs();
		// Raw header text with LF endings; the display name in From is expected to be listed as
		// the bare address bob@localhost.
		Files.writeString(new File(inbox, "1.eml").toPath(),
				"From: Bob <bob@localhost>\nTo: alice@localhost\nSubject: First\n\nHello\n");
		Files.writeString(new File(inbox, "2.eml").toPath(),
				"From: carol@localhost\nTo: alice@localhost\nCc: dave@localhost\nSubject: Second\n\nHi\n");
	}

	@Test
	void receivesFromTheProfileInbox() {
		// Answers: 0 chooses receiving, 3 chooses MAPI, then the profile name.
		String output = TestEmailTest.run("0", "3", "alice");
		TestEmailTest.assertListed(output, " Subject :First\n From \t :bob@localhost\n To \t :alice@localhost\n CC \t :\n",
				" Subject :Second\n From \t :carol@localhost\n To \t :alice@localhost\n CC \t :dave@localhost\n");
	}

	@Test
	void sendsIntoTheProfileOutbox() throws Exception {
		// Answers: 1 chooses sending, 1 chooses MAPI, then profile, sender and recipient.
		String output = TestEmailTest.run("1", "1", "alice", "alice@localhost", "bob@localhost");
		assertTrue(output.contains("Sent simple message"), output);
		File[] sent = new File(m_Profile, "Outbox").listFiles();
		assertEquals(1, sent.length);
		MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()), new FileInputStream(sent[0]));
		assertEquals("alice@localhost", message.getFrom()[0].toString());
		assertEquals("bob@localhost", message.getRecipients(RecipientType.TO)[0].toString());
		assertTrue(message.getSubject().startsWith("This is simple text from test utility."));
		assertEquals(message.getSubject(), ((String) message.getContent()).trim());
		// TestEmail is expected to mark the message with X-Priority 2.
		assertEquals("2", message.getHeader("X-Priority", null));
	}

	@Test
	void reportsAnUnknownProfile() {
		// The same error is expected for both receiving and sending when no profile directory
		// exists.
		assertTrue(TestEmailTest.run("0", "3", "nobody").contains("Could not connect to Email Profile Name :nobody"));
		assertTrue(TestEmailTest.run("1", "1", "nobody", "a@localhost", "b@localhost")
				.contains("Could not connect to Email Profile Name :nobody"));
	}
}
