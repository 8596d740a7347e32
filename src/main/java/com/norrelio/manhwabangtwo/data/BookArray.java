/*
 * Wraps a list of TempBook records so the whole collection can be passed or stored through Java
 * serialization. TempBook is a flat bean of book data: ids and counters, names, file references, a
 * list of image strings and a download id, each with a plain getter and setter. Nothing here
 * checks or converts values. The books list stays null until setBooks is called.
 */
package com.norrelio.manhwabangtwo.data;

import java.io.Serializable;
import java.util.ArrayList;

public class BookArray implements Serializable {

    /**
     * Generated serialVersion UID
     */
    private static final long serialVersionUID = 1835385514380157650L;

    /**
     * Static, and Serializable on its own, so each record serializes along with the outer list.
     * Its ArrayList and String fields are serializable too.
     */
    public static class TempBook implements Serializable {

        /**
         * Generated serial version uid
         */
        private static final long serialVersionUID = -4185848037285424929L;

        /**
         * Held as a long here, while EBook keeps userno as a String, so copying between the two
         * needs a conversion.
         */
        private long userno;
        private String app_key;
        private String cover_img;
        /**
         * These counters are plain ints with no range checks, and all start at 0 until set.
         */
        private int total_book_no;
        private int total_type;
        private int total_array_no;
        private int array_no;
        private int book_no;
        private String book_name;
        private String book_writer;
        private String book_publisher;
        private String book_status;
        private String book_enddate;
        private String book_direction;
        private String file_type;
        private String book_file;
        /**
         * Stored and returned by reference, so callers share this list and can change it.
         */
        private ArrayList<String> image_array;
        private int file_sw;
        /**
         * A long here, while EBook keeps file_size as a String.
         */
        private long file_size;
        /**
         * Package-private, unlike the other fields, but still serialized because it is not
         * transient. It is 0 until set.
         */
        long downloadid;

        public long getUserno() {
            return userno;
        }

        public void setUserno(long userno) {
            this.userno = userno;
        }

        public String getApp_key() {
            return app_key;
        }

        public void setApp_key(String app_key) {
            this.app_key = app_key;
        }

        public String getCover_img() {
            return cover_img;
        }

        public void setCover_img(String cover_img) {
            this.cover_img = cover_img;
        }

        public int getTotal_book_no() {
            return total_book_no;
        }

        public void setTotal_book_no(int total_book_no) {
            this.total_book_no = total_book_no;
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

        public int getArray_no() {
            return array_no;
        }

        public void setArray_no(int array_no) {
            this.array_no = array_no;
        }

        public int getBook_no() {
            return book_no;
        }

        public void setBook_no(int book_no) {
            this.book_no = book_no;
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

        public long getFile_size() {
            return file_size;
        }

        public void setFile_size(long file_size) {
            this.file_size = file_size;
        }

        public long getDownloadid() {
            return downloadid;
        }

        public void setDownloadid(long downloadid) {
            this.downloadid = downloadid;
        }

        @Override
        public String toString() {
            // Lists every field in declaration order and prints the image list through its own
            // toString.
            return "Book [userno=" + userno + ", app_key=" + app_key + ", cover_img=" + cover_img + ", total_book_no=" + total_book_no + ", total_type=" + total_type + ", total_array_no=" + total_array_no + ", array_no=" + array_no
                    + ", book_no=" + book_no + ", book_name=" + book_name + ", book_writer=" + book_writer + ", book_publisher=" + book_publisher + ", book_status=" + book_status + ", book_enddate=" + book_enddate + ", book_direction="
                    + book_direction + ", file_type=" + file_type + ", book_file=" + book_file + ", image_array=" + image_array + ", file_sw=" + file_sw + ", file_size=" + file_size + ", downloadid=" + downloadid + "]";
        }

    }

    /**
     * Null until setBooks is called. The getter hands back this same list, not a copy.
     */
    private ArrayList<TempBook> books;

    public ArrayList<TempBook> getBooks() {
        return books;
    }

    public void setBooks(ArrayList<TempBook> books) {
        this.books = books;
    }

}
