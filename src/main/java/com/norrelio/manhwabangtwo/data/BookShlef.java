/*
 * An immutable pair read from the shelf table; the id is the value books store as their shelf and
 * the key of mBooks.
 */
package com.norrelio.manhwabangtwo.data;

/**
 * One row of the Bookshelf table: the shelf's _id and its name.
 */
public class BookShlef {

	private int bookshelfId;
	private String bookshelfName;

	public BookShlef(int bookshelfId, String bookshelfName) {
		this.bookshelfId = bookshelfId;
		this.bookshelfName = bookshelfName;
	}

	public int getBookshelfId() {
		return bookshelfId;
	}

	public String getBookshelfName() {
		return bookshelfName;
	}
}
