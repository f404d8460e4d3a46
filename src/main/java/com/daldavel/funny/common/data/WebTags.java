/*
 * Holds the JSON field names and template values shared by the adapters and the pages that read
 * web responses. Keys are looked up with exact string matches, so each constant must match the
 * field name in the data exactly.
 */
package com.daldavel.funny.common.data;

public class WebTags {
	public final static String Key_body = "body";
	public final static String Key_image = "image";
	public final static String Key_media_url = "media_url";
	/**
	 * The key literal is "templete", and lookups must use this exact spelling.
	 */
	public final static String Key_templete = "templete";
	public final static String Key_list = "list";
	public final static String Key_active_count = "active_count";
	public final static String Key_down_count = "down_count";
	public final static String Key_up_count = "up_count";
	public final static String Key_topic = "topic";
	public static final String Key_lang = "lang";
	public static final String Key_pid = "pid";
	public static final String Key_package_name = "package_name";
	public static final String Key_market = "market";
	public static final String Key_region = "region";
	public static final String Key_channel = "channel";
	public static final String Key_Topics_info = "info";
	public static final String Key_max_id = "max_id";
	public static final String Key_cname = "cname";
	public static final String Key_data = "data";

	/**
	 * These are compared with equals against the topic's template field, so the case must match
	 * exactly.
	 */
	public static final String Value_Templete_Txt = "Txt";
	public static final String Value_Templete_Pic = "Pic";
	public static final String Value_Templete_Vid = "Vid";
	public static final String Value_Templete_Gif = "Gif";

	/**
	 * These are two distinct field names for a response result code.
	 */
	public static final String ResultCode = "errno";
	public static final String ResultCode2 = "code";
}
