/*
 * Gathers server endpoint URLs as constants built from system properties with built-in defaults.
 * The properties are read once, when the class is initialized, so a later System.setProperty has
 * no effect on them. QINIU_HOST is protected but is still read by UrlsUtil, which is in the same
 * package.
 */
package com.daldarix.util.http;

/**
 * http地址请求统一集中地
 */
public class Urls {
    /**
     * System.getProperty returns the second argument when the property is unset.
     */
    public static final String DOMAIN = System.getProperty("wtb.domain", "203.0.113.18");
    public static final String PORT = System.getProperty("wtb.port", "9000");
    public static final String HOST = "https://"+DOMAIN+":"+PORT;

    /** 七牛的上传地址 **/
    public static final String QINIU_UPLOAD = System.getProperty("wtb.upload", "http://upload.qiniu.com/");

    /** 七牛的文件服务器域名 **/
    protected final static String QINIU_HOST = System.getProperty("wtb.files", "http://cdn.files.example/");

    /** 获得七牛token **/
    public static final String QINIU_TOKEN = HOST + "/photo/qiniu/token";

    /** 先注册登录相关 **/
    /**注册**/
    public static final String REGISTER = HOST + "/account/register";
    /** 登陆　**/
    public static final String LOGIN  = HOST + "/account/login";
    /** 登出　**/
    public static final String LOGOUT = HOST + "/account/logout";
    /** 忘记密码　**/
    public static final String FINDPWD = HOST + "/account/seekpassword";
    /**　重设密码　**/
    public static final String RESETPWD = HOST + "/account/password/update";

    /** 登录后相关 **/
    /**　用户信息拉取 **/
    public static final String PROFILE_GET = HOST + "/profile/get";
    /** 用户信息更新 **/
    public static final String PROFILE_UPDATE = HOST + "/profile/update";
    /** feeling相关部分 **/
    /** feeling发表 **/
    public static final String FEELING_PUBLISH = HOST + "/feeling/post";
    /** feeling列表获取 **/
    public static final String FEELING_FECTH = HOST + "/feeling/fetch";
    /** feeling删除 **/
    public static final String FEELING_DEL = HOST + "/feeling/delete";
    /** feeling详情 **/
    public static final String FEELING_DETAIL_GET = HOST + "/feeling/get";
    /** 评论相关 **/
    /** 评论发表 **/
    public static final String COMMENT_PUBLISH = HOST + "/feeling/comment/post";
    /** 评论删除 **/
    public static final String COMMENT_DELETE = HOST + "/feeling/comment/delete";

    /** tag相关 **/
    /** 获取所有Tag **/
    public static final String TAG_FECTH = HOST + "/people/tag/fetch";
    /** 添加tag **/
    public static final String TAG_ADD = HOST + "/people/tag/replaceall";

    /** 用户间关系相关 **/
    /** 关注他人 **/
    public static final String PEOPLE_FOLLOW = HOST + "/people/follow";
    /** 取关他人 **/
    public static final String PEOPLE_UNFOLLOW = HOST + "/people/unfollow";
    /** 拉进黑名单 **/
    public static final String PEOPLE_BLOCK = HOST + "/people/block";
    /** 拉出黑名单 **/
    public static final String PEOPLE_UNBLOCK = HOST + "/people/unblock";
    /** 查询相互关注 **/
    public static final String PEOPLE_CHECKFOLLOW = HOST + "/people/follow/check";
    /** 举报 **/
    public static final String PEOPLE_REPORT = HOST + "/people/report";

    /** 附近的人相关 **/
    /** 更新定位信息 **/
    public static final String PEOPLE_GET_SET = HOST + "/people/geo/set";
    /**
     * Listed in the nearby-people group, but it points at the /profile route, as PEOPLE_GEO_NEARME
     * points at /feeling.
     */
    public static final String PEOPLE_MULITI_GET = HOST + "/profile/mget";
    public static final String PEOPLE_GEO_NEARME = HOST + "/feeling/listby";

    /** 订单相关 **/
    /** 获取订单 **/
    public static final String ORDER_GET = HOST + "/item/order/get";
    /** 发起充值 **/
    public static final String ORDER_RECHARGE = HOST + "/item/charge/get";
    /** 支付订单列表 **/
    public static final String ORDER_LIST = HOST + "/item/order/list";
    /** 创建支付订单**/
    public static final String ORDER_CREAT = HOST + "/item/charge/alloc";
    /** 更新订单**/
    public static final String ORDER_UPDATE = HOST + "/item/order/update";
    
    /**
     * Shares the /item prefix with the order endpoints above.
     */
    public static final String GIFT_LIST_FETCH = HOST + "/item/list";
    
    /** 活 动相关**/
    /** 活动列表**/
    public static final String ACTIVITY_LIST = HOST + "/event/list";
    /** 活动详情**/
    public static final String ACTIVITY_GET = HOST + "/event/get";
    /** 活动参加 **/
    public static final String ACTIVITY_JOIN = HOST + "/event/join";
}
