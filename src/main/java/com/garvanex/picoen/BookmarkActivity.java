/*
 * Lists bookmarked articles from DBManager, a page at a time, with swipe-to-delete. loadData
 * appends one page (pageNo) to mArticleList and gives each row a one-line preview and a thumbnail,
 * either a cached file or a placeholder while a background task downloads it. It then refreshes
 * the adapter and drops the load-more footer once everything is loaded. Scrolling to the bottom
 * loads the next page, and onResume clears the list and reloads from page 1. A delete removes the
 * database row, the cached thumbnail and the adapter item, and deleteCount keeps the all-loaded
 * test consistent. Tapping a row opens DetailPageActivity with the ids and dates of the whole
 * list; the database is opened in onCreate and closed in onDestroy.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.garvanex.adapter.ArticleListAdapter;
import com.garvanex.definition.Constant;
import com.garvanex.model.Article;
import com.garvanex.model.DBManager;
import com.garvanex.model.DeviceManager;
import com.garvanex.util.DensityUtil;
import com.garvanex.util.FileUtil;
import com.garvanex.util.ImageUtil;
import com.garvanex.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BookmarkActivity extends Activity {
    private DBManager mDBManager;
    private ActionBar mActionBar;
    private ArticleListAdapter mArticleListAdapter;
    private DeviceManager mDeviceManager;

    private SwipeMenuListView mListView;
    private View mFootView;

    /**
     * Pages are appended to this list, which is also handed to ArticleListAdapter in onCreate.
     */
    private ArrayList<Article> mArticleList = new ArrayList<Article>();
    /**
     * Comma-joined ids and dates, rebuilt on every tap from the current list.
     */
    private String newsIdList = "";
    private String newsDateList = "";

    /**
     * The first page is 1; onResume resets it, and reaching the bottom of the list increments it.
     */
    private int pageNo = 1; // page last loaded
    /**
     * Counts swipe deletions since the last reset; loadData adds it to the list size when
     * comparing with the database total.
     */
    private int deleteCount = 0;
    private boolean isLoadAll = false; // loading finished

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark);
        setupActionBar();

        mDeviceManager = new DeviceManager(this);
        mDBManager = new DBManager(this);
        // Must stay open for every loadData and delete; it is closed in onDestroy.
        mDBManager.open();

        // Footer shown while more pages remain; loadData removes it once isLoadAll is set.
        mFootView = getLayoutInflater().inflate(R.layout.load_more, null);

        // When this first load yields no rows, the list view, adapter and listeners are never set
        // up.
        loadData();
        if (mArticleList != null && mArticleList.size() > 0) {
            mArticleListAdapter = new ArticleListAdapter(mArticleList, this);
            mListView = (SwipeMenuListView) findViewById(R.id.bookmark_list_view);
            mListView.setVerticalScrollBarEnabled(false);
            mListView.setAdapter(mArticleListAdapter);
            if (!isLoadAll) {
                // Added as not selectable, so taps on the footer do not reach the item click
                // listener.
                mListView.addFooterView(mFootView, null, false);
            }

            SwipeMenuCreator creator = new SwipeMenuCreator() {
                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                    // The 90 dp width is converted to pixels for the current screen density.
                    deleteItem.setWidth(DensityUtil.dip2px(BookmarkActivity.this, 90));
                    deleteItem.setIcon(R.drawable.ic_delete);
                    menu.addMenuItem(deleteItem);
                }
            };

            mListView.setMenuCreator(creator);
            mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    // The stored id is parsed as an int for the delete; a non-numeric id throws
                    // NumberFormatException.
                    mDBManager.delete(Integer.parseInt(mArticleList.get(position).getNewsid()));
                    List<String> imgurl = StringUtil.getImgSrc(mArticleList.get(position).getNewscontent());
                    if (imgurl != null && imgurl.size() > 0) {
                        // Thumbnail name derived as in loadData: the first image URL with _M or _L
                        // replaced by _S, so "pic_L.jpg" becomes "pic_S.jpg".
                        String url = imgurl.get(0).replace("_M", "_S").replace("_L", "_S");
                        String fileName = url.substring(url.lastIndexOf("/") + 1);
                        String filePath = Constant.APP_FOLDER + Constant.BOOKMARK_FOLDER;
                        if (FileUtil.isFileExist(filePath + fileName)) {
                            FileUtil.deleteFile(filePath, fileName);
                        }
                    }
                    mArticleListAdapter.removeItem(position);
                    deleteCount++;
                    return false;
                }
            });

            mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Fires only when scrolling stops with the last position visible; while the
                    // footer is attached, getCount includes it, so the footer is that last
                    // position.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
                        pageNo += 1;
                        loadData();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reset before joining so each tap reflects deletions and newly loaded pages;
                    // ids 5, 9 and 12 give "5,9,12", with no trailing comma.
                    newsIdList = "";
                    newsDateList = "";
                    for (int i=0; i<mArticleList.size(); i++) {
                        if (i < mArticleList.size()-1) {
                            newsIdList += mArticleList.get(i).getNewsid() + ",";
                            newsDateList += mArticleList.get(i).getModifytime() + ",";
                        } else {
                            newsIdList += mArticleList.get(i).getNewsid();
                            newsDateList += mArticleList.get(i).getModifytime();
                        }
                    }
                    // The list has no header views, so the click position indexes mArticleList
                    // directly.
                    Article article = mArticleList.get(position);
                    Intent intent = new Intent(BookmarkActivity.this, DetailPageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("news_id", article.getNewsid());
                    bundle.putString("news_date", article.getModifytime());
                    bundle.putString("news_title", article.getNewstitle());
                    bundle.putString("news_id_list", newsIdList);
                    bundle.putString("news_date_list", newsDateList);
                    bundle.putString("cat_id", article.getNewstypeid());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });            
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate and on every return from the detail page;
        // clearing the list and the paging state first keeps page 1 from being appended twice.
        pageNo = 1;
        deleteCount = 0;
        isLoadAll = false;
        mArticleList.clear();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDBManager.close();
    }

    @SuppressLint("InflateParams")
    private void setupActionBar() {
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
            // The configured colors are hex strings without the leading "#".
            mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + Constant.ACTIONBAR_COLOR)));
            View view = getLayoutInflater().inflate(R.layout.bookmark_activity_actionbar, null);
            TextView tv = (TextView) view.findViewById(R.id.actionbar_bookmark_title);
            tv.setTextColor(Color.parseColor("#" + Constant.ACTIONBAR_TEXT_COLOR));
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);
            mActionBar.setCustomView(view, layout);
        }         
    }

    private void loadData() {
        // A null cursor is treated as nothing left to load.
        Cursor cur = mDBManager.load(pageNo);
        if (cur != null && cur.getCount() >= 0) {
            while (cur.moveToNext()) {
                String newsid = cur.getString(cur.getColumnIndex("newsid"));
                String newstypeid = cur.getString(cur.getColumnIndex("newstypeid"));
                String newstitle = cur.getString(cur.getColumnIndex("newstitle"));
                String newscontent = cur.getString(cur.getColumnIndex("newscontent"));
                // Newlines are removed so the preview stays on one line.
                String newstext = cur.getString(cur.getColumnIndex("newstext")).replace("\n", "");
                String newsdate = cur.getString(cur.getColumnIndex("modifytime"));

                // The preview is cut with StringUtil.crop to 50 characters on large screens and 26
                // otherwise, with "..." as the suffix.
                if (mDeviceManager.isLargeScreen()) {
                    newstext = StringUtil.crop(newstext, 50, "...").trim();
                } else {
                    newstext = StringUtil.crop(newstext, 26, "...").trim();
                }                
                List<String> imgurl = StringUtil.getImgSrc(newscontent);
                Bitmap bitmap = null;
                if (imgurl != null && imgurl.size() > 0) {
                    String url = imgurl.get(0).replace("_M", "_S").replace("_L", "_S");
                    String fileName = url.substring(url.lastIndexOf("/") + 1);
                    String filePath = FileUtil.getRootPath() + Constant.APP_FOLDER + Constant.BOOKMARK_FOLDER;
                    if (FileUtil.isFileExist(Constant.APP_FOLDER + Constant.BOOKMARK_FOLDER + fileName)) {
                        bitmap = ImageUtil.getBitmap_local(filePath + fileName);
                    } else {
                        // Uncached thumbnails get the app icon and a background download; the
                        // article keeps the placeholder until the list is reloaded, for example in
                        // onResume.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
                        DownloadImageTask task = new DownloadImageTask(url, filePath, fileName);
                        task.execute(new String[] { "download image" });
                    }
                }
                Article article = new Article(newsid, newstypeid, newstitle, newscontent, newstext, newsdate, imgurl, bitmap);
                mArticleList.add(article);
            }
            // Everything counts as loaded once the loaded rows plus the deleted ones reach the
            // database total.
            if ((mArticleList.size() + deleteCount) >= mDBManager.getTotalCount()) {
                isLoadAll = true;
            }
            cur.close();
        } else {
            isLoadAll = true;
        }

        if (mArticleListAdapter != null) {            
            mArticleListAdapter.notifyDataSetChanged();
        }
        // Checking getFooterViewsCount prevents a second removal when later loads also finish with
        // isLoadAll set.
        if (isLoadAll && mListView != null && mListView.getFooterViewsCount() > 0) {            
            mListView.removeFooterView(mFootView);
        }
    }

    /**
     * Downloads one thumbnail off the UI thread and saves it under the bookmark folder; an
     * IOException is printed and otherwise ignored, and the result is unused.
     */
    private class DownloadImageTask extends AsyncTask<String, String, String> {
        private String imgUrl;
        private String filePath;
        private String fileName;

        public DownloadImageTask(String imgUrl, String filePath, String fileName) {
            this.imgUrl = imgUrl;
            this.filePath = filePath;
            this.fileName = fileName;
        }

        protected String doInBackground(String... arg0) {
            try {
                Bitmap bitmap = ImageUtil.getBitmap_url(this.imgUrl);
                ImageUtil.saveFile(bitmap, this.filePath, this.fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }
    }
}
