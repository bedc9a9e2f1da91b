/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

import java.util.concurrent.ScheduledFuture;

import javax.sip.header.CallIdHeader;

/** One SIP account; its REGISTER dialog (Call-ID, tag, CSeq) lives here between refreshes. */
public class Account {
    final AccountParams params;
    volatile RegistrationState state = RegistrationState.None;
    CallIdHeader callId;
    String tag;
    long cseq;
    ScheduledFuture<?> refresh;

    Account(AccountParams params) { this.params = params; }
}
