/*
 * Fills a list of bookshelves, with each row showing a shelf name and a remove button. The first
 * row's button is hidden so that shelf cannot be removed. Rows are reused through convertView and
 * inflated only when none is given.
 */
package com.norrelio.manhwabangtwo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norrelio.manhwabangtwo.R;
import com.norrelio.manhwabangtwo.data.BookShlef;

import java.util.ArrayList;

public class EditBookShelfAdapter extends ArrayAdapter<BookShlef> {

	/**
	 * Keeps the same list passed to the superclass, so getView reads the names from the adapter's
	 * backing list.
	 */
	private ArrayList<BookShlef> objects;
	private LayoutInflater mInflater;

	public EditBookShelfAdapter(Context context, int resource,
			int textViewResourceId, ArrayList<BookShlef> objects) {
		super(context, resource, textViewResourceId, objects);
		this.objects = objects;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_slidebookshelf_remove, null);
		}
		// the first bookshelf cannot be removed
		if(position == 0){
			convertView.findViewById(R.id.slidebookshelf_btn_remove).setVisibility(View.INVISIBLE);
		} else {
			convertView.findViewById(R.id.slidebookshelf_btn_remove).setVisibility(View.VISIBLE);
		}

		TextView bookshelfName = (TextView) convertView
				.findViewById(R.id.slidebookshelf_tv_bookcasename);
		bookshelfName.setText(objects.get(position).getBookshelfName());

		return convertView;
	}
}
