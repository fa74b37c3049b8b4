/*
 * Maps each client feature to the lowercase identifier string that stands for it in server data,
 * and offers a reverse lookup from identifier to constant. The constants are plain pairs of name
 * and identifier with no other behaviour.
 */
package se.valtatix.homeapiclient.dao;

public enum Feature {
	CHAT_BETA("chat_beta"),
	
	PRIVATE("private"),
	COMPANY("company"),
	SIP("sipuser"),
	CENTREX("centrex"),
	TRAFFIC_CONTROL("mobiletcorig"),

	EXTENSION_SMS("sms"),
	EXTENSION_PROFILES("profiles"),
	EXTENSION_VOICEMAIL("voicemail"),

	PBX_SHARED_VOICEMAILS("has_voicemail_accounts"),
	PBX_OPENING_HOURS("mainnumberadmin"),

	MOBILE("mobile"),
	MOBILE_SOFTPHONE("iphone_softphone"),
	MOBILE_MESSAGING_CHAT("iphone_messaging_im"),
	MOBILE_MESSAGING_SMS("iphone_messaging_sms"),

	DESKTOP("ida"),
	DESKTOP_SOFTPHONE("desktop_softphone"),
	DESKTOP_CHAT("desktop_chat"),
	DESKTOP_QUEUE_STATISTICS("desktop_queuestat"),
	DESKTOP_EXTERNAL_CONTACTS("desktop_external_contacts"),
	DESKTOP_GROUP_BLF("desktop_group_blf"),
	DESKTOP_TIGHT_BLF("desktop_tight_blf"),
	DESKTOP_OPENING_HOURS("desktop_opening_hours"),
	DESKTOP_LOAD_SOFTPHONE("desktop_load_softphone"),
	OPERATOR_MULTI_TENANT("operator_multitenant"),
	ADMIN_REFER("adminrefer"),
	DESKTOP_VIDEO("desktop_video"),
	DESKTOP_VIDEO_CONFERENCE("desktop_video_conf"),
	DESKTOP_MARK_TO_DIAL("desktop_marktodial"),
	DESKTOP_LDAP_SYNC("desktop_ldap_sync"),
	DESKTOP_APPLAUNCH("desktop_applaunch"),

	OPERATOR_LAST_SPOKE_TO_CALLER("operator_last_spoke_to_caller");
	private final String mIdentifier;
	
	private Feature(String identifier) {
		mIdentifier = identifier;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Scans all constants linearly and compares case-insensitively, so CHAT_BETA matches both
	 * chat_beta and CHAT_BETA. An unknown identifier throws IllegalArgumentException rather than
	 * returning a fallback, unlike OperatorType.fromString. So does null, because
	 * equalsIgnoreCase(null) is false.
	 */
	public static Feature fromIdentifier(String identifier) {
		for(Feature f : values()) {
			if(f.mIdentifier.equalsIgnoreCase(identifier))
				return f;
		}
		throw new IllegalArgumentException("Invalid feature identifier: '"+identifier+"'");
	}
}
