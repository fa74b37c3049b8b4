package se.valtatix.homeapiclient.dao;

import java.util.List;

import se.valtatix.homeapiclient.HomeClient;

public interface ContactQueryBuilder {
    
    public enum ContactType {
        PERSONAL ("personal"),
        SHARED ("shared"),
        BOUND ("bound"),
        GLOBAL ("global"),
        ANY;

        private String urlarg;

        private ContactType() {
            urlarg = null;
        }

        private ContactType(String arg) {
            urlarg = arg;
        }

        public String getUrlArgument() {
            return urlarg;
        }
    };
    
    public enum QueryField {
        FIRSTNAME ("firstname"),
        LASTNAME ("lastname"),
        COMPANYNAME ("company"),
        ANUMBER ("anumber"),
        MOBILE ("mobile"),
        EMAIL ("email"),
        DESCRIPTION ("description");

        private String queryfield;

        QueryField(String queryfield) {
            this.queryfield = queryfield;
        }

        public String toString() {
            return queryfield;
        }
    };

    public enum QueryMethod {
        AND ("AND"),
        OR ("OR");

        private String method;

        QueryMethod(String method) {
            this.method = method;
        }

        public String toString() {
            return method;
        }
    };

    public enum SortOrder {
        FIRSTNAME,
        LASTNAME,
        COMPANYNAME;
    }
    
    public ContactType getContactTypeFilter();
    public ContactQueryBuilder setContactTypeFilter(ContactType contactType);
    
    /** Add a requirement to filter.
     * Requirement added will be treated as "begins-with" 
     * @param field
     * @param value
     * @return
     * */
    public ContactQueryBuilder addRequirement(QueryField field, String value);
    
    /** Add a requirement to filter.
     * Requirement added will be treated as equals.
     * @param field
     * @param value
     * @return
     * */
    ContactQueryBuilder addExactRequirement(QueryField field, String value);

    public ContactQueryBuilder setSearchMethod(QueryMethod method);

    /**
     * List contacts according to the parameters set for the query.
     * @return List of contacts found
     * @throws HomeClientException
     * @throws HomeClientAuthenticationException
     */
    public List<Contact> list() throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    /**
     * List contacts according to the parameters set for the query.
     * @return List of contacts found
     * @throws HomeClientException
     * @throws HomeClientAuthenticationException
     */
    public List<Contact> list(boolean alsoSharedOperators) throws HomeClient.HomeClientException, HomeClient.HomeClientAuthenticationException;

    public ContactQueryBuilder setIncludeGlobal(boolean includeGlobal);

    public ContactQueryBuilder setSortOrder(SortOrder sortOrder);
    public SortOrder getSortOrder();

    public ContactQueryBuilder setSharedOperators(boolean sharedOperators);

    public ContactQueryBuilder setIncludeHidden(boolean includeHidden);
    public boolean getIncludeHidden();

    public ContactQueryBuilder setIncludeExtraHidden(boolean includeExtraHidden);
    public boolean getIncludeExtraHidden();

    /**
     * Get contacts only from the feature sent in as arguments.
     *
     * @param featureName the unique name of the feature
     */
    public void setFeatureName(String featureName);
    
}
