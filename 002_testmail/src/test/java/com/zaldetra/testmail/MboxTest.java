/*
 * Writes a three-message mbox file, runs TestEmail's receiving job with mbox as the type (answer
 * 2) on its path and checks the listing, then reruns it on a path that does not exist and expects
 * the connection error.
 */
package com.zaldetra.testmail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs TestEmail's Incoming MBOX job on an mbox file, through the stand-in of stubs/mbox.
 */
public class MboxTest {

	@TempDir
	File m_Dir;

	@Test
	void listsTheMessagesOfAnMboxFile() throws Exception {
		File inbox = new File(m_Dir, "inbox");
		// Each message begins with a "From " separator line; ">From here on" is a body line that
		// must not start a new message, so the count stays 3.
		Files.writeString(inbox.toPath(), "From alice@localhost Thu Dec 10 10:00:00 2026\n"
				+ "From: alice@localhost\nTo: bob@localhost\nSubject: One\n\nHello\n>From here on\n\n"
				+ "From carol@localhost Thu Dec 10 11:00:00 2026\n"
				+ "From: carol@localhost\nTo: bob@localhost\nCc: dave@localhost\nSubject: Two\n\nHi\n\n"
				+ "From erin@localhost Thu Dec 10 12:00:00 2026\n"
				+ "From: erin@localhost\nTo: bob@localhost, frank@localhost\nSubject: Three\n\nBye\n");
		String output = TestEmailTest.run("0", "2", inbox.getPath());
		// Two To addresses are expected joined by ";"; the third entry stops at its To line, so
		// its CC line is not checked.
		TestEmailTest.assertListed(output, " Subject :One\n From \t :alice@localhost\n To \t :bob@localhost\n CC \t :\n",
				" Subject :Two\n From \t :carol@localhost\n To \t :bob@localhost\n CC \t :dave@localhost\n",
				" Subject :Three\n From \t :erin@localhost\n To \t :bob@localhost;frank@localhost\n");

		File missing = new File(m_Dir, "missing");
		output = TestEmailTest.run("0", "2", missing.getPath());
		assertTrue(output.contains("Could not connect to Email Inbox Path :" + missing.getPath()), output);
	}
}
