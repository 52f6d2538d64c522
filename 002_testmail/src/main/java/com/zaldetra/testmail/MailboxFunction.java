/*
 * Maps the integer codes 0 and 1 to the incoming and outgoing mailbox functions through a lookup
 * map filled when the enum loads.
 */
package com.zaldetra.testmail;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MailboxFunction {
  INCOMING(0), OUTGOING(1);
  private int value;

  MailboxFunction(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  private static final Map<Integer, MailboxFunction> mailboxFunctionLookup
            = new HashMap<Integer, MailboxFunction>();

    static {
        for (MailboxFunction type : EnumSet.allOf(MailboxFunction.class)) {
          mailboxFunctionLookup.put(type.getValue(), type);
        }
    }

    public static MailboxFunction get(int value) {
      MailboxFunction mailboxFunction = mailboxFunctionLookup.get(value);
      // Any code other than 0 or 1 yields INCOMING, so callers never receive null.
      if (mailboxFunction == null) mailboxFunction = INCOMING;
      return mailboxFunction;
    }


}
