/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

/** Credentials answered to a 401/407 challenge: userid (or username when blank) and password. */
public class AuthInfo {
    final String username, userid, password, domain;

    AuthInfo(String username, String userid, String password, String domain) {
        this.username = username;
        this.userid = userid;
        this.password = password;
        this.domain = domain;
    }
}
