/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

import java.text.ParseException;
import java.util.Locale;

import javax.sip.address.SipURI;

/** A SIP URI, parsed by JAIN-SIP's address factory (Factory.createAddress). */
public class Address {
    final SipURI uri;

    Address(SipURI uri) { this.uri = uri; }

    public String getUsername() { return uri.getUser(); }
    public String getDomain() { return uri.getHost(); }
    public int getPort() { return Math.max(uri.getPort(), 0); }
    public TransportType getTransport() {
        String t = uri.getTransportParam();
        if (t == null) return uri.isSecure() ? TransportType.Tls : TransportType.Udp;
        return t.equalsIgnoreCase("tcp") ? TransportType.Tcp : t.equalsIgnoreCase("tls") ? TransportType.Tls : TransportType.Udp;
    }
    public void setTransport(TransportType transport) {
        try { uri.setTransportParam(transport.name().toLowerCase(Locale.ROOT)); } catch (ParseException ignored) {}
    }
    public String asStringUriOnly() { return uri.toString(); }
}
