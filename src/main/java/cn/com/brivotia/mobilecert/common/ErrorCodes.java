/*
 * Holds the server's result codes as string constants and maps each to the Chinese text shown to
 * users. The map is filled once when the class loads and is afterwards only read through
 * getMessage, which UpdateManager uses for any non-success answer. Lookups are by exact string, so
 * a code the server sends that is not in the map yields null.
 */
package cn.com.brivotia.mobilecert.common;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误代码管理类。云服务错误状态码常量类。
 */
public class ErrorCodes {
    /**
     * A compile-time constant, so it can serve as a case label in string switches such as
     * UpdateManager's result handling; its map entry is the code itself rather than a message.
     */
    public static final String SUCCESS = "000000";
    /**
     * The general failure code, mapped to a generic failure text; UpdateManager does not single it
     * out and toasts it like any other non-success code.
     */
    public static final String FAILURE = "999999";
    //    //参数为空
    public static final String PARAM_EMPTY = "RS0001";
    //    //用户信息不存在
    public static final String USER_NOT_EXIST = "RS0002";
    //    //用户不存在
    public static final String USER_NON_EXIST = "RS0003";
    //    //注册码已经失效
    public static final String REG_CODE_EXPIRED = "RS0004";
    //    //用户名或者手势口令为空
    public static final String USER_AND_PWD_EMPTY = "RS0005";
    //    //无此用户
    public static final String NO_USER = "RS0006";
    //    //用户名为空
    public static final String USER_EMPTY = "RS0007";
    //    //解锁码为空
    public static final String UNLOCK_CODE_EMPTY = "RS0008";
    //    //错误的解锁码
    public static final String UNKNOWN_UNLOCK_CODE = "RS0009";
    //    //令牌处于冻结状态
    public static final String TOKEN_FROZEN = "RS0010";
    //    //令牌处于作废状态
    public static final String TOKEN_EXPIRED = "RS0011";
    //    //没有令牌操作权限
    public static final String TOKEN_PERMISSION_DENY = "RS0012";
    //    //获取种子失败
    public static final String SEED_FAILED = "RS0013";
    //    //用户未审核
    public static final String USER_NO_AUDIT = "RS0014";
    //    //令牌口令为空
    public static final String TOKEN_PASSWORD_EMPTY = "RS0015";
    //    //令牌口令验证失败
    public static final String TOKEN_PASSWORD_AUTH_FAIL = "RS0016";
    //    //挑战令牌为空
    public static final String CHALLENGE_TOKEN_EMPTY = "RS0017";
    //    //种子值为空
    public static final String SEED_EMPTY = "RS0018";
    //    //挑战口令验证失败
    public static final String SEED_VALUE_AUTH_FAIL = "RS0019";
    //    //dn值为空
    public static final String DN_EMPTY = "RS0020";
    //    //P10值为空
    public static final String P10_EMPTY = "RS0021";
    //    //证书状态不正确
    public static final String CERT_STATUS_UNAVAILABLE = "RS0022";
    //    //证书状态已作废
    public static final String CERT_STATUS_EXPIRED = "RS0023";
    //    //证书存在待审核记录
    public static final String CERT_UNAUDITED = "RS0024";
    //    //证书冻结失败
    public static final String CERT_FRUSTRATION_FAIL = "RS0025";
    //    //证书解冻失败
    public static final String CERT_UNFREEZE_FAIL = "RS0026";
    //    //证书作废失败
    public static final String CERT_REVOKE_FAIL = "RS0027";
    //    //随机数值为空
    public static final String RANDOM_NUMBER_EMPTY = "RS0028";
    //    //业务标识为空
    public static final String BUSINESS_ID_EMPTY = "RS0029";
    //    //NetSign初始化失败
    public static final String NET_SIGN_INIT_FAILED = "RS0030";
    //    //业务平台标识符为空
    public static final String BUSINESS_PLATFORM_ID_EMPTY = "RS0031";
    //    //申请时间为空
    public static final String REQ_TIME_EMPTY = "RS0032";
    //    //签名信息为空
    public static final String SIGN_INFO_EMPTY = "RS0033";
    //    //证书解析失败
    public static final String CERT_PARSE_FAILED = "RS0034";
    //    //申请时间超时
    public static final String REQ_TIME_EXPIRED = "RS0035";
    //    //申请时间解析错误
    public static final String REQ_TIME_PARSE_ERROR = "RS0036";
    //    //P7B证书解析失败
    public static final String P7B_CERT_PARSE_FAILED = "RS0037";
    //    //二维码登陆失败
    public static final String QRCODE_LOGIN_FAILED = "RS0038";
    //    //证书存在待审核记录
    public static final String CERT_REVOKE_CHECK_FAIL = "RS0039";
    //    //令牌存在待审核记录
    public static final String TOKEN_UNAUDITED = "RS0040";
    //    //证书状态已冻结
    public static final String CERT_STATUS_FROZEN = "RS0041";
    //    //证书未申请
    public static final String CERT_NOT_APPLY = "RS0042";
    //    //IMEI获取失败
    public static final String IMEI_GET_FAILED = "RS0043";

    //    //证书申请回执为空
    public static final String P7_RECEIPT_EMPTY = "RS0044";

    //    //空的公钥信息
    public static final String PUB_KEY_EMPTY = "RS0045";

    //    //操作失败
    public static final String OPT_FAIL = "RS0046";

    //    //该注册码已经在本设备注册
    public static final String RE_REG = "RS0047";

    /**
     * These three have no label above them. Their map texts say that the unlock code is invalid,
     * that the dynamic token status information does not exist, and that the user type is
     * unsupported.
     */
    public static final String UNLOCK_CODE_INVALID = "RS0048";
    public static final String TOKEN_STATUS_FAILED = "RS0049";
    public static final String IS_NOT_INST_USER = "RS0050";

    /**
     * Static and written only in the initializer below, so after class load it is only read.
     */
    private static Map<String, String> messages;

    static {
        // Each constant above has exactly one entry here, so every code the class defines resolves
        // to text.
        messages = new HashMap<String, String>();
        // SUCCESS maps to its own code, so getMessage(SUCCESS) returns "000000", not a sentence.
        messages.put("000000", "000000");
        // This text names a missing user name or registration code, which is narrower than the
        // constant's label.
        messages.put(PARAM_EMPTY, "用户名或者注册码为空");
        messages.put(USER_NOT_EXIST, "用户信息不存在");
        messages.put(USER_NON_EXIST, "用户不存在");
        messages.put(REG_CODE_EXPIRED, "注册码已经失效");
        messages.put(USER_AND_PWD_EMPTY, "用户名或者手势口令为空");
        messages.put(NO_USER, "无此用户");
        messages.put(USER_EMPTY, "用户名为空");
        messages.put(UNLOCK_CODE_EMPTY, "解锁码为空");
        messages.put(UNKNOWN_UNLOCK_CODE, "错误的解锁码");
        messages.put(TOKEN_FROZEN, "令牌处于冻结状态");
        messages.put(TOKEN_EXPIRED, "令牌处于作废状态");
        messages.put(TOKEN_PERMISSION_DENY, "没有令牌操作权限");
        messages.put(SEED_FAILED, "获取种子失败");
        messages.put(USER_NO_AUDIT, "用户未审核");
        messages.put(TOKEN_PASSWORD_EMPTY, "令牌口令为空");
        messages.put(TOKEN_PASSWORD_AUTH_FAIL, "令牌口令验证失败");
        messages.put(CHALLENGE_TOKEN_EMPTY, "挑战令牌为空");
        messages.put(SEED_EMPTY, "种子值为空");
        messages.put(SEED_VALUE_AUTH_FAIL, "挑战口令验证失败");
        messages.put(DN_EMPTY, "dn值为空");
        messages.put(P10_EMPTY, "P10值为空");
        messages.put(CERT_STATUS_UNAVAILABLE, "证书状态不正确");
        messages.put(CERT_STATUS_EXPIRED, "证书状态已作废");
        messages.put(CERT_UNAUDITED, "证书存在待审核记录");
        messages.put(CERT_FRUSTRATION_FAIL, "证书冻结失败");
        messages.put(CERT_UNFREEZE_FAIL, "证书解冻失败");
        messages.put(CERT_REVOKE_FAIL, "证书作废失败");
        messages.put(RANDOM_NUMBER_EMPTY, "随机数值为空");
        messages.put(BUSINESS_ID_EMPTY, "业务标识为空");
        messages.put(NET_SIGN_INIT_FAILED, "NetSign初始化失败");
        messages.put(BUSINESS_PLATFORM_ID_EMPTY, "业务平台标识符为空");
        messages.put(REQ_TIME_EMPTY, "申请时间为空");
        messages.put(SIGN_INFO_EMPTY, "签名信息为空");
        messages.put(CERT_PARSE_FAILED, "证书解析失败");
        messages.put(REQ_TIME_EXPIRED, "申请时间超时");
        messages.put(REQ_TIME_PARSE_ERROR, "申请时间解析错误");
        messages.put(P7B_CERT_PARSE_FAILED, "P7B证书解析失败");
        // Shares its text with CERT_UNAUDITED, so a toast cannot tell the two apart; to
        // distinguish them, check the code itself.
        messages.put(CERT_REVOKE_CHECK_FAIL, "证书存在待审核记录");
        messages.put(TOKEN_UNAUDITED, "令牌存在待审审核记录");
        messages.put(CERT_STATUS_FROZEN, "证书状态已冻结");
        messages.put(CERT_NOT_APPLY, "证书未申请");
        messages.put(QRCODE_LOGIN_FAILED, "二维码登陆失败");
        messages.put(FAILURE, "异常失败");
        messages.put(UNLOCK_CODE_INVALID, "解锁码无效");
        // The entries are not in code order. The HashMap keeps no order anyway, and a later put of
        // the same key would overwrite an earlier one.
        messages.put(IMEI_GET_FAILED, "IMEI获取失败");
        messages.put(P7_RECEIPT_EMPTY, "证书申请回执为空");
        messages.put(PUB_KEY_EMPTY, "空的公钥信息");
        messages.put(OPT_FAIL, "操作失败");
        messages.put(RE_REG, "该注册码已经在本设备注册");
        messages.put(TOKEN_STATUS_FAILED, "动态令牌状态信息不存在");
        messages.put(IS_NOT_INST_USER, "用户类型不支持");
    }

    /**
     * Exact-key lookup: null, unknown or differently cased codes, such as "rs0001", return null.
     */
    public static String getMessage(String code) {
        return messages.get(code);
    }

}
