package com.zaldetra.mail.mapi;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
* Folder that is associated with a specific MAPIStore. 
* 
* Folder represents a collection of messages and potentially a heirarchy of other Folders.
* Basic Folder operations such as insertion, deletion, search, etc. are applied to a Folder. 
*
* All folder names are case-insensitive.
*
*/
public class MAPIFolder extends Folder {
	
	/*
	 * The folder name
	 */
	String name = null;
	
	/*
	 * If this folder exists. Set to true only for INBOX.
	 */
	boolean exists = false;
	
	/**
	 * native C++ pointer to a folder.
	 */
	long m_FolderPointer = 0;	
	
	/**
	 * Flag used to server if this folder is opened. 
	 */
	boolean m_bIsOpen = false;
	
	/**
	 * Only to be used by the MAPIStore constructor!
	 * Construct a Folder with the given name, residing in the 
	 * specified Store. 
	 * @param store The parent store for the folder
	 * @param name The name of the folder.
	 */
	MAPIFolder(MAPIStore store, String name){
		// The store given here is always a MAPIStore, which is what lets getMAPIStore cast it.
		super(store);
		this.name = name;
				
		// hack for now
		if(name.equalsIgnoreCase("INBOX")) exists = true;
	}
	
	/**
	 * Opens this folder, if not already opened. If already opened, just updates 
	 * the internal state of this Folder object.
	 */
	public void open(int iFlags) throws MessagingException {

        // This uses the pointer from setFolderPointer, which must be set before opening. The open
        // state is only recorded if the native call returns without throwing.
        MAPINative.openFolder(this.getPointer(), iFlags);
        m_bIsOpen = true;
	}
	
	/**
	 * Returns the simple name of this Folder. For most
	 * implementations, this is just the last component of the
	 * pathname.
	 */
	public String getName(){
		return this.name;
	}

	/**
	 * Get the type of this folder. The type is HOLDS_MESSAGES | HOLDS_FOLDERS here.
	 */
	public int getType() throws MessagingException {
		// The type reports both bits, so callers may try both message and folder operations.
		return Folder.HOLDS_MESSAGES | Folder.HOLDS_FOLDERS;
	}

	/**
	 * Not supported; always throws a MessagingException.
	 */
	public boolean delete(boolean recurse) throws MessagingException {
		throw new MessagingException("This function is not support at this time");
	}

	/**
	 * Returns a blank as the folder separator.
	 * 
	 */
	public char getSeparator() throws MessagingException {
		// With a blank separator and an empty full name, folder names carry no path.
		return ' ';
	}

	/**
	 * Closes this folder. 
	 */
	public void close(boolean expunge) throws MessagingException {
		// The native close gets the live pointer first. Only afterwards is the pointer reset to 0,
		// so reopening needs setFolderPointer again.
		MAPINative.closeFolder(this.getPointer(), expunge);
		m_bIsOpen = false;
		this.setFolderPointer(0);
		
	}

	/**
	 * Not supported; always throws a MessagingException.
	 */
	public Folder getFolder(String name) throws MessagingException {
		throw new MessagingException("This function is not support at this time");
	}

	/**
	 * Gets the Message object corresponding to the given message
	 * number. Message objects for the same Folder must be
	 * returned.
	 * 
	 */
	public Message getMessage(int msgno) throws MessagingException {
		// msgno is passed through unchanged. Its numbering base is set by the native layer.
		return MAPINative.getFolderMessage(this.getPointer(), this, msgno);
	}


	/**
	 * Not supported; does nothing.
	 */
	public void appendMessages(Message[] msgs) throws MessagingException {
		
	}

	/**
	 * Not supported; always returns null.
	 * 
	 */
	public Message[] expunge() throws MessagingException {
		// Callers get null here, not an empty array.
		return null;
	}

	/**
	 * Returns true if this Folder holds new messages. 
	 * This particular method in our implementation always returns false. 
	 */
	public boolean hasNewMessages() throws MessagingException {
		return false;
	}

	/**
	 * This method allows users to check what flags are supported on
	 * Messages in this Folder. This implementation always returns null.
	 */
	public Flags getPermanentFlags() {
		return null;
	}

	/**
	 * Renaming is not supported; always returns false.
	 */
	public boolean renameTo(Folder f) throws MessagingException {
		return false;
	}

	/**
	 * Tests whether this folder actually exists. This implementation always returns false.
	 * 
	 */
	public boolean exists() throws MessagingException {
		return false;
	}
	
	@Override
	public void fetch(Message[] msgs, FetchProfile fp) throws MessagingException {
		// Folder.fetch does nothing, so no data is prefetched. Each message getter calls the
		// native layer on demand.
		super.fetch(msgs, fp);
	}

	/**
	 * Returns the parent Folder; always null here.

	 */
	public Folder getParent() throws MessagingException {
		return null;
	}

	/**
	 * Tests whether this folder is open. For folders that return false,
	 * the message counts, flags, contents, etc. are invalid.
	 */
	public boolean isOpen() {
		return m_bIsOpen;
	}

	/**
	 * Returns the fully qualified name of this Folder. This implementation
	 * always returns an empty string.
	 */
	public String getFullName() {
		return "";
	}

	/**
	 * Returns the number of messages in this Folder.
	 * 
	 */
	public int getMessageCount() throws MessagingException {
		// The count is read from the native layer on every call; nothing is cached.
		return MAPINative.getFolderMessageCount(this.getPointer());
	}

	/**
	 * Folder creation is not supported; always returns false.
	 * 
	 */
	public boolean create(int type) throws MessagingException {
		return false;
	}

	/**
	 * Folder listing is not supported; always returns null.
	 * 
	 */
	public Folder[] list(String pattern) throws MessagingException {
		return null;
	}
	
	/**
	 * Sets the folder pointer for this object. 
	 * <b>Do not call unless you're sure you know what you are doing! 
	 * This only gets used by the framework and any other user of it may cause issues.</b>
	 * @param aPointer - C++ Folder Pointer reference as a long
	 */
	public void setFolderPointer(long aPointer){
		m_FolderPointer = aPointer;
	}	
	
	/**
	 * Retrieves the C++ pointer of this object 
	 * <b>Do not call unless you're sure you know what you are doing! 
	 * This only gets used by the framework and any other user of it may cause issues.</b>
	 * @return The C++ pointer for this object, as a long.
	 */
	public long getPointer(){
		return m_FolderPointer;
	}
	
	/**
	 * Returns specified number of messages in this Folder.
	 * Returns array of starting, ending numbers.
	 * Messages are returned in the order of their message
	 * numbers with the lowest message number being first 
	 * in the returned array.
	 */
	public synchronized Message[] getMessages(int iStart, int iEnd) throws MessagingException {

			// This holds the folder lock and then the MAPINative class lock for the native call.
			return MAPINative.getFolderMessageChunk(this.getPointer(), this, iStart, iEnd);
	
	}

	/**
	 * Returns all the messages in this Folder. Messages are
	 * returned in the order of their message numbers with 
	 * the lowest message number being first in the returned
	 * array. Returns all messages.
	 * 
	 */
	public synchronized Message[] getMessages() throws MessagingException {

			return MAPINative.getFolderMessages(this.getPointer(), this);

	}
	
	/**
	 * Retrieves the MAPIStore this folder is associated with. 
	 * @return MAPIStore associated with this folder.
	 */
	public synchronized MAPIStore getMAPIStore(){
		return (MAPIStore)store; 
	}

	/**
	 * Retrieves the instance of <code>MAPINative</code> from our store
	 * @return <code>MAPINative</code> instance into the C++ layer
	 */
	public synchronized MAPINative getNative(){
		// The native handle is shared by every folder of the same store.
		return getMAPIStore().m_Native;
	}
}
