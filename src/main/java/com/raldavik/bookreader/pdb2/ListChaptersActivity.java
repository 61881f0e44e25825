/*
 * Shows the chapter titles of one book and starts reading from the chapter the user picks.
 * onCreate takes the Book from the launching intent and parses its header from the repository
 * file. onWindowFirstFocused then fills the list from that header, or shows a failure message and
 * closes if parsing failed and mBookHeader stayed null. A row click or a menu item sets the book's
 * reading position, can save the book through Helper, and hands it to one of two reading
 * activities chosen by the orientation setting before this screen finishes. The inner adapter both
 * draws rows and handles their clicks, and it shares mBook and mBookHeader with the activity.
 */
package com.raldavik.bookreader.pdb2;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.raldavik.bookreader.pdb2.parser.HaodooParser;
import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.provider.Helper;
import com.raldavik.bookreader.pdb2.utils.CommonUtils;
import com.raldavik.bookreader.pdb2.utils.FileUtils;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;
import com.raldavik.bookreader.pdb2.vo.Book;
import com.raldavik.bookreader.pdb2.vo.HaodooHeader;

import java.util.List;

/**
 * Book contents list activity.
 */
public class ListChaptersActivity extends BaseActivity
{

    /**
     * Book passed in by the launching intent; its reading chapter index and offset are changed
     * here and sent on to the reader.
     */
    private Book mBook;

    /**
     * Parsed header whose chapter list backs the adapter; it stays null when the file could not be
     * parsed.
     */
    private HaodooHeader mBookHeader;

    private TextView mEmptyText;

    private ListView mList;

    private ChapterListAdapter<String> mAdapter;

    // Admob
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list);

        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mEmptyText.setText(R.string.text_no_chapters);

        mList = (ListView) findViewById(android.R.id.list);

        setTitleText(R.string.text_chapters);

        mBook = getIntent().getParcelableExtra(EXTRA_BOOK);
        if (mBook != null)
        {
            try
            {
                // The finally block closes the parser whether or not parseHeader throws. Any
                // exception from opening, parsing or closing is only logged, which leaves
                // mBookHeader null for onWindowFirstFocused to handle.
                HaodooParser parser = new HaodooParser(FileUtils.getRepositoryFilePath(this, mBook.mFileName));

                try
                {
                    mBookHeader = parser.parseHeader();
                }
                finally
                {
                    parser.close();
                }
            }
            catch (Exception e)
            {
                Log.e("KAIM", e.getMessage(), e);
            }
        }
        else
        {
            Log.w("KAIM", "Book not found.");
            // Without a book there is nothing to list, so the screen closes.
            finish();
        }

        // Load ad
        mAdView = (AdView) findViewById(R.id.adView);
        // The layout may have no ad view, so each ad call in the lifecycle methods is guarded by
        // this null check.
        if (mAdView != null)
        {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    @Override
    protected void onWindowFirstFocused()
    {
        // Show the chapter list, or leave if the book header could not be parsed.

        if (mBookHeader != null)
        {
            // The adapter is also the click listener, so a tapped row reaches its onItemClick.
            mAdapter = new ChapterListAdapter<String>(getContext(), R.layout.simple_item, mBookHeader.mChapters);
            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(mAdapter);

            // Show data or not.
            boolean hasData = mBookHeader.mChapters.size() > 0;
            // An empty chapter list hides the list and shows the no-chapters text instead.
            setListVisibility(hasData);
        }
        else
        {
            Toast.makeText(this, R.string.text_parse_header_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (mAdView != null)
        {
            mAdView.resume();
        }
    }
    
    @Override
    protected void onPause()
    {
        if (mAdView != null)
        {
            // The ad is paused before the superclass pause runs, and in onResume it is resumed
            // only after the superclass resume.
            mAdView.pause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        
        if (mList != null)
        {
            // Detaching the adapter and listener drops the list's references to the inner adapter,
            // which as an inner class holds this activity.
            mList.setAdapter(null);
            mList.setOnItemClickListener(null);
            unregisterForContextMenu(mList);
        }

        super.onDestroy();
    }

    @Override
    public boolean onSearchRequested()
    {
        // Do nothing.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.list_chapters, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // "From last time reading" need to be visible only if user has read this book.
        if (mBook.mReadingChapterIndex != Book.INIT_READING_CHAPTER_INDEX)
        {
            menu.findItem(R.id.menu_from_last_time).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_from_last_time).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.menu_from_begin:
            {
                // Begin from the very beginning
                mBook.mReadingChapterIndex = 0;
                mBook.mReadingChapterOffset = 0;
                startReadBookActivity(true);

                result = true;
                break;
            }
            case R.id.menu_from_last_time:
            {
                // The stored position is used as it is, so nothing is saved.
                startReadBookActivity(false);

                result = true;
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Set the visibility of the list.
     * 
     * @param show If <CODE>true</CODE>, shows the list, and hides the empty text, otherwise hide the list and shows the empty text.
     */
    private void setListVisibility(boolean show)
    {
        if (show)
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

    /**
     * Reading book.
     * 
     * @param updateBook If <code>true</code>, save the book to the database first.
     */
    private void startReadBookActivity(boolean updateBook)
    {
        if (updateBook)
        {
            // The book, with its newly set position, is written through Helper before the reader
            // is started.
            Helper helper = new Helper(getContext());
            helper.updateBook(mBook);
        }

        // Launch books reading activity.
        final SettingUtils settings = new SettingUtils(this);

        // Different reading activity depending on the orientation setting.
        Intent intent;
        // A horizontal orientation setting opens ReadBookActivityLite, and any other value opens
        // ReadBookActivity.
        if (settings.getOrientation() == Constants.ORIENTATION_HORIZONTAL)
        {
            intent = new Intent(this, ReadBookActivityLite.class);
        }
        else
        {
            intent = new Intent(this, ReadBookActivity.class);
        }
        intent.putExtra(EXTRA_BOOK, mBook);

        // CLEAR_TOP closes any activities above an existing reader instance in this task. This
        // screen then finishes, so going back from the reader does not return to the chapter list.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * Adapter over the chapter titles that also handles row clicks. It reads mBook and mBookHeader
     * from the enclosing activity rather than from its own item list.
     */
    protected class ChapterListAdapter<T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener
    {
        private int mTextViewResourceId;

        private ColorStateList mTextColorStateList;

        private ColorStateList mTextColorStateListHighlight;

        public ChapterListAdapter(Context context, int textViewResourceId, List<T> objects)
        {
            super(context, textViewResourceId, objects);

            mTextViewResourceId = textViewResourceId;

            // Both color lists are loaded once here and reused for every row.
            mTextColorStateList = getResources().getColorStateList(R.color.list_text_primary);
            mTextColorStateListHighlight = getResources().getColorStateList(R.color.list_text_primary_highlight);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v;
            // Recycled rows already carry the ItemViewHolder tag set in newView, so only new rows
            // are inflated, and every row is rebound.
            if (convertView == null)
            {
                v = newView(parent);
            }
            else
            {
                v = convertView;
            }
            bindView(v, position);

            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Update current reading chapter.
            mBook.mReadingChapterIndex = position;
            // A picked chapter starts at offset 0; for example, a tap on row 4 sets index 4 and
            // offset 0, and the book is saved before the reader opens.
            mBook.mReadingChapterOffset = 0;

            startReadBookActivity(true);
        }

        private View newView(ViewGroup parent)
        {
            View view = LayoutInflater.from(getContext()).inflate(mTextViewResourceId, parent, false);

            ItemViewHolder holder = new ItemViewHolder();
            holder.text = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);

            return view;
        }

        private void bindView(View view, int position)
        {
            // Rows are bound only when a header exists, and the adapter is only created when it
            // does.
            if (mBookHeader != null)
            {
                ItemViewHolder holder = (ItemViewHolder) view.getTag();

                String text = mBookHeader.mChapters.get(position);
                text = CommonUtils.convertSymbols(text);

                holder.text.setText(text);

                // The color is set in both branches because rows are recycled, and a view that
                // showed the current chapter would otherwise carry the highlight to another row.
                // For example, with reading index 3, only position 3 gets the highlight colors.
                if (position != mBook.mReadingChapterIndex)
                {
                    holder.text.setTextColor(mTextColorStateList);
                }
                else
                {
                    holder.text.setTextColor(mTextColorStateListHighlight);
                }
            }
        }

        private class ItemViewHolder
        {
            TextView text;
        }
    }

}
