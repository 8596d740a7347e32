/*
 * Holds the server endpoints as constants built on SERVER, which reads the system property
 * manhwabang.server when the class loads and otherwise falls back to a default base address.
 * Because they are static finals, changing the property after the class has loaded has no effect.
 * The URL_PAGE constants are complete page addresses. The coin API constants are String.format
 * templates whose %s placeholders must be filled in the order shown.
 */
package com.norrelio.manhwabangtwo.network;

public class URLProvider {
// ======================================================
// 	서버 연동 URL
// ======================================================

    //딥링크 prefix
    public final static String URL_SCHEME_DOWN = "boysgarden://push_book?book_url=";

    //서버 주소: 시스템 속성 manhwabang.server 로 바꿀 수 있다
    public static final String SERVER = System.getProperty("manhwabang.server", "http://203.0.113.10/app_manga");

    //URL 페이지 호출
    public static final String URL_PAGE_LOGIN = SERVER + "/dummy.php";
    public static final String URL_PAGE_LOGOUT = SERVER + "/dummy.php";
    public static final String URL_PAGE_BL_COMIC = SERVER + "/dummy.php";
    public static final String URL_PAGE_BL_NOVEL = SERVER + "/dummy.php";
    public static final String URL_PAGE_REVIEW = SERVER + "/dummy.php";
    public static final String URL_PAGE_MESSAGE = SERVER + "/message.php";
    public static final String URL_PAGE_NEXTBOOK = SERVER + "/dummy.php";
    public static final String URL_PAGE_FREEBOOK = SERVER + "/dummy.php";
    public static final String URL_PAGE_PURCHASED_LIST = SERVER + "/dummy.php";

    //API 호출(REST)
    public static final String API_GET_APPVER = SERVER + "/app_check.php"; //업데이트
    public static final String API_GET_NEXTBOOK_EXIST = SERVER + "/dummy.php";
    public static final String API_GET_FREEBOOK = SERVER + "/free_book_ad.php";
    /**
     * String.format(API_GET_COINUSE, key, "10") yields SERVER + "/user_coin_use.php?app_key=" +
     * key + "&coin=10". Values are inserted as given, without URL encoding.
     */
    public static final String API_GET_COINUSE = SERVER + "/user_coin_use.php?app_key=%s&coin=%s";
    public static final String API_GET_COINFROMSERVER = SERVER + "/user_coin_setting.php?app_key=%s&setting_coin=%s";
    /**
     * This template takes three values, in order: app_key, coin and r_type.
     */
    public static final String API_GET_COINADD = SERVER + "/user_coin_add.php?app_key=%s&coin=%s&r_type=%s";


}
