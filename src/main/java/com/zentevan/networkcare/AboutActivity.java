/*
 * Builds an About screen from localized text held by a util instance, chosen by the isEnglish
 * preference (0 English, otherwise Chinese), and switches language in place when the user taps a
 * language button. A background PageTask fetches up to five banner pages, pulls each page's first
 * image and link out with regexes, and fills the drawableN and loadUrlN slots, then sets
 * imageisOK. A worker thread started in onCreate then posts a slot number every two seconds to
 * bannerHandler, which swaps the banner image and the link a tap opens. onDestroy clears
 * bannerrunning to end that loop, and coming back after any pause sends the user to
 * AppSigninActivity.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zentevan.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AboutActivity extends Activity implements View.OnClickListener{
	private static final String DEBUG_TAG = "NetworkCareApp";
	private static final String ACTIVITYNAME = "AboutActivity";
	/**
	 * One view per paragraph, in the same index order as the text arrays in onCreate and
	 * changeLanguage.
	 */
	TextView[] AboutUSContext;
	int screenHeight;
	int screenWidth;
	ImageView bannerImage;
	
    /**
     * Banner images for slots 1 to 5, written by LoadImage on the PageTask thread and read by
     * bannerHandler; a slot stays null if its page failed to load.
     */
    Drawable drawable1;
    Drawable drawable2;
    Drawable drawable3;
    Drawable drawable4;
    Drawable drawable5;
    
    /**
     * Link targets for the same five slots; null when the slot's page had no usable href.
     */
    String loadUrl1;
    String loadUrl2;
    String loadUrl3;
    String loadUrl4;
    String loadUrl5;
	
	
	ImageView AboutUsLogo;
	ImageView menuImage;
	/**
	 * Set in onPostExecute once all five loads have been tried; until then the rotation thread
	 * only sleeps.
	 */
	public boolean imageisOK=false;
	/**
	 * Loop flag of the rotation thread; volatile so that clearing it in onDestroy is seen by that
	 * thread.
	 */
	public volatile boolean bannerrunning=false;
	/**
	 * Link of the banner slot shown now; null before the first rotation step or when that slot has
	 * no link.
	 */
	String loadUrl=null;
	
    util lanUtil;
    
	/**
	 * Returns null only when htmlStr lacks the text "img"; otherwise a list, possibly empty, of
	 * src values. The presence test is case-sensitive while the patterns are not, so a page with
	 * only "IMG" tags gives null. A captured value stops at a quote, a > or whitespace, so <img
	 * src="a.png" alt=x> yields a.png.
	 */
	public static List<String> getImgStr(String htmlStr) {
		String img = "";
		Pattern p_image;
		Matcher m_image;
		List<String> images = new ArrayList<String>();
		String regEx_img = "<img.*src=(.*?)[^>]*?>"; // 图片链接地址
		p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
		if (htmlStr.contains("img")) {
			m_image = p_image.matcher(htmlStr);
			while (m_image.find()) {
				
				img = img + "," + m_image.group();
				Matcher m = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)").matcher(
						img); // 匹配src
				while (m.find()) {
					images.add(m.group(1));
				}
			}
			return images;
		} else {
			return null;
		}
	}
	 /**
	  * Same scan as getImgStr, over href values of a tags: null only when the text lacks "href",
	  * otherwise a possibly empty list, of which LoadImage takes element 0.
	  */
	 public static List<String> getUrlStr(String htmlStr) {
			String url = "";
			Pattern p_image;
			Matcher m_image;
			List<String> urls = new ArrayList<String>();
			String regEx_img = "<a.*href=(.*?)[^>]*?>"; 
			p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
			if (htmlStr.contains("href")) {
				m_image = p_image.matcher(htmlStr);
				while (m_image.find()) {
					// 得到<a后面的值
					url = url + "," + m_image.group();
					Matcher m = Pattern.compile("href=\"?(.*?)(\"|>|\\s+)").matcher(
							url); // 匹配href
					while (m.find()) {
						urls.add(m.group(1));
					}
				}
				return urls;
			} else {
				return null;
			}
		}
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, since the window accepts feature requests only before
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 0 selects English and any other value Chinese; onClick writes 0 or 1 to the same key.
		int isEnglish=SharedPrefsUtil.getValue(this, "isEnglish", 0);
		if (isEnglish == 0) {
			// english() or chinese() fills the lanUtil fields that the paragraph array below
			// reads.
			lanUtil = new util();
			lanUtil.english();
		} else {
			lanUtil = new util();
			lanUtil.chinese();
		}
		

        setContentView(R.layout.about);
        TableLayout AboutUS=(TableLayout)findViewById(R.id.contextTableView);
       
        menuImage=(ImageView)findViewById(R.id.menu_about);
	        menuImage.setBackgroundResource(R.drawable.about_menu);
        
        /*
         * back button
         */
        ImageButton button =(ImageButton)this.findViewById(R.id.bcakButton); 
        button.setOnClickListener(this); 
        
        /*
         * Change language
         */
        ImageButton enButton =(ImageButton)this.findViewById(R.id.enButton); 
        enButton.setOnClickListener(this);
        ImageButton cnButton =(ImageButton)this.findViewById(R.id.cnButton); 
        cnButton.setOnClickListener(this); 
        
        // The logo sits centred in its own row with 20 pixels of padding above and below, as the
        // first child of the table.
        RelativeLayout rtlayout1 = new RelativeLayout(this);       
        AboutUsLogo= new ImageView (this);     
        RelativeLayout.LayoutParams logoParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
        
        logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        AboutUsLogo.setLayoutParams(logoParams);
        
	        AboutUsLogo.setBackgroundResource(R.drawable.about_logo);
        rtlayout1.addView(AboutUsLogo);
        rtlayout1.setPadding(0, 20, 0, 20);
        AboutUS.addView(rtlayout1);

   // Order and length (23 entries) must match changedText in changeLanguage, which overwrites the
   // views by index. The index also decides heading style below.
   String[] AboutUsContext ={
		   lanUtil.About_Us_Context_P1,
		   lanUtil.About_Us_Context_P2,
		   lanUtil.About_Us_Context_P14,
		   lanUtil.About_Us_Context_P15,
				   lanUtil.About_Us_Context_P16
				   +lanUtil.About_Us_Context_P17,
		   lanUtil.About_Us_Context_P18,
				   lanUtil.About_Us_Context_P19
		   			+lanUtil.About_Us_Context_P20,
		   lanUtil.About_Us_Context_P21,
				   lanUtil.About_Us_Context_P22
		   			+lanUtil.About_Us_Context_P23,
		   lanUtil.About_Us_Context_P24,
		   lanUtil.About_Us_Context_P25,
		   lanUtil.About_Us_Context_P3,
		   lanUtil.About_Us_Context_P4,
		   lanUtil.About_Us_Context_P5,
		   lanUtil.About_Us_Context_P6,
		   lanUtil.About_Us_Context_P26,
		   lanUtil.About_Us_Context_P27,
		   lanUtil.About_Us_Context_P7,
		   lanUtil.About_Us_Context_P8,
		   lanUtil.About_Us_Context_P9,
		   lanUtil.About_Us_Context_P10,
		   lanUtil.About_Us_Context_P11,
		   lanUtil.About_Us_Context_P12+lanUtil.About_Us_Context_P13,};

     AboutUSContext=new TextView[AboutUsContext.length];
     
     
     for (int i=0;i<AboutUsContext.length;i++)
     {
    	      
        AboutUSContext[i]=new TextView(this);
        AboutUSContext[i].setText(AboutUsContext[i]);     
        
        AboutUSContext[i].setTextColor(android.graphics.Color.WHITE);
        // odd-numbered paragraphs (up to 21) are headings
        if (i==1||i==2||i==3||i==5||i==7||i==9||i==11||i==13||i==15||i==17||i==19||i==21)
        {
        	// Indexes 1, 2, 3 and the odd ones up to 21 get bold 15sp text; 0 and the even indexes
        	// from 4 to 22 fall to the serif branch.
        	AboutUSContext[i].setTypeface(Typeface.DEFAULT_BOLD,Typeface.BOLD);
        	AboutUSContext[i].setTextSize(15);
        }
        else
        {
        	AboutUSContext[i].setTypeface(Typeface.SERIF);
        }
        
        // Empty paragraphs are added hidden, so that a later language switch can show them.
        if (AboutUSContext[i].getText().toString().contentEquals("")) AboutUSContext[i].setVisibility(View.GONE);
        AboutUS.addView(AboutUSContext[i]);
        
     }
     
     // onPostExecute runs on the UI thread after the downloads, and only then does the rotation
     // thread start taking steps.
     new PageTask().execute();
     bannerImage=(ImageView)findViewById(R.id.banner_view);
     
   
     
     
     // A tap opens the current slot's link in any app that handles ACTION_VIEW; with no link yet,
     // or no such app, nothing opens.
     bannerImage.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			if (loadUrl!=null){
				 Uri uri = Uri.parse(loadUrl);
				 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				 try {
				 	startActivity(intent);
				 } catch (ActivityNotFoundException e) {
				 	e.printStackTrace();
				 }
			}
			
			
		}
	});
     // bannerrunning is false on a new instance, so each onCreate starts one rotation thread.
     if (bannerrunning==false)
     {
    	 bannerrunning=true;
    	 goBannerSplash();
     }
     
     Log.i(DEBUG_TAG, ACTIVITYNAME);
     
     
     // The language is applied again now that the views exist: header images are set and only the
     // button for the other language is visible.
     if (isEnglish == 0) {
     	lanUtil = new util();
         lanUtil.english();
         menuImage.setBackgroundResource(R.drawable.about_menu);
         AboutUsLogo.setBackgroundResource(R.drawable.about_logo);
         ((ImageButton)this.findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
         ((ImageButton)this.findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
         ((ImageButton)this.findViewById(R.id.bcakButton)).setBackgroundResource(R.drawable.back_button);
	} else {
		lanUtil = new util();
		lanUtil.chinese();
		menuImage.setBackgroundResource(R.drawable.about_menu_cn);
		AboutUsLogo.setBackgroundResource(R.drawable.about_logo_cn);
		((ImageButton)this.findViewById(R.id.bcakButton)).setBackgroundResource(R.drawable.back_button_cn);
		((ImageButton)this.findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
        ((ImageButton)this.findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
	}     
    
     
	}
		/**
		 * The loop wakes every 2 seconds; it takes a step only after imageisOK is set and while
		 * the banner view is shown, so a hidden banner pauses the cycle without ending the thread.
		 */
		public void goBannerSplash(){

			new Thread(){
			
				
				public void run(){

					while (bannerrunning) {
						
						try{
							if (imageisOK)
						{
					    	 if (!bannerrunning) destroy();
						
								// timeStep runs on this worker thread. The view is changed only
								// inside bannerHandler, on the thread that created the activity.
								if (bannerImage.isShown()) timeStep();
					 
							
							
						}
							// The sleep runs on every pass, so after bannerrunning is cleared the
							// thread can run for up to 2 more seconds.
							sleep(2000);
						}catch (InterruptedException e){
							e.printStackTrace();
						}
						
					}
					
				}		
			}.start();
		}	
				
				/**
				 * Maps selectionCounter 0..4 to message codes 1..5 and then advances it modulo 5,
				 * so slots show as 1, 2, 3, 4, 5, 1 and so on; counter 4 sends 5 and wraps to 0.
				 */
				public void timeStep(){
					
								 
					Message msg = new Message();
					switch (selectionCounter)
					{
					case 0: msg.what=1;
							break;
							
					case 1: msg.what=2;break;
					case 2: msg.what=3;break;
					case 3: msg.what=4;break;
					case 4: msg.what=5;break; 
					}
					bannerHandler.sendMessage(msg);
					selectionCounter=(selectionCounter+1)%5;			
					
				}
				/**
				 * Index of the next slot to show, always 0 to 4; written only by timeStep.
				 */
				int selectionCounter =0;
				
				/**
				 * Created on the UI thread, so it runs there. A slot whose load failed has a null
				 * drawable, which clears the banner background, and a null link, so a tap does
				 * nothing.
				 */
				private Handler bannerHandler = new Handler(){
					@Override
					public void handleMessage(Message msg){
					
					switch(msg.what)
					{
					
						case 1: bannerImage.setBackgroundDrawable(drawable1);
								loadUrl=loadUrl1;
						
						break;
	
						case 2: bannerImage.setBackgroundDrawable(drawable2);
						loadUrl=loadUrl2;break;
						case 3: bannerImage.setBackgroundDrawable(drawable3);
						loadUrl=loadUrl3;break;
						case 4: bannerImage.setBackgroundDrawable(drawable4);
						loadUrl=loadUrl4;break;
						case 5: bannerImage.setBackgroundDrawable(drawable5);
						loadUrl=loadUrl5;break;  
					}
				
					}
				};
				
				
	/**
	 * Set by onPause so that any later onResume, but not the first one, leaves this screen.
	 */
	boolean isStop=false;
	@Override
	protected void onPause(){
		super.onPause();
		isStop=true;
	}	

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Ends the rotation loop on its next check; the thread may still be sleeping at this
		// point.
		bannerrunning=false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Any pause, such as switching apps or the screen turning off, leads here: the sign-in
		// screen opens with firstLogin false and this activity finishes.
		if(isStop)
		{
    	//jump to the login page
    	Intent intent = new Intent();
    	Bundle bn01 =new Bundle();
		  	bn01.putBoolean("firstLogin", false);
		  	intent.putExtras(bn01);
	    	intent.setClass(AboutActivity.this, AppSigninActivity.class);	
			startActivity(intent);	
			finish();
		}
		
		isStop=false;
	}

	
	/**
	 * Applies header images for a language switch from onClick: 2 sets the English images and
	 * shows the Chinese button, 3 does the reverse.
	 */
	private Handler handler=new Handler() {
		public void handleMessage(Message msg) { 
			switch(msg.what) {
			case 2:
				menuImage.setBackgroundResource(R.drawable.about_menu);
				AboutUsLogo.setBackgroundResource(R.drawable.about_logo);
				((ImageButton)findViewById(R.id.bcakButton)).setBackgroundResource(R.drawable.back_button);
				((ImageButton)findViewById(R.id.cnButton)).setVisibility(View.VISIBLE);
		        ((ImageButton)findViewById(R.id.enButton)).setVisibility(View.INVISIBLE);
				break;
			case 3:
				menuImage.setBackgroundResource(R.drawable.about_menu_cn);
				AboutUsLogo.setBackgroundResource(R.drawable.about_logo_cn);
				((ImageButton)findViewById(R.id.bcakButton)).setBackgroundResource(R.drawable.back_button_cn);
				((ImageButton)findViewById(R.id.cnButton)).setVisibility(View.INVISIBLE);
		        ((ImageButton)findViewById(R.id.enButton)).setVisibility(View.VISIBLE);
				
				break;
				default:
					break;
			}
			super.handleMessage(msg);

		} 
		
		
		};
	@Override
	public void onClick(View v) {
		switch(v.getId()) { 
		case R.id.bcakButton:
			finish();
			  break;
		case R.id.enButton: 
			// Saving 0 or 1 makes the choice last to the next onCreate; the texts change at once
			// through changeLanguage, the images when handler processes the message.
			SharedPrefsUtil.putValue(this, "isEnglish", 0);
			lanUtil.english();
			changeLanguage();
			
			Message msg = new Message();
			msg.what = 2;
			handler.sendMessage(msg);
			break;
		case R.id.cnButton: 
			SharedPrefsUtil.putValue(this, "isEnglish", 1);
			lanUtil.chinese();
			changeLanguage();
			
			Message msg1 = new Message();
			msg1.what = 3;
			handler.sendMessage(msg1);
			
			break;
		default:
			break;
		}
	}
	/**
	 * 切換語言
	 */
	private void changeLanguage() {
		// Assumes changedText has the same length and order as the array in onCreate.
		int num = AboutUSContext.length;
		String[] changedText = {lanUtil.About_Us_Context_P1, lanUtil.About_Us_Context_P2, lanUtil.About_Us_Context_P14, lanUtil.About_Us_Context_P15, 
							 lanUtil.About_Us_Context_P16+lanUtil.About_Us_Context_P17, lanUtil.About_Us_Context_P18, lanUtil.About_Us_Context_P19+lanUtil.About_Us_Context_P20,
							 lanUtil.About_Us_Context_P21, lanUtil.About_Us_Context_P22+lanUtil.About_Us_Context_P23, lanUtil.About_Us_Context_P24,
							 lanUtil.About_Us_Context_P25, lanUtil.About_Us_Context_P3, lanUtil.About_Us_Context_P4, lanUtil.About_Us_Context_P5, lanUtil.About_Us_Context_P6,
							 lanUtil.About_Us_Context_P26, lanUtil.About_Us_Context_P27, lanUtil.About_Us_Context_P7, lanUtil.About_Us_Context_P8, lanUtil.About_Us_Context_P9,
							 lanUtil.About_Us_Context_P10, lanUtil.About_Us_Context_P11, lanUtil.About_Us_Context_P12+lanUtil.About_Us_Context_P13};
		
		// num comes from the views, so a changedText shorter than 23 entries would throw
		// ArrayIndexOutOfBoundsException here.
		for(int i=0; i<num; i++) {
			AboutUSContext[i].setText(changedText[i]);
			// Visibility is worked out again on each switch, in both directions.
			AboutUSContext[i].setVisibility(changedText[i].equals("") ? View.GONE : View.VISIBLE);
		}
		
	}
	
	
	/**
	 * Fetches the page at url, takes its first image and first link, and stores them in banner
	 * slot picnum (1..5). Other picnum values store nothing.
	 */
	public void LoadImage(String url,int picnum)
	{
	
		
	try {
		// Network and HTTP errors from getHtml reach the outer catch, and the slot keeps its
		// earlier values.
		String str=getHtml(url);

		if( getImgStr(str) != null){
				// A page containing "img" but no matching tag gives an empty list, so get(0)
				// throws, and the catch below skips this banner alone.
				String strUrl=getImgStr(str).get(0);
				// If url is A+K+B, where K is About_US_URL, the image address becomes A+K+"/"+src
				// and B is dropped. If K is absent, substring throws, and this banner is skipped the
				// same way.
				int tempIndex=url.indexOf(lanUtil.About_US_URL);
				String getURLAtPresent=url.substring(0,tempIndex); 
				getURLAtPresent=getURLAtPresent+lanUtil.About_US_URL;

				getURLAtPresent=getURLAtPresent+"/"+strUrl;
				byte[] image_data_bytes;
				try {
					// A failed download, or bytes that BitmapFactory cannot decode (it returns
					// null, so scale throws), lands in the inner catch, leaving the slot as it
					// was.
					image_data_bytes = GetData.getStream(getURLAtPresent);
					Bitmap ImageBmp = BitmapFactory.decodeByteArray(image_data_bytes, 0,image_data_bytes.length);
					switch (picnum) { 
					
					case 1:
						drawable1=scale(ImageBmp);
						// If the page has "href" but no a tag matches, get(0) throws after the
						// drawable is stored, so the slot shows the new image with its earlier
						// link.
						if( getUrlStr(str) != null)
							loadUrl1=getUrlStr(str).get(0);
							else
							loadUrl1=null;
					break;
					case 2:
						drawable2=scale(ImageBmp);
						if( getUrlStr(str) != null) 
							loadUrl2=getUrlStr(str).get(0);
							else
							loadUrl2=null;
						break;
					case 3:
						drawable3=scale(ImageBmp);
						if( getUrlStr(str) != null) 
							loadUrl3=getUrlStr(str).get(0); 
								else
							loadUrl3=null;
						break;
					case 4:
						drawable4=scale(ImageBmp);
						if( getUrlStr(str) != null)
							loadUrl4=getUrlStr(str).get(0); 
								else
							loadUrl4=null;
						break;
					case 5:
						drawable5=scale(ImageBmp);
						if( getUrlStr(str) != null) 
							loadUrl5=getUrlStr(str).get(0);  
							else	
							loadUrl5=null;
							break;
					}  
					   
				} catch (Exception e) {
					e.printStackTrace();
					}

		}
		
		} catch (IOException | RuntimeException e) {e.printStackTrace();}
		catch (URISyntaxException e) { 
			
				e.printStackTrace(); } }
	
	
	//获取完整的网页
	public String getHtml(String url)throws IOException, 
	URISyntaxException {
	// A status of 300 or more makes BasicResponseHandler throw HttpResponseException, an
	// IOException.
	URI uri = new URI(url);
	String html = new DefaultHttpClient().execute(new HttpGet(uri),
	new BasicResponseHandler());
	// Re-encoding to ISO-8859-1 and decoding as UTF-8 recovers the text when the body was read as
	// ISO-8859-1, the default when the response names no charset.
	return new String(html.getBytes("ISO-8859-1"), "UTF-8");
	
	}
	
	/**
	 * Both matrix factors are 1, so the copy keeps the size: a 320 by 100 bitmap stays 320 by 100.
	 * A null bitmap throws here, and LoadImage catches it.
	 */
	public Drawable scale(Bitmap bitmap)
	{
	   int width = bitmap.getWidth() ;
	   int height = bitmap.getHeight() ; 
	   Matrix matrix = new Matrix() ; 
	  
	     float scaleWidth =
	   1f; float scaleHeight = 1f; 
	   matrix.postScale(scaleWidth, scaleHeight) ; 
	   
	   Bitmap newBM = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
	   true) ; 
	  
	  return new BitmapDrawable(newBM);
	   
	   }
	
	
	/**
	 * Probes banner 1's address first; only HTTP 200 there triggers the five LoadImage calls,
	 * slots 1 to 5 in order, on this background thread. Exceptions from the probe are logged and
	 * the task still completes, so imageisOK is set even when nothing loaded.
	 */
	class PageTask extends AsyncTask<String, Integer, String>{
	
		@Override
		protected String doInBackground(String... params) {
			try {	
				URL url = new URL(lanUtil.About_Us_Banner_1);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				int state = connection.getResponseCode();
				if (state == HttpURLConnection.HTTP_OK){
						LoadImage(lanUtil.About_Us_Banner_1,1);
						LoadImage(lanUtil.About_Us_Banner_2,2);
						LoadImage(lanUtil.About_Us_Banner_3,3);
						LoadImage(lanUtil.About_Us_Banner_4,4);
						LoadImage(lanUtil.About_Us_Banner_5,5);		
						}
				connection.disconnect();
			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
			return null;
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}

		
		protected void onPostExecute(String result) {
			imageisOK=true;	// images are loaded, the banner rotation can start
		}

		
		protected void onPreExecute() {
		}

		
		protected void onProgressUpdate(Integer... values) {
		}

	}
}
