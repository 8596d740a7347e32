package com.norrelio.manhwabangtwo.network;

public class URLProvider {
// ======================================================
// 	서버 연동 URL
// ======================================================

    //딥링크 prefix
    public final static String URL_SCHEME_DOWN = "boysgarden://push_book?book_url=";

    //URL 페이지 호출
    public static final String URL_PAGE_LOGIN = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_LOGOUT = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_BL_COMIC = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_BL_NOVEL = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_REVIEW = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_MESSAGE = "http://203.0.113.10/app_manga/message.php";
    public static final String URL_PAGE_NEXTBOOK = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_FREEBOOK = "http://203.0.113.10/app_manga/dummy.php";
    public static final String URL_PAGE_PURCHASED_LIST = "http://203.0.113.10/app_manga/dummy.php";

    //API 호출(REST)
    public static final String API_GET_APPVER = "http://203.0.113.10/app_manga/app_check.php"; //업데이트
    public static final String API_GET_NEXTBOOK_EXIST = "http://203.0.113.10/app_manga/dummy.php";
    public static final String API_GET_FREEBOOK = "http://203.0.113.10/app_manga/free_book_ad.php";
    public static final String API_GET_COINUSE = "http://203.0.113.10/app_manga/user_coin_use.php?app_key=%s&coin=%s";
    public static final String API_GET_COINFROMSERVER = "http://203.0.113.10/app_manga/user_coin_setting.php?app_key=%s&setting_coin=%s";
    public static final String API_GET_COINADD = "http://203.0.113.10/app_manga/user_coin_add.php?app_key=%s&coin=%s&r_type=%s";


}
