/*
 * Stand-in for the Linphone SDK's org.linphone.core (no registry serves it): only the members that
 * NativeSipEngine calls, named as Linphone's Java API names them. Signalling is handed on to JAIN-SIP;
 * audio capture and playout are a device and are not rebuilt.
 */
package org.linphone.core;

public enum TransportType { Udp, Tcp, Tls }
