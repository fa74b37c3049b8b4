/*
 * Exposes one contact field's value as a string, alone or with a fallback argument.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;

public interface ContactField extends Serializable {

    public String getValue();

    public String getValue(String fallback);
    
}
