package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.Date;

/**
 * Class wrapping SIP-Credentials used to register an account in a SIP-Client.
 * 
 */
public final class SIPCredentials implements Serializable {

    private static final long serialVersionUID = -5690309196872149110L;

    private String sipServerFQDN = null;
    private String sipUsername = null;
    private String sipPassword = null;
    private Date sipExpire = null;
    private String sipUseragent = null;

    protected SIPCredentials(final String sipServerFQDN, final String sipUsername, final String sipPassword, final String sipUseragent, final Date sipExpire) {
        this.sipServerFQDN = sipServerFQDN;
        this.sipUsername = sipUsername;
        this.sipPassword = sipPassword;
        this.sipUseragent = sipUseragent;
        this.sipExpire = sipExpire;
    }

    /**
     * Gets the Server FQDN that the SIP-credentials are for.
     * 
     * @return The server FQDN of the credentials.
     */
    public final String getServerFQDN() {
        return sipServerFQDN;
    }

    /**
     * Gets the Username of the SIP-credentials.
     * 
     * @return The Username of the credentials.
     */
    public final String getUsername() {
        return sipUsername;
    }

    /**
     * Gets the Password or the SIP-credentials.
     * 
     * @return The Password of the credentials.
     */
    public final String getPassword() {
        return sipPassword;
    }

    /**
     * Gets the Useragent of the SIP-credentials.
     * 
     * @return The Useragent of the credentials.
     */
    public final String getUseragent() {
        return sipUseragent;
    }

    /**
     * Gets the Expiremoment of the SIP-credentials, the time when the credentials expire.
     * 
     * @return The Expiremoment of the credentials.
     */
    public final Date getExpire() {
        return sipExpire;
    }
}
