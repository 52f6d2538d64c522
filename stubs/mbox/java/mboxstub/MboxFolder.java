/*
 * Stand-in for an mbox store provider, compiled with the tests: the folder is one mbox file,
 * read on open into one message per "From " line, with ">From " lines unquoted.
 */
package mboxstub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.ConnectionEvent;
import javax.mail.internet.MimeMessage;

/**
 * Each open reparses the whole file into an in-memory list; close drops it, leaving the count at
 * -1 and getMessage throwing.
 */
public class MboxFolder extends Folder {

	private final File m_File;
	private final Session m_Session;
	private List<Message> m_Messages = null;

	MboxFolder(Store store, Session session, String strPath) {
		super(store);
		m_Session = session;
		m_File = new File(strPath);
	}

	public void open(int iMode) throws MessagingException {
		if (!m_File.isFile()) {
			throw new FolderNotFoundException(this, "No mbox file " + m_File);
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(m_File.toPath(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new MessagingException("Cannot read " + m_File, e);
		}
		List<Message> messages = new ArrayList<Message>();
		StringBuilder text = null;
		for (String strLine : lines) {
			if (strLine.startsWith("From ")) {
				addMessage(messages, text);
				text = new StringBuilder();
			} else if (text != null) {
				if (strLine.startsWith(">") && strLine.replaceFirst("^>+", "").startsWith("From ")) {
					strLine = strLine.substring(1);
				}
				text.append(strLine).append("\r\n");
			}
		}
		addMessage(messages, text);
		m_Messages = messages;
		mode = iMode;
		notifyConnectionListeners(ConnectionEvent.OPENED);
	}

	private void addMessage(List<Message> messages, StringBuilder text) throws MessagingException {
		if (text != null) {
			byte[] bytes = text.toString().getBytes(StandardCharsets.ISO_8859_1);
			// These messages have no folder and number 0, unlike a real provider's messages, which
			// report their folder and position.
			messages.add(new MimeMessage(m_Session, new ByteArrayInputStream(bytes)));
		}
	}

	/**
	 * Ignores the expunge flag and never throws for a closed folder, whereas Folder.close throws
	 * IllegalStateException then.
	 */
	public void close(boolean bExpunge) {
		m_Messages = null;
		notifyConnectionListeners(ConnectionEvent.CLOSED);
	}

	public boolean isOpen() {
		return m_Messages != null;
	}

	public int getMessageCount() {
		return m_Messages == null ? -1 : m_Messages.size();
	}

	public Message getMessage(int iMsgNo) {
		if (m_Messages == null) {
			throw new IllegalStateException("Folder not open");
		}
		return m_Messages.get(iMsgNo - 1);
	}

	public String getName() {
		return m_File.getName();
	}

	public String getFullName() {
		return m_File.getPath();
	}

	public Folder getParent() {
		return null;
	}

	public boolean exists() {
		return m_File.isFile();
	}

	public Folder[] list(String strPattern) {
		return new Folder[0];
	}

	public char getSeparator() {
		return File.separatorChar;
	}

	public int getType() {
		return HOLDS_MESSAGES;
	}

	public boolean create(int iType) {
		return false;
	}

	public boolean hasNewMessages() {
		return false;
	}

	public Flags getPermanentFlags() {
		return new Flags();
	}

	public Folder getFolder(String strName) throws MessagingException {
		throw new MessagingException("An mbox file holds no folders");
	}

	public boolean delete(boolean bRecurse) throws MessagingException {
		throw new MessagingException("Not supported by the mbox stand-in");
	}

	public boolean renameTo(Folder folder) throws MessagingException {
		throw new MessagingException("Not supported by the mbox stand-in");
	}

	public void appendMessages(Message[] messages) throws MessagingException {
		throw new MessagingException("Not supported by the mbox stand-in");
	}

	public Message[] expunge() throws MessagingException {
		throw new MessagingException("Not supported by the mbox stand-in");
	}
}
