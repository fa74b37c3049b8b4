/*
 * Describes a contact whose fields can be looked up by a CommonFields constant or by a raw field
 * name. Two enums map constants to their wire strings. In CommonFields, toString gives the field
 * key, and keys starting with an underscore count as read-only. ContactType.fromString maps any
 * unrecognised string to UNKNOWN.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.Set;

public interface Contact extends Serializable {

    public static enum CommonFields {
        ID ("_id"),
        READ_ONLY ("_readonly"),
        DISPLAYNAME ("_displayname"),
        LASTNAME ("lastname"),
        FIRSTNAME ("firstname"),
        ANUMBER ("anumber"),
        ALTTELEPHONE1 ("alttelephone1"),
        ALTTELEPHONE2 ("alttelephone2"),
        MOBILE ("mobile"),
        ADRESS ("address"),
        POSTALCODE ("postalcode"),
        COUNTRY ("country"),
        CITY ("city"),
        EMAIL ("email"),
        DESCRIPTION ("description"),
        DEPARTMENT ("department"),
        OCCUPATION ("occupation"),
        REGNR ("regnr"),
        COMPANYNAME ("companyname"),
        CUSTOMERID ("_customerid"),
        KEYWORDS ("keywords"),
        ANSWERMESSAGE ("_answermessage"),
        CUSTOMER_DESCRIPTION ("_customerdescription");

        private String stringRepresentation;

        /**
         * The value given here is the key used in field maps and returned by toString.
         */
        CommonFields(String value) {
            stringRepresentation = value;
        }

        @Override
        public String toString() {
            return stringRepresentation;
        }

        /**
         * For example, ID ("_id") is read-only and LASTNAME ("lastname") is not.
         */
        public boolean isReadOnly() {
            return stringRepresentation.startsWith("_");
        }
    }

    public static enum ContactType {
        PERSONAL ("personal"),
        SHARED ("shared"),
        BOUND ("bound"),
        HIDDEN ("hidden"),
        GLOBAL ("global"),
        EXTRA ("extra"),
        UNKNOWN ("unknown");

        private String strrep;

        ContactType(String strrep) {
            this.strrep = strrep;
        }

        @Override
        public String toString() {
            return strrep;
        }

        /**
         * This is a case-sensitive linear scan; null and unrecognised text such as "Personal"
         * return UNKNOWN.
         */
        public static ContactType fromString(String strrep) {
            for (ContactType contactType : ContactType.values()) {
                if (contactType.toString().equals(strrep)) {
                    return contactType;
                }
            }
            return UNKNOWN;
        }
    }



    String getId();
    Set<String> getFieldKeys();
    ContactField getField(CommonFields field);
    ContactField getField(String fieldName);
    boolean hasField(CommonFields field);
    boolean hasField(String fieldName);
    String getDisplayname();
    ContactType getType();
    boolean hasAvatar();
    GeoPosition getGeoPosition();
}
