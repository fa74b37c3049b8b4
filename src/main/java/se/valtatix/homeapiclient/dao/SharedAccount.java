package se.valtatix.homeapiclient.dao;

/**
 * Class representing a shared account.
 * 
 */
public class SharedAccount {

    private final int customerid;
    private final String anumber;

    public SharedAccount(final int customerid, final String anumber) {
        this.customerid = customerid;
        this.anumber = anumber;
    }

    /**
     * Get the customerid the shared account belongs to.
     * 
     * @return The customerid of the shared account.
     */
    public int getCustomerId() {
        return customerid;
    }

    /**
     * Get the anumber of the shared account.
     * 
     * @return The anumber of the shared account.
     */
    public String getAnumber() {
        return anumber;
    }
}
