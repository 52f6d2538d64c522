/*
 * Lists the outgoing mail protocols, each with an integer code, a transport name and plain and SSL
 * default ports; MAPI carries 0 for both ports. get resolves a stored code through a map indexed
 * when the enum loads.
 */
package com.zaldetra.testmail;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum OutgoingProtocol {
  SMTP(0, "smtp", 25, 465), MAPI(1, "mapitransport", 0, 0);

    private int value;
    private String transport;
    private int defaultPort;
    private int defaultSSLPort;


    OutgoingProtocol(int value, String transport, int defaultPort, int defaultSSLPort) {
        this.value = value;
        this.transport = transport;
        this.defaultPort = defaultPort;
        this.defaultSSLPort = defaultSSLPort;

    }

    public int getValue() {
        return this.value;
    }

    public String getTransport() {
        return this.transport;
    }

    public int getDefaultPort() {
        return defaultPort;
    }

    public int getDefaultSSLPort() {
        return defaultSSLPort;
    }

    private static final Map<Integer, OutgoingProtocol> outgoingProtocolLookup
            = new HashMap<Integer, OutgoingProtocol>();

    static {
        // Keys are the codes passed to the constructor, not ordinal positions, though here the two
        // coincide.
        for (OutgoingProtocol type : EnumSet.allOf(OutgoingProtocol.class)) {
            outgoingProtocolLookup.put(type.getValue(), type);
        }
    }

    public static OutgoingProtocol get(int value) {
        OutgoingProtocol outgoingProtocol = outgoingProtocolLookup.get(value);
        // Unrecognized codes such as 5 resolve to SMTP instead of null.
        if (outgoingProtocol == null) outgoingProtocol = SMTP;
        return outgoingProtocol;
    }
}
