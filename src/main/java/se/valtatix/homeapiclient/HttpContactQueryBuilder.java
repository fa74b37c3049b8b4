/*
 * Collects contact search criteria through chained setters and turns them into a Contact.action
 * query URL. The URL is sent with the bound user through the HTTP client, and the JSON reply is
 * parsed into contacts. Field restrictions are stored in a map keyed by field, one per field.
 * list() reads the builder's current state each time it runs, so a builder can be adjusted and
 * listed again.
 */
package se.valtatix.homeapiclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import se.valtatix.homeapiclient.HomeClient.HomeClientAuthenticationException;
import se.valtatix.homeapiclient.HomeClient.HomeClientException;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.HomeJSONParser;

final class HttpContactQueryBuilder implements ContactQueryBuilder {

    /**
     * Values are stored already escaped, and wrapped in % for substring matches. Because this is a
     * HashMap, the order of field parameters in the URL is not fixed.
     */
    private Map<QueryField,String> fields = new HashMap<>();

    private QueryMethod method;
    private HomeUser homeUser;
    private HttpHomeClient httpHomeClient;
    private ContactType type = ContactType.ANY;
    private SortOrder sortorder = null;
    private boolean includeglobal = false;
    private boolean includeHidden = false;
    private boolean includeExtraHidden = false;
    private boolean sharedOperators = false;
    private String featureName;

    protected HttpContactQueryBuilder(HomeUser homeUser, HttpHomeClient httpHomeClient) {
        this.homeUser = homeUser;
        this.httpHomeClient = httpHomeClient;
    }

    /**
     * Builds only the path and query string. With no fields and default settings the result is
     * "/Contact.action?query&querymethod=OR", then a type parameter if the type filter yields a
     * URL argument, then "&includeglobal=false".
     */
    private String buildURL(boolean alsoSharedOperators, boolean showHidden, boolean showExtraHidden) throws HomeClientException {
        StringBuilder strb = new StringBuilder();
        strb.append("/Contact.action?query");

        for (QueryField field : fields.keySet()) {
            try {
                // The value of getLocale() is used as the character-set name for URL encoding. An
                // unknown name raises UnsupportedEncodingException, which is rethrown as
                // HomeClientException. Field names are appended without encoding.
                strb.append("&").append(field.toString()).append("=").append(URLEncoder.encode(fields.get(field), httpHomeClient.getLocale()));
            } catch (UnsupportedEncodingException e) {
                throw new HomeClientException("The specified locale does not exist", e);
            }
        }

        // OR is the default when setSearchMethod was never called or was called with null.
        QueryMethod querymethod = (method != null) ? method : QueryMethod.OR;
        strb.append("&").append("querymethod").append("=").append(querymethod.toString());

        if (type.getUrlArgument() != null) {
            strb.append("&").append("type").append("=").append(type.getUrlArgument());
        }

        if (sortorder != null) {
            strb.append("&").append("sortorder").append("=").append(sortorder.toString());
        }

        if (alsoSharedOperators) {
            strb.append("&alsosharedoperators=true");
        }

        // Always sent, whether true or false, unlike the hidden flags, which appear only when
        // true.
        strb.append("&includeglobal=" + Boolean.toString(includeglobal));

        if (showHidden) {
            strb.append("&showhidden=true");
        }

        if (showExtraHidden) {
            strb.append("&showextrahidden=true");
        }

        if (featureName != null) {
            strb.append("&feature=" + featureName);
        }

        return strb.toString();
    }

    @Override
    public List<Contact> list() throws HomeClientException, HomeClientAuthenticationException {
        // Uses the builder's own shared-operator, hidden and extra-hidden settings. The
        // one-argument overload replaces only the shared-operator setting, and only for that call.
        return list(sharedOperators, includeHidden, includeExtraHidden);
    }

    @Override
    public List<Contact> list(boolean alsoSharedOperators) throws HomeClientException, HomeClientAuthenticationException {
        return list(alsoSharedOperators, includeHidden, includeExtraHidden);
    }

    private List<Contact> list(boolean sharedOperators, boolean includeHidden, boolean includeExtraHidden) throws HomeClientException, HomeClientAuthenticationException {
        String requestURL = buildURL(sharedOperators, includeHidden, includeExtraHidden);
        try {
            // JSON parse errors are wrapped in HomeClientException. Request failures propagate
            // from executeJSON.
            return HomeJSONParser.parseContacts(httpHomeClient.executeJSON(requestURL, homeUser));
        } catch (JSONException e) {
            throw new HomeClientException("Error parsing contacts", e);
        }
    }

    @Override
    public ContactQueryBuilder setSearchMethod(QueryMethod method) {
        // A second non-null call throws. Because the check looks at the stored value, a first call
        // with null does not count.
        if (this.method != null) {
            throw new IllegalArgumentException("You cannot set the search method multiple times.");
        }
        this.method = method;
        return this;
    }

    @Override
    public ContactQueryBuilder setIncludeGlobal(boolean includeglobal) {
        this.includeglobal = includeglobal;
        return this;
    }

    @Override
    public ContactQueryBuilder setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
        return this;
    }

    @Override
    public boolean getIncludeHidden() {
        return this.includeHidden;
    }

    @Override
    public ContactQueryBuilder setSharedOperators(boolean sharedOperators) {
        this.sharedOperators = sharedOperators;
        return this;
    }

    @Override
    public ContactQueryBuilder setIncludeExtraHidden(boolean includeExtraHidden) {
        this.includeExtraHidden = includeExtraHidden;
        return this;
    }

    @Override
    public boolean getIncludeExtraHidden() {
        return this.includeExtraHidden;
    }

    @Override
    public void setFeatureName(String featureName) {
        // Returns nothing, so it cannot be chained. A null value leaves the feature parameter out
        // of the URL.
        this.featureName = featureName;
    }

    @Override
    public ContactQueryBuilder addRequirement(QueryField field, String needle) {
        // addRequirement and addExactRequirement share this map, so a field restricted by either
        // method cannot be restricted again.
        if (fields.containsKey(field)) {
            throw new IllegalArgumentException("You can only specify one restriction per field.");
        }

        // Wraps the escaped needle for substring matching, so "50%" becomes "%50\%%".
        fields.put(field, "%" + escapeWildcardCharacters(needle) + "%");
        return this;
    }

    /**
     * Only % is escaped, by prefixing a backslash. A null searchstring throws
     * NullPointerException.
     */
    private static final String escapeWildcardCharacters(String searchstring) {
        return searchstring.replace("%", "\\%");
    }

    @Override
    public ContactQueryBuilder addExactRequirement(QueryField field, String needle) {
        if (fields.containsKey(field)) {
            throw new IllegalArgumentException("You can only specify one restriction per field.");
        }

        // Stored without surrounding wildcards, so the whole value must match, with any % escaped.
        fields.put(field, escapeWildcardCharacters(needle));
        return this;
    }

    @Override
    public ContactType getContactTypeFilter() {
        return type;
    }

    @Override
    public ContactQueryBuilder setContactTypeFilter(ContactType type) {
        // Null is refused because buildURL calls type.getUrlArgument() without a null check.
        if (type == null) {
            throw new IllegalArgumentException("Type must not be null.");
        }
        this.type = type;
        return this;
    }

    @Override
    public SortOrder getSortOrder() {
        return sortorder;
    }

    @Override
    public ContactQueryBuilder setSortOrder(SortOrder sortorder) {
        // Null is allowed and leaves the sortorder parameter out of the URL.
        this.sortorder = sortorder;
        return this;
    }
}
