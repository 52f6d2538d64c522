package com.zaldetra.mail.mapi;

import java.lang.reflect.Constructor;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

/**
 * Class that represents a MAPI store
 */
public class MAPIStore extends Store
{
    /**
     * Constructor
     *
     * @param session The Session
     * @param urlname The URLName object
     */
    public MAPIStore(Session session, URLName urlname)
    {
        super(session,urlname);
        if (urlname != null) name = urlname.getProtocol();
        // Session properties are read once, here; a missing property yields null and replaces the
        // "" default.
        m_strProfile = session.getProperty("com.zaldetra.mail.mapi.profile");
        m_strPassword = session.getProperty("com.zaldetra.mail.mapi.password");
        m_strStore = session.getProperty("com.zaldetra.mail.mapi.store");
        m_strTempDir = session.getProperty("com.zaldetra.mail.mapi.tempdir");

        // Optional custom message class. It must provide a
        // constructor of the form (Folder folder, int iPointer).

        String strClass = session.getProperty("com.zaldetra.mail.mapi.message.class");
        // messageConstructor stays null when this property is absent or its class cannot be used.
        if (strClass != null)
        {
            if (session.getDebug())
                System.out.println("DEBUG: MAPI message class: " + strClass);
            try
            {
                // Try the loader of this class first and fall back to Class.forName, so both
                // loaders are tried.
                ClassLoader cl = getClass().getClassLoader();
                Class cls;
                try {
                     cls = cl.loadClass(strClass);
                } catch (ClassNotFoundException cnfe) {
                     cls = Class.forName(strClass);
                }
                // getConstructor matches exact public parameter types: the class needs a public
                // (Folder, int) constructor, not one taking long or Integer.
                Class[] c = { Folder.class, int.class };
                messageConstructor = cls.getConstructor(c);
            } catch (Exception ex)
            {
                if (session.getDebug())
                    System.out.println("DEBUG: failed to load MAPI message class: " + ex);
            }
        }
    }

    /**
     * Not supported; always throws.
     */
   public Folder getFolder(URLName urlname)
            throws MessagingException
    {
        throw new MessagingException("This function is not support at this time");
    }

    /**
     * Return the inbox folder; any other folder name is not supported.
     */
    public Folder getFolder(String strName)
            throws MessagingException
    {
        // The match ignores case, so "INBOX" and "Inbox" both work; a null name throws
        // NullPointerException.
        if (strName.equalsIgnoreCase("inbox"))
        {
            return getDefaultFolder();
        }
        else
        {
            throw new MessagingException("This function is not support at this time");
        }
    }

    /**
     * Return the default folder for this store
     *
     * @return Default folder for this store
     */
    public Folder getDefaultFolder()
            throws MessagingException
    {
        // Every call builds a new folder object and asks the native layer for the inbox again,
        // using the store pointer, which is 0 before connect().
        MAPIFolder returnFolder = new MAPIFolder(this, "Inbox");
        long folderPointer = MAPINative.getInbox(getPointer());
        returnFolder.setFolderPointer(folderPointer);
        return returnFolder;
    }

    /**
     * Close this Store. The close method of super class is also called.
     *
     * @exception MessagingException If an exception occurs
     * @see javax.mail.Service#close
     */
    public synchronized void close()
            throws MessagingException
    {
        MAPINative.closeStore(getPointer());
        // Cleared after the native close so getPointer() returns 0 from now on.
        m_StorePointer = 0;
        super.close();
    }

    /**
     * Return the connection status
     *
     * @return Connected?
     */
    public boolean isConnected()
    {
        return m_bConnected;
    }

    /**
     * Actions upon finalize.  Just make sure we close all MAPI resources
     */
    protected void finalize()
            throws Throwable
    {
        MAPINative.closeStore(getPointer());
        super.finalize();
    }


    /**
     * Connect to the Store.
     *
     * @exception MessagingException In case of error
     */
    public void connect()
            throws MessagingException
    {
        // Only the profile is required; password, store and tempdir go to the native layer as
        // read, possibly null.
        if (m_strProfile == null || m_strProfile.length() <= 0)
        {
            throw new MessagingException("Empty Profile. Please provide a valid profile name.");
        }
        // If getStore throws, setConnected is not reached and the store stays unconnected.
        m_StorePointer = MAPINative.getStore(m_strProfile, m_strPassword, m_strStore, m_strTempDir);
        setConnected(true);
    }

    public long getPointer()
    {
        return m_StorePointer;
    }

    public void setConnected(boolean bConnected)
    {
        m_bConnected = bConnected;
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
        // Host, port, user and password are ignored; only session properties are used.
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
        connect();
    }

    public static boolean initMapi()
    {
        return MAPINative.initMapi();
    }

    Constructor messageConstructor = null;
    String name = "mapi";
    String m_strProfile = "";
    String m_strPassword = "";
    String m_strStore = "";
    String m_strTempDir = "";
    long   m_StorePointer = 0;
    MAPINative m_Native = new MAPINative();
    boolean m_bConnected = false;

}
