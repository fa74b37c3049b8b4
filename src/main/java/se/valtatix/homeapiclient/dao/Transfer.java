package se.valtatix.homeapiclient.dao;

import se.valtatix.homeapiclient.HomeClient;

public interface Transfer {

    /**
     * Toggle the transfer mode.
     * 
     * @return {@code true} if the server returns success, otherwise {@code false}
     */
    public boolean toggle() throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    /**
     * Start transferring the current call to the given destination.
     * 
     * @param destination The destination to transfer the current call to.
     * @return {@code true} if the server returns success, otherwise {@code false}
     */
    public boolean start(final String destination) throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    /**
     * Complete the transfer to the waiting destination by hanging up the current line.
     * 
     * @return {@code true} if the server returns success, otherwise {@code false}
     */
    public boolean complete() throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    /**
     * Cancel the call transfer, which means returning to the call on the current line.
     * 
     * @return {@code true} if the server returns success, otherwise {@code false}
     */
    public boolean cancel() throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    /**
     * Transfer one user to another immediately and hang up the line on the current line.
     * 
     * @param destination The destination to blindly transfer the current call to.
     * @return {@code true} if the server returns success, otherwise {@code false}
     */
    public boolean blind(final String destination) throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;
}
