package se.valtatix.homeapiclient.dao;

/**
 * Class representing a customer.
 * 
 */
public class Customer {

    private final int id;
    private final String name;

    public Customer(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Get the id of the customer.
     * 
     * @return The id of the customer.
     */
    public int getId() {
        return id;
    }

    /**
     * Get the name of the customer.
     * 
     * @return The name of the customer.
     */
    public String getName() {
        return name;
    }
}
