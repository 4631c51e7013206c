/*
 * Shared constants with no state and no methods: server endpoints, string keys, message and
 * request codes, response words, request parameter names, language codes and in-app product
 * identifiers. The nested classes are inner (non-static) classes, but they hold only compile-time
 * constants, so callers reach them by qualified name without an instance; VoiceData, for example,
 * reads PaoPao.EXTENTION.TMP and PaoPao.EXTENTION.MP3. Because every value is a compile-time
 * constant, the compiler copies it into each class that uses it, so a changed value only takes
 * effect in callers that are recompiled.
 */
package com.cyroza.gentlemaps.paopao.data;

public class PaoPao {
	/**
	 * This is the standard HTTP header name, not a header value.
	 */
	public static final String USER_AGENT = "User-Agent";
	
	/**
	 * Every endpoint repeats the full host and path prefix as a literal instead of building on
	 * PAOPAO_URL, so moving the server means editing each string.
	 */
	public final static String HTTP_DB_VERSION_CHECK_URL 	= "http://guide-server.example:8080/audioguide/managent/version";
	
	public final static String HTTP_GET_TOKEN 				= "http://guide-server.example:8080/audioguide/auth/token";
	public final static String HTTP_PURCHASE_AUTH_URL 		= "http://guide-server.example:8080/audioguide/purchase/audio";
	public final static String HTTP_DOWNLOAD_AUDIO 			= "http://guide-server.example:8080/audioguide/download/audio";
	public final static String HTTP_REGIST_COUPON 			= "http://guide-server.example:8080/audioguide/register/coupon";
	public final static String HTTP_REPLY_LIST 				= "http://guide-server.example:8080/audioguide/reply/list";
	public final static String HTTP_REPLY_DELETE 			= "http://guide-server.example:8080/audioguide/reply/delete";
	/**
	 * Only this endpoint ends with a slash, so a path segment can be appended to it directly; the
	 * other endpoints end without one.
	 */
	public final static String HTTP_REPLY_PLAY 				= "http://guide-server.example:8080/audioguide/reply/play/";
	public final static String HTTP_REPLY_DOWNLOAD 			= "http://guide-server.example:8080/audioguide/reply/download";
	public final static String HTTP_REPLY_UPLOAD 			= "http://guide-server.example:8080/audioguide/reply/save";
	public final static String PAOPAO_URL 					= "http://guide-server.example:8080/audioguide";
	
	/**
	 * Each key's value is the same text as its constant name.
	 */
	public final static String SPOT_ITEM = "SPOT_ITEM";
	public final static String LIST_POSITION = "LIST_POSITION";
	public final static String SPOT_NO = "SPOT_NO";
	
	public final static String LAST_PLAY_TIME = "LAST_PLAY_TIME";
	
	public static final int DOWN_BUFFER_SIZE 		= 2048;
	
	/**
	 * 1000 * 60 * 3 = 180,000 ms, which is three minutes; the product is computed in int and then
	 * widened to long, which is fine at this size.
	 */
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 60 * 3;
	/**
	 * A one-second ceiling, kept in the same millisecond unit as UPDATE_INTERVAL_IN_MILLISECONDS.
	 */
	public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
	public static final int MILLISECONDS_PER_SECOND = 1000;
	/**
	 * 1000 * 10 = 10,000 ms, which is ten seconds.
	 */
	public static final int LOCATION_UPDATE_FAIL_MILLISECONDS = 1000 * 10;
	
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * 20,000 ms, which is twenty seconds.
	 */
	public static final int CONNECTION_TIMEOUT_MILLISECONDS = 20000;
	
	/**
	 * Key names, grouped so that callers write PaoPao.PREF.LANG_TYPE and so on.
	 */
	public class PREF {
		public static final String LANG_TYPE = "LANG_TYPE";
		public static final String LAST_LATITUDE = "LAST_LATITUDE";
		public static final String LAST_LONGITUDE = "LAST_LONGITUDE";
		public static final String DATABASE_NAME = "DATABASE_NAME";
		public static final String LAST_PLAY_SPOT = "LAST_PLAY_SPOT";	
		public static final String LAST_PLAY_CATEGORY = "LAST_PLAY_CATEGORY";
		public static final String FILTER_01 = "FILTER_01";
		public static final String FILTER_02 = "FILTER_02";
		public static final String FILTER_03 = "FILTER_03";
		public static final String FILTER_SPOT_NO = "FILTER_SPOT_NO";
		public static final String FILTER_SPOT_NAME = "FILTER_SPOT_NAME";
		
		public static final String INAPP_CHECK_DAY = "INAPP_CHECK_DAY";		
		
		public static final String LOGIN_SNS = "LOGIN_SNS";		
		public static final String FACEBOOK_PROFILE_PIC = "FACEBOOK_PROFILE_PIC";		
		public static final String FACEBOOK_PROFILE_NAME = "FACEBOOK_PROFILE_NAME";		
		public static final String TWITTER_PROFILE_PIC = "TWITTER_PROFILE_PIC";		
		public static final String TWITTER_PROFILE_NAME = "TWITTER_PROFILE_NAME";		
		/**
		 * Unlike every other key in this class, the value is lowercase and does not match its
		 * constant's name.
		 */
		public static final String WEIBO_PROFILE_PIC = "weibo_profile_pic";		
		public static final String WEIBO_PROFILE_NAME = "WEIBO_PROFILE_NAME";		
		public static final String WEIBO_RESPONSE = "WEIBO_RESPONSE";				
		public static final String SEND_SNS_MESSAGE = "SEND_SNS_MESSAGE";			
	}
	
	/**
	 * Integer codes 0 to 10, each used once; a new code needs a value outside that range, or it
	 * cannot be told apart from an existing one.
	 */
	public class MSG {
		public static final int PLAYER_READY = 1;
		public static final int TOP_PLAY_LAST_SPOT = 2;
		public static final int PLAY_CONTINUE = 3;
		public static final int PLAY_SPOT = 0;
		
		public static final int DOWNLOAD_EXCEPTION = 4;
		public static final int DOWNLOAD_COMPLETED = 5;
		public static final int DOWNLOAD_CANCELLED = 6;
		
		public static final int TASK_START = 7;
		public static final int TASK_COMPLETE = 8;
		public static final int TASK_DATANOTFOUND = 9;
		public static final int TASK_READY = 10;
		
	}
	
	public class SPOT_ITEM_TYPE {
		public static final String FREE = "FREE";
		public static final String OPEN = "OPEN";
		public static final String CLOSE = "CLOSE";
	}
	
	public class PLAY_TYPE {
		public static final String PLAY = "PLAY";
		public static final String STOP = "STOP";
		public static final String DISABLE = "DISABLE";
	}
	
	/**
	 * Suffixes that already include the leading dot; VoiceData appends them straight after the
	 * spot number, so the temp file and the final file differ only in this suffix.
	 */
	public class EXTENTION {
		public static final String TMP = ".tmp";
		public static final String MP3 = ".mp3";
	}
	
	public class RESPONSE {
		public static final String OK = "ok";
		public static final String RESULT = "result";
		public static final String SUCCESS = "success";
		public static final String FAIL = "fail";
		public static final String ERROR = "error";
		public static final String UPDATE = "update";
		public static final String CHECK = "check";
	}
	
	/**
	 * Parameter names are snake_case, except RECEIPT_ENCODEDATA, whose value is camelCase.
	 */
	public class PARAMS {
		public static final String TOKEN_ID = "token_id";
		public static final String USER_ID = "user_id";
		public static final String DEVICE_ID = "device_id";
		public static final String RECEIPT = "receipt";
		public static final String RECEIPT_ENCODEDATA = "receiptEncodeData";
		
		public static final String SPOT_NO = "spot_no";
		public static final String CAT_NO = "cat_no";
		
		public static final String LANG = "lang";		
		public static final String VER = "ver";
		public static final String STATUS = "status";
		
		public static final String C_KEY = "c_key";
		public static final String OS_INFO = "os_info";
		public static final String USERIMG_LINK = "userimg_link";
		public static final String SNS_TYPE = "sns_type";
		public static final String REPLY_NO = "reply_no";
		public static final String RECORD_FILE = "record_file";
		
		public static final String RANGE = "range";
	}
	
	/**
	 * When one of these is passed to VoiceData as lang, it becomes a directory name in the audio
	 * file path.
	 */
	public class LANG {
		public static final String KR = "kr";
		public static final String EN = "en";
		public static final String CH = "ch";
	}
	
	/**
	 * The values are Android resource type names, in the form Resources.getIdentifier takes as its
	 * defType argument.
	 */
	public class RESOURCE_TYPE {
		public static final String id = "id";
		public static final String anim = "anim";
		public static final String drawable = "drawable";
		public static final String string = "string";
		public static final String raw = "raw";
	}
	
	/**
	 * String flag values; SpotItem.bookmark_ind is a String for the same reason.
	 */
	public class BOOKMARK_IND {
		public static final String Y = "Y";
		public static final String N = "N";
	}
	
	/**
	 * paopao_item_ is a bare prefix ending in an underscore; paopao_item_total_count is 5,
	 * matching the five numbered co0001 to co0005 identifiers, so add to both if either changes.
	 */
	public class IN_APP_PRODUCT {
		public final static String paopao_item_ = "paopao_item_";
		public final static String paopao_item_free = "paopao_item_free";
		public final static String paopao_item_coupon = "paopao_item_coupon";
		public final static int paopao_item_total_count = 5;
		
		public final static String paopao_item_co0001 = "paopao_item_co0001";
		public final static String paopao_item_co0002 = "paopao_item_co0002";
		public final static String paopao_item_co0003 = "paopao_item_co0003";
		public final static String paopao_item_co0004 = "paopao_item_co0004";
		public final static String paopao_item_co0005 = "paopao_item_co0005";
		public final static String paopao_item_all = "paopao_item_all";
	}
	
	/**
	 * Distinct codes from 0 to 5.
	 */
	public class ACTIVITY_NO {
		public final static int FILTER = 0;
		public final static int LOGIN = 1;
		public final static int AUDIO_LISTEN = 2;
		public final static int BOOKMARK = 3;
		public final static int LANGUAGE = 4;
		public final static int PURCHASE = 5;
	}
}
