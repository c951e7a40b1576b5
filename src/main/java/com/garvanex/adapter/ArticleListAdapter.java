/*
 * Feeds a list view with Article rows, each showing the article's bitmap (or the app icon when it
 * has none) and its title from the bookmark_list_item layout. getView inflates a row only when the
 * view passes no recycled row, and keeps that row's ImageView and TextView in a ViewHolder stored
 * as the view's tag. removeItem and addItem change the list the caller passed in and then call
 * notifyDataSetChanged so the view redraws from it.
 */
package com.garvanex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvanex.model.Article;
import com.garvanex.picoen.R;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter{
	
	private ArrayList<Article> articleList;
	private LayoutInflater mInflater;
	
	private Context mCxt;
	
	public ArticleListAdapter(ArrayList<Article> articleList,Context ctx){
		this.articleList=articleList;
		mInflater=LayoutInflater.from(ctx);
		this.mCxt=ctx;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the view asks for no rows.
		return articleList == null ? 0 : articleList.size();
	}

	@Override
	public Object getItem(int position) {
		return articleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so after removeItem the later rows' ids shift down by one.
		return position;
	}
	
	public void removeItem(int position){
		this.articleList.remove(position);
		notifyDataSetChanged();
	}
	
	public void addItem(Article article){
		synchronized (this) {
			this.articleList.add(article);
		}
		notifyDataSetChanged();
	
	}
	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		// A recycled row already holds the ViewHolder tagged on it, so findViewById is skipped.
		if(convertView!=null){
			mHolder=(ViewHolder)convertView.getTag();
		}else{
			mHolder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.bookmark_list_item, null);
			mHolder.iv_img=(ImageView)convertView.findViewById(R.id.article_img);//新闻图片
			mHolder.tv_title=(TextView)convertView.findViewById(R.id.article_title);//新闻标题
			
			convertView.setTag(mHolder);
		}
		
		Article ar = articleList.get(position);
		
		// With no bitmap, the icon is decoded from resources on every bind of that row.
		if(ar.getImgBitmap()!=null){
			mHolder.iv_img.setImageBitmap(ar.getImgBitmap());
		}else{
			mHolder.iv_img.setImageBitmap((BitmapFactory.decodeResource(mCxt.getResources(), R.drawable.icon)));
		}
		
		mHolder.tv_title.setText(ar.getNewstitle());
			
		return convertView;
	}
	
	class ViewHolder{
		ImageView iv_img;
		TextView tv_title;
	}
}
