package com.zaldetra.mail.mapi;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

/**
 * Multi-Part represents multi-part MIME MAPIMessages.
 * Class represents an Internet MIME message that contains attachments.
 *
 *
 */
public class MAPIMultipart extends MimeMultipart {	
	
	/**
	 * The C++ pointer to the MailItem. This is used by our back-end for 
	 * retrieving data from an Internet message.
	 */
	long m_MultiPartPointer = 0;
	
	/**
	 * Reference in case we are talking about the message
	 */
	MAPIMessage m_Message = null;
	
	/**
	 * Reference in case we are talking about parent multipart (mixed, related etc.).
	 */
	MAPIMultipart m_Multipart = null;
	
	/**
	 * Multipart constructor with a reference to the C++ pointer
	 * @param aPointer - Pointer to C++ Multipart object
	 */
	public MAPIMultipart(long aPointer, MAPIMessage aMessage) {
		// This is the top-level multipart of a message. m_Multipart stays null, and body parts
		// reach the store through m_Message.
		m_MultiPartPointer = aPointer;
		m_Message = aMessage;
	}
	
	/**
	 * Constructor for a multipart nested in a parent multipart
	 */
	public MAPIMultipart(long aPointer, MAPIMultipart aMultipart)
	{
		// This is a nested multipart. m_Message stays null here, so its parts have no message to
		// reach a store through.
		m_MultiPartPointer = aPointer;
		m_Multipart = aMultipart;		
	}
	
	/**
	 * Constructor.
	 */
	public MAPIMultipart() {
	}
	
	/**
	 * Allows for setting of the reference to a C++ pointer
	 * <b>(Do not call unless you know what you're doing)</b>
	 * @param aPointer
	 */
	public synchronized void setPointer(long aPointer){
		m_MultiPartPointer = aPointer;
	}	
	
	/**
	 * Retrieves the reference to the C++ pointer for this object 
	 * <b>(Do not call unless you know what you're doing)</b>
	 * @return the C++ pointer for this object, as a long
	 */
	public long getPointer(){
		return m_MultiPartPointer;
	}

	/**
	 * Retruns number of BodyParts that are located wihtin this MAPIMultipart object.
	 * 
	 * @return int number if Body Parts in the multipart.
	 */
	public synchronized int getCount() throws MessagingException {
		// The count comes from the native layer on each call. Parts added through MimeMultipart's
		// own list are not counted.
		return MAPINative.getMultipartCount(this.getPointer());
	}
	
	/**
	 * Method that retrieves BodyParts that are located wihtin MAPIMultipart object. 
	 * 
	 * 
	 */
	public synchronized BodyPart getBodyPart(int iBodyPart) throws MessagingException {
		// The index is passed through unchanged; its base is set by the native layer.
		return MAPINative.getMultipartBodypart(this.getPointer(), this, iBodyPart);
	} 
	
	@Override
	protected void finalize() throws Throwable {
		// Only Java fields are cleared; no native memory is released here.
		m_Message = null;
		m_Multipart = null;
		m_MultiPartPointer = 0;
		super.finalize();
	} 	
}
