/*
 * Represents one SMS, chat or email message, either read from a message log entry in JSON or
 * created locally for sending. Log entries carry direction, type, sender and time from the JSON;
 * locally created ones are always outgoing, stamped with the current time, and leave the sender
 * null.
 */
package se.valtatix.homeapiclient.dao;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class Message implements Serializable {
	private static final long serialVersionUID = 2654455791615829756L;

	private final String mMessage;
	private final MessageMethod mMethod;
	private final MessageDirection mDirection;
	private final Date mDate;
	private final String mDestination;
	private String mFrom;

	/**
	 * Set only through setEmail; neither constructor fills it.
	 */
	private String mEmail;

	public enum MessageMethod {
		SMS, IM, EMAIL, UNKNOWN
	};

	public enum MessageDirection {
		INCOMING, OUTGOING, UNKNOWN
	};

	protected Message(JSONObject json) throws JSONException {
		mDestination = json.getString("to");
		mFrom = json.getString("from");
		mMessage = json.getString("message");
		String direction = json.getString("direction");
		// Values other than "in" and "out" map to UNKNOWN rather than failing; the type field
		// below is handled the same way, with "chat" becoming IM.
		if ("in".equals(direction)) {
			mDirection = MessageDirection.INCOMING;
		} else if ("out".equals(direction)) {
			mDirection = MessageDirection.OUTGOING;
		} else {
			mDirection = MessageDirection.UNKNOWN;
		}
		String method = json.getString("type");
		if ("sms".equals(method)) {
			mMethod = MessageMethod.SMS;
		} else if ("chat".equals(method)) {
			mMethod = MessageMethod.IM;
		} else if ("email".equals(method)) {
			mMethod = MessageMethod.EMAIL;
		} else {
			mMethod = MessageMethod.UNKNOWN;
		}
		// time is read as milliseconds since the epoch.
		mDate = new Date(json.getLong("time"));
	}

	public Message(MessageMethod method, String destination, String message) {
		// Only SMS and EMAIL can be created locally; IM and UNKNOWN throw
		// IllegalArgumentException.
		if (method != MessageMethod.SMS && method != MessageMethod.EMAIL) {
			throw new IllegalArgumentException("Unsupported messaging method " + method);
		}
		mDestination = destination;
		mMessage = message;
		mDirection = MessageDirection.OUTGOING;
		mMethod = method;
		mDate = new Date();
	}

	public String getMessage() {
		return mMessage;
	}

	public MessageMethod getMethod() {
		return mMethod;
	}

	public MessageDirection getDirection() {
		return mDirection;
	}

	public Date getDate() {
		return mDate;
	}

	public String getDestination() {
		return mDestination;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}
}
