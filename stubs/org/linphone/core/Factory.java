/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

public class Factory {
    private static final Factory INSTANCE = new Factory();
    // JAIN-SIP's own classes, built directly so that they share the app's class loader.
    static final AddressFactory ADDRESSES = new AddressFactoryImpl();
    static final HeaderFactory HEADERS = new HeaderFactoryImpl();
    static final MessageFactory MESSAGES = new MessageFactoryImpl();

    public static Factory instance() { return INSTANCE; }

    /** The stand-in keeps no configuration files; the context is not needed either. */
    public Core createCore(String configPath, String factoryConfigPath, Object context) { return new Core(); }

    /** Null when the text is not a sip: or sips: URI, as Linphone answers. */
    public Address createAddress(String address) {
        try {
            URI uri = ADDRESSES.createURI(address.trim());
            return uri instanceof SipURI ? new Address((SipURI) uri) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, userid, passwd, domain);
    }
}
