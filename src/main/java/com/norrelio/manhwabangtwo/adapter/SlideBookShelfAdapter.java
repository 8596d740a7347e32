/*
 * Feeds a list of bookshelves into a slide-out menu, showing each shelf's name and how many books
 * are stored for it. Book counts come from a map keyed by shelf id, so the map and the shelf list
 * must agree on ids. Clicking a row does one of two things: it switches the host activity to that
 * shelf's page, or, when the activity's static edit flag is set, it moves the selected books onto
 * that shelf. In both cases the menu is then toggled and the soft keyboard hidden. The context
 * must be a BookShelfActivity, because the click handler and the helper methods cast it.
 */
package com.norrelio.manhwabangtwo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrelio.manhwabangtwo.BookShelfActivity;
import com.norrelio.manhwabangtwo.R;
import com.norrelio.manhwabangtwo.data.BookShlef;
import com.norrelio.manhwabangtwo.data.EBook;

import java.util.ArrayList;
import java.util.HashMap;

import net.simonvt.menudrawer.MenuDrawer;

public class SlideBookShelfAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<BookShlef> mBookShelf;
    private MenuDrawer mLeftMenu;
    /**
     * Books per shelf, keyed by shelf id, not by list position.
     */
    private HashMap<Integer, ArrayList<EBook>> mBooks;

    public SlideBookShelfAdapter(MenuDrawer left_menu, Context context, ArrayList<BookShlef> BookShelf, HashMap<Integer, ArrayList<EBook>> Books){
        mLeftMenu = left_menu;
        mContext = context;
        mBookShelf = BookShelf;
        mBooks = Books;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){
        return mBookShelf.size();
    }

    @Override
    public Object getItem(int position){
        return mBookShelf.get(position);
    }

    @Override
    public long getItemId(int position){
        // Positions double as ids, so an id changes whenever the shelf list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        // A recycled row is reused as is, which is why its text, visibility and listener are all
        // reset below on every call.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_slidebookshelf_drag, null);
        }

        TextView shelfname = (TextView) convertView.findViewById(R.id.slidebookshelf_tv_bookcasename);
        TextView shelfcount = (TextView) convertView.findViewById(R.id.slidebookshelf_tv_countinbookcase);
        shelfcount.setVisibility(View.VISIBLE);
        shelfname.setText(mBookShelf.get(position).getBookshelfName());

        // A shelf with no entry in the map shows 0. For example, shelf id 3 mapped to a list of
        // five books shows 5.
        shelfcount.setText(String.valueOf((mBooks.get(mBookShelf.get(position).getBookshelfId()) != null)
                ? mBooks.get(mBookShelf.get(position).getBookshelfId()).size() : 0));

        // A new listener is set on every bind, so a recycled row never keeps the position of the
        // shelf it showed before.
        convertView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // In edit mode a click moves the selected books to this shelf
                if (BookShelfActivity.isEditMode)
                    moveBook(String.valueOf(mBookShelf.get(position).getBookshelfId()), position);
                else
                    ((BookShelfActivity)mContext).setCurrentItem(position);

                // Runs after either branch, toggling the menu that holds this row.
                mLeftMenu.toggleMenu();
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        return convertView;
    }

    /**
     * Only shelfName reaches addPager. Any exception from it is printed, and the call returns
     * normally.
     */
    public void addPage(String shelfName, ArrayList<EBook> tempBooks){
        try
        {
            ((BookShelfActivity)mContext).addPager(shelfName);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * shelfId is the target shelf id as text and must parse as an int. The steps run in order:
     * add to the target, remove from the source, then reorder the target.
     */
    public void moveBook(String shelfId, int pageIndex){
        ((BookShelfActivity)mContext).addBook(shelfId, pageIndex);
        ((BookShelfActivity)mContext).delBook(false, false);
        ((BookShelfActivity)mContext).sortBookIndex(Integer.parseInt(shelfId));
    }
}
