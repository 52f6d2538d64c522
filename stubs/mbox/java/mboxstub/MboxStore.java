/*
 * Stand-in for an mbox store provider (protocol "mbox"), compiled with the tests: no served
 * provider answers as TestEmail calls it. A folder is the mbox file at the path given as its name.
 */
package mboxstub;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

public class MboxStore extends Store {

	public MboxStore(Session session, URLName url) {
		super(session, url);
	}

	/**
	 * A local file needs no login: the connection always succeeds.
	 */
	protected boolean protocolConnect(String host, int port, String user, String password) {
		return true;
	}

	public Folder getFolder(String strPath) {
		return new MboxFolder(this, session, strPath);
	}

	public Folder getFolder(URLName url) {
		return getFolder(url.getFile());
	}

	public Folder getDefaultFolder() throws MessagingException {
		throw new MessagingException("An mbox store has no default folder");
	}
}
