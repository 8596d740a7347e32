/*
 * Holds the fixed names and SQL strings for the app's SQLite database: the file name and version,
 * the names of the Bookshelf, Contents and Users tables and their columns, the CREATE TABLE
 * statements and two seed INSERT statements. Each SQL string is built by joining the column
 * constants, so renaming a constant changes the schema text as well. Nothing here runs SQL;
 * callers pass these strings to the database.
 */
package com.norrelio.manhwabangtwo.db;

/** DB 구조 정의 **/
public class DBAbstract {
	
	/** DB 기본 정보 **/
	public static final String DB_NAME = "booknbook.db";
	public static final int DB_VERSION = 1;
	
	/** Table명 **/
	public static final String T_BOOKSHELF = "Bookshelf";
	public static final String T_CONTENTS = "Contents";
	public static final String T_USERS = "Users";
	
	/** Bookshelf table 의 Column 명 **/
	public static final String C_BOOKSHELF_ID = "_id";
	public static final String C_BOOKSHELF_NAME = "bookshelf_name";
	/**
	 * Integer position of a shelf; the seed row in INSERT_BUNDLE_BOOKSHELF uses 0.
	 */
	public static final String C_BOOKSHELF_INDEX = "bookshelf_index";
	
	/** Contnets table 의 Column 명 **/
	public static final String C_CONTENTS_BOOK_NO = "book_no";
	public static final String C_CONTENTS_BOOK_NAME = "book_name";
	
	public static final String C_CONTENTS_WRITER = "book_writer";
	public static final String C_CONTENTS_COVER = "cover_img";
	public static final String C_CONTENTS_TOTAL_BOOK_NO = "total_book_no";
	public static final String C_CONTENTS_TOTAL_TYPE = "total_type";
	public static final String C_CONTENTS_TOTAL_ARRAY_NO = "total_array_no";
	public static final String C_CONTENTS_ARRAY_BOOKNAME = "array_bookname";
	public static final String C_CONTENTS_ARRAY_NO = "array_no";
	
	public static final String C_CONTENTS_PUBLISHER = "book_publisher";
	
	/** Type: Image(I), PDF(P), Epub(E) **/
	public static final String C_CONTENTS_TYPE = "file_type";
	/**
	 * The book status and end date columns below are declared TEXT NOT NULL in CREATE_T_CONTENTS,
	 * so every insert must supply them.
	 */
	public static final String C_CONTENTS_EPUB_CODE = "epub_code";
	public static final String C_CONTENTS_BOOK_STATUS = "book_status";
	public static final String C_CONTENTS_BOOK_ENDDATE = "book_enddate";
	/** 0:Right, 1:Left * */
	public static final String C_CONTENTS_DIRECTION = "book_direction";
	
	/**
	 * Holds a Bookshelf _id value, but CREATE_T_CONTENTS declares no REFERENCES clause, so the
	 * schema itself does not enforce the link.
	 */
	public static final String C_CONTENTS_BOOKSHELF_ID = "bookshelf_id";
	public static final String C_CONTENTS_INDEX_IN_BOOKSHELF = "index_in_bookshelf"; //bookshelf 내에서의 위치
	
	//File Path 는 다운로드된 ebook 의 file path
	public static final String C_CONTENTS_FILEPATH = "ebook_filepath";
	//Book File 은 download url 에 있는 ebook 의 주소
	public static final String C_CONTENTS_BOOK_FILE = "book_file";
	//Image 형 도서에서는 array로 관리
	public static final String C_CONTENTS_IMAGE_ARRAY = "image_array";
	
	/** 0: 다운로드 되지 않음, 1: 원서버 파일임, 2: 다른서버 파일임  **/
	public static final String C_CONTENTS_FILE_SW = "file_sw";
	
	public static final String C_CONTENTS_FILE_SIZE = "file_size";

	/** 0: 완료, 1:다운로드 중, 2: 압축 해제중**/
	public static final String C_CONTENTS_DOWNLOAD_STATE = "download_state";
	
	
	/** reading last page **/
	 public static final String C_CONTENTS_LAST_PAGE ="last_page";
	 
	 /**
	  * The app_key name is shared by Contents and Users; in Users it is the primary key. The coin
	  * constant below carries the CONTENTS prefix but is only used by the Users table.
	  */
	 public static final String C_CONTENTS_USER_NO ="userno";//해당책의 사용자 
	 public static final String C_CONTENTS_APP_KEY ="app_key";
	 public static final String C_CONTENTS_USER_COIN ="contents_user_coin";
	
	/** Table 생성 쿼리 **/
	public static final String CREATE_T_BOOKSHELF = "CREATE TABLE "+T_BOOKSHELF+"("
			+ C_BOOKSHELF_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ C_BOOKSHELF_NAME +" TEXT NOT NULL, " 
			+ C_BOOKSHELF_INDEX +" INTEGER NOT NULL);";
	
	/**
	 * book_no is a TEXT primary key, so a second insert with the same book_no violates the key.
	 * Every NOT NULL column has no default and must be given on insert.
	 */
	public static final String CREATE_T_CONTENTS = "CREATE TABLE "+T_CONTENTS+"("
										   + C_CONTENTS_BOOK_NO +" TEXT PRIMARY KEY, " 
										   
										   + C_CONTENTS_BOOK_NAME +" TEXT NOT NULL, " 
										   
										   + C_CONTENTS_WRITER +" TEXT, " 
										   
										   + C_CONTENTS_COVER +" TEXT, " 
										   
										   + C_CONTENTS_TOTAL_BOOK_NO +" TEXT, " 
										   + C_CONTENTS_TOTAL_TYPE +" INTEGER, " 
										   + C_CONTENTS_TOTAL_ARRAY_NO +" INTEGER, "
										   + C_CONTENTS_ARRAY_BOOKNAME +" TEXT, " 
										   + C_CONTENTS_ARRAY_NO +" INTEGER, " 
										   
										   + C_CONTENTS_PUBLISHER +" TEXT, " 
										   
										   + C_CONTENTS_TYPE +" TEXT NOT NULL, " 
										   
										   + C_CONTENTS_EPUB_CODE+" TEXT, " 
										   
										   + C_CONTENTS_BOOK_STATUS +" TEXT NOT NULL, " 
										   + C_CONTENTS_BOOK_ENDDATE +" TEXT NOT NULL, " 
										   + C_CONTENTS_DIRECTION +" TEXT NOT NULL, " 
										   
										   + C_CONTENTS_BOOKSHELF_ID +" INTEGER NOT NULL, " 
										   + C_CONTENTS_INDEX_IN_BOOKSHELF +" INTEGER NOT NULL, " 
										   
										   + C_CONTENTS_FILEPATH +" TEXT, " 
										   + C_CONTENTS_BOOK_FILE +" TEXT, " 
										   + C_CONTENTS_IMAGE_ARRAY +" TEXT, " 
										   
										   + C_CONTENTS_FILE_SW +" INTEGER NOT NULL, " 
										   + C_CONTENTS_FILE_SIZE +" TEXT, " 
										   
										   + C_CONTENTS_DOWNLOAD_STATE +" INTEGER NOT NULL, " 
										   
										   + C_CONTENTS_LAST_PAGE  + " INTEGER NOT NULL, " 
										   
										   + C_CONTENTS_USER_NO + " TEXT, "
										   + C_CONTENTS_APP_KEY + " TEXT );";
	
	
	/**
	 * Unlike the other two CREATE statements this one uses IF NOT EXISTS, so running it against a
	 * database that already has Users does nothing instead of failing.
	 */
	public static final String CREATE_T_USERS = "CREATE TABLE IF NOT EXISTS " + T_USERS + "("
			+ C_CONTENTS_APP_KEY + " TEXT PRIMARY KEY, " 
			+ C_CONTENTS_USER_COIN + " INTEGER NOT NULL" + ");";
	
	/**
	 * Adds one shelf row with index 0; _id is filled by AUTOINCREMENT. There is no unique
	 * constraint on the name, so running it twice gives two rows.
	 */
	public static final String INSERT_BUNDLE_BOOKSHELF = "INSERT INTO "+T_BOOKSHELF+"("
			// bookshelf table 에 기본 bundle 생성 
			+ C_BOOKSHELF_NAME + ","
			+ C_BOOKSHELF_INDEX
			+ ") VALUES('메인 가든', 0)";		
	
	/**
	 * Adds one Users row with a coin count of 0; because app_key is the primary key, running it a
	 * second time fails with a constraint error.
	 */
	public static final String INSERT_USER_COIN = "INSERT INTO " + T_USERS + "(" +
	        C_CONTENTS_APP_KEY + "," +
	        C_CONTENTS_USER_COIN +
	        ") VALUES('abc', 0)";
}
