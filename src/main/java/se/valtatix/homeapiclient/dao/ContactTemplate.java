/*
 * Supplies the list of custom contact fields a template defines.
 */
package se.valtatix.homeapiclient.dao;

import java.util.List;

public interface ContactTemplate {

    public List<CustomContactField> getCustomFields();

}
