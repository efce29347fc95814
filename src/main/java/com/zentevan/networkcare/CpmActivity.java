/*
 * Shows a list of circuits parsed from a JSON string passed in the starting Intent, and opens a
 * chart screen for the tapped circuit with the user's credentials attached. In parallel, PageTask
 * fetches up to five banner pages on a background thread, pulls the first image and first link out
 * of each, and stores them in numbered drawable and URL fields. A second background thread then
 * cycles those five slots every two seconds through bannerHandler, which swaps the banner picture
 * and the link a banner tap opens. The fields imageisOK and bannerrunning are the shared flags
 * that start and stop that rotation. Pausing and resuming anywhere other than the chart screen
 * sends the user back to sign-in.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class CpmActivity extends Activity implements View.OnClickListener,
		AbsListView.OnScrollListener {
	private static final String DEBUG_TAG = "NetworkCareAPP";
	private static final String ACTIVITYNAME = "CpmActivity";
	private String userName, userPW;
	/**
	 * Parallel arrays filled from the same JSON entry, so index i in each one describes list row
	 * i; the item click relies on that alignment.
	 */
	private String[] nameArray;
	private String[] llIdArray;
	private String[] objectIdArray;
	private int[] health;
	private int[] object_typeid;
	ListView listView;
	SimpleAdapter mSchedule;
	ImageView bannerImage;
	Drawable drawable1, drawable2, drawable3, drawable4, drawable5;
	String loadUrl1, loadUrl2, loadUrl3, loadUrl4, loadUrl5;
	/**
	 * Written by PageTask once loading ends and read by the banner thread; rotation only begins
	 * after it turns true.
	 */
	public boolean imageisOK = false;
	/**
	 * Volatile because the banner thread polls it while lifecycle callbacks on the UI thread clear
	 * it.
	 */
	public volatile boolean bannerrunning = false;
	boolean fromChart = false;
	int screenHeight;
	int screenWidth;

	util lanUtil;
	//在这个页面添加一个banner显示

	public static List<String> getImgStr(String htmlStr) {
		String img = "";
		String u ="";
		List<String> list=new ArrayList<String>();
		Pattern p_image;
		// Captures an attribute value after src=, with an optional opening quote, up to the next
		// quote, '>' or whitespace; for src="a/b.png" group 1 is a/b.png.
		Pattern U= Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");
		Matcher M;
		String regEx_img = "<img.*src=(.*?)[^>]*?>";
		p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
		// Returns null when the text holds no "img" at all; if "img" appears but no tag matches,
		// the list comes back empty.
		if (htmlStr.contains("img")) {
			Matcher m_image =p_image.matcher(htmlStr); 
			while (m_image.find()) {
				u = m_image.group();
				// Each matching tag is appended to a comma-joined string that is then rescanned
				// from its start, so the first list entry is always the src of the first matching
				// tag, which is the only entry LoadImage reads.
				img=img + ","+u;
				
				M=U.matcher(img);
				while(M.find()){
					
					list.add(M.group(1));
				}

			}
			return list;
		}
		return null;
	}
	/**
	 * 获取所有的URL
	 * 
	 * **/
	public static List<String> getUrlStr(String htmlStr) {
		String img = "";
		String u ="";
		List<String> list=new ArrayList<String>();
		Pattern p_image;
		// Same approach as getImgStr, but captures href values from anchor tags so LoadImage can
		// take the first link as the banner's tap target.
		Pattern U= Pattern.compile("href=\"?(.*?)(\"|>|\\s+)"); 
		Matcher M;
		String regEx_img = "<a.*href=(.*?)[^>]*?>";
		p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
		if (htmlStr.contains("href")) {
			Matcher m_image =p_image.matcher(htmlStr); 
			while (m_image.find()) {
				u = m_image.group();
				img=img + ","+u;
				
				M=U.matcher(img);
				while(M.find()){
					
					list.add(M.group(1));
				}

			}
			return list;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.cpm);
		// 0 selects English resources and labels; any other stored value selects the Chinese ones,
		// both here and in the header setup further down.
		int english= SharedPrefsUtil.getValue(CpmActivity.this, "isEnglish", 0);
		if (english==0){
			  lanUtil=new util();
			  lanUtil.english();
		}
		else{
			 lanUtil=new util();
			 lanUtil.chinese();
		}
		Bundle extras = getIntent().getExtras();
		String s = extras.getString("JSON");
		userName = extras.getString("userName");
		userPW = extras.getString("userPW");

		try {
			JSONObject mainObject = new JSONObject(s);
			array = mainObject.getJSONArray("circuits");
			nameArray = new String[array.length()];
			llIdArray = new String[array.length()];
			objectIdArray = new String[array.length()];
			object_typeid = new int[array.length()];
			health = new int[array.length()];
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				nameArray[i] = object.getString("name");
				llIdArray[i] = object.getString("llId");
				objectIdArray[i] = object.getString("objectId");
				health[i] = object.getInt("health");
				object_typeid[i] = object.getInt("objectTypeId");
			}

		} catch (Exception e) {
			e.printStackTrace();
			// If parsing fails before "circuits" is read, the list is built from empty arrays; if
			// it fails later, the arrays keep their full length with the unread entries left null
			// or zero.
			if (array == null) {
				array = new JSONArray();
				nameArray = new String[0];
			}
		}
		// Must run after the arrays are filled, since init builds one list row per array entry.
		init();

		ImageButton button = (ImageButton) findViewById(R.id.bcakButton);
		button.setOnClickListener(this);

        PageTask pageLoader = new PageTask();
        // Runs the banner downloads off the UI thread; its completion is what lets the rotation
        // thread begin switching images.
        pageLoader.execute();

		// 点击banner时打开对应的链接
        bannerImage = (ImageView)findViewById(R.id.bannerview); 
        bannerImage.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// loadUrl stays null until bannerHandler shows a slot that has a link, so taps
				// before then, or on a slot without a link, do nothing.
				if (loadUrl!=null){
					Uri uri = Uri.parse(loadUrl);  
			        Intent it = new Intent(Intent.ACTION_VIEW, uri);  
			        try {
			            startActivity(it);  
			        } catch (ActivityNotFoundException e) {
			            e.printStackTrace();
			        }
				}
				 
			}
        
        });
        
 
        
		// The flag keeps a second rotation thread from being started while one is already looping.
		if (!bannerrunning){
       
		bannerrunning=true; //banner运行起来
            goBannerSplash();  //启动轮播
		}	
		

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putString("name", nameArray[position]);
				b.putString("llId", llIdArray[position]);
				b.putString("objectId", objectIdArray[position]);
				b.putString("userName", userName);
				b.putString("userPW", userPW);
				b.putInt("objectTypeId", object_typeid[position]);
				i.putExtras(b);
				i.setClass(CpmActivity.this, CpmChartActivity.class);
				startActivity(i);
				// Set after startActivity so that the resume on return from the chart is
				// recognised and does not redirect to sign-in.
				fromChart = true;
			}
		});

		if (english==0){
			  button.setBackgroundResource(R.drawable.back_button);
			  ImageView appImage = (ImageView) findViewById(R.id.imageView1);
				appImage.setBackgroundResource(R.drawable.select_circuit_menu);
				TextView app = (TextView) findViewById(R.id.textView1);	
				app.setText("iMonitor");
				TextView app2 = (TextView) findViewById(R.id.textView2);
				app2.setText("Please select a circuit");

	
		}
		else{
			 button.setBackgroundResource(R.drawable.back_button_cn);
			  ImageView appImage = (ImageView) findViewById(R.id.imageView1);
				appImage.setBackgroundResource(R.drawable.select_circuit_menu_cn);			
				TextView app = (TextView) findViewById(R.id.textView1);	
				app.setText("監察服務");
				TextView app2 = (TextView) findViewById(R.id.textView2);
				app2.setText("請選擇線路");

			 
		}
		
	}

	//顺序播放
	public void goBannerSplash(){
		 new Thread() {
			 public void run() {
		    		// Loops until onDestroy clears bannerrunning, checking every 2000 ms; nothing
		    		// is switched until imageisOK is true and the banner is on screen.
		    		while(bannerrunning) {
		    			
		    	        try {
		    	        	
							if (imageisOK) {
							    if (!bannerrunning){
							    	
							        destroy();
							    }
							    if (bannerImage.isShown()){ //可见时才切换
							        timeStep();
							    }
							}
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		    	        
		    		}
			 }
		 }.start();
		
		
		
	}
	/**
	 * Only touched by timeStep on the rotation thread; always holds 0 to 4.
	 */
	int selectionCounter =0; //计数器
	/**
	 * Created while the activity is constructed, so its messages are handled on that thread and
	 * can touch the ImageView. Message 1 to 5 shows the matching drawable and makes its link the
	 * one opened on tap; a slot whose download failed shows a null background and has a null link.
	 */
	private Handler bannerHandler = new Handler(){ 
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				bannerImage.setBackgroundDrawable(drawable1);
	        	loadUrl=loadUrl1;
				break;
			case 2:
				bannerImage.setBackgroundDrawable(drawable2);
	        	loadUrl=loadUrl2;
				break;
			case 3:
				bannerImage.setBackgroundDrawable(drawable3);
	        	loadUrl=loadUrl3;
				break;
			case 4:
				bannerImage.setBackgroundDrawable(drawable4);
	        	loadUrl=loadUrl4;
				break;
			case 5:
				bannerImage.setBackgroundDrawable(drawable5);
	        	loadUrl=loadUrl5;
				break;
			}
		}
	};
	/**
	 * Maps the counter to message 1 to 5 and advances it modulo 5; with the counter at 4 it sends
	 * 5 and wraps back to 0, so the slots play 1,2,3,4,5,1…
	 */
	public void timeStep() {
		Message msg = new Message();

		switch (selectionCounter) {
		case 0:
			msg.what = 1;
			break;
		case 1:
			msg.what = 2;
			break;
		case 2:
			msg.what = 3;
			break;
		case 3:
			msg.what = 4;
			break;
		case 4:
			msg.what = 5;
			break;
		}

		bannerHandler.sendMessage(msg);
		selectionCounter = (selectionCounter+1)%5;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isStop = true;
	}

	/**
	 * Set on the first pause and never cleared in this class, so every later resume goes through
	 * the sign-in check.
	 */
	boolean isStop = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The rotation thread sees this within one sleep interval and leaves its loop.
		bannerrunning = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from anything other than the chart screen sends the user to sign-in and
		// closes this screen. fromChart is set by the item click just before leaving and cleared
		// on every resume.
		if (isStop == true) {
			if (!fromChart) {
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putBoolean("firstLogin", false);
				i.putExtras(b);
				i.setClass(CpmActivity.this, AppSigninActivity.class);
				startActivity(i);
				finish();
			}
		}
		fromChart = false;
	}

	/**
	 * BasicResponseHandler returns the body as a string and throws for error statuses; the
	 * connection manager is shut down in finally, so each call uses its own client. The body is
	 * turned back into bytes as ISO-8859-1 and reread as UTF-8, which recovers UTF-8 text that was
	 * decoded with that single-byte charset.
	 */
	public String getHtml(String url) throws IOException, URISyntaxException {
		URI uri = new URI(url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response;
		try {
			response = httpclient.execute(new HttpGet(uri), responseHandler);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		String res = new String(response.getBytes("ISO-8859-1"), "UTF-8");

		return res;
	}


	String loadUrl = null;
	
	/**
	 * Fills banner slot i (1 to 5) with the page's first image and first link; any failure leaves
	 * that slot's drawable and link as they were.
	 */
	public void LoadImage(String loadUrl,int i) { //首先获得html
		try {
			String loadUrlhtml  =null ;
			 
			
			loadUrlhtml = getHtml(loadUrl);

			if (getImgStr(loadUrlhtml)!=null){ //获取图片url
				int indexUrl = loadUrl.indexOf(lanUtil.About_US_URL);
				String Endurl =loadUrl.substring(0, indexUrl)+ lanUtil.About_US_URL +"/";
				String firsturl = getImgStr(loadUrlhtml).get(0);
				String url = Endurl + firsturl;
				try{
					byte[] data = GetData.getStream(url);
					
					// decodeByteArray returns null for bytes it cannot decode; scale then throws
					// and the inner catch leaves the slot unset.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					switch(i){  
			        case 1:  
			             drawable1=scale(bitmap);
			             if (getUrlStr(loadUrlhtml)!=null){
			            loadUrl1=getUrlStr(loadUrlhtml).get(0); //给loadUrl赋值，用于点击事件
			             } else loadUrl1=null;
			            break;  
			        case 2:  
			             drawable2=scale(bitmap); 
			             if (getUrlStr(loadUrlhtml)!=null){
				                loadUrl2=getUrlStr(loadUrlhtml).get(0);} //给loadUrl赋值，用于点击事件
			             else loadUrl2=null;
			            break;  
			        case 3:  
			             drawable3=scale(bitmap); 
			             if (getUrlStr(loadUrlhtml)!=null){
				                loadUrl3=getUrlStr(loadUrlhtml).get(0);} //给loadUrl赋值，用于点击事件
			             else loadUrl3=null;
			            break;  
			        case 4:  
			             drawable4=scale(bitmap); 
			             if (getUrlStr(loadUrlhtml)!=null){
				                loadUrl4=getUrlStr(loadUrlhtml).get(0);} //给loadUrl赋值，用于点击事件
			             else loadUrl4=null;
			            break;
			        case 5:  
			             drawable5=scale(bitmap); 
			             if (getUrlStr(loadUrlhtml)!=null){
				                loadUrl5=getUrlStr(loadUrlhtml).get(0);} //给loadUrl赋值，用于点击事件
			             else loadUrl5=null;
			            break;
								
					
				            } 
					
				}
				
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
		
				
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Both factors are 1, so the copy keeps the source size; the bitmap is only wrapped in a
	 * BitmapDrawable for setBackgroundDrawable.
	 */
	public Drawable scale(Bitmap bitmap) {  
	    // 获得图片的宽，高  
	    int width = bitmap.getWidth();  
	    int height = bitmap.getHeight();  
	    // 保持原尺寸，不缩放
	    float scaleWidth = 1f;  
	    float scaleHeight = 1f; 
	    Matrix matrix = new Matrix();  
	    matrix.postScale(scaleWidth, scaleHeight);  
	    // 得到新的图片  
	    Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,true);  
	    return new BitmapDrawable(newbm);  

	}  		
	class PageTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
        @Override
        protected void onPostExecute(String res) {
        	   //img加载OK了以后就会开始执行timeStep轮播
        	imageisOK = true; //trigger
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {

        }
        
		@Override
		protected String doInBackground(String... params) {
			//检查第一个banner地址是否可以连接
			try{
				URL url1 = new URL(lanUtil.About_Us_Banner_1);
   			 	HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
		   		// Only a 200 answer from the first banner address triggers loading; all five pages
		   		// then load one after another on this thread, and every exception is swallowed.
		   		if (conn1.getResponseCode()==HttpURLConnection.HTTP_OK){		   			    
		   			    LoadImage(lanUtil.About_Us_Banner_1,1);
		   			    LoadImage(lanUtil.About_Us_Banner_2,2);
		   			    LoadImage(lanUtil.About_Us_Banner_3,3);
		   			    LoadImage(lanUtil.About_Us_Banner_4,4);
		   			    LoadImage(lanUtil.About_Us_Banner_5,5);
		   		 
		   		}
		   		conn1.disconnect();
				}catch(Exception e){}
		      return null;
		}
	}

	private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Used for the loading label so it fills the space beside the progress bar.
	 */
	private LinearLayout.LayoutParams FFlayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	JSONArray array;

	private void init() {
		// linearlayout控件
		LinearLayout loading = new LinearLayout(this);
		loading.setOrientation(LinearLayout.HORIZONTAL);
		// 进度条控件
		progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		
		// 添加到一个容器内
		loading.addView(progressBar, mLayoutParams);
		// 文字说明
		TextView tv = new TextView(this);
		tv.setText("加载中...");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// 添加到容器
		loading.addView(tv, FFlayoutParams);
		// 容器内容居中
		loading.setGravity(Gravity.CENTER);

		loadingLayout = new LinearLayout(this);
		loadingLayout.addView(loading, mLayoutParams);
		loadingLayout.setGravity(Gravity.CENTER);
		listView = (ListView) findViewById(R.id.circruitList);
		listView.setDivider(null);

		ArrayList<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < array.length(); i++) {
			HashMap<String, Object> mmp = new HashMap<String, Object>();
			mmp.put("ItemText", nameArray[i]);
			mmp.put("ItemTitle", llIdArray[i]);
			// Every row gets the same grey ball icon; the keys above are mapped by position onto
			// the three view ids of list_item.
			mmp.put("iconImage", R.drawable.ball_gray);
			mylist.add(mmp);
		}
		mSchedule = new SimpleAdapter(
				this,
				mylist, // 数据来源
				R.layout.list_item, // 列表项布局

				// 动态数组与ImageItem对应的子项
				new String[] { "ItemText", "ItemTitle", "iconImage" },

				// ImageItem的XML文件里面的一个ImageView,两个TextView ID
				new int[] { R.id.ItemText, R.id.ItemTitle, R.id.icon_image }
			);

		listView.setAdapter(mSchedule);

		// 设置滚动监听
		listView.setOnScrollListener(this);
	}

	LinearLayout loadingLayout;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Raises count toward the number of names in steps of at most 10: with 23 names
				// and count at 20 it adds 3 to reach 23, and the next message removes the footer
				// instead.
				if (count < nameArray.length) {
					if (nameArray.length - count >= 10) {
						count += 10;
					} else {
						count += nameArray.length - count;
					}
				} else {
					// 删除底部视图
					listView.removeFooterView(loadingLayout);
				}
				mSchedule.notifyDataSetChanged();

				break;
			}
		}
	};
	int count = 0;
	private Thread mThread;

	private ProgressBar progressBar;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bcakButton:
			finish();
			break;
		
		}

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 滚动到底部并且加载线程没在运行
		if (mThread == null || !(mThread.isAlive())) {
			// True when the last item is visible, including when the whole list fits on screen.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {

				mThread = new Thread() {
					@Override
					public void run() {
						try {
							// The pause keeps the loading footer visible for a moment before the
							// handler updates the count.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				};
				mThread.start();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int i) {
	}

	/**
	 * Has its own count, separate from the activity's, and reports that many rows; each row is a
	 * TextView that is reused when the list passes one back.
	 */
	class listViewAdapter extends BaseAdapter {
		int count = 0;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			TextView tv = null;
			if (view == null) {
				tv = new TextView(CpmActivity.this);
			} else {
				tv = (TextView) view;
			}
			// 如果能显示的话
			if (i < nameArray.length) {
				tv.setText(nameArray[i]);
				tv.setTextSize(20);
				tv.setGravity(Gravity.CENTER);
				tv.setHeight(60);
			}
			return tv;
		}

	}

}
