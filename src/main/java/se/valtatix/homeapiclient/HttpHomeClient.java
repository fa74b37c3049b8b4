/*
 * Implements the home server client over HTTP: each operation builds a request path plus form
 * parameters, sends it as a POST, and turns the reply into JSON, model objects, booleans or raw
 * bytes. JSON calls go through executeJSON, then executeWithAutoLogin, executeSinglePostMethod and
 * finally execute; execute performs the POST while holding requestMutex, using the context that
 * the subclass supplies for the user. Because redirects are disabled, an HTTP 302 reaches execute
 * and becomes HomeClientAuthenticationException; executeWithAutoLogin then calls login once and
 * repeats the request. Subclasses supply the client instance, the per-user context, user creation
 * and entity release; shutdown drops cookies, so the next call has to log in again.
 */
package se.valtatix.homeapiclient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.homeapiclient.dao.APN;
import se.valtatix.homeapiclient.dao.Account;
import se.valtatix.homeapiclient.dao.CDR;
import se.valtatix.homeapiclient.dao.Calendar;
import se.valtatix.homeapiclient.dao.Contact;
import se.valtatix.homeapiclient.dao.ContactQueryBuilder;
import se.valtatix.homeapiclient.dao.ContactTemplate;
import se.valtatix.homeapiclient.dao.ContactUpdater;
import se.valtatix.homeapiclient.dao.Customer;
import se.valtatix.homeapiclient.dao.DataUsage;
import se.valtatix.homeapiclient.dao.Feature;
import se.valtatix.homeapiclient.dao.HomeJSONParser;
import se.valtatix.homeapiclient.dao.LDAPEntryJSON;
import se.valtatix.homeapiclient.dao.Message;
import se.valtatix.homeapiclient.dao.Presence;
import se.valtatix.homeapiclient.dao.Profile;
import se.valtatix.homeapiclient.dao.Response;
import se.valtatix.homeapiclient.dao.RoamingCutOff;
import se.valtatix.homeapiclient.dao.SIPCredentials;
import se.valtatix.homeapiclient.dao.SMS;
import se.valtatix.homeapiclient.dao.Setting;
import se.valtatix.homeapiclient.dao.SharedAccount;
import se.valtatix.homeapiclient.dao.Transfer;
import se.valtatix.homeapiclient.dao.VideoRelay;
import se.valtatix.homeapiclient.dao.Voicemail;

/**
 * Abstract HTTP based client communicating with the home server.
 */
public abstract class HttpHomeClient extends HomeClient {

  private static final Logger LOG = LoggerFactory.getLogger(HttpHomeClient.class);

  /** Locale in String format */
  private static final String LOCALE = "UTF-8";

  /** Default home host name */
  private static final String DEFAULT_HOME_HOSTNAME = "voip-portal.example";

  /** Default home port */
  private static final int DEFAULT_HOME_PORT = 443;

  /** Encrypted communications on by default */
  private static final boolean DEFAULT_HOME_SECURED = true;

  /** Default User-Agent */
  private static final String DEFAULT_USER_AGENT = "PortalApiClient v1.0";

  /** GZIP compression flag (disabled) */
  private static final boolean GZIP_ENABLED = false;

  /** Milliseconds allowed to connect to home server */
  private static final int CONNECTION_TIMEOUT_MS = 5000;

  /** Milliseconds allowed for single write/read operation on socket */
  private static final int SOCKET_TIMEOUT_MS = 120000;

  /** The host we're connecting to (which could be overridden by a system property) */
  private final HttpHost host;

  /** HTTP client used for all requests */
  private final DefaultHttpClient httpClient;

  /** Mutex used to keep HTTP requests and session management thread-safe */
  private final Object requestMutex = new Object();

  /**
   * Creates the HTTP client used for all requests from the given parameters.
   */
  protected abstract DefaultHttpClient createHttpClient(HttpParams params);

  /**
   * Used to create a basic context for the server. This context will hold all the meta data needed
   * to maintain the connection session.
   */
  public abstract HttpContext getContext(HomeUser homeUser);

  /**
   * Used to create a new account for logging on to the home server.
   * 
   * @param username
   *          the username will identify the user
   * @param password
   *          password of the user
   * @return a user that can be used by the API client
   */
  @Override
  public abstract HomeUser createHomeUser(String username, String password);

  /**
   * Invoked once a HTTP response has been received to release its entity.
   */
  protected abstract void consumeEntity(HttpEntity entity) throws IOException;

  /**
   * Create an instance of this client using default home server parameters.
   */
  public HttpHomeClient() {
    // Delegates to the full constructor, so the homeclient.host, homeclient.port and
    // homeclient.secure system properties still override these defaults.
    this(DEFAULT_HOME_HOSTNAME, DEFAULT_HOME_PORT, DEFAULT_HOME_SECURED);
  }

  /**
   * Create an instance of this client using specific home server parameters.
   */
  public HttpHomeClient(String homeHostname, int homePort, boolean homeSecured) {
    // System properties may override the given host parameters
    String hostname = System.getProperty("homeclient.host", homeHostname);
    // A property that is not a number, such as homeclient.port=abc, makes this throw
    // NumberFormatException and aborts construction; homeclient.port=8443 gives port 8443.
    int port = Integer.valueOf(System.getProperty("homeclient.port", Integer.toString(homePort)));
    // Boolean.valueOf returns true only for "true" in any letter case, so any other value of
    // homeclient.secure, including "yes", selects plain http.
    boolean secured = Boolean
        .valueOf(System.getProperty("homeclient.secure", Boolean.toString(homeSecured)));
    // The scheme comes only from the secured flag: for example, secured=false with port 443 still
    // produces http on port 443.
    host = new HttpHost(hostname, port, secured ? "https" : "http");

    // Create the parameter list for use with the HttpClient
    HttpParams defaultParams = new BasicHttpParams();

    // Avoid redirect so we can act on HTTP 302 to catch logged-out status
    HttpClientParams.setRedirecting(defaultParams, false);
    // The client waits at most 5 seconds for a connection and at most 120 seconds for each socket
    // read or write; past either limit the request fails with an IOException, which execute
    // reports as HomeClientException.
    HttpConnectionParams.setConnectionTimeout(defaultParams, CONNECTION_TIMEOUT_MS);
    HttpConnectionParams.setSoTimeout(defaultParams, SOCKET_TIMEOUT_MS);

    // createHttpClient runs during this constructor, before the subclass constructor body and
    // field initializers. Its implementation should therefore rely only on the params it receives.
    httpClient = createHttpClient(defaultParams);

    // Use the default User-Agent
    setUserAgent(DEFAULT_USER_AGENT);

    LOG.debug("Connecting to '" + host.toURI() + "'");
  }

  /**
   * Close idle connections and clear stored cookies.
   */
  @Override
  public final void shutdown() {
    // An idle time of 0 ms closes every pooled connection that is currently idle. Clearing the
    // cookie store drops the session, so the next call gets a 302 and goes through login again.
    httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    httpClient.getCookieStore().clear();
  }

  /**
   * Retrieve the host that this instance is communicating with
   */
  public final HttpHost getHost() {
    return host;
  }

  @Override
  final boolean activateProfile(HomeUser homeUser, Profile.Activation sipProfile)
      throws HomeClientException, HomeClientAuthenticationException {
    // Stays false for any response code other than Response.RC_OK; errors in transport or
    // authentication propagate as exceptions instead.
    boolean success = false;
    try {
      // The activation object produces its own request path; the catch below for
      // UnsupportedEncodingException covers that conversion.
      Response response = new Response(executeJSON(sipProfile.toActivateRequest(), homeUser));
      success = response.getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error reading profile activation response", je);
    } catch (UnsupportedEncodingException uee) {
      throw new HomeClientException("Error formatting profile activation request", uee);
    }

    return success;
  }

  @Override
  final boolean updateProfile(HomeUser homeUser, Profile.Activation sipProfile)
      throws HomeClientException, HomeClientAuthenticationException {
    boolean success = false;
    try {
      // Same flow as activateProfile, except that the update request path comes from the
      // activation object.
      Response response = new Response(executeJSON(sipProfile.toUpdateRequest(), homeUser));
      success = response.getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error reading profile update response", je);
    } catch (UnsupportedEncodingException uee) {
      throw new HomeClientException("Error formatting profile activation request", uee);
    }

    return success;
  }

  @Override
  final List<CDR> getCDRs(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The CDR list is parsed from the "calls" object of the reply; if that key is missing,
      // getJSONObject throws, and the error is wrapped as HomeClientException.
      return HomeJSONParser.parseCDRs(executeJSON("/CDR.action?get", homeUser)
          .getJSONObject("calls"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing CDRs", je);
    }
  }

  @Override
  final List<Profile> getProfiles(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // A null anumber is passed to the parser to request the logged-in user's own profiles; the
      // overload below passes the requested number instead.
      return HomeJSONParser.parseProfiles(null,
          executeJSON("/Profile.action?get", homeUser).getJSONArray("profiles"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing profiles", je);
    }
  }

  @Override
  final List<Profile> getProfiles(HomeUser homeUser, String anumber) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The anumber is sent as a form field and also handed to the parser, so the parsed profiles
      // can be tied to that number.
      return HomeJSONParser.parseProfiles(anumber,
          executeJSON("/Profile.action?get", homeUser, new BasicNameValuePair("anumber", anumber))
              .getJSONArray("profiles"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing profiles", je);
    }
  }

  @Override
  final Map<String, List<Profile>> getOpeningHourProfiles(HomeUser homeUser)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      // First fetches the list of numbers that have opening hours, then sends one extra
      // getProfiles request per number. Three numbers therefore cost four HTTP round trips.
      JSONArray accounts = executeJSON("/Profile.action?getAnumbersWithOpeninghours", homeUser)
          .getJSONArray("anumbers");
      HashMap<String, List<Profile>> profilemap = new HashMap<String, List<Profile>>(
          accounts.length());
      for (int i = 0; i < accounts.length(); ++i) {
        // The map is keyed by number, so if a number appears twice in the array, the later result
        // replaces the earlier one.
        profilemap.put(accounts.getString(i), getProfiles(homeUser, accounts.getString(i)));
      }
      return profilemap;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing profiles", je);
    }
  }

  @Override
  final List<String> getSharedVoicemailNumbers(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Only the string values of the "anumbers" array are copied out; the array's order is kept
      // in the returned list.
      JSONArray accounts = executeJSON("/Voicemail.action?getVoicemailAnumbers", homeUser)
          .getJSONArray("anumbers");
      List<String> voicemailsAccounts = new ArrayList<String>(accounts.length());
      for (int i = 0; i < accounts.length(); ++i) {
        voicemailsAccounts.add(accounts.getString(i));
      }
      return voicemailsAccounts;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing profiles", je);
    }
  }

  @Override
  final SIPCredentials getSIPCredentials(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The "password" field is not the user's login password but the MD5 hex derived from the
      // username by getSIPAuth.
      return HomeJSONParser.parseSIPCredentials(executeJSON("/Account.action?getSIPCredentials",
          homeUser, new BasicNameValuePair("password", getSIPAuth(homeUser))));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing SIP-credential", e);
    }
  }

  @Override
  final Map<String, Presence> getPresence(HomeUser homeUser, String featureIdentifier)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      // The feature identifier is forwarded as a form field, and the whole reply object is given
      // to the parser to build the presence map.
      return HomeJSONParser.parsePresence(executeJSON("/Presence.action?get", homeUser,
          new BasicNameValuePair("feature", featureIdentifier)));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing presence", e);
    }
  }

  /**
   * Hashes the username joined by ":" to a fixed suffix; loginBundled sends the same value as
   * "sippassword". If hashing fails, the result is null.
   */
  private static final String getSIPAuth(HomeUser homeUser) {
    return md5sum(homeUser.getUsername() + ":" + "SIP_AUTH_SALT_PLACEHOLDER");
  }

  /**
   * Returns the MD5 digest as 32 lowercase hex characters (16 bytes, two characters each), or null
   * on any failure.
   */
  private static final String md5sum(String s) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.reset();
      digest.update(s.getBytes("UTF-8"));
      byte[] hashBytes = digest.digest();

      char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
          'e', 'f' };
      int msb = 0;
      int lsb = 0;
      StringBuilder tempStr = new StringBuilder();
      for (int i = 0; i < hashBytes.length; i++) {
        // Masking with 0xff turns the signed byte into 0..255 so the table index is never
        // negative: byte -1 becomes 255, which gives msb 15 and lsb 15, written as "ff".
        msb = (hashBytes[i] & 0xff) / 16;
        // The low nibble keeps leading zeros: byte 0x0a gives msb 0 and lsb 10, written as "0a"
        // rather than "a".
        lsb = (hashBytes[i] & 0xff) % 16;
        tempStr.append(hexChars[msb]).append(hexChars[lsb]);
      }
      return tempStr.toString();
    } catch (Exception e) {
      LOG.error("Error occurred when producing hash", e);
      // Any exception, including an unknown algorithm or encoding, is logged and turned into null
      // instead of being rethrown to the caller.
      return null;
    }
  }

  @Override
  final List<Voicemail> getVoicemails(HomeUser homeUser, String anumber) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Lists the voicemails of one number, chosen through the "anumber" form field; the overload
      // below omits the field.
      return HomeJSONParser.parseVoicemails(executeJSON("/Voicemail.action?list", homeUser,
          new BasicNameValuePair("anumber", anumber)).getJSONArray("voicemails"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing voicemails", je);
    }
  }

  @Override
  final List<Voicemail> getVoicemails(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      return HomeJSONParser.parseVoicemails(executeJSON("/Voicemail.action?list", homeUser)
          .getJSONArray("voicemails"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing voicemails", je);
    }
  }

  @Override
  final boolean deleteVoicemail(HomeUser homeUser, Voicemail voicemail) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      JSONObject json = executeJSON("/Voicemail.action?remove", homeUser,
          new BasicNameValuePair("uniqueid", voicemail.getUniqueId()));
      // executeJSON has already read "responsecode" with getInt, which throws when the key is
      // missing. By this point the key exists, and the method returns true only when it equals
      // RC_OK.
      return Response.RC_OK == json.optInt("responsecode", 0);
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing remove voicemail response", je);
    }
  }

  @Override
  final Account getAccount(HomeUser homeUser) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      // The entire reply object is passed to the parser; there is no sub-key to extract here.
      return HomeJSONParser.parseAccount(executeJSON("/Account.action?get", homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing account", je);
    }
  }

  @Override
  final Calendar getCalendar(HomeUser homeUser) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      // Scheduled events are parsed from the whole reply object.
      return HomeJSONParser.parseCalendar(executeJSON("/Calendar.action?getscheduledevents",
          homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing calendar", je);
    }
  }

  @Override
  final List<Setting> getSettings(HomeUser homeUser) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      // Settings come from the "settings" array; if that key is missing, the result is a
      // HomeClientException.
      return HomeJSONParser.parseSettings(executeJSON("/Settings.action?get", homeUser)
          .getJSONArray("settings"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing settings", je);
    }
  }

  @Override
  final byte[] getVoicemailAudio(HomeUser homeUser, Voicemail voicemail)
      throws HomeClientException, HomeClientAuthenticationException {
    // Returns the audio as raw bytes, so it skips executeJSON and its JSON parsing; the unique id
    // goes into the query string and the form body is empty.
    return executeWithAutoLogin("/Voicemail.action?listen&uniqueid=" + voicemail.getUniqueId(),
        homeUser);
  }

  @Override
  final boolean saveSetting(HomeUser homeUser, Setting setting)
      throws HomeClientAuthenticationException, HomeClientException {
    try {
      String request = "/Settings.action?set";
      // A null setting value is sent as an empty string, so the request always carries both the
      // "name" and "value" fields.
      String value = setting.getValue() != null ? setting.getValue() : "";
      NameValuePair[] data = { new BasicNameValuePair("name", setting.getName()),
          new BasicNameValuePair("value", value) };
      return new Response(executeJSON(request, homeUser, data)).getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing response", je);
    }
  }

  @Override
  boolean sendMessage(HomeUser homeUser, Message message) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      JSONObject request = new JSONObject();

      JSONArray methods = new JSONArray();
      // The enum constant name is lowercased and sent as a one-element array: for example, method
      // EMAIL becomes ["email"].
      methods.put(message.getMethod().name().toLowerCase());
      request.put("methods", methods);

      // The "email" field is used only when there is no destination and the method is EMAIL; in
      // every other case the destination goes under "anumber".
      if (message.getDestination() == null && message.getMethod() == Message.MessageMethod.EMAIL) {
        request.put("email", message.getEmail());
      } else {
        request.put("anumber", message.getDestination());
      }
      request.put("message", message.getMessage());

      // The whole JSON payload travels as a single form field, "msg", as its string form.
      return new Response(executeJSON("/Message.action?send", homeUser, new BasicNameValuePair(
          "msg", request.toString())))
          .getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Unable to send message", je);
    }
  }

  @Override
  final boolean sendSms(HomeUser homeUser, SMS sms) throws HomeClientAuthenticationException,
      HomeClientException {
    NameValuePair[] data;
    // A null SMS is rejected before any network traffic happens.
    if (sms != null) {
      data = new NameValuePair[] { new BasicNameValuePair("destination", sms.getDestination()),
          new BasicNameValuePair("message", sms.getMessage()) };
    } else {
      throw new IllegalArgumentException("SMS must not be null");
    }

    try {
      return new Response(executeJSON("/SMS.action?send", homeUser, data)).getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error sending SMS", je);
    }
  }

  @Override
  final Transfer newTransfer(final HomeUser homeUser) {
    // Each Transfer is a one-shot state machine bound to this user. start marks it started;
    // complete needs a started transfer; toggle, complete, cancel and blind each mark it consumed,
    // and after that every call throws IllegalStateException.
    return new Transfer() {
      // Set by start or blind; checked by start, blind and complete. Because the field is
      // volatile, a change made on one thread is visible to the others.
      private volatile boolean mStarted = false;
      // Once this is true, every method on this transfer throws IllegalStateException.
      private volatile boolean mConsumed = false;

      @Override
      public boolean toggle() throws HomeClientException, HomeClientAuthenticationException {
        if (mConsumed) {
          throw new IllegalStateException("Transfer has already been consumed");
        }
        try {
          return new Response(executeJSON("/Transfer.action?toggle", homeUser)).getResponseCode() == Response.RC_OK;
        } catch (JSONException je) {
          throw new HomeClientException("Toggle", je);
        } finally {
          // The flag is set in finally, so a toggle that failed with an exception also consumes
          // the transfer and cannot be retried.
          mConsumed = true;
        }
      }

      @Override
      public boolean start(String destination) throws HomeClientException,
          HomeClientAuthenticationException {
        if (mConsumed) {
          throw new IllegalStateException("Transfer has already been consumed");
        }
        if (mStarted) {
          throw new IllegalStateException("Transfer has already been started");
        }
        try {
          // Attended transfer: blind=false, with the destination sent as a form field; complete or
          // cancel must follow to finish it.
          return new Response(executeJSON("/Transfer.action?start&blind=false", homeUser,
              new BasicNameValuePair("destination", destination))).getResponseCode() == Response.RC_OK;
        } catch (JSONException je) {
          throw new HomeClientException("Attended transfer for '" + destination + "'", je);
        } finally {
          // The transfer is marked started even when the request threw, so calling start again
          // throws instead of sending a second request.
          mStarted = true;
        }
      }

      @Override
      public boolean complete() throws HomeClientException, HomeClientAuthenticationException {
        if (mConsumed) {
          throw new IllegalStateException("Transfer has already been consumed");
        }
        // If start was never called there is nothing to complete, so the call is rejected before
        // any request is sent.
        if (!mStarted) {
          throw new IllegalStateException("Transfer has not been started");
        }
        try {
          return new Response(executeJSON("/Transfer.action?complete", homeUser)).getResponseCode() == Response.RC_OK;
        } catch (JSONException je) {
          throw new HomeClientException("Attended transfer complete", je);
        } finally {
          mConsumed = true;
        }
      }

      @Override
      public boolean cancel() throws HomeClientException, HomeClientAuthenticationException {
        if (mConsumed) {
          throw new IllegalStateException("Transfer has already been consumed");
        }
        try {
          return new Response(executeJSON("/Transfer.action?cancel", homeUser)).getResponseCode() == Response.RC_OK;
        } catch (JSONException je) {
          throw new HomeClientException("Attended transfer cancel", je);
        } finally {
          // Marked consumed even on failure, just like toggle and complete.
          mConsumed = true;
        }
      }

      @Override
      public boolean blind(String destination) throws HomeClientException,
          HomeClientAuthenticationException {
        if (mConsumed) {
          throw new IllegalStateException("Transfer has already been consumed");
        }
        if (mStarted) {
          throw new IllegalStateException("Transfer has already been started");
        }
        try {
          // Blind transfer uses the same start action with blind=true and needs no later complete.
          return new Response(executeJSON("/Transfer.action?start&blind=true", homeUser,
              new BasicNameValuePair("destination", destination))).getResponseCode() == Response.RC_OK;
        } catch (JSONException je) {
          throw new HomeClientException("Blind transfer for '" + destination + "'", je);
        } finally {
          // A blind transfer both starts and consumes the object in one step, so every later call
          // on it throws.
          mStarted = true;
          mConsumed = true;
        }
      }
    };
  }

  @Override
  final boolean sendGeoLocation(HomeUser homeUser, double latitude, double longitude, int accuracy)
      throws HomeClientAuthenticationException, HomeClientException {
    try {
      // Coordinates are formatted with Double.toString: latitude 59.3293 is sent as "59.3293", and
      // accuracy is sent as a decimal integer.
      return new Response(executeJSON("/Location.action?set", homeUser, new BasicNameValuePair(
          "lat", Double.toString(latitude)), new BasicNameValuePair("lng", Double
          .toString(longitude)), new BasicNameValuePair("accuracy", Integer.toString(accuracy))))
          .getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing geographical location response", je);
    }
  }

  @Override
  final boolean report(HomeUser homeUser, String instanceid, String data, ReportReason reason,
      String version, String creationTime) {
    try {
      // The reason is added through its toString and instanceid is added as is, while version and
      // creationTime are URL encoded; the log text itself travels in the "data" form field.
      return new Response(executeJSON("/ClientLog.action?reportlog&reason=" + reason
          + "&instanceid=" + instanceid + "&version=" + urlEncode(version) + "&creationTime=" + urlEncode(creationTime),
          homeUser, new BasicNameValuePair("data", data))).getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      LOG.warn("Error reading response", je);
    } catch (HomeClientException hce) {
      LOG.warn("Client error", hce);
    } catch (HomeClientAuthenticationException act) {
      LOG.warn("Authentication error", act);
    }
    // JSON, client and authentication errors are logged and end in false instead of being thrown;
    // runtime exceptions still propagate.
    return false;
  }

  @Override
  final boolean dumpData(HomeUser homeUser, String identifier, String format, Object data)
      throws HomeClientAuthenticationException, HomeClientException {
    boolean success = false;
    try {
      // identifier and format go into the query string unencoded, and the payload is
      // data.toString(), so a null data throws NullPointerException.
      success = new Response(executeJSON(
          "/ClientLog.action?dumpdata&identifier=" + identifier + "&format=" + format,
          homeUser,
          new BasicNameValuePair("payload", data.toString()))).getResponseCode() == Response.RC_OK;
    } catch (JSONException jsone) {
      throw new HomeClientException("Error reading response", jsone);
    }
    return success;
  }

  @Override
  final boolean hangupCall(HomeUser homeUser) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      // Returns true when the hangup reply carries RC_OK.
      return new Response(executeJSON("/Hangup.action?hangup", homeUser)).getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing hanugp response", je);
    }
  }

  @Override
  final boolean hasFeature(HomeUser homeUser, Feature feature)
      throws HomeClientAuthenticationException, HomeClientException {
    try {
      JSONObject result = executeJSON("/Account.action?hasFeature", homeUser,
          new BasicNameValuePair("feature", feature.getIdentifier()));
      // Both conditions must hold: an RC_OK reply in which the parser finds the feature enabled.
      // Any other response code gives false without the parser being consulted.
      return new Response(result).getResponseCode() == Response.RC_OK && HomeJSONParser.parseHasFeature(result);
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing hasFeature response", je);
    }
  }

  @Override
  final Set<Feature> hasFeatures(HomeUser homeUser, Feature... features)
      throws HomeClientAuthenticationException, HomeClientException {
    // An empty or null array is rejected early because the comma trimming below needs at least one
    // identifier.
    if (features == null || features.length == 0) {
      throw new IllegalArgumentException("No features specified");
    }
    StringBuilder sb = new StringBuilder();
    for (Feature feature : features) {
      // Every identifier is followed by a comma: features A and B build "A,B,".
      sb.append(feature.getIdentifier()).append(",");
    }
    try {
      JSONObject result = executeJSON("/Account.action?hasFeatures", homeUser, new BasicNameValuePair(
          "features", sb.substring(0, sb.length() - 1)));
      return HomeJSONParser.parseHasFeatures(result);
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing hasFeatures response", je);
    }
  }

  @Override
  final List<APN> listAPN(HomeUser homeUser) throws HomeClientAuthenticationException,
      HomeClientException {
    try {
      // The APN list is parsed from the whole reply object.
      return HomeJSONParser.parseAPNs(executeJSON("/Mobile.action?listapn", homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing APNs", je);
    }
  }

  /**
   * Convert the response from the home server into a JSON Object
   * 
   * @param requestURL
   *          the server request
   * @param homeUser
   *          the authenticated user connecting
   * @param postData
   *          data sent with the request
   * @return the JSON based response from the home server
   * @throws JSONException
   * @throws HomeClientException
   * @throws HomeClientAuthenticationException
   */
  protected final JSONObject executeJSON(String requestURL, HomeUser homeUser,
      NameValuePair... postData) throws HomeClientException, HomeClientAuthenticationException,
      JSONException {
    try {
      // The reply bytes are always decoded as UTF-8, whatever charset the server declares.
      String body = new String(executeWithAutoLogin(requestURL, homeUser, postData), "UTF-8");
      JSONObject response = new JSONObject(body);
      // getInt throws JSONException when "responsecode" is missing or not numeric. A non-OK code
      // is only logged: the object is still returned, and each caller decides what the code means.
      if (response.getInt("responsecode") != Response.RC_OK) {
        LOG.warn("Home request " + requestURL + " failed, response: " + response.toString());
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Request '" + requestURL + "' generated response: ");
        // Any reply whose text contains "password" anywhere is left out of the debug log entirely,
        // not just the matching field.
        if (response.toString().contains("password")) {
          LOG.debug("<<contained password so it was censored>>");
        } else {
          // toString(2) pretty-prints the reply with an indent of two spaces.
          LOG.debug(response.toString(2));
        }
      }

      return response;
    } catch (UnsupportedEncodingException uee) {
      throw new HomeClientException("Error reading JSON response data", uee);
    }
  }

  /**
   * Execute the HTTP POST towards the home server with the specified HTTP entity data. No
   * automatic authentication takes place.
   * 
   * @param requestURL
   *          specific HTTP POST string
   * @param homeUser
   *          the authenticated user connecting
   * @param httpentity
   *          the data to be sent with the request
   * @return binary response data from the server - MAY BE EMPTY
   * @throws HomeClientException
   * @throws HomeClientAuthenticationException
   */
  private final byte[] execute(String requestURL, HomeUser homeUser, HttpEntity httpentity)
      throws HomeClientException, HomeClientAuthenticationException {
    // Stays null only when an exception escapes, because the normal path always assigns the bytes
    // read from the entity.
    byte[] result = null;
    boolean requestSuccessful = false;
    // The start time is taken before waiting on the mutex, so the duration reported to listeners
    // includes time spent queued behind other requests.
    long startMs = System.currentTimeMillis();
    try {
      // Listeners are told before the lock is taken; the matching completion notice in finally
      // runs on both success and failure.
      notifyRequestStarted(requestURL);
      // All requests from this instance run one at a time, login and logout included, so a slow
      // call can hold back the others for up to the 120-second socket timeout.
      synchronized (requestMutex) {
        // Create the HTTP POST
        HttpPost request = new HttpPost(requestURL);

        // Create the execution context
        HttpContext context = getContext(homeUser);
        // The entity comes from the caller: URL-encoded form data for normal calls, multipart for
        // contact upload and delete.
        request.setEntity(httpentity);

        // Execute the request
        try {
          HttpResponse response = httpClient.execute(host, request, context);
          HttpEntity entity = response.getEntity();

          int sc = response.getStatusLine().getStatusCode();
          // Any status other than 200 aborts the request, which releases the connection without
          // reading the body.
          if (sc != HttpStatus.SC_OK) {
            request.abort();
            // Because redirects are disabled, the server's 302 redirect to login is visible here
            // and signals an expired or missing session, which executeWithAutoLogin catches to log
            // in.
            if (sc == HttpStatus.SC_MOVED_TEMPORARILY) {
              throw new HomeClientAuthenticationException("Not logged in");
            }
            LOG.warn("Request got unexpected HTTP response, request: " + requestURL
                + " response status: " + response.getStatusLine().toString());
            throw new HomeClientException("Request got unexpected HTTP response code: " + sc);
          }

          // The body is read fully into memory before the entity is released, so large chart or
          // audio replies are held as a single array.
          result = EntityUtils.toByteArray(entity);
          if (entity != null) {
            // The subclass releases the entity so the connection can be reused.
            consumeEntity(entity);
          }
        } catch (IOException ioe) {
          if (request != null) {
            request.abort();
          }
          // Network errors, including timeouts, are wrapped as HomeClientException and never
          // trigger the login retry.
          throw new HomeClientException("Request generated an error", ioe);
        }

        // Reached only when no exception was thrown, so listeners see failure for every exception
        // path.
        requestSuccessful = true;
      }
    } finally {
      // Notify listeners that the request was completed
      notifyRequestCompleted(requestURL, requestSuccessful, System.currentTimeMillis() - startMs);
    }
    return result;
  }

  /**
   * Executes a single form encoded POST request without automatic login.
   */
  private final byte[] executeSinglePostMethod(String requestURL, HomeUser homeUser,
      List<NameValuePair> postdata) throws HomeClientException, HomeClientAuthenticationException {
    try {
      // The form data is URL encoded with the default charset of UrlEncodedFormEntity.
      return execute(requestURL, homeUser, new UrlEncodedFormEntity(postdata));
    } catch (UnsupportedEncodingException uee) {
      LOG.error("Error encoding request", uee);
    }
    // An encoding failure is logged and turns into a null result instead of an exception.
    return null;
  }

  /**
   * Will try to perform the specified action. If the session has timed out (or has not been
   * established) it will attempt to log on and try again.
   * 
   * <p>
   * NOTE: only one login attempt will be made.
   * </p>
   * 
   * @param requestURL
   *          the server request
   * @param homeUser
   *          the authenticated user connecting
   * @param postData
   *          data sent with the request
   * @return binary response data from the server - MAY BE EMPTY
   * @throws HomeClientException
   * @throws HomeClientAuthenticationException
   */
  private final byte[] executeWithAutoLogin(String requestURL, HomeUser homeUser,
      NameValuePair... postData) throws HomeClientException, HomeClientAuthenticationException {
    // Add the post parameters
    List<NameValuePair> list = new ArrayList<NameValuePair>(postData.length);
    // The varargs array is copied into a list; with no parameters, the form body is empty.
    if (postData.length > 0) {
      for (NameValuePair nvp : postData) {
        list.add(nvp);
      }
    }

    // Attempt to post the request
    byte[] result = null;
    try {
      // The extra parameters are appended once, and requestURL is reassigned, so the retry after
      // login reuses the same extended URL.
      if (homeUser.getUseInternalService()) {
        requestURL = addInternalServiceParam(requestURL, homeUser.getUsername());
      }
      result = executeSinglePostMethod(requestURL, homeUser, list);
    } catch (HomeClientAuthenticationException aae) {
      // Only one login attempt is made. If the retried request also gets a 302, that second
      // HomeClientAuthenticationException propagates unchanged to the caller.
      if (login(homeUser)) {
        // The same list of parameters is posted again after the session has been set up.
        result = executeSinglePostMethod(requestURL, homeUser, list);
      } else {
        // The user could not be authenticated
        throw new HomeClientAuthenticationException("Unable to authenticate user '"
            + homeUser.getUsername() + "'", aae);
      }
    }

    return result;
  }

  /**
   * Prepare the request by adding a special HTTP parameter called '_internalservice'
   * 
   * @param url
   *          the request url
   * @param userName
   *          the username connected
   * @return the formatted url
   */
  private String addInternalServiceParam(String url, String userName) {
    // Appends to an existing query with "&" or starts one with "?": for example,
    // "/Account.action?get" and user "a b" become
    // "/Account.action?get&_internalservice=true&username=a+b".
    if (url == null) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    result.append(url);
    result.append(url.contains("?") ? "&" : "?");
    result.append("_internalservice=true");
    result.append("&");
    result.append("username=").append(urlEncode(userName));
    return result.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  final boolean login(HomeUser user) throws HomeClientException {
    // Both the username and the password are needed; a missing one fails before any context or
    // request is created.
    if (user.getUsername() == null || user.getPassword() == null) {
      throw new HomeClientException("Username and/or password not set");
    }

    boolean loggedIn = false;
    HttpContext context = getContext(user);
    HttpPost request = null;
    try {
      ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
      list.add(new BasicNameValuePair("password", user.getPassword()));
      // The username travels in the URL and the password in the form body; the language is added
      // only when the user has one.
      String url = "/Login.action?login&username=" + URLEncoder.encode(user.getUsername(), "UTF-8");
      if (user.getLanguage() != null) {
        url += "&language=" + URLEncoder.encode(user.getLanguage(), "UTF-8");
      }

      request = new HttpPost(url);
      request.setEntity(new UrlEncodedFormEntity(list));

      // Login shares the mutex with execute, so it cannot interleave with another request on this
      // client.
      synchronized (requestMutex) {
        HttpResponse response = httpClient.execute(host, request, context);

        Header h = response.getFirstHeader("X-TVX-LOGGED-IN");
        // Success depends only on the X-TVX-LOGGED-IN header being exactly "true"; the status code
        // is not checked, so a missing header counts as a failed login.
        loggedIn = h != null && "true".equals(h.getValue());

        // The body is never read but is released, so the pooled connection is freed.
        if (response.getEntity() != null) {
          consumeEntity(response.getEntity());
        }
      }
    } catch (IOException ioe) {
      if (request != null) {
        request.abort();
      }
      // Network failures become HomeClientException, which executeWithAutoLogin does not catch, so
      // they reach the caller directly.
      throw new HomeClientException("Error when trying to log in", ioe);
    }
    return loggedIn;
  }

  @Override
  final Response.LoginBundleResponse loginBundled(HomeUser homeUser, Feature[] features)
      throws HomeClientException {
    StringBuilder featureList = new StringBuilder();
    // Joins the identifiers with commas and no trailing comma: A and B give "A,B", and an empty
    // array gives "".
    for (int f = 0; f < features.length; ++f) {
      if (f != 0) {
        featureList.append(",");
      }
      featureList.append(features[f].getIdentifier());
    }
    try {
      String language = "";
      if (homeUser.getLanguage() != null) {
        try {
          language = "&language=" + URLEncoder.encode(homeUser.getLanguage(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          // On an encoding failure the language parameter is simply left out and the login still
          // goes ahead.
          LOG.warn("Unable to encode language URL parameter: '" + homeUser.getLanguage() + "'");
        }
      }
      // Passing through executeJSON means that a 302 here triggers the auto-login path inside
      // executeWithAutoLogin before the bundled login request is retried.
      return new Response.LoginBundleResponse(executeJSON("/Login.action?iphonelogin&username="
          + urlEncode(homeUser.getUsername()) + language, homeUser, new BasicNameValuePair("password",
          homeUser.getPassword()), new BasicNameValuePair("sippassword", getSIPAuth(homeUser)),
          new BasicNameValuePair("features", featureList.toString())));

    } catch (JSONException e) {
      throw new HomeClientException("Error parsing login response", e);
    } catch (HomeClientAuthenticationException e) {
      // Authentication failure is reported as a plain HomeClientException, because this method's
      // signature does not declare the authentication exception.
      throw new HomeClientException("Error authenticating on login", e);
    }
  }

  @Override
  final void logout(HomeUser homeUser) throws HomeClientException {
    try {
      // Use HTTP HEAD to request the logout page
      HttpHead request = new HttpHead("/logout.jsp");

      // Execute the request
      synchronized (requestMutex) {
        // A HEAD request has no body; the response is neither inspected nor consumed.
        httpClient.execute(host, request, getContext(homeUser));
      }

    } catch (Exception e) {
      // Any failure is logged and ignored, so logout never throws; stored cookies remain until
      // shutdown clears them.
      LOG.warn("Error occurred when logging out", e);
    }
  }

  @Override
  final boolean call(HomeUser homeUser, String number, boolean onlyCallMex, boolean autoAnswer)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      // The flags are sent as "true"/"false" strings alongside the dialled number in "bnr".
      return new Response(executeJSON("/Dial.action?dial", homeUser, new BasicNameValuePair("bnr",
          number), new BasicNameValuePair("onlycallmex", Boolean.toString(onlyCallMex)),
          new BasicNameValuePair("autoanswer", Boolean.toString(autoAnswer)))).getResponseCode() == Response.RC_OK;
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing dial response", e);
    }
  }

  @Override
  boolean callThroughMEXA(HomeUser homeUser, String mexa, String number)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      // The target number and the MEXA identifier are both sent as form fields.
      return new Response(executeJSON("/Mexa.action?autodial", homeUser, new BasicNameValuePair(
          "target", number), new BasicNameValuePair("mexa", mexa))).getResponseCode() == Response.RC_OK;
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing autodial response", je);
    }
  }

  @Override
  final RoamingCutOff getRoamingCutOff(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The roaming cut-off state is parsed from the whole reply.
      return HomeJSONParser.parseRoamingCutOff(executeJSON("/Mobile.action?getRoamingCutOff",
          homeUser));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing roaming cutoff", e);
    }
  }

  @Override
  final boolean resetRoamingCutOff(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Returns true when the reset reply carries RC_OK.
      return new Response(executeJSON("/Mobile.action?resetRoamingCutOff", homeUser))
          .getResponseCode() == Response.RC_OK;
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing roaming cutoff reset response", e);
    }
  }

  @Override
  final Response.RoamingCutOffResponse toggleRoamingCutOff(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Unlike reset, the full reply is wrapped in a dedicated response type instead of being
      // reduced to a boolean.
      return new Response.RoamingCutOffResponse(executeJSON("/Mobile.action?toggleRoamingCutOff", homeUser));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing roaming cutoff deactivation response", e);
    }
  }

  @Override
  final DataUsage getDataUsage(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Data usage is parsed from the whole reply.
      return HomeJSONParser.parseDataUsage(executeJSON("/Mobile.action?getDataUsage", homeUser));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing data usage", e);
    }
  }

  @Override
  final List<Message> getMessageLog(HomeUser homeUser, String bpart, String email, boolean global)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
      // bpart and email are optional and sent only when not null, while "global" is always sent as
      // "true" or "false".
      if (bpart != null) {
        paramList.add(new BasicNameValuePair("bpart", bpart));
      }
      if (email != null) {
        paramList.add(new BasicNameValuePair("email", email));
      }
      paramList.add(new BasicNameValuePair("global", "" + global));
      BasicNameValuePair[] params = new BasicNameValuePair[paramList.size()];
      // toArray fills the presized array, which is then passed as varargs to executeJSON.
      params = paramList.toArray(params);
      return HomeJSONParser.parseMessageLog(executeJSON("/Message.action?getlog", homeUser,
          params));
    } catch (JSONException e) {
      throw new HomeClientException("Error parsing message log", e);
    }
  }

  @Override
  final byte[] getDataUsageChartDay(HomeUser homeUser, boolean invertFont)
      throws HomeClientException, HomeClientAuthenticationException {
    // Returns the chart image as raw bytes; without width and height, the server's own size is
    // used.
    return executeWithAutoLogin("/Mobile.action?getUsageChartByDay", homeUser,
        new BasicNameValuePair("invertfont", Boolean.toString(invertFont)));
  }

  @Override
  final byte[] getDataUsageChartDay(HomeUser homeUser, int width, int height, boolean invertFont)
      throws HomeClientException, HomeClientAuthenticationException {
    // Width and height go as decimal strings together with the font inversion flag.
    return executeWithAutoLogin("/Mobile.action?getUsageChartByDay", homeUser,
        new BasicNameValuePair("width", Integer.toString(width)), new BasicNameValuePair("height",
            Integer.toString(height)),
        new BasicNameValuePair("invertfont", Boolean.toString(invertFont)));
  }

  @Override
  final byte[] getDataUsageChartMonth(HomeUser homeUser, boolean invertFont)
      throws HomeClientException, HomeClientAuthenticationException {
    // Monthly chart; it mirrors the daily variant apart from the action name.
    return executeWithAutoLogin("/Mobile.action?getUsageChartByMonth", homeUser,
        new BasicNameValuePair("invertfont", Boolean.toString(invertFont)));
  }

  @Override
  final byte[] getDataUsageChartMonth(HomeUser homeUser, int width, int height, boolean invertFont)
      throws HomeClientException, HomeClientAuthenticationException {
    return executeWithAutoLogin("/Mobile.action?getUsageChartByMonth", homeUser,
        new BasicNameValuePair("width", Integer.toString(width)), new BasicNameValuePair("height",
            Integer.toString(height)),
        new BasicNameValuePair("invertfont", Boolean.toString(invertFont)));
  }

  @Override
  final byte[] getContactAvatar(HomeUser homeUser, Contact contact) throws HomeClientException,
      HomeClientAuthenticationException {
    // The contact id is sent as a form field and the avatar is returned as raw bytes.
    return executeWithAutoLogin("/Contact.action?contactAvatar", homeUser, new BasicNameValuePair(
        "contactid", contact.getId()));
  }

  @Override
  public final void setUserAgent(String useragent) {
    // The agent is set on the shared client parameters, so it applies to every later request from
    // this instance, login included.
    httpClient.getParams().setParameter("http.useragent", useragent);
  }

  @Override
  boolean deleteContact(HomeUser homeUser, Contact contact) throws HomeClientException,
      HomeClientAuthenticationException {
    // The multipart body uses ISO-8859-1 for its text parts and a fixed boundary string.
    Charset charset = Charset.forName("iso-8859-1");
    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
        "homeapiclientboundary", charset);
    try {
      entity.addPart("contactid", new StringBody(contact.getId(), charset));
      entity.addPart("delete", new StringBody("1", charset));
      String request = "/Contact.action?delete";
      // This calls execute directly, so there is no auto-login: a 302 propagates as
      // HomeClientAuthenticationException.
      String result = new String(execute(request, homeUser, entity), "UTF-8");
      JSONObject jsonResult = new JSONObject(result);
      if (new Response(jsonResult).getResponseCode() != Response.RC_OK) {
        return false;
      } else {
        return true;
      }
    } catch (UnsupportedEncodingException uee) {
      LOG.error("Error encoding request", uee);
    } catch (JSONException je) {
      LOG.error("Error parsing response", je);
    }
    // Encoding and parse errors are logged and reported as false, the same as a non-OK response
    // code.
    return false;
  }

  @Override
  String uploadContact(HomeUser homeUser, Contact contact, ContactUpdater contactUpdater)
      throws HomeClientException, HomeClientAuthenticationException {
    // Same multipart setup as deleteContact; this also skips auto-login because it calls execute
    // directly.
    Charset charset = Charset.forName("iso-8859-1");
    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
        "homeapiclientboundary", charset);
    try {
      // Set contact ID
      entity.addPart("contactid", new StringBody(contact.getId(), charset));
      entity.addPart("uploadContact", new StringBody("1", charset));
      // Check avatar
      if (contactUpdater.getUpdateAvatar()) {
        Object avatar = contactUpdater.getAvatar();
        if (avatar == null) {
          entity.addPart("avatartype", new StringBody("disabled", charset));
        } else if (avatar instanceof File) {
          String mimetype = null;
          String filename = ((File) avatar).getName();
          // The extension check is case-sensitive: "photo.PNG" matches no branch, so no avatar
          // fields are sent for it.
          if (filename.endsWith(".png")) {
            mimetype = "image/png";
          } else if (filename.matches(".*\\.(jpg|jpeg)$")) {
            mimetype = "image/jpeg";
          } else if (filename.endsWith(".gif")) {
            mimetype = "image/gif";
          }
          // Files with an unrecognized extension are skipped silently and the rest of the contact
          // is still uploaded.
          if (mimetype != null) {
            entity.addPart("avatartype", new StringBody("upload", charset));
            entity.addPart("avatar", new FileBody((File) avatar, mimetype));
          }
        } else if (avatar instanceof String) {
          entity.addPart("avatartype", new StringBody("facebook", charset));
          entity.addPart("facebookuser", new StringBody((String) avatar, charset));
        }
      }
      // Add fields
      Map<String, String> updateFields = contactUpdater.getUpdateFields();
      if (updateFields != null) {
        for (String param : updateFields.keySet()) {
          // Each update field gets a "contact_" prefix: key "firstname" is sent as the part
          // "contact_firstname".
          entity.addPart("contact_" + param, new StringBody(updateFields.get(param), charset));
        }
      }
      // "shared" is "true" only for contacts of type SHARED; every other type sends "false".
      String shared = Boolean.toString(contact.getType() == Contact.ContactType.SHARED);
      entity.addPart("shared", new StringBody(shared, charset));
      // Execute request
      String request = "/Contact.action?uploadContact";
      String result = new String(execute(request, homeUser, entity), "UTF-8");
      JSONObject jsonResult = new JSONObject(result);
      if (new Response(jsonResult).getResponseCode() == Response.RC_OK) {
        // On success the server-assigned contact id is returned; a non-OK reply or an error gives
        // null.
        return jsonResult.getString("contactid");
      }
    } catch (UnsupportedEncodingException uee) {
      LOG.error("Error encoding request", uee);
    } catch (JSONException je) {
      LOG.error("Error parsing response", je);
    }
    return null;
  }

  @Override
  final List<Contact> getAllContacts(HomeUser homeUser, String featureIdentifier)
      throws HomeClientAuthenticationException, HomeClientException {
    // Defaults to including shared operators and applying no modification-date filter.
    return getAllContacts(homeUser, true, null, featureIdentifier);
  }

  @Override
  final List<Contact> getAllContacts(HomeUser homeUser, Date modifiedAfter, String featureIdentifier)
      throws HomeClientAuthenticationException, HomeClientException {
    // Also includes shared operators, but only returns contacts modified after the given date.
    return getAllContacts(homeUser, true, modifiedAfter, featureIdentifier);
  }

  @Override
  final List<Contact> getAllContacts(HomeUser homeUser, boolean alsoSharedOperators, String featureIdentifier)
      throws HomeClientAuthenticationException, HomeClientException {
    // A null date means there is no modification filter.
    return getAllContacts(homeUser, alsoSharedOperators, null, featureIdentifier);
  }

  @Override
  final List<Contact> getAllContacts(HomeUser homeUser, boolean alsoSharedOperators, Date modifiedAfter, String featureIdentifier)
      throws HomeClientAuthenticationException, HomeClientException
  {
    try {
      // modifiedAfter is sent as epoch milliseconds, so a Date of 1000 ms adds
      // "&modifiedafter=1000", while the feature goes in the form body.
      return HomeJSONParser.parseContacts(executeJSON("/Contact.action?query" +
          (alsoSharedOperators ? "&alsosharedoperators=true" : "") +
          (modifiedAfter != null ? "&modifiedafter=" + modifiedAfter.getTime() : ""),
          homeUser,
          new BasicNameValuePair("feature",
          featureIdentifier)));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing contacts", je);
    }
  }

  @Override
  final ContactTemplate getContactTemplate(HomeUser homeUser)
      throws HomeClientAuthenticationException, HomeClientException {
    // Defaults to leaving out shared operators, which is the opposite of the getAllContacts
    // defaults.
    return getContactTemplate(homeUser, false);
  }

  @Override
  final ContactTemplate getContactTemplate(HomeUser homeUser, boolean alsoSharedOperators)
      throws HomeClientAuthenticationException, HomeClientException
  {
    try {
      // The flag only changes the query string; both branches parse the reply the same way.
      if (alsoSharedOperators) {
        return HomeJSONParser.parseContactTemplate(
            executeJSON("/Contact.action?getContactTemplate&alsosharedoperators=true", homeUser));
      } else {
        return HomeJSONParser.parseContactTemplate(
            executeJSON("/Contact.action?getContactTemplate", homeUser));
      }
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing contacts template", je);
    }
  }

  @Override
  final ContactQueryBuilder queryContacts(final HomeUser homeUser) {
    // The builder receives this client and issues its requests later, when it is executed.
    return new HttpContactQueryBuilder(homeUser, this);
  }

  @Override
  final boolean isVersionSupported(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The reply of the version check is parsed into a boolean by the parser.
      return HomeJSONParser.parseSupportedVersion(executeJSON("/ApiClient.action?checkversion",
          homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing supported version", je);
    }
  }

  @Override
  List<Customer> getSharedOperatorCustomers(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Shared operator customers are parsed from the whole reply.
      return HomeJSONParser.parseSharedOperatorCustomers(executeJSON(
          "/Operator.action?getsharedoperators=true", homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing shared operators", je);
    }
  }

  @Override
  List<Integer> getAccessibleCustomers(HomeUser homeUser, int customerid)
      throws HomeClientException, HomeClientAuthenticationException {
    try {
      // The numeric customer id is appended straight to the query string.
      return HomeJSONParser.parseAccessibleCustomers(executeJSON(
          "/Customer.action?getAccessibleCustomers&customerid=" + customerid, homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing accessible customers");
    }
  }

  @Override
  List<SharedAccount> getSharedAccounts(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // Every shared account is parsed from the whole reply.
      return HomeJSONParser.parseSharedAccounts(executeJSON(
          "/Operator.action?getallsharedaccounts=true", homeUser));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing shared accounts", je);
    }
  }

  @Override
  VideoRelay requestVideoRelay(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      // The second argument tells the two modes apart: false here for a relay, true in
      // requestVideoMirror.
      return new VideoRelay(executeJSON("/VideoRelay.action?setupRelay", homeUser), false);
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing video relay response", je);
    }
  }

  @Override
  VideoRelay requestVideoMirror(HomeUser homeUser) throws HomeClientException,
      HomeClientAuthenticationException {
    try {
      return new VideoRelay(executeJSON("/VideoRelay.action?setupMirror", homeUser), true);
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing video mirror response", je);
    }
  }

  @Override
  Response updateContactsLDAP(HomeUser homeuser, LDAPEntryJSON entry) throws HomeClientAuthenticationException, HomeClientException {
    // Both the entry and its JSON form are checked before any request is sent.
    if (entry == null) {
      throw new IllegalArgumentException("entry must not be null!");
    }
    if (entry.getEntryAsJSON() == null) {
      throw new IllegalArgumentException("entry.getEntryAsJSON() must not return null!");
    }
    try {
      String language = homeuser.getLanguage() == null ? "" : "&language=" + urlEncode(homeuser.getLanguage());
      // The JSON entry is sent as one "data" form field, and the raw Response is returned without
      // checking its code.
      return new Response(executeJSON("/LDAPSync.action?updateContacts=true"+language, homeuser, new BasicNameValuePair("data", entry.getEntryAsJSON().toString())));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing LDAP update info", je);
    }
  }

  @Override
  List<CDR> lastSpokeToAnum(HomeUser homeUser, String anumber, String operator, Date from, Date to) throws HomeClientAuthenticationException, HomeClientException {
    // The pattern has minute precision and an RFC 822 zone offset; after URL encoding, a colon
    // becomes %3A and an offset such as +0100 becomes %2B0100.
    SimpleDateFormat isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
    // anumber and operator are required, because URLEncoder.encode throws NullPointerException for
    // null; from and to are optional.
    String query = "/CDR.action?lastspoke&anumber=" + urlEncode(anumber);
    query += "&operator=" + urlEncode(operator);
    if (from != null) {
      query += "&from=" + urlEncode(isoDate.format(from));
    }
    if (to != null) {
      query += "&to=" + urlEncode(isoDate.format(to));
    }
    try {
      // As in getCDRs, the calls are parsed from the "calls" object.
      return HomeJSONParser.parseCDRs(executeJSON(query, homeUser).getJSONObject("calls"));
    } catch (JSONException je) {
      throw new HomeClientException("Error parsing CDRs", je);
    }
  }

  private static String extractId(String prefix, String key) {
    // Accepts only the prefix, a dash and a positive number without leading zeros: for prefix
    // "contact", "contact-42" passes, while "contact-0" and "contact-07" are rejected.
    String matcher = String.format("^%s-[1-9][0-9]*$", prefix);
    if (key == null || !key.matches(matcher)) {
      throw new IllegalArgumentException("Invalid " + prefix + " key: " + key);
    }
    // Returns the second dash-separated part, so "contact-42" yields "42".
    return key.split("-")[1];
  }

  private String urlEncode(String data) {
    try {
      // URLEncoder encodes a space as "+" and other reserved characters as %XX bytes of their
      // UTF-8 form.
      return URLEncoder.encode(data, "UTF-8");
    } catch (UnsupportedEncodingException encodingException) {
      // The checked exception is wrapped unchecked so callers can build URLs inline.
      throw new RuntimeException(encodingException); // UTF-8 not supported!
    }
  }

  protected final String getLocale() {
    // Returns the constant charset name "UTF-8".
    return LOCALE;
  }

  /**
   * Entity wrapper that decompresses GZIP encoded content of the wrapped entity.
   */
  public class GzipDecompressingEntity extends HttpEntityWrapper {

    public GzipDecompressingEntity(final HttpEntity entity) {
      super(entity);
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {

      // the wrapped entity's getContent() decides about repeatability
      InputStream wrappedin = wrappedEntity.getContent();

      // Each call wraps a new stream from the wrapped entity, so whether the content can be read
      // more than once depends on that entity.
      return new GZIPInputStream(wrappedin);
    }

    @Override
    public long getContentLength() {
      // length of ungzipped content is not known
      return -1;
    }
  }
}
