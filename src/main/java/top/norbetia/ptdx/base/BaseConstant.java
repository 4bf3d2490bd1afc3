/*
 * Shared constants: server addresses, shared-preference keys, intent extra keys, server status
 * values kept as strings, integer codes, paging size and timings in milliseconds. Keys ending in
 * an underscore are prefixes that callers complete with an id or phone number, as BaseApp does for
 * member remarks.
 */
package top.norbetia.ptdx.base;

public class BaseConstant {

    /**
     * Taken from the ptdx.url system property when set, otherwise a fixed default. It must end
     * with a slash because URL_API and loadHtml append paths to it directly.
     */
    public static final String URL = System.getProperty("ptdx.url", "https://app.example/");
    public static final String URL_API = URL + "mobile/";
    public static final String APP_PREFIX = "ptdx|";
    public static final String PACK_NAME = "top.norbetia.ptdx";
    /**
     * Used both as the shared-preferences file name and as the LoggerHelp init argument.
     */
    public static final String SHARED_NAME = "norbetia_ptdx";

    public static final String SHARED_MOBILE = "shared_mobile";
    public static final String SHARED_PASSWORD = "shared_password";

    /**
     * isLogin treats a non-empty value under this key as logged in.
     */
    public static final String SHARED_TOKEN = "shared_token";
    public static final String SHARED_MESSAGE_NO_DISTURB = "shared_message_no_disturb_";
    public static final String SHARED_MESSAGE_LIST_TOP = "shared_message_list_top_";
    public static final String SHARED_MESSAGE_LIST_READ = "shared_message_list_read_";
    public static final String SHARED_MEMBER_REMARK = "shared_member_remark_";
    public static final String SHARED_FRIEND_GROUP = "shared_friend_group_";
    /**
     * Holds the unread dynamic count as a decimal string, incremented by
     * BaseReceiver.handlerDynamic.
     */
    public static final String SHARED_DYNAMIC_NUMBER = "shared_dynamic_number";
    public static final String SHARED_MESSAGE_NUMBER = "shared_message_number";

    /**
     * Key of the token entry in the common HTTP parameters built in BaseApp.onCreate.
     */
    public static final String DATA_TOKEN = "token";
    public static final String DATA_BEAN = "bean";
    public static final String DATA_MODEL = "model";
    public static final String DATA_LATITUDE = "latitude";
    public static final String DATA_LONGITUDE = "longitude";
    public static final String DATA_TYPE = "type";
    public static final String DATA_FROM = "from";
    public static final String DATA_PATH = "path";
    public static final String DATA_MOBILE = "mobile";
    public static final String DATA_ID = "id";
    public static final String DATA_CONTENT = "content";
    public static final String DATA_POSITION = "position";
    public static final String DATA_URL = "url";

    public static final String CMD_TYPE_INPUT = "cmd_type_input";

    public static final String DYNAMIC_POWER_ALL = "all";
    public static final String DYNAMIC_POWER_MINE = "mine";
    public static final String DYNAMIC_FROM_ADD = "add";

    public static final String FRIEND_STATE_APPLY = "1";
    public static final String FRIEND_STATE_REFUSE = "2";
    public static final String FRIEND_STATE_AGREE = "3";

    public static final String FRIEND_FROM_SEARCH = "1";
    public static final String FRIEND_FROM_QRCODE = "2";
    public static final String FRIEND_FROM_GROUP = "3";
    public static final String FRIEND_FROM_NORMAL = "4";
    public static final String FRIEND_FROM_CARD = "5";
    public static final String FRIEND_FROM_NEARBY = "6";

    public static final String COMMON_ENABLE = "1";
    public static final String COMMON_DISABLE = "2";

    /**
     * Compared with the push message field in BaseReceiver, where the switch acts on friend apply
     * and new dynamic. A matching member log of any type can still be posted as a MessageEvent.
     */
    public static final String MESSAGE_TYPE_RE_LOGIN = "1";
    public static final String MESSAGE_TYPE_NEW_MESSAGE = "2";
    public static final String MESSAGE_TYPE_FRIEND_APPLY = "3";
    public static final String MESSAGE_TYPE_ADD_GROUP = "4";
    public static final String MESSAGE_TYPE_NEW_DYNAMIC = "5";

    public static final String GENDER_MAN = "1";
    public static final String GENDER_WOMAN = "2";

    public static final String CAPTCHA_TYPE_REGISTER = "1";
    public static final String CAPTCHA_TYPE_FIND_PASS = "2";

    public static final String LOG_LEVEL_NORMAL = "1";
    public static final String LOG_LEVEL_DANGER = "2";
    public static final String LOG_LEVEL_CRACK = "3";

    public static final String ANIN_TYPE_TRABSLATION_Y = "translationY";
    public static final String ANIN_TYPE_TRABSLATION_X = "translationX";
    public static final String ANIM_ALPHA = "alpha";

    public static final int CODE_AREA = 1000;
    public static final int CODE_ALBUM = 1001;
    public static final int CODE_CAMERA = 1002;
    public static final int CODE_QRCODE = 1003;
    public static final int CODE_FACE = 1004;
    public static final int CODE_ADDRESS = 1005;
    public static final int CODE_POWER = 1006;
    public static final int CODE_FILE = 1007;
    public static final int CODE_CARD = 1008;

    public static final int CODE_FRIEND_AGREE = 2000;
    public static final int CODE_FRIEND_AGAIN = 2001;

    /**
     * Timings are in milliseconds. TIME_LOCATION is 5 * 60000 = 300000, five minutes, and
     * TIME_ANIM is passed to AnimHelp at startup.
     */
    public static final int PAGE_LIMIT = 20;
    public static final int TIME_DELAY = 3000;
    public static final int TIME_ANIM = 500;
    public static final long TIME_MESSAGE = 5000;
    public static final long TIME_LOCATION = 5 * 60000;
    public static final long TIME_COUNT = 2000;
    public static final long TIME_TICK = 1000;

    /**
     * BUGLY_APP_ID goes to CrashReport.initCrashReport, and XFYUN_APP_ID is sent to SpeechUtility
     * as appid= followed by the id.
     */
    public static final String XFYUN_APP_ID = "YOUR_XFYUN_APP_ID";
    public static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";

}
