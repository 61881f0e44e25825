/*
 * Shows the bookmarks stored for one book and hands the tapped one back to its caller. onCreate
 * reads the file name from the launching intent, loads that book's bookmarks through Helper and
 * binds them to the list through BookmarkListAdapter, which is also the list's click listener. A
 * tap puts the chosen Book into the result intent with RESULT_OK and finishes the screen, and
 * onDestroy detaches adapter and listener from the list again.
 */
package com.raldavik.bookreader.pdb2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.vo.Book;

import java.util.List;

/**
 * Bookmarks of one book, named by the "file_name" extra. A tap returns the chosen bookmark to the
 * reader as the "book" extra.
 */
public class ListBookmarksActivity extends BaseActivity
{

    private TextView mEmptyText;

    private ListView mList;

    private BookmarkListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise find
        // no views.
        setContentView(R.layout.list);

        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mEmptyText.setText(R.string.text_no_bookmarks);

        mList = (ListView) findViewById(android.R.id.list);

        setTitleText(R.string.text_bookmarks);

        Helper helper = new Helper(this);
        // The returned list must not be null, because its size is read below to choose between the
        // list and the empty text.
        List<Book> bookmarks = helper.getBookmarks(getIntent().getStringExtra(EXTRA_FILE_NAME));

        mAdapter = new BookmarkListAdapter(this, R.layout.simple_item, bookmarks);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mAdapter);

        // An empty list hides the list and shows the "no bookmarks" text.
        if (bookmarks.size() > 0)
        {
            mEmptyText.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);
        }
        else
        {
            mList.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The guard covers a destroy that comes before onCreate has assigned mList.
        if (mList != null)
        {
            mList.setAdapter(null);
            mList.setOnItemClickListener(null);
        }

        super.onDestroy();
    }

    /**
     * Returning false keeps the search key from starting a search on this screen.
     */
    @Override
    public boolean onSearchRequested()
    {
        // Do nothing.
        return false;
    }

    /**
     * List of bookmark names.
     */
    protected class BookmarkListAdapter extends ArrayAdapter<Book> implements AdapterView.OnItemClickListener
    {
        /**
         * Layout inflated for each new row; it must contain a TextView with id text, which getView
         * fills with the bookmark name.
         */
        private int mTextViewResourceId;

        public BookmarkListAdapter(Context context, int textViewResourceId, List<Book> objects)
        {
            super(context, textViewResourceId, objects);

            mTextViewResourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A row the list recycles is reused as it is, and only its text is set again.
            View v = convertView;
            if (v == null)
            {
                v = LayoutInflater.from(getContext()).inflate(mTextViewResourceId, parent, false);
            }
            ((TextView) v.findViewById(R.id.text)).setText(getItem(position).mBookmarkName);

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Hand the bookmark back to the reader, which jumps to its chapter and place.
            Intent data = new Intent();
            // The whole Book goes in as the extra, so its type must be one an Intent extra can
            // carry.
            data.putExtra(EXTRA_BOOK, getItem(position));
            setResult(RESULT_OK, data);
            finish();
        }
    }

}
