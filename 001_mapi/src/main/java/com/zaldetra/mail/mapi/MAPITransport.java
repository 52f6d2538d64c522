/*
 * Sends JavaMail messages through native MAPI calls. The constructor reads the profile, password,
 * temp directory and sent-folder name from session properties. connect() turns them into a native
 * transport handle, which stays 0 until then. For each MimeMessage, sendMessage builds a
 * MAPIMessage from that handle and copies over the subject, recipients, sender, priority and raw
 * headers. Multipart content is first flattened into an index-to-part map. Attachment and inline
 * parts are then handed over as file paths, while the first plain-text and first HTML leaf become
 * the bodies. The native message is sent and freed; close() releases the handle.
 */
package com.zaldetra.mail.mapi;

import com.zaldetra.testmail.TestEmail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Class that represents a MAPI transport
 */
public class MAPITransport extends Transport
{

    /**
     * Constructor
     *
     * @param session The Session
     * @param url The URLName object
     *
     * @exception javax.mail.MessagingException In case of error
     */
    public MAPITransport(Session session, URLName url)
            throws MessagingException
    {
        // Each property missing from the session is read as null, replacing the empty-string field
        // default; connect() later rejects a null or empty profile.
        super(session, url);
        m_strProfile = session.getProperty("com.zaldetra.mail.mapi.profile");
        m_strPassword = session.getProperty("com.zaldetra.mail.mapi.password");
        m_strTempDir = session.getProperty("com.zaldetra.mail.mapi.tempdir");

        //get the Sent Items folder property so we can tell MAPI to put
        //outgoing messages there
        m_strSentFolder = session.getProperty("com.zaldetra.mail.mapi.sent_folder");
        // Kept so that every outgoing MAPIMessage is built against the same session.
        m_Session = session;
    }


    /**
     * Send the message on this transport
     *
     * @param aMessage The Message object
     * @exception javax.mail.MessagingException In case of error
     */
    public void sendMessage(Message aMessage, Address addresses[])
            throws MessagingException
    {
        // The addresses argument is not read: recipients come from the message's own TO, CC and
        // BCC fields.
        createNativeMessage(aMessage);
    }

    /**
     * Returns the handle from MAPINative.getTransport, which is 0 before connect() and after
     * close().
     */
    public long getPointer()
    {
        return m_TransportPointer;
    }

    /**
     * Flattens a multipart depth-first, keying each non-multipart leaf with the instance counter
     * m_iCounter, so the caller must reset it first. Example: [text, [html, img], pdf] gives
     * 0=text, 1=html, 2=img, 3=pdf.
     */
    protected void createPartMap(Hashtable partMap, int iIndex, Multipart multiPart)
            throws MessagingException, IOException
    {
        for (int i = 0; i < multiPart.getCount(); i ++)
        {
            Part apart = multiPart.getBodyPart(i);
            // getContent() is called on every part; nested multiparts are recursed into instead of
            // being stored.
            if (apart.getContent() instanceof Multipart)
            {
                createPartMap(partMap, m_iCounter, (Multipart)apart.getContent());
            }
            else
            {
                partMap.put(new Integer(m_iCounter), apart);
                m_iCounter++;
            }
        }
    }

    void createNativeMessage(Message aMessage)
            throws MessagingException
    {
        try
        {
            // Messages that are not MimeMessage fall through, and nothing is sent for them.
            if (aMessage instanceof MimeMessage)
            {
                MAPIMessage mapiMessage = new MAPIMessage(m_Session);
                mapiMessage.setNative(m_Native);
                // Ties the new native message to this transport's handle, so connect() must have
                // run first.
                mapiMessage.createNative(getPointer());
                mapiMessage.setSubject(aMessage.getSubject());
                mapiMessage.addRecipients(Message.RecipientType.TO, aMessage.getRecipients(Message.RecipientType.TO));
                mapiMessage.addRecipients(Message.RecipientType.CC, aMessage.getRecipients(Message.RecipientType.CC));
                mapiMessage.addRecipients(Message.RecipientType.BCC,aMessage.getRecipients(Message.RecipientType.BCC));
                mapiMessage.setFrom(aMessage.getFrom());
                // if there is no usable priority - just set it
                // to normal (3)
                try
                {
                    // A missing header makes tmpPriority null and a value such as "1 (Highest)"
                    // fails parseInt; both land in the catch and give 3. "2" gives 2.
                    String[] tmpPriority = aMessage.getHeader("X-Priority");
                    mapiMessage.setPriority(Integer.parseInt(tmpPriority[0]));
                }
                catch (Exception e)
                {
                    mapiMessage.setPriority(3);
                }
                // Every raw header line is forwarded unchanged, and any element that is not a
                // String is skipped.
                Enumeration headerLines = ((MimeMessage)aMessage).getAllHeaderLines();
                while (headerLines.hasMoreElements())
                {
                    Object element = headerLines.nextElement();
                    if ( String.class.isInstance(element) == true )
                    {
                        String headerLine = (String)element;
                        mapiMessage.addHeaderLine(headerLine);
                    } 
                }

                Object content = aMessage.getContent();

                if (content instanceof MimeMultipart)
                {
                    
                    Hashtable partList = new Hashtable();
                    // Restarts the part keys at 0 for this message, because the counter persists
                    // across sends on this transport.
                    m_iCounter = 0;
                    createPartMap(partList, m_iCounter, (MimeMultipart)content);
                    // Hashtable key enumeration does not guarantee ascending key order, so the
                    // "first" text part below is the first one enumerated, not necessarily the
                    // first in the message.
                    Enumeration mparts = partList.keys();

		    // Only one plain-text body and one HTML body are set; later parts of the same type are
		    // ignored.
		    boolean bText = false;
                    boolean bHtml = false;

                    while (mparts.hasMoreElements() == true)
                    {
                        Integer iIndex = (Integer)mparts.nextElement();
                        Part bodyPart = (Part) partList.get(iIndex);
                        String disp = bodyPart.getDisposition();
                        // Only parts explicitly marked attachment or inline are treated as files;
                        // parts with no disposition go to the body branch below.
                        if (disp != null && (disp.equalsIgnoreCase("attachment")
                                    || disp.equalsIgnoreCase("inline")))
                        {
                            if (bodyPart != null)
                            {
                                String strAttachName = bodyPart.getFileName();
                                String strMimeType = bodyPart.getContentType();
                                String strTempFile;
                                // A file-backed part passes its own path; any other data source is
                                // copied to a temporary file, because the native calls take a
                                // path.
                                if (bodyPart.getDataHandler().getDataSource() instanceof FileDataSource)
                                {
                                    strTempFile = ((FileDataSource)bodyPart.getDataHandler().getDataSource()).getFile().getAbsolutePath();
                                }
                                else
                                {
                                    // data from bytes or a stream is handed on in a temporary file
                                    File tempFile = File.createTempFile("REM", "MPT");
                                    // The temp file is kept until the JVM exits, so the path stays
                                    // valid while the native message is sent.
                                    tempFile.deleteOnExit();
                                    InputStream is = bodyPart.getInputStream();
                                    Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                    is.close();
                                    strTempFile = tempFile.getAbsolutePath();
                                }
                                if (disp.equalsIgnoreCase("attachment"))
                                {
                                    mapiMessage.addAttachment(strAttachName, strMimeType, strTempFile);
                                }
                                else if (disp.equalsIgnoreCase("inline"))
                                {
                                    // An inline part must be a MimeBodyPart (otherwise a
                                    // ClassCastException), and its Content-ID is passed so HTML
                                    // can refer to it.
                                    String strContentID = ((MimeBodyPart)bodyPart).getContentID();
                                    mapiMessage.addInlineAttachment(strAttachName, strMimeType, strTempFile, strContentID);
                                }
                                partList.remove(iIndex);
                            }
                        }
                        else if (bodyPart != null)
                        {
                            // A leaf without a disposition is used only if it is text/plain or
                            // text/html; other types are dropped.
                            if (bodyPart.isMimeType("text/plain"))
                            {
				if(bText == false) 
				{
                                    String strText = getPartContent(bodyPart).toString();
                                    mapiMessage.setPlainTextBody(strText);
				    bText = true;
				}
                            }
                            else if (bodyPart.isMimeType("text/html"))
                            {
				if(bHtml == false)
				{
                                    String strHTML = getPartContent(bodyPart).toString();                            
                                	    mapiMessage.setHTMLBody(strHTML);
				    bHtml = true;
				}
                            }
                        }
                    }
                }
                else if (content instanceof String)
                {
                    // Single-part string content becomes the HTML body only when the message type
                    // is text/html; any other type is sent as plain text.
                    if (aMessage.isMimeType("text/html"))
                        mapiMessage.setHTMLBody((String)content);
                    else
                        mapiMessage.setPlainTextBody((String)content);
                }
                // Sends the native message, then frees it.
                mapiMessage.sendMessage();
                mapiMessage.deleteNativeMessage();
            }
        }
        catch (IOException ioe)
        {
            // I/O failures while reading content or writing temp files are reported as a
            // MessagingException.
            throw new MessagingException("Unable to create native message");
        }
    }

    /**
     * Decodes a text part with the charset from its Content-Type, or UTF-8 when none is given.
     * Each line is re-terminated with the platform separator, including the last. Example:
     * "a\r\nb" on a "\n" platform gives "a\nb\n".
     */
    protected StringBuffer getPartContent(Part part)
            throws IOException, MessagingException
    {
        StringBuffer buffer = new StringBuffer();
        InputStream is = part.getInputStream();
        String strContentType = part.getContentType();
        String strLocalCharset = null;
        if (strContentType != null && strContentType.length() > 0)
        {
            // The whole header is lowercased before parsing, so the charset value is lowercased
            // too (e.g. ISO-8859-1 becomes iso-8859-1) before MimeUtility.javaCharset maps it.
            ContentType ct = new ContentType(strContentType.toLowerCase());
            strLocalCharset = ct.getParameter("charset");
        }

        String strCharset;

        if (strLocalCharset != null && strLocalCharset.length() > 0)
            strCharset = MimeUtility.javaCharset(strLocalCharset);
        else 
            strCharset = "UTF-8";

        InputStreamReader isr;

        
        try
        {
            // If the charset name is rejected, the reader falls back to the platform default
            // charset instead of failing the send.
            isr = new InputStreamReader(is, TestEmail.mimeCharset(strCharset));
        }
        catch (UnsupportedEncodingException uee)
        {
            isr = new InputStreamReader(is);
        }
        catch (IllegalArgumentException iae)
        {
            isr = new InputStreamReader(is);
        }

        BufferedReader br = new BufferedReader(isr);
        String strLine;
        String lineSep = System.getProperties().getProperty("line.separator");
        while ((strLine = br.readLine()) != null)
        {
            buffer.append(strLine).append(lineSep);
        }
        br.close();
        br = null;
        isr.close();
        isr = null;
        is.close();
        is = null;
        return buffer;
    }


    /**
     * Connect using the MAPI profile from the session properties
     *
     * @exception javax.mail.MessagingException In case of error
     */
     public void connect()
            throws MessagingException
    {
        // The profile is the only required setting; password, temp directory and sent folder may
        // be null.
        if (m_strProfile == null || m_strProfile.length() <= 0)
        {
            throw new MessagingException("Empty Profile. Please provide a valid profile name.");
        }
        // Passes the sent-folder name so the native side can place sent messages there.
        m_TransportPointer = MAPINative.getTransport(m_strProfile, m_strPassword, m_strTempDir, m_strSentFolder);
        setConnected(true);
    }

   /**
     * Ignores the arguments and connects using the session's MAPI profile.
     *
     * @exception MessagingException in case of error
     */
    public void connect(String address, int port, String user,
                String password)
            throws MessagingException
    {
        // Host, port and credentials are ignored; only the session properties are used.
        connect();
    }
    /**
    * Ignores the arguments and connects using the session's MAPI profile.
    *
    * @exception MessagingException in case of error
    */
    public void connect(String host,
                String user,
                String password)
            throws MessagingException
    {
        // Same as above: the arguments are ignored in favour of the session properties.
        connect();
    }

    /**
     * Close the connection
     */
    public synchronized void close()
            throws MessagingException
    {
        // Zeroes the handle after releasing it, so later getPointer() calls return 0.
        MAPINative.closeTransport(m_TransportPointer);
        m_TransportPointer = 0;
        setConnected(false);
    }



    /**
     * These defaults are overwritten by the constructor with the session property values, which
     * may be null.
     */
    String m_strProfile = "";
    String m_strPassword = "";
    String m_strTempDir = "";
    String m_strSentFolder = "";
    long   m_TransportPointer = 0;

    MAPINative m_Native = new MAPINative();
    Session m_Session   = null;
    /**
     * Instance state shared by createNativeMessage and createPartMap while one message is being
     * flattened.
     */
    int m_iCounter = 0;
}
