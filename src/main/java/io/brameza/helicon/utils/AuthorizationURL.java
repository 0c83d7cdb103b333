package io.brameza.helicon.utils;

public final class AuthorizationURL {

    public static final String DEFAULT_PROTOCOL = "https";

    /**
     * The composeAuthURL method create the complete authorization URL.
     *
     * @param protocol          The authorization protocol: http or https
     * @param authorizationHost The authorization host.
     * @return the authorization URL
     */
    public static String composeAuthURL(String protocol, String authorizationHost) {
        return String.format("%s://%s/sso/auth", protocol, authorizationHost);
    }
}
