/*
 * Lists the incoming mail protocols, each with an integer code, a store name and plain and SSL
 * default ports. MBOX and MAPI carry 0 for both ports. A static map built when the enum loads
 * indexes the constants by code, and get turns a stored integer back into a constant, falling back
 * to POP3.
 */
package com.zaldetra.testmail;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum IncomingProtocol {
    POP3 (0, "pop3", 110, 995), IMAP4 (1, "imap", 143, 993), MBOX (2, "mbox", 0, 0), MAPI (3, "mapistore", 0, 0);
    private int value;
    private String storeName;
    private int defaultPort;
    private int defaultSSLPort;


    public int getDefaultPort() {
        return defaultPort;
    }

    public int getDefaultSSLPort() {
        return defaultSSLPort;
    }



    IncomingProtocol(int value, String storeName, int defaultPort, int defaultSSLPort) {
        this.value = value;
        this.storeName = storeName;
        this.defaultPort = defaultPort;
        this.defaultSSLPort = defaultSSLPort;
    }

    public int getValue() {
        return this.value;
    }

    public String getStoreName() { return this.storeName; }

    /**
     * Filled once by the static block below; the codes 0 to 3 are distinct, so no entry overwrites
     * another.
     */
    private static final Map<Integer, IncomingProtocol> incomingProtocolLookup
            = new HashMap<Integer, IncomingProtocol>();

    static {
        for (IncomingProtocol type : EnumSet.allOf(IncomingProtocol.class)) {
            incomingProtocolLookup.put(type.getValue(), type);
        }
    }

    public static IncomingProtocol get(int value) {
        IncomingProtocol incomingProtocol = incomingProtocolLookup.get(value);
        // Unknown codes such as 7 or -1 resolve to POP3 rather than null.
        if (incomingProtocol == null) incomingProtocol = POP3;
        return incomingProtocol;
    }


}
