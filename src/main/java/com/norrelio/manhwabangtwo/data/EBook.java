/*
 * Holds one book's data and local state: catalogue fields such as name, writer and publisher, its
 * place on a bookshelf (shelf id and index within it), file references, download state, last page
 * and user keys. The constructor sets every field except downloadid and forces series_boss to
 * false, so those two change only through their setters. Unlike BookArray.TempBook, it is not
 * Serializable. It also keeps book_no, total_book_no, file_size and userno as Strings, so moving
 * data between the two types needs conversion. All accessors read or write fields directly, with
 * no checks.
 */
package com.norrelio.manhwabangtwo.data;

import java.util.ArrayList;

public class EBook {

    /**
     * Kept as a String, so comparisons need equals rather than ==.
     */
    private String             book_no;
    private String			   book_name;
    private String			   book_writer;
    private String			   cover_img;
    private String			   total_book_no;
    private int			   total_type;
    private int			   total_array_no;
    private int			   array_no;
    private String			   book_publisher;
    private String			   file_type;
    private String 			epub_code;
    private String			   book_status;
    private String			   book_enddate;
    private String			   book_direction;
    /**
     * An int shelf id, the same type the shelf adapter uses as the key of its book map.
     */
    private int bookshelf_id;
    /**
     * Position within its shelf. Nothing here keeps these indexes unique or contiguous.
     */
    private int index_in_bookshelf;
    private String ebook_filepath;
    private String book_file;
    /**
     * Shared by reference with whatever list the caller passed in. Neither the constructor nor the
     * accessors make a copy.
     */
    private ArrayList<String> image_array;
    private int file_sw;
    private String 			file_size;
    /**
     * Not a constructor parameter, so it is false after construction until setSeries_boss is
     * called.
     */
    private boolean			series_boss;
    private int 			download_state;
    private int 			last_page;
    private String			userno;
    private String			app_key;
    private String 			array_bookname;
    /**
     * Package-private and left out of the constructor, so it stays 0 until setDownloadid is
     * called.
     */
    long downloadid;

    /**
     * The parameter order differs from the field order: array_bookname comes between
     * total_array_no and array_no, so positional callers must follow this list, not the field
     * list.
     */
    public EBook(String book_no, String book_name, String book_writer,
                 String cover_img, String total_book_no, int total_type,
                 int total_array_no, String array_bookname, int array_no,
                 String book_publisher, String file_type, String epub_code,
                 String book_status, String book_enddate, String book_direction,
                 int bookshelf_id, int index_in_bookshelf, String ebook_filepath, String book_file,
                 ArrayList<String> image_array, int file_sw, String file_size, int download_state,
                 int last_page, String userno, String app_key) {

        this.book_no = book_no;
        this.book_name = book_name;
        this.book_writer = book_writer;
        this.cover_img = cover_img;
        this.total_book_no = total_book_no;
        this.total_type = total_type;
        this.total_array_no = total_array_no;
        this.array_bookname = array_bookname;
        this.array_no = array_no;
        this.book_publisher = book_publisher;
        this.file_type = file_type;
        this.epub_code = epub_code;
        this.book_status = book_status;
        this.book_enddate = book_enddate;
        this.book_direction = book_direction;
        this.bookshelf_id = bookshelf_id;
        this.index_in_bookshelf = index_in_bookshelf;
        this.ebook_filepath = ebook_filepath;
        this.book_file = book_file;
        this.image_array = image_array;
        this.file_sw = file_sw;
        this.file_size = file_size;
        this.download_state = download_state;
        this.last_page = last_page;
        this.userno = userno;
        this.app_key = app_key;
        this.series_boss = false;
    }



    public String getApp_key()
    {
        return app_key;
    }



    public void setApp_key(String app_key)
    {
        this.app_key = app_key;
    }



    public String getCover_img()
    {
        return cover_img;
    }


    public void setCover_img(String cover_img)
    {
        this.cover_img = cover_img;
    }



    public int getTotal_type() {
        return total_type;
    }

    public void setTotal_type(int total_type) {
        this.total_type = total_type;
    }

    public int getTotal_array_no() {
        return total_array_no;
    }

    public void setTotal_array_no(int total_array_no) {
        this.total_array_no = total_array_no;
    }

    public String getArray_bookname() {
        return array_bookname;
    }

    public void setArray_bookname(String array_bookname) {
        this.array_bookname = array_bookname;
    }

    public int getArray_no() {
        return array_no;
    }

    public void setArray_no(int array_no) {
        this.array_no = array_no;
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getBook_writer() {
        return book_writer;
    }

    public void setBook_writer(String book_writer) {
        this.book_writer = book_writer;
    }

    public String getBook_publisher() {
        return book_publisher;
    }

    public void setBook_publisher(String book_publisher) {
        this.book_publisher = book_publisher;
    }

    public String getBook_status() {
        return book_status;
    }

    public void setBook_status(String book_status) {
        this.book_status = book_status;
    }

    public String getBook_enddate() {
        return book_enddate;
    }

    public void setBook_enddate(String book_enddate) {
        this.book_enddate = book_enddate;
    }

    public String getBook_direction() {
        return book_direction;
    }

    public void setBook_direction(String book_direction) {
        this.book_direction = book_direction;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getBook_file() {
        return book_file;
    }

    public void setBook_file(String book_file) {
        this.book_file = book_file;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this book.
     */
    public ArrayList<String> getImage_array() {
        return image_array;
    }

    public void setImage_array(ArrayList<String> image_array) {
        this.image_array = image_array;
    }

    public int getFile_sw() {
        return file_sw;
    }

    public void setFile_sw(int file_sw) {
        this.file_sw = file_sw;
    }

    public long getDownloadid()
    {
        return downloadid;
    }

    public void setDownloadid(long downloadid)
    {
        this.downloadid = downloadid;
    }



    public String getBook_no() {
        return book_no;
    }

    public void setBook_no(String book_no) {
        this.book_no = book_no;
    }



    public String getTotal_book_no() {
        return total_book_no;
    }


    public void setTotal_book_no(String total_book_no) {
        this.total_book_no = total_book_no;
    }



    public String getEpub_code() {
        return epub_code;
    }



    public void setEpub_code(String epub_code) {
        this.epub_code = epub_code;
    }



    public int getBookshelf_id() {
        return bookshelf_id;
    }



    public void setBookshelf_id(int bookshelf_id) {
        this.bookshelf_id = bookshelf_id;
    }



    public int getIndex_in_bookshelf() {
        return index_in_bookshelf;
    }



    public void setIndex_in_bookshelf(int index_in_bookshelf) {
        this.index_in_bookshelf = index_in_bookshelf;
    }



    public String getEbook_filepath() {
        return ebook_filepath;
    }



    public void setEbook_filepath(String ebook_filepath) {
        this.ebook_filepath = ebook_filepath;
    }



    public String getFile_size() {
        return file_size;
    }



    public void setFile_size(String file_size) {
        this.file_size = file_size;
    }



    public int getDownload_state() {
        return download_state;
    }

    public void setDownload_state(int download_state) {
        this.download_state = download_state;
    }

    /**
     * Any int is stored as given. Nothing here checks it against the book's page count.
     */
    public int getLast_page() {
        return last_page;
    }



    public void setLast_page(int last_page) {
        this.last_page = last_page;
    }



    public String getUserno() {
        return userno;
    }



    public void setUserno(String userno) {
        this.userno = userno;
    }



    public boolean isSeries_boss() {
        return series_boss;
    }



    public void setSeries_boss(boolean series_boss) {
        this.series_boss = series_boss;
    }



    @Override
    public String toString() {
        // Prints the fields in declaration order but leaves out array_bookname, so log output will
        // not show it.
        return "EBook [book_no=" + book_no + ", book_name=" + book_name
                + ", book_writer=" + book_writer + ", cover_img=" + cover_img
                + ", total_book_no=" + total_book_no + ", total_type="
                + total_type + ", total_array_no=" + total_array_no
                + ", array_no=" + array_no + ", book_publisher="
                + book_publisher + ", file_type=" + file_type + ", epub_code="
                + epub_code + ", book_status=" + book_status
                + ", book_enddate=" + book_enddate + ", book_direction="
                + book_direction + ", bookshelf_id=" + bookshelf_id
                + ", index_in_bookshelf=" + index_in_bookshelf
                + ", ebook_filepath=" + ebook_filepath + ", book_file="
                + book_file + ", image_array=" + image_array + ", file_sw="
                + file_sw + ", file_size=" + file_size + ", series_boss="
                + series_boss + ", download_state=" + download_state
                + ", last_page=" + last_page + ", userno=" + userno
                + ", app_key=" + app_key + ", downloadid=" + downloadid + "]";
    }


}
