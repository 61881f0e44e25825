/*
 * Lets the user browse the subdirectories of external storage and returns the chosen one, relative
 * to the storage root, as an activity result. onCreate fixes the root and the current directory
 * and adds a header row for going up. onWindowFirstFocused loads the first listing, and each later
 * click changes mCurrentDirectory and calls refresh to reload mFileNames and the adapter. The
 * adapter draws rows and handles clicks, and it shares mCurrentDirectory, mRootDirectory and
 * mFileNames with the activity. The OK item returns the relative path, while Cancel, or OK at the
 * root itself, returns RESULT_CANCELED.
 */
package com.raldavik.bookreader.pdb2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择文件夹的界面。
 *
 */
public class ListDirectoriesActivity extends BaseActivity {

  private ListView mList;

  private TextView mEmptyText;

  private FileListAdapter<String> mAdapter;

  // 根目录
  private String mRootDirectory;

  // 当前所在目录
  private String mCurrentDirectory;

  // 文件（夹）列表清单
  private ArrayList<String> mFileNames;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.select);

    setTitleText(R.string.text_pick_directory);

    // 设置缺省提示为默认“无子目录”
    mEmptyText = (TextView) findViewById(android.R.id.empty);
    mEmptyText.setText(R.string.text_no_directories);
    mEmptyText.setVisibility(View.GONE);

    // 显示列表
    mList = (ListView) findViewById(android.R.id.list);

    // 首先显示一个“回到上一级”的条目
    View header = getLayoutInflater().inflate(R.layout.simple_item_layout, null);
    TextView text = (TextView) header.findViewById(R.id.text);
    text.setText(R.string.text_back_to_parent);
    // The header is added before any adapter is set, so it takes list position 0 and each
    // directory row's click position is one higher than its index in mFileNames.
    mList.addHeaderView(header);

    // 起始目录就是sd卡根目录
    mRootDirectory = FileUtils.getExternalStoragePath();
    // Browsing starts at the root, which is also the upper limit for going back up.
    mCurrentDirectory = mRootDirectory;
  }

  @Override
  protected void onWindowFirstFocused() {
    // 如果SD卡可用则开始记载目录
    if (FileUtils.isExternalStorageAvailable()) {
      // 获取子目录清单
      mFileNames = FileUtils.getSubDirectories(mCurrentDirectory);

      // An adapter and click listener are set only when there is at least one subdirectory;
      // otherwise the empty text is shown.
      if (mFileNames.size() > 0) {
        mAdapter = new FileListAdapter<String>(this, R.layout.simple_item, mFileNames);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mAdapter);
      } else {
        // 有些情况是没有子目录
        setListVisibility(false);
      }
    }
    else {
      // SD卡不可用，显示提示性的文字
      mEmptyText.setText(R.string.text_no_sd);
      setListVisibility(false);
    }
  }

  @Override
  protected void onDestroy() {
    if (mList != null) {
      mList.setAdapter(null);
      mList.setOnItemClickListener(null);
    }
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.list_directories, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.menu_ok: {
        doPositiveOption();

        result = true;
        break;
      }
      case R.id.menu_cancel: {
        doNegativeOption();

        result = true;
        break;
      }
      default:
        break;
    }
    return result;
  }

  @Override
  public boolean onSearchRequested() {
    // 返回false表示对该事件不理睬
    return false;
  }

  /**
   * 重新加载当前目录的子目录清单。
   */
  private void refresh() {
    // 如果SD卡可用则开始记载目录
    if (FileUtils.isExternalStorageAvailable()) {
      // 先清楚当前文件（夹）列表清单
      mFileNames.clear();

      // 获取子目录清单
      mFileNames = FileUtils.getSubDirectories(mCurrentDirectory);

      // A new adapter is built because mFileNames now refers to a new list. The click listener set
      // in onWindowFirstFocused stays in place, since onItemClick reads the activity's fields
      // rather than its own adapter's list.
      mAdapter = new FileListAdapter<String>(this, R.layout.simple_item, mFileNames);
      mList.setAdapter(mAdapter);
    }
    else {
      // SD卡不可用，显示提示性的文字
      mEmptyText.setText(R.string.text_no_sd);
      setListVisibility(false);
    }
  }

  /**
   * 点击确定：返回所选目录（相对根目录）并结束界面。
   */
  private void doPositiveOption() {
    // At the root there is no directory below it to return, so the result is RESULT_CANCELED.
    if (!mCurrentDirectory.equals(mRootDirectory)) {
      Intent intent = new Intent();

      String directory = mCurrentDirectory;
      // 去掉根目录前缀
      if (directory.startsWith(mRootDirectory)) {
        // For example, root /storage and current /storage/Books/Novels leave /Books/Novels here,
        // and Books/Novels once the leading separator is cut below.
        directory = directory.substring(mRootDirectory.length());
      }
      // 目录以路径分隔符开始，去掉它
      if (directory.startsWith(File.separator)) {
        directory = directory.substring(1);
      }

      intent.putExtra(EXTRA_FILE_NAME, directory);

      setResult(RESULT_OK, intent);
    }
    else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }

  /**
   * 点击取消：不返回结果并结束界面。
   */
  private void doNegativeOption() {
    setResult(RESULT_CANCELED);
    finish();
  }

  /**
   * 设置显示列表内容还是显示空串内容提示。
   *
   * @param visibility 该值为<code>true</code>则显示列表，否则显示空串提示文字
   */
  private void setListVisibility(boolean visibility) {
    if (visibility) {
      mEmptyText.setVisibility(View.GONE);
      mList.setVisibility(View.VISIBLE);
    }
    else {
      mList.setVisibility(View.GONE);
      mEmptyText.setVisibility(View.VISIBLE);
    }
  }

  protected class FileListAdapter<T> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener {
    // for View caches
    private class ItemViewHolder {
      TextView text;
    }
    
    private int mTextViewResourceId;

    public FileListAdapter(Context context, int textViewResourceId, List<T> objects) {
      super(context, textViewResourceId, objects);

      mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View v;
      if (convertView == null) {
        v = newView(parent);
      }
      else {
        v = convertView;
      }
      bindView(v, position);

      return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Position 0 is the back-to-parent header, and the click position counts it, so a
      // subdirectory at mFileNames index i arrives as position i + 1.
      if (position == 0) {
        // 回到上一级目录
        if (!mCurrentDirectory.equals(mRootDirectory)) {
          // 此处回溯文件路径
          mCurrentDirectory = mCurrentDirectory.substring(0,
              mCurrentDirectory.lastIndexOf(File.separator));
          // The parent is the path up to its last separator, so /storage/Books/Novels becomes
          // /storage/Books. The root check above stops this from climbing past the root.
          refresh();
        }
      }
      else {
        // 进入当前子目录
        mCurrentDirectory = mFileNames.get(position - 1);
        // The chosen entry becomes the new current directory.
        refresh();
      }
    }

    private View newView(ViewGroup parent) {
      View view = LayoutInflater.from(getContext())
          .inflate(mTextViewResourceId, parent, false);

      ItemViewHolder viewHolder = new ItemViewHolder();
      viewHolder.text = (TextView) view.findViewById(R.id.text);
      view.setTag(viewHolder);

      return view;
    }

    private void bindView(View view, int position) {
      ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();

      // Here position is the adapter's own index without the header row, so it maps straight to
      // mFileNames.
      String text = mFileNames.get(position);
      
      // 去掉根目录前缀
      if (text.startsWith(mRootDirectory)) {
        // Rows show the path with the root prefix and the separator after it removed, the same
        // form doPositiveOption returns.
        text = text.substring(mRootDirectory.length());
      }
      // 目录以路径分隔符开始，去掉它
      if (text.startsWith(File.separator)) {
        text = text.substring(1);
      }
      viewHolder.text.setText(text);
    }
  }
}
