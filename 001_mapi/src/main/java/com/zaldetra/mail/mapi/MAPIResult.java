/*
 * Holds a status code and a native pointer value as a pair, with a setter and getter for each; the
 * status starts at Status.OK and the pointer at 0.
 */
package com.zaldetra.mail.mapi;

/**
 *  Container class for the structures returned by the MAPI native methods
 */
public class MAPIResult
{
    public static interface Status
    {
        public static int OK    = 0;
        public static int ERROR = 0;
    }

    int m_iStatus = Status.OK;
    long m_lngPointer = 0;

    public void setStatus(int iStatus)
    {
        m_iStatus = iStatus;
    }

    public int getStatus()
    {
        return m_iStatus;
    }

    public void setPointer(long lngPointer)
    {
        m_lngPointer = lngPointer;
    }

    public long getPointer()
    {
        return m_lngPointer;
    }
}
