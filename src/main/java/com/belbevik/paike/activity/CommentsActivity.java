/*
 * Shows the comments on one item, whose id arrives as the "tid" intent extra, and lets the user
 * post new comments or reply to existing ones. Each network step is a MyThread subclass whose
 * prepare, run and complete hooks split work between the progress bar, a CommentUtil call and the
 * list update. The loaded list is held in mCommentList, bounded by mLastId (newest id, first
 * element) and mOldId (oldest id, last element). Refreshes, posts and "load more" use these bounds
 * to fetch newer comments to put in front or older ones to append. On leaving, the current comment
 * count is returned to the caller.
 */
package com.belbevik.paike.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belbevik.paike.bean.CommentBean;
import com.belbevik.paike.data.CommentUtil;
import com.belbevik.paike.data.MyThread;
import com.belbevik.paike.data.UserManager;
import com.belbevik.paike.view.MyListView;
import com.belbevik.paike.view.MyListView.OnLoadMoreListener;
import com.belbevik.paike.view.MyListView.OnRefreshListener;

import java.util.ArrayList;

public class CommentsActivity extends BaseActivity implements OnClickListener{

	ProgressBar comment_progressbar=null;
	Button btn_comments_back=null,btn_publish=null;
	TextView txt_null_tip=null;
	EditText edt_comment=null;
	MyListView mListView=null;
	
	CommentUtil mCommentUtil=null;
	UserManager userManager=null;
	
	/**
	 * Item id from the intent, 0 when absent; passed to every CommentUtil call.
	 */
	int mTid=0;
	/**
	 * Author to reply to; 0 means a plain top-level comment.
	 */
	int toUid=0;
	/**
	 * mLastId is the id of the first (newest) loaded comment and mOldId the id of the last
	 * (oldest), refreshed after each fetch.
	 */
	int mLastId=0,mOldId=0;
	ArrayList<CommentBean> mCommentList=new ArrayList<CommentBean>();
	CommentsAdapter mCommentAdapter=null;
	
	private Context context;
	int submitResult=0;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        context=this;
        userManager=UserManager.getInstance(this);
        mCommentAdapter=new CommentsAdapter(this);
        mTid=getIntent().getIntExtra("tid", 0);
        mCommentUtil=new CommentUtil();
        initView();
    }

    /**
     * Reloads the whole list on every resume, so returning to the screen replaces what was shown.
     */
    @Override
	protected void onResume() {
		super.onResume();
		new getMessageList(mTid).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	void initView(){
		comment_progressbar=(ProgressBar)findViewById(R.id.comment_progressbar);
		comment_progressbar.setVisibility(View.GONE);
    	btn_comments_back=(Button)findViewById(R.id.btn_comments_back);
    	btn_publish=(Button)findViewById(R.id.btn_publish);
    	txt_null_tip=(TextView)findViewById(R.id.txt_null_tip);
    	edt_comment=(EditText)findViewById(R.id.edt_comment);
    	mListView=(MyListView)findViewById(R.id.list_comments);
    	mListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new getMessageList(mTid).start();
			}
		});
    	mListView.setOnLoadMoreListener(new OnLoadMoreListener() {
    		@Override
    		public void onLoadMore() {
    			new getMoreCommentsThread(mOldId).start();
    		}
    	});
    	mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				replyComment(position);
			}
    	});
    	btn_comments_back.setOnClickListener(this);
    	btn_publish.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			// Returns the number of loaded comments as a String extra with result code 100, or "0"
			// when no list is held.
			case R.id.btn_comments_back:
				String count="0";
				if(mCommentList!=null){
					count=String.valueOf(mCommentList.size());
				}
				Intent intent=new Intent();
				intent.putExtra("comments_count", count);
				setResult(100,intent);
				finish();
				break;
			case R.id.btn_publish:
				String coment=edt_comment.getText().toString().trim();
				if(coment==null||"".equals(coment)){
					Toast.makeText(this, getString(R.string.edit_comment_tip), Toast.LENGTH_SHORT).show();
				}else{
					// Logs in first only when the user is not already online; the threads log in
					// again inside run.
					if(userManager.getLoginStatus()!=UserManager.STATUS_LOGEDIN_ONLINE){
						userManager.loginByAppKey();
					}
					closeInputMethod(v);
					// A "//@" marker, as put there by replyComment, sends a reply to toUid; any
					// other text resets toUid and posts a top-level comment.
					if(edt_comment.getText().toString().contains("//@")){
						new ReplyCommentThread(coment, toUid).start();
					}else{
						toUid=0;
						new PublicCommentThread(coment).start();
					}
				}
				break;
		}
	}
	
	class PublicCommentThread extends MyThread{
		String coment="";
		public PublicCommentThread(String coment) {
			this.coment=coment;
		}
		@Override
		public void prepare() {
			comment_progressbar.setVisibility(View.VISIBLE);
		}

		@Override
		public Object run() {
			userManager.loginByAppKey();
			return mCommentUtil.submit(mTid, coment);
		}

		@Override
		public void complete(Object obj) {
			comment_progressbar.setVisibility(View.GONE);
			// Positive means success. RESULT_SUBMIT_NOTLOGEDIN is shown as an expired session, the
			// host and timeout results as a network problem, and any other value as a generic failure.
			submitResult=(Integer)obj;
			// On success the empty-list tip is hidden and only comments newer than mLastId are
			// fetched, not the whole list.
			if(submitResult>0){
				txt_null_tip.setVisibility(View.GONE);
				edt_comment.setText("");
				Toast.makeText(context, getString(R.string.comment_success), Toast.LENGTH_LONG).show();
				new getLastCommentsThread().start();
			}else if(submitResult==CommentUtil.RESULT_SUBMIT_NOTLOGEDIN){
				Toast.makeText(context, getString(R.string.comment_failure_session_expire), Toast.LENGTH_LONG).show();
			}else if(submitResult==CommentUtil.RESULT_SUBMIT_UNKNOWNHOST||submitResult==CommentUtil.RESULT_SUBMIT_CONNECTTIMEOUT||submitResult==CommentUtil.RESULT_SUBMIT_SOCKETTIMEOUT){
				Toast.makeText(context, getString(R.string.comment_failure_network_problem), Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(context, getString(R.string.comment_failure), Toast.LENGTH_LONG).show();
			}
		}

	}
	
	class ReplyCommentThread extends MyThread{
		String content;
		int toUid;
		public ReplyCommentThread(String content,int toUid) {
			this.content=content;
			this.toUid=toUid;
		}
		@Override
		public void prepare() {
			comment_progressbar.setVisibility(View.VISIBLE);
		}

		@Override
		public Object run() {
			userManager.loginByAppKey();
			return mCommentUtil.submit(mTid, toUid, content);
		}

		@Override
		public void complete(Object obj) {
			comment_progressbar.setVisibility(View.GONE);
			submitResult=(Integer)obj;
			// Same result handling as PublicCommentThread, except the empty-list tip is left as it
			// is.
			if(submitResult>0){
				edt_comment.setText("");
				Toast.makeText(context, getString(R.string.comment_success), Toast.LENGTH_LONG).show();
				new getLastCommentsThread().start();
			}else if(submitResult==CommentUtil.RESULT_SUBMIT_NOTLOGEDIN){
				Toast.makeText(context, getString(R.string.comment_failure_session_expire), Toast.LENGTH_LONG).show();
			}else if(submitResult==CommentUtil.RESULT_SUBMIT_UNKNOWNHOST||submitResult==CommentUtil.RESULT_SUBMIT_CONNECTTIMEOUT||submitResult==CommentUtil.RESULT_SUBMIT_SOCKETTIMEOUT){
				Toast.makeText(context, getString(R.string.comment_failure_network_problem), Toast.LENGTH_LONG).show();
			}else {
				Toast.makeText(context, getString(R.string.comment_failure), Toast.LENGTH_LONG).show();
			}
		}

	}
	
    private void replyComment(int position){
    	edt_comment.setFocusable(true);
    	edt_comment.setText("//@"+mCommentList.get(position-1).getFromUsername()+":"+mCommentList.get(position-1).getContent());
    	toUid=mCommentList.get(position-1).getFromUid();
    	// Moves the cursor to the start, before the quoted text, so the reply is typed ahead of
    	// it.
    	edt_comment.setSelection(0);
    	openInputMethod();
    }
    
    private void openInputMethod(){
    	InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    private void closeInputMethod(View v){
    	InputMethodManager imm=(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
	
	class getMessageList extends MyThread{
		int t_id=0;
		public getMessageList(int t_id) {
			this.t_id=t_id;
		}
		@Override
		public void prepare() {
			comment_progressbar.setVisibility(View.VISIBLE);
		}
		@Override
		public Object run() {
			return mCommentUtil.getList(t_id);
		}

		@Override
		public void complete(Object obj) {
			comment_progressbar.setVisibility(View.GONE);
			// Replaces the held list with the result, which may be null or empty; the tip is then
			// shown and the ids keep their old values.
			mCommentList=(ArrayList<CommentBean>)obj;
			if(mCommentList!=null&&mCommentList.size()!=0){
				txt_null_tip.setVisibility(View.GONE);
				mLastId=mCommentList.get(0).getCommentID();
				mOldId=mCommentList.get(mCommentList.size()-1).getCommentID();
				mCommentAdapter.setList(mCommentList);
				// The adapter is set again on each full reload. Any footer left by "load more" is
				// removed before the refresh indicator is cleared.
				mListView.setAdapter(mCommentAdapter);
				if(mListView.getFooterViewsCount()!=0){
	        		mListView.removeFooter();
	        	}
				mListView.onRefreshComplete();
			}else{
				txt_null_tip.setVisibility(View.VISIBLE);
				mListView.onRefreshComplete();
			}
		}
		
	}

	class getLastCommentsThread extends MyThread{
		@Override
		public void prepare() {
		}
		@Override
		public Object run() {
			// Asks only for comments newer than mLastId.
			return mCommentUtil.getRecentList(mTid,mLastId);
		}
		@Override
		public void complete(Object obj) {
			// A null result changes nothing, not even the refresh or load-more state.
			if(obj!=null){
				ArrayList<CommentBean> temp=(ArrayList<CommentBean>)obj;
				mLastId=temp.get(0).getCommentID();
				// With nothing shown yet, the new comments become the whole list. Otherwise they
				// are put in front. For example, held ids [5,4] plus new [7,6] give [7,6,5,4], and
				// mLastId becomes 7.
				if(mCommentList==null||mCommentList.size()==0){
					mCommentAdapter.setList(temp);
					mListView.setAdapter(mCommentAdapter);
					if(mCommentList==null){
						mCommentList=new ArrayList<CommentBean>();
					}
					mCommentList.addAll(temp);
				}else{
					mCommentList.addAll(0, temp);
					mCommentAdapter.setList(mCommentList);
					mCommentAdapter.notifyDataSetChanged();
				}
				if(mListView.getFooterViewsCount()!=0){
	        		mListView.removeFooter();
	        	}
				mListView.onRefreshComplete();
				mListView.onLoadMoreComplete();
			}
		}
	}
	
	class getMoreCommentsThread extends MyThread{
		/**
		 * The oldest id taken when the thread is created; mOldId is updated only after the result
		 * arrives.
		 */
		int o_id;
		public getMoreCommentsThread(int o_id) {
			this.o_id=o_id;
		}
		@Override
		public void prepare() {
			comment_progressbar.setVisibility(View.VISIBLE);
		}
		@Override
		public Object run() {
			return mCommentUtil.getOlderList(mTid, o_id);
		}

		@Override
		public void complete(Object obj) {
			comment_progressbar.setVisibility(View.GONE);
			ArrayList<CommentBean> list=(ArrayList<CommentBean>)obj;
			if(list!=null&&list.size()!=0){
				txt_null_tip.setVisibility(View.GONE);
				mOldId=list.get(list.size()-1).getCommentID();
				// Older comments go at the end, below everything shown. A failed refresh may have
				// left no list.
				if(mCommentList==null){
					mCommentList=new ArrayList<CommentBean>();
				}
				mCommentList.addAll(list);
				mCommentAdapter.setList(mCommentList);
				mCommentAdapter.notifyDataSetChanged();
				if(mListView.getFooterViewsCount()!=0){
	        		mListView.removeFooter();
	        	}
				mListView.onLoadMoreComplete();
    		}else{
    			// An empty or null result just ends the load-more state.
    			mListView.onLoadMoreComplete();
    		}
		}
		
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    		// The hardware back key returns the same count result as the back button.
    		case KeyEvent.KEYCODE_BACK: 
    			String count="0";
    			if(mCommentList!=null){
    				count=String.valueOf(mCommentList.size());
				}
    			Intent intent=new Intent();
    			intent.putExtra("comments_count", count);
    			setResult(100,intent);
    			finish();
    			return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
