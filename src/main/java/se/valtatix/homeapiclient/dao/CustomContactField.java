/*
 * Exposes a custom contact field's label as a string.
 */
package se.valtatix.homeapiclient.dao;

public interface CustomContactField {

    public String getLabel();
    
}
