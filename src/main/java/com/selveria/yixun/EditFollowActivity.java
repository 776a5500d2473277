/*
 * Shows entries from FollowDataBase as a list sorted by pinyin, with a letter sidebar for jumping,
 * a search box and a button that switches between all entries and followed ones only. onCreate
 * sets up the screen width, the swipe listener and the database before initViews. initViews loads
 * and sorts the full list once into sourceDataList and hands it to SortAdapter. Typing filters
 * that full list through filterData, and the button swaps in a fresh followed-only query. The back
 * arrow or a right swipe closes the screen with a slide-out animation.
 */
package com.selveria.yixun;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EditFollowActivity extends Activity
{
	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ClearEditText mClearEditText;
	private Button filterbutton;
	/**
	 * 0 while the full list is shown and the button offers the followed-only view; 1 while the
	 * followed-only list is shown.
	 */
	private int buttonstate;
	private int width;
	private LinearLayout rootLinearLayout;
	private MyGestureListener gesturelistener;
	private FollowDataBase fdb;
	private ImageView back;
	
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private List<SortModel> sourceDataList;
	
	@Override  
	protected void onDestroy(){
		super.onDestroy();
		if (fdb!=null)
			fdb.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editfollow);
		
		WindowManager wm = (WindowManager) this
                .getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels; 
        gesturelistener = new MyGestureListener(getApplicationContext());
    	// A fifth of screen width is passed as the swipe distance, e.g. 216 px on a 1080 px
    	// screen.
    	gesturelistener.setDistance(width/5);
        sortListView = (ListView)findViewById(R.id.country_lvcountry);
		rootLinearLayout=(LinearLayout) findViewById(R.id.rootLinearLayout);
		rootLinearLayout.setLongClickable(true);
		rootLinearLayout.setClickable(true);
		rootLinearLayout.setOnTouchListener(gesturelistener);
        fdb=FollowDataBase.getInstance(getApplicationContext());
        filterbutton=(Button) findViewById(R.id.filterbutton);
        buttonstate=0;
        filterbutton.setText(R.string.onlyfollowed);
        filterbutton.setBackgroundResource(R.drawable.cancelfollowbutton);
	    back=(ImageView)findViewById(R.id.back);
	    back.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			EditFollowActivity.this.finish();
			EditFollowActivity.this.overridePendingTransition(R.anim.stay, R.anim.out_to_right);
			}
       });
        
		// initViews loads the list from fdb, so it must run after fdb is set above.
		initViews();
	}

	private void initViews() {
		// 实例化拼音比较器
		pinyinComparator = new PinyinComparator();
		
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// getPositionForSection returns -1 when no entry starts with the touched letter,
				// and the list then stays where it is.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);

        sourceDataList= fdb.selectall();
        // Sorted once here. The search and the all-entries button reuse this list as it is.
        Collections.sort(sourceDataList, pinyinComparator);
		adapter = new SortAdapter(this, sourceDataList,fdb,this);
		sortListView.setAdapter(adapter);

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);

		// 根据输入框输入值的改变来过滤搜索
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		filterbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(buttonstate==0){//显示已关注
					buttonstate=1;
					filterbutton.setBackgroundResource(R.drawable.followbutton);
					filterbutton.setText(R.string.allfollowed);
			        // The followed-only list is queried afresh on each switch and does not take
			        // the current search text into account.
			        List<SortModel> summodellist=fdb.selectsortfollow();
			        Collections.sort(summodellist, pinyinComparator);
			        adapter.updateListView(summodellist);
				}
				else {//显示所有
					buttonstate=0;
					filterbutton.setText(R.string.onlyfollowed);
					filterbutton.setBackgroundResource(R.drawable.cancelfollowbutton);
			        adapter.updateListView(sourceDataList);
				}
			}
		});
	}


	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * @param filterStr
	 */
	private void filterData(String filterStr){
		List<SortModel> filterDataList = new ArrayList<SortModel>();

		// An empty filter passes sourceDataList itself rather than a copy, so the sort below
		// reorders it in place. That leaves an already sorted list unchanged.
		if(TextUtils.isEmpty(filterStr)){
			filterDataList = sourceDataList;
		}else{
			filterDataList.clear();
			for(SortModel sortModel : sourceDataList){
				String name = sortModel.getName();
				// Keeps an entry if its upper-cased name contains the filter anywhere, or if
				// getSelling starts with it. For example, the filter ab keeps a name Cab through
				// the first test.
				if(name.toUpperCase(Locale.US).indexOf(filterStr.toUpperCase(Locale.US))!=-1 ||
						sortModel.getSelling().toUpperCase(Locale.US).startsWith(filterStr.toUpperCase(Locale.US))){
					filterDataList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDataList, pinyinComparator);
		adapter.updateListView(filterDataList);
	}
	
	
    private class MyGestureListener extends GestureListener {

    	public MyGestureListener(Context context) {
    		super(context);
    	}


    	@Override
    	public boolean left() {
    		return super.left();
    	}


    	@Override
    	public boolean right() {
        	// A right swipe closes the screen the same way as the back arrow, then returns the
        	// parent's result.
        	EditFollowActivity.this.finish();
        	EditFollowActivity.this.overridePendingTransition(R.anim.stay, R.anim.out_to_right);
    		return super.right();
    	}

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Every touch goes to the gesture detector first, and if it consumes the event, no view in
    	// the window receives it. Otherwise the event is dispatched normally, but false is
    	// returned whatever the views did.
    	if (gesturelistener.getGestureDetector().onTouchEvent(ev))
    		return true;
    	super.dispatchTouchEvent(ev);
    	return false;
    }
	
}
