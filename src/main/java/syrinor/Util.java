/*
 * Holds shared constants and a few null-tolerant helpers. The only state is one shared date
 * formatter. The KEY_ strings are field names, the PRIVACY_ strings are privacy setting values,
 * and the TYPE_ integers are numeric type codes. Callers compare against these constants instead
 * of literals, so editing a value changes every place that reads or writes it. The helpers pick
 * the first non-null value and treat null arrays and collections as empty.
 */
package syrinor;

import java.text.SimpleDateFormat;
import java.util.Collection;

public class Util {

	/**
	 * Formats and parses stamps with a four-digit year, a 24-hour clock, milliseconds after a dot,
	 * and a numeric zone offset such as +0900 for the Z letter. Every caller shares this one
	 * instance.
	 */
	public static final SimpleDateFormat stampFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Each KEY_ value is the exact string used as a name. Renaming a constant is harmless, but
	 * editing its string changes the name that every reader and writer uses.
	 */
	public static final String KEY_DATA = "data";

	public static final String KEY_AD_SIZE_TYPE = "ad_size_type";
	public static final String KEY_AD_SIZE_PRIORITY = "ad_size_priority";

	public static final String KEY_AD_CONTRACT_TYPE = "ad_contract_type";
	public static final String KEY_AD_CONTRACT_TYPE_VALUE = "ad_contract_type_value";
	public static final String KEY_AD_CONTRACT_TYPE_RESULT = "ad_contract_type_result";

	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_PAGE = "category_page";

	public static final String KEY_AD_TARGET_ABILITY = "ad_target_ability";
	public static final String KEY_AD_TARGET_AGE_FROM = "ad_target_age_from";
	public static final String KEY_AD_TARGET_AGE_TO = "ad_target_age_to";
	public static final String KEY_AD_TARGET_SEX = "ad_target_sex";

	public static final String KEY_BF_AD_ID = "bf_ad_id";
	public static final String KEY_BF_AD_LINK = "bf_ad_link";
	public static final String KEY_BF_AD_TITLE = "bf_ad_title";
	public static final String KEY_BF_AD_PICTURE = "bf_ad_picture";

	public static final String KEY_COUNTRY = "country";
	public static final String KEY_CONNECTABLE_COUNTRY = "connectable_country";
	public static final String KEY_FOREIGNER_CONNECTABLE = "foreigner_connectable";
	public static final String KEY_FOREIGNER_CONNECT_STATE = "foreigner_connect_state";

	public static final String KEY_USER_ID = "userId";
	public static final String KEY_MEMBER_ID = "member_id";
	public static final String KEY_FACEBOOK_ID = "fbid";
	public static final String KEY_GOOGLEPLUS_ID = "googleplusid";
	public static final String KEY_KAKAO_ID = "kakaoid";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_PICTURE = "picture";
	public static final String KEY_STICKER = "sticker";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_GREETING = "greeting";
	public static final String KEY_INTERESTS = "interests";
	public static final String KEY_INDEX = "index";
	public static final String KEY_FIELDS = "fields";
	public static final String KEY_POSTING = "posting";
	public static final String KEY_POSTING_ID = "posting_id";
	public static final String KEY_TIME = "time";
	public static final String KEY_COMMENT_COUNT = "commentCount";
	public static final String KEY_COMMEND_COUNT = "commendCount";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	public static final String KEY_WRITER = "writer";
	public static final String KEY_DESCRIPTION = "desc";
	public static final String KEY_TALKER = "talker";
	public static final String KEY_TAG = "tag";
	public static final String KEY_URL = "url";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_TYPE = "type";
	public static final String KEY_STATUS = "status";
	public static final String KEY_STATUS_MEMO = "status_memo";
	public static final String KEY_DEL_TIME = "del_time";
	public static final String KEY_ERROR = "error";
	public static final String KEY_OWNER = "owner";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_OBJECT = "object";
	public static final String KEY_VIDEO = "video";
	public static final String KEY_VISIBILITY = "visibility";
	public static final String KEY_POINT = "point";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_HISTORY = "history";
	public static final String KEY_VALUE = "value";

	/**
	 * Privacy modes are compared as strings, so the spaces and lower case are part of each value.
	 */
	public static final String PRIVACY_CONNECT_ALL = "connect all";
	public static final String PRIVACY_ONLY_FOREIGNERS = "only foreigners";
	public static final String PRIVACY_JUST_FRIENDS = "just friends";
	public static final String PRIVACY_BLOCK_ALL = "block all";

	/**
	 * Filter codes form their own range from -1 to 3 and reuse numbers of the TYPE_ codes below
	 * (TYPE_FILTER_POPULAR and TYPE_USER are both 1). A value must therefore be read in the
	 * context of its group.
	 */
	public static final int TYPE_FILTER_NO = -1;

	public static final int TYPE_FILTER_ALL = 0;

	public static final int TYPE_FILTER_POPULAR = 1;

	public static final int TYPE_FILTER_INTEREST = 2;

	public static final int TYPE_FILTER_TALENT_EXCHANGE = 3;

	/**
	 * Apart from the filter group, every TYPE_ code has a distinct value, with gaps such as 10 and
	 * 13 left unused. A new code must avoid all values already taken, including the
	 * out-of-sequence ones below such as 19, 801, 991, 1001 and 1002.
	 */
	public static final int TYPE_USER = 1;

	public static final int TYPE_KEYWORD = 2;

	public static final int TYPE_FRIEND = 3;

	public static final int TYPE_ORGANIZATION = 4;

	public static final int TYPE_LOCATION = 5;

	public static final int TYPE_ABILITIY = 6;

	public static final int TYPE_REQUIRED_ABILITIY = 7;

	public static final int TYPE_INTEREST = 8;

	public static final int TYPE_RECENT_TAG = 9;

	public static final int TYPE_COMMENDER = 11;

	public static final int TYPE_PICTURE = 12;

	public static final int TYPE_POSTING = 15;

	public static final int TYPE_POSTING_COLLECTION = 16;

	/**
	 * Declared ahead of 17 and 18 although its value is 19; declaration order has no effect, only
	 * the number counts.
	 */
	public static final int TYPE_POSTING_PROFILE_UPDATE = 19;


	public static final int TYPE_POSTING_REPLY = 17;

	public static final int TYPE_POSTING_AD = 18;

	public static final int TYPE_EVENT = 33;

	public static final int TYPE_POSTING_START_SYRINOR = 150;

	public static final int TYPE_POSTING_PORTFOLIO_UPDATE = 151;

	public static final int TYPE_POSTING_COMMEND_10 = 152;

	public static final int TYPE_LARGE_AD_OF_BF = 1002;

	public static final int TYPE_SMALL_AD_OF_BF = 1001;

	public static final int TYPE_AD_USER = 801;


	/**
	 * This is a count limit, not a type code, even though it sits among them.
	 */
	public static final int MAX_PICTURE_COUNT = 10;

	public static final int TYPE_COUNTRY = 14;

	public static final int TYPE_BUSINESS_FRIENDS = 20;

	public static final int TYPE_BUSINESS_FRIENDS_MIDDLE = 991;

	public static final int TYPE_COUNTRY_SUBSCRIBED = 21;

	public static final int TYPE_VISITED_USER_STORY_ROOM = 22;

	public static final int TYPE_SIGNUP = 100;

	public static final int TYPE_USE_POINT = 30;

	public static final int TYPE_STICKER_GROUP = 31;

	public static final int TYPE_INVITE_FACEBOOK_FRIENDS = 32;



	/**
	 * Returns the first argument that is not null, scanning left to right, so ifNull(null, "a",
	 * "b") gives "a". With all arguments null, or none at all, it returns null. Passing a null
	 * array itself makes the loop throw NullPointerException. The cast is unchecked, so mixed
	 * argument types surface as ClassCastException only where the caller uses the result.
	 */
	@SuppressWarnings("unchecked")
	public static<T> T ifNull(T... values) {
		for (Object value : values) {
			if (value != null)
				return (T) value;

		}
		return null;
	}

	public static <T> boolean isEmpty(T array[]) {
		// A length can never be negative, so this amounts to a length-zero check; null also counts
		// as empty.
		return array == null || array.length <= 0;
	}

	public static boolean isEmpty(Collection<?> collection) {
		// Null counts as empty here too, so callers can skip their own null check.
		return collection == null || collection.isEmpty();
	}

}
