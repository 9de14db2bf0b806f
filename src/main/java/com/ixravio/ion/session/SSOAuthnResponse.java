package com.ixravio.ion.session;

/**
 * The response of exchanging a one-time SSO code for a session.
 */
public class SSOAuthnResponse extends AuthnResponse {
}
