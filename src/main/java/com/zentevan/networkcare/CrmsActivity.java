/*
 * Shows a list of monitored lines fetched from a web service, each with its history entries and a
 * remove button, above a banner that cycles through five images scraped from HTML pages. onCreate
 * wires the buttons and starts PageTask. PageTask downloads each banner page on a background
 * thread, takes its first image and link through getImgStr and getUrlStr, and stores them in the
 * drawable and loadUrl slots. After PageTask finishes, the goBannerSplash thread advances the
 * banner every two seconds through timeStep and bannerHandler. Each onResume runs run() on a
 * worker thread, which fills llIdArray, llLabelArray and history from the server, sends an
 * acknowledgement, and asks handlerUI to rebuild the table on the UI thread. Worker threads change
 * views only by posting numbered messages to bannerHandler, handlerUI or generalHandler, whose
 * codes switch language labels, dismiss the shared progressDialog and show result dialogs.
 */
package com.zentevan.networkcare;

import Tool.ScreenUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zentevan.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class CrmsActivity extends Activity implements
View.OnClickListener, Runnable {
    private static final String ACTIVITYNAME = "CrmsActivity";
    private static final String DEBUG_TAG = "AcmeAPP";

    /**
     * Sent as the appid parameter of the acknowledgement request in sendReceiveAckAPI.
     */
    public static final String PACKAGE_NAME = "com.zentevan.networkcare";
    private ImageButton backButton;
    private TextView history_header;
    private TableLayout circuitList;
    /**
     * llIdArray holds circuit ids in "line-crms" form, which setCircuitListLayout splits on "-".
     * The label for each id sits at the same index in llLabelArray. getCircuitList resets
     * llIdArray on every load.
     */
    private String[] llIdArray, llLabelArray;
    /**
     * Overwritten for each circuit while setCircuitListLayout adds its history rows, so after a
     * build they hold only the last circuit's entries.
     */
    private String[] datetime, message;

    private ImageButton enButton, cnButton;
    /**
     * 0 selects English and any other value Chinese; mirrors the "isEnglish" shared preference and
     * is reread in onResume.
     */
    public int isEnglish;
    util lanUtil;

    ImageView titleBar;
    ImageView bannerImage;
    /**
     * Set by PageTask.onPostExecute; until then the banner thread only sleeps and posts no slot.
     */
    public boolean imageisOK = false;
    /**
     * volatile because the banner thread polls it while onResume and onDestroy write it on the UI
     * thread; setting it to false ends that thread's loop within one two-second sleep.
     */
    public volatile boolean bannerrunning = false;

    /**
     * Banner slots 1 to 5, written by LoadImage on PageTask's background thread and shown by
     * bannerHandler on the UI thread.
     */
    Drawable drawable1;
    Drawable drawable2;
    Drawable drawable3;
    Drawable drawable4;
    Drawable drawable5;

    /**
     * Link target for each banner slot, taken from the first href on the same page; null when that
     * page contains no "href" text at all.
     */
    String loadUrl1;
    String loadUrl2;
    String loadUrl3;
    String loadUrl4;
    String loadUrl5;

    boolean notification = false;
    ImageButton notification_button;
    TextView tv_crmsNumber, tv_line, tv_label;
    /**
     * Created in setCircuitListLayout with one entry per circuit and indexed like llIdArray, so
     * generalHandler can relabel every row when the language changes.
     */
    TextView[] tv_lineHeader, tv_lineLabel, tv_crmsNumberLabel;
    ImageButton[] img_btn;

    /**
     * Maps each llId to its history entries. getCircuitList seeds an empty array for every id,
     * getCircuitListHistoryOnce replaces them, and setCircuitListLayout reads one per row.
     */
    Hashtable<String, JSONArray> history = new Hashtable<String, JSONArray>();

    /**
     * Application context set at the end of onCreate; used for network checks from onResume and
     * from the remove-line thread.
     */
    private Context context;

    // screen params
    int screenWidth, screenHeight;

    /**
     * Link of the banner currently shown, opened when the banner is tapped; stays null until the
     * first slot is posted, and a tap does nothing while it is null.
     */
    String loadUrl = null;

    /**
     * Created on the UI thread together with the activity, so handleMessage runs there. msg.what 1
     * to 5 shows that slot's image and makes its link the tap target; any other value is ignored.
     */
    private Handler bannerHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                bannerImage.setBackgroundDrawable(drawable1);
                loadUrl = loadUrl1;
                break;
            case 2:
                bannerImage.setBackgroundDrawable(drawable2);
                loadUrl = loadUrl2;
                break;
            case 3:
                bannerImage.setBackgroundDrawable(drawable3);
                loadUrl = loadUrl3;
                break;
            case 4:
                bannerImage.setBackgroundDrawable(drawable4);
                loadUrl = loadUrl4;
                break;
            case 5:
                bannerImage.setBackgroundDrawable(drawable5);
                loadUrl = loadUrl5;
                break;

            }
        }
    };

    /**
     * One dialog shared by onResume, reloadPage and crmsRemoveLine; handlerUI and generalHandler
     * codes 4 to 8 dismiss whichever one was shown last.
     */
    ProgressDialog progressDialog = null;

    private Handler handlerUI = new Handler() {

        // run() posts code 0 only after the acknowledgement succeeds; the table is then rebuilt
        // from the arrays it just loaded, and the dialog is closed.
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                setCircuitListLayout();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };
    };

    // index of the banner shown next
    int selectionCounter = 0;

    /**
     * Returns null when the text has no "img" substring, otherwise a list that may be empty. Each
     * tag matched by the outer pattern is appended to img. The inner pattern then captures a src
     * value up to a closing quote, a '>' or whitespace: <img src="/a/b.png"> gives /a/b.png, and
     * src=x.png> gives x.png. The first entry is the src of the first matched tag, and that entry
     * is the one LoadImage uses.
     */
    public static List<String> getImgStr(String htmlStr)
    {
        // 图片的匹配
        String img = "";

        List<String> strlist = new ArrayList<String>();

        Pattern p_image;
        Matcher m_image;
        String regEx_img = "<img.*src=(.*?)[^>]*?>";
        p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
        if (htmlStr.contains("img"))
        {
            m_image = p_image.matcher(htmlStr);
            while (m_image.find())
            {
                // 得到<img />数据
                img = img + "," + m_image.group();

                // 匹配<img>中的src数据

                Pattern p = Pattern.compile("src=\"?(.*?)(\"|>|\\s+)");
                Matcher m = p.matcher(img);
                while (m.find())
                {
                    strlist.add(m.group(1));

                }
            }
            return strlist;
        }
        else
        {
            return null;
        }

    }

    /**
     * Same scheme as getImgStr, applied to href values. Returns null when the text has no "href"
     * substring, otherwise the values captured from the matched a tags, with the first tag's href
     * first. LoadImage keeps only that first entry as the banner's link.
     */
    public static List<String> getUrlStr(String htmlStr)
    {
        // 链接的匹配
        String img = "";

        List<String> strlist = new ArrayList<String>();

        Pattern p_image;
        Matcher m_image;
        String regEx_img = "<a.*href=(.*?)[^>]*?>";
        p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
        if (htmlStr.contains("href"))
        {
            m_image = p_image.matcher(htmlStr);
            while (m_image.find())
            {
                // 得到<a>数据
                img = img + "," + m_image.group();
                // 匹配<a>中的href数据

                Pattern p = Pattern.compile("href=\"?(.*?)(\"|>|\\s+)");
                Matcher m = p.matcher(img);
                while (m.find())
                {
                    strlist.add(m.group(1));

                }
            }
            return strlist;
        }
        else
        {
            return null;
        }

    }

    /**
     * oncreate method,first go through this method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.crms);

        // The saved language goes both to the field and to a local used for the choice below.
        int savedLanguage = isEnglish = SharedPrefsUtil.getValue(this, "isEnglish", 0);

        titleBar = (ImageView) findViewById(R.id.iAlert_title_bar);

        history_header = (TextView) findViewById(R.id.crms_tv_history_title);
        history_header.setTextColor(WhartTTActivity.cusBlue);

        // get back button
        backButton = (ImageButton) findViewById(R.id.bcakButton);
        backButton.setOnClickListener(this);

        // get tool bar button and content
        enButton = (ImageButton) findViewById(R.id.enButton);
        enButton.setOnClickListener(this);
        cnButton = (ImageButton) findViewById(R.id.cnButton);
        cnButton.setOnClickListener(this);

        // PageTask starts before lanUtil is assigned below; its doInBackground creates its own
        // util if the field is still null at that point.
        new PageTask().execute();

        // The posted 2 or 3 is handled after onCreate returns, when titleBar, backButton and
        // history_header have already been found. No rows exist yet, so only those views are
        // relabelled.
        if (savedLanguage == 0) {
            lanUtil = new util();
            lanUtil.english();
            generalHandler.sendEmptyMessage(2);
        } else {
            lanUtil = new util();
            lanUtil.chinese();
            generalHandler.sendEmptyMessage(3);
        }

        bannerImage = (ImageView) this.findViewById(R.id.bannerView);

        // Opens the current banner's link with any app that handles ACTION_VIEW; when no such app
        // exists, the exception is only printed.
        bannerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (loadUrl != null)
                {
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
        context = this.getApplicationContext();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the stored alert status is 1, every notification posted through
        // NotificationService's manager is cleared on entering this screen.
        if(SharedPrefsUtil.getValue(this,"alertStatus", 0)==1){
            if(NotificationService.mNotificationManager!=null)
                NotificationService.mNotificationManager.cancelAll();
        }
        // Reread on every resume so lanUtil's strings follow the setting even if it changed while
        // the activity was paused.
        isEnglish = SharedPrefsUtil.getValue(this, "isEnglish", 0);

        if (isEnglish == 0) {
            lanUtil = new util();
            lanUtil.english();
        } else {
            lanUtil = new util();
            lanUtil.chinese();
        }

        // Starts at most one banner thread while bannerrunning stays true; onDestroy clears the
        // flag, which ends that thread.
        if (!bannerrunning)
        {
            bannerrunning = true;
            goBannerSplash();
        }

        // The dialog is indeterminate and not cancelable, so the screen stays blocked until a
        // handler dismisses it after run() posts its result.
        if (util.isNetworkAvailable(context)) {
            progressDialog = ProgressDialog.show(CrmsActivity.this, "iWatch",
                    lanUtil.connect_message, true, false);
            new Thread(this).start();
        } else {
            ShowMsgDialog(lanUtil.errorMessage_3);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        bannerrunning = false;
    }

    class PageTask extends AsyncTask<String, Integer, String>
    {

        @Override
        protected String doInBackground(String... param)
        {
            try
            {
                // The task can run before onCreate assigns lanUtil, so it creates one here and
                // applies the language itself before reading the banner URLs from it.
                if (lanUtil==null)
                {
                    lanUtil = new util();
                }
                if (isEnglish == 0) {
                    lanUtil.english();
                    generalHandler.sendEmptyMessage(2);
                } else {
                    lanUtil.chinese();
                    generalHandler.sendEmptyMessage(3);
                }

                URL url;
                HttpURLConnection conn;
                // Only the first banner URL is probed. When it answers HTTP 200, all five pages
                // are loaded in order; otherwise none are and every slot stays null. Any exception
                // is printed and onPostExecute still runs.
                url = new URL(lanUtil.About_Us_Banner_1);
                conn = (HttpURLConnection) url.openConnection();
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    LoadImage(lanUtil.About_Us_Banner_1, 1);
                    LoadImage(lanUtil.About_Us_Banner_2, 2);
                    LoadImage(lanUtil.About_Us_Banner_3, 3);
                    LoadImage(lanUtil.About_Us_Banner_4, 4);
                    LoadImage(lanUtil.About_Us_Banner_5, 5);
                }
                conn.disconnect();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread once doInBackground returns, whether or not any banner loaded,
            // and lets the banner thread start posting.
            imageisOK = true;

        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }

    }

    public void goBannerSplash()
    {
        // Every two seconds, once imageisOK is set and the banner view is on screen, the loop
        // calls timeStep; it ends when bannerrunning turns false.
        new Thread()
        {
            public void run()
            {

                while (bannerrunning)
                {
                    try
                    {
                        if (imageisOK)
                        {
                            if (!bannerrunning)
                                destroy();
                            // isShown is false while the view or an ancestor is not visible or not
                            // attached to a window, so no slot is posted then and the counter does
                            // not advance.
                            if(bannerImage.isShown())
                            timeStep();
                        }
                        Thread.sleep(2000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Converts selectionCounter 0 to 4 into message codes 1 to 5, then advances the counter modulo
     * 5, so the slots cycle 1, 2, 3, 4, 5, 1. For counter 4 it posts 5 and wraps to (4 + 1) % 5 =
     * 0. Only the Message crosses threads; the view change happens in bannerHandler on the UI
     * thread.
     */
    public void timeStep()
    {
        Message tMsg = new Message();

        switch (selectionCounter)
        {
        case 0:
            tMsg.what = 1;
            break;
        case 1:
            tMsg.what = 2;
            break;
        case 2:
            tMsg.what = 3;
            break;
        case 3:
            tMsg.what = 4;
            break;

        case 4:
            tMsg.what = 5;
            break;
        }
        bannerHandler.sendMessage(tMsg);
        selectionCounter = (selectionCounter + 1) % 5;
    }

    public String getHtml(String url) throws IOException,
    URISyntaxException
    {
        // A new client is built for each call. BasicResponseHandler returns the body as a string
        // and throws HttpResponseException, an IOException, for statuses of 300 and above.
        HttpClient httpclient = new DefaultHttpClient();
        URI uri = new URI(url);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        HttpGet get = new HttpGet(uri);
        // If the body was decoded as ISO-8859-1, which maps each byte to one char, getBytes with
        // that charset restores the original bytes. The return then decodes them again as UTF-8.
        String html = httpclient.execute(get, responseHandler);

        // decode to UTF-8
        return new String(html.getBytes("ISO-8859-1"), "UTF-8");
    }

    /**
     * Fills banner slot picNo (1 to 5) from the page at url. It takes the page's first image src
     * and drops its first two characters. It prefixes the part of url before lanUtil.About_US_URL,
     * downloads and decodes that image, and stores it with the page's first link. Any failure is
     * printed and leaves the slot as it was.
     */
    public void LoadImage(String url, int picNo)
    {
        String html;
        try
        {
            html = getHtml(url);
            if (getImgStr(html) != null)
            {
                String imagepart = getImgStr(html).get(0);
                // A src of "../img/x.png" would become "/img/x.png"; a src shorter than two
                // characters throws and is caught by the RuntimeException clause below.
                imagepart = imagepart.substring(2);

                // url must contain lanUtil.About_US_URL. Otherwise indexOf returns -1 and
                // substring(0, -1) throws StringIndexOutOfBoundsException, caught by the
                // RuntimeException clause.
                String domainName = url.substring(0,
                        url.indexOf(lanUtil.About_US_URL));
                String imagefullpart = domainName + imagepart;

                Bitmap bit;
                try
                {
                    byte[] data = GetData.getStream(imagefullpart);

                    // decodeByteArray returns null for bytes it cannot decode; scale then fails on
                    // the null bitmap, the inner catch prints it, and the slot keeps its previous
                    // image and link.
                    bit = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // An unknown picNo reaches default: the decoded image is dropped and no slot
                    // changes.
                    switch (picNo)
                    {
                    case 1:
                        drawable1 = scale(bit);
                        if (getUrlStr(html) != null)
                        {
                            loadUrl1 = getUrlStr(html).get(0);
                        }
                        else
                        {
                            loadUrl1 = null;
                        }
                        break;
                    case 2:
                        drawable2 = scale(bit);
                        if (getUrlStr(html) != null)
                        {
                            loadUrl2 = getUrlStr(html).get(0);
                        }
                        else
                        {
                            loadUrl2 = null;
                        }
                        break;
                    case 3:
                        drawable3 = scale(bit);
                        if (getUrlStr(html) != null)
                        {
                            loadUrl3 = getUrlStr(html).get(0);
                        }
                        else
                        {
                            loadUrl3 = null;
                        }
                        break;
                    case 4:
                        drawable4 = scale(bit);
                        if (getUrlStr(html) != null)
                        {
                            loadUrl4 = getUrlStr(html).get(0);
                        }
                        else
                        {
                            loadUrl4 = null;
                        }
                        break;
                    case 5:
                        drawable5 = scale(bit);
                        if (getUrlStr(html) != null)
                        {
                            loadUrl5 = getUrlStr(html).get(0);
                        }
                        else
                        {
                            loadUrl5 = null;
                        }
                        break;
                    default:
                        break;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The 1.0 by 1.0 matrix keeps the source's width and height, so the drawable shows the bitmap
     * at its decoded size.
     */
    public Drawable scale(Bitmap bit)
    {
        int width = bit.getWidth();
        int height = bit.getHeight();

        Matrix scale = new Matrix();
        scale.postScale(1.0f, 1.0f);
        Bitmap newbitmap = Bitmap.createBitmap(bit, 0, 0, width, height, scale,
                true);
        return new BitmapDrawable(newbitmap);

    }

    /**
     * button click listener
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Starts the main page as a new activity; this one is not finished.
        case R.id.bcakButton:
            startActivity(new Intent(this,
                    MainPageActivity.class));
            break;

        case R.id.cnButton:
            // The preference is stored first, so run() and the next onResume pick up the new
            // language; the posted code relabels the current views right away.
            SharedPrefsUtil.putValue(this, "isEnglish", 1);
            generalHandler.sendEmptyMessage(3);
            break;

        case R.id.enButton:
            SharedPrefsUtil.putValue(this, "isEnglish", 0);
            generalHandler.sendEmptyMessage(2);
            break;

        }

    }

    /**
     * building UI after read data from server
     */
    private void setCircuitListLayout() {
        // Runs on the UI thread from handlerUI. Every llIdArray entry must contain "-": for
        // "123-456" the line number is "123" and the crms number is "456", and an entry without a
        // dash throws ArrayIndexOutOfBoundsException. history must hold an array for every id,
        // which getCircuitList provides by seeding one per id.
        circuitList = (TableLayout) findViewById(R.id.crms_ty_history_circuitlist);
        // Clears rows from a previous build so a reload does not append duplicates.
        circuitList.removeAllViewsInLayout();
        // Fresh arrays per build keep generalHandler's relabel loop aligned with the rows now
        // shown.
        img_btn = new ImageButton[llIdArray.length];
        tv_crmsNumberLabel = new TextView[llIdArray.length];
        tv_lineHeader = new TextView[llIdArray.length];
        tv_lineLabel = new TextView[llIdArray.length];

        for (int i = 0; i < llIdArray.length; i++) {
            String[] ss = llIdArray[i].split("-");
            final String crms_number = ss[1];
            final String line_number = ss[0];

            RelativeLayout rl_number = new RelativeLayout(this);
            RelativeLayout rl_line = new RelativeLayout(this);
            RelativeLayout rl_label = new RelativeLayout(this);

            LinearLayout ll_number_left = new LinearLayout(this);
            LinearLayout ll_line_left = new LinearLayout(this);
            LinearLayout ll_label_left = new LinearLayout(this);

            tv_crmsNumber = new TextView(this);
            tv_line = new TextView(this);
            tv_label = new TextView(this);

            TextView tv_line_right = new TextView(this);
            TextView tv_label_right = new TextView(this);

            tv_crmsNumberLabel[i] = new TextView(this);
            tv_lineHeader[i] = new TextView(this);
            tv_lineLabel[i] = new TextView(this);

            img_btn[i] = new ImageButton(this);

            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3);
            tv_line.setLayoutParams(llp);

            llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 3);
            tv_label.setLayoutParams(llp);

            llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 7);
            tv_lineHeader[i].setLayoutParams(llp);

            llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 7);
            tv_lineLabel[i].setLayoutParams(llp);

            ll_number_left.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ll_line_left.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ll_label_left.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            rl_number.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rl_line.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            rl_label.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            Point screenSize = ScreenUtil.getScreenParams(CrmsActivity.this);
            // The remove button is 30 percent of the screen width, capped at 180 px, and 35 px
            // high, aligned right. A 480-px-wide screen gives 144; a 720-px screen gives 216,
            // capped to 180.
            int rightWidth = (int) (screenSize.x*0.3);
            
            int titleOrContentHeight = screenSize.y/6;

            if(rightWidth>180){
                rightWidth=180;
            }

            // set layout parameter
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(rightWidth, 35);

            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            img_btn[i].setLayoutParams(rlp);

            tv_line.setLayoutParams(rlp);
            tv_label.setLayoutParams(rlp);

            tv_crmsNumber.setTextSize(16);
            tv_crmsNumber.setText(crms_number);
            tv_crmsNumber.setTextColor(WhartTTActivity.cusBlue);

            tv_line.setTextSize(16);
            tv_line.setText(line_number);
            tv_line.setTextColor(WhartTTActivity.cusBlue);

            tv_label.setTextSize(16);
            tv_label.setText(llLabelArray[i]);
            tv_label.setTextColor(WhartTTActivity.cusBlue);

            tv_crmsNumberLabel[i].setTextSize(16);
            tv_crmsNumberLabel[i].setTextColor(WhartTTActivity.cusBlue);

            tv_lineHeader[i].setTextSize(16);
            tv_lineHeader[i].setTextColor(WhartTTActivity.cusBlue);

            tv_lineLabel[i].setTextSize(16);
            tv_lineLabel[i].setTextColor(WhartTTActivity.cusBlue);

            img_btn[i].setBackgroundResource(R.drawable.btn_crms_remove_line);
            // crms_number and line_number are final locals of this iteration, so each row's
            // listener removes its own line.
            img_btn[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    crmsRemoveLine(crms_number, line_number);
                }
            });

            // Each circuit adds three rows to the table (number with remove button, line, label),
            // followed by one text row per history entry.
            ll_number_left.addView(tv_crmsNumberLabel[i]);
            ll_number_left.addView(tv_crmsNumber);
            rl_number.addView(ll_number_left);
            rl_number.addView(img_btn[i]);

            ll_line_left.addView(tv_lineHeader[i]);
            ll_line_left.addView(tv_line);
            ll_label_left.addView(tv_lineLabel[i]);
            ll_label_left.addView(tv_label);
            rl_line.addView(ll_line_left);
            rl_line.addView(tv_line_right);
            rl_label.addView(ll_label_left);
            rl_label.addView(tv_label_right);
            rl_label.setMinimumHeight(30);
            circuitList.addView(rl_number);
            circuitList.addView(rl_line);
            circuitList.addView(rl_label);

            // Every entry needs "datetime" and "message" strings. A bad entry is printed and posts
            // code 7 (dismiss the dialog, show an error dialog), and the loop goes on with the
            // next entry.
            JSONArray jaLineHistory = history.get(llIdArray[i]);
            datetime = new String[jaLineHistory.length()];
            message = new String[jaLineHistory.length()];

            for (int j = 0; j < jaLineHistory.length(); j++) {
                try {
                    JSONObject joLineHistory = jaLineHistory.getJSONObject(j);
                    datetime[j] = joLineHistory.getString("datetime");
                    message[j] = joLineHistory.getString("message");

                    TextView tv_line_history = new TextView(this);
                    tv_line_history.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    tv_line_history.setTextSize(16);
                    tv_line_history.setText(datetime[j] + "    " + message[j]);
                    circuitList.addView(tv_line_history);
                } catch (Exception e) {
                    e.printStackTrace();
                    generalHandler.sendEmptyMessage(7);
                }
            }
        }
    }

    /**
     * removing line on the server
     *
     * @param crms_number
     * @param line_number
     */
    private void crmsRemoveLine(final String crms_number,
            final String line_number) {
        // Shows the blocking dialog, then checks the network and calls the server off the UI
        // thread. Status 0 posts 4, which reloads the list; any other status posts 5, an error
        // dialog whose Close button reloads. No network posts 6, and any exception posts 7.
        progressDialog = ProgressDialog.show(CrmsActivity.this, "iWatch",
                lanUtil.connect_message, true, false);
        new Thread() {
            @Override
            public void run() {
                if (util.isNetworkAvailable(context)) {
                    String strResult;
                    try {
                        strResult = removeLineAPI(crms_number, line_number);
                        JSONObject jsonObj = new JSONObject(strResult);
                        if (jsonObj != null) {
                            if (jsonObj.getInt("status") == 0) {
                                generalHandler.sendEmptyMessage(4);
                            } else {
                                generalHandler.sendEmptyMessage(5);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        generalHandler.sendEmptyMessage(7);
                    }
                } else {
                    generalHandler.sendEmptyMessage(6);
                }
            }
        }.start();
    }

    /**
     * Blocks on get() until doSendReceiveAckTask finishes; run() calls it from a worker thread, so
     * the wait does not stall the UI. Returns true only for status 0. A null result from the task
     * makes the JSONObject constructor throw, and the exception reaches run().
     */
    private boolean sendReceivedAck() throws Exception
    {
        boolean bResult = false;
        String strResult = new doSendReceiveAckTask().execute(0).get();
        Log.d("dev", "result: " + strResult);
        JSONObject jsonObj = new JSONObject(strResult);

        if (jsonObj != null) {
            if (jsonObj.getInt("status") == 0) {
                bResult = true;
            }
        }

        return bResult;
    }

    /**
     * getting line list from the server and resetting the line history table.
     *
     * @throws Exception
     */
    private void getCircuitList() throws Exception
    {
        String strResult = getCircuitListAPI();

        JSONObject jsonObj = new JSONObject(strResult);

        history.clear();
        llIdArray = new String[0];
        if (jsonObj.getInt("status") == 0)
        {
            JSONArray jaCircuitList = jsonObj.getJSONArray("circuits");

            if (jaCircuitList.length() == 0)
            {
                generalHandler.sendEmptyMessage(8);
                startActivity(new Intent(this,
                        MainPageActivity.class));
            }

            // An empty list still reaches here and allocates zero-length arrays, so the loop below
            // does nothing.
            llIdArray = new String[jaCircuitList.length()];
            llLabelArray = new String[jaCircuitList.length()];
            for (int i = 0; i < jaCircuitList.length(); i++)
            {
                JSONObject joCircuit = jaCircuitList.getJSONObject(i);
                llIdArray[i] = joCircuit.getString("llId");
                // A circuit without "label" gets an empty label, which keeps llLabelArray aligned
                // with llIdArray.
                if (joCircuit.has("label"))
                {
                    llLabelArray[i] = joCircuit.getString("label");
                }
                else
                {
                    llLabelArray[i] = "";
                }
                // The keys seeded here decide which ids getCircuitListHistoryOnce looks up.
                history.put(joCircuit.getString("llId"), new JSONArray());
            }
            // Code 8 only dismisses the dialog. A second dismiss later does no harm, because
            // dismissing a dialog that is not showing has no effect.
            generalHandler.sendEmptyMessage(8);

        }
        else if (jsonObj.getInt("status") == 11)
        {
            generalHandler.sendEmptyMessage(8);
        }
        else
        {
            generalHandler.sendEmptyMessage(7);
        }
    }

    /**
     * For every id seeded in history, takes that id's array from the "circuits" object.
     * getJSONArray throws JSONException when an id is missing or not an array, which aborts run()
     * with code 7. Status 11 only dismisses the dialog; other statuses post 7.
     */
    private void getCircuitListHistoryOnce() throws Exception
    {
        String str = getCircuitListHistoryAPI();

        JSONObject jsonObj = new JSONObject(str);

        if (jsonObj.getInt("status") == 0)
        {
            JSONObject joLlIdHistory = jsonObj.getJSONObject("circuits");

            // put on an existing key only replaces its value, which Hashtable does not count as a
            // structural change, so updating while iterating keySet is allowed here.
            for (String llId : history.keySet())
            {
                JSONArray jaLineHistory = joLlIdHistory.getJSONArray(llId);
                history.put(llId, jaLineHistory);
            }

            generalHandler.sendEmptyMessage(8);
        }
        else if (jsonObj.getInt("status") == 11)
        {
            generalHandler.sendEmptyMessage(8);
        }
        else
        {
            generalHandler.sendEmptyMessage(7);
        }
    }

    /**
     * Sends the acknowledgement as a GET with appid, devid from util.getIMEI and platform "1".
     * Connect and read timeouts are 20 seconds each, and HTTPS on port 443 uses
     * SSLSocketFactory.getSocketFactory(). The body is read as UTF-8 with "\n" after each line.
     * The finally block shuts the client's connection manager down whether or not reading
     * succeeds.
     */
    private String sendReceiveAckAPI()
            throws Exception {
        StringBuilder sb = new StringBuilder();
        // The 2 is only an initial capacity; the list grows to hold all three pairs.
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("appid", PACKAGE_NAME));
        String devid = util.getIMEI(this);
        params.add(new BasicNameValuePair("devid", devid));
        params.add(new BasicNameValuePair("platform", "1"));

        String query = URLEncodedUtils.format(params, "utf-8");

        URL url = new URL("https://service.example/nmins/s/whnma/receive_ack.jsp?"
                + query);
        Log.d("dev", "url: " + url.toString());

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                httpParams, schemeRegistry), httpParams);
        try {
            HttpGet get = new HttpGet(url.toString());

            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();

            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"), 8192);

            String ln = null;
            while ((ln = br.readLine()) != null)
            {
                sb.append(ln + "\n");
            }
            is.close();
            br.close();

            return sb.toString();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Requests the circuit list with username, password and udid from util as query parameters.
     * Transport, timeouts, reading and shutdown work as in sendReceiveAckAPI.
     */
    private String getCircuitListAPI() throws Exception
    {

        StringBuilder sb = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        String username = util.getAppLoginName(this);
        params.add(new BasicNameValuePair("username", username));

        String password = util.getAppLoginPw(this);
        params.add(new BasicNameValuePair("password", password));

        String devid = util.getIMEI(this);
        params.add(new BasicNameValuePair("udid", devid));

        String query = URLEncodedUtils.format(params, "utf-8");

        URL url = new URL("https://service.example/whnma/s/crms_line_list.jsp?"
                + query);

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                httpParams, schemeRegistry), httpParams);
        try {
            HttpGet get = new HttpGet(url.toString());

            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();

            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"), 8192);
             String ln = null;
            while ((ln = br.readLine()) != null)
            {
                sb.append(ln + "\n");
            }
            is.close();
            br.close();
            return sb.toString();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Same request scheme as getCircuitListAPI, sent to the history endpoint. The body is returned
     * as read, with "\n" after each line, and getCircuitListHistoryOnce parses it.
     */
    private String getCircuitListHistoryAPI()
            throws Exception {
        StringBuilder sb = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);
        String username = util.getAppLoginName(this);
        params.add(new BasicNameValuePair("username", username));
        String password = util.getAppLoginPw(this);
        params.add(new BasicNameValuePair("password", password));
        String devid = util.getIMEI(this);
        params.add(new BasicNameValuePair("udid", devid));

        String query = URLEncodedUtils.format(params, "utf-8");

        URL url = new URL("https://service.example/whnma/s/crms_line_history.jsp?"
                + query);

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                httpParams, schemeRegistry), httpParams);
        try {
            HttpGet get = new HttpGet(url.toString());

            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();

            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"), 8192);

            String ln = null;
            while ((ln = br.readLine()) != null)
            {
                sb.append(ln + "\n");
            }
            is.close();
            br.close();
            return sb.toString();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Asks the server to remove one line: llId carries line_number and crmsno carries crms_number,
     * followed by the same credentials as the list requests.
     */
    private String removeLineAPI(String crms_number, String line_number)
            throws Exception {
        StringBuilder sb = new StringBuilder();
        List<NameValuePair> params = new ArrayList<NameValuePair>(2);

        params.add(new BasicNameValuePair("llId", line_number));

        params.add(new BasicNameValuePair("crmsno", crms_number));

        String username = util.getAppLoginName(this);
        params.add(new BasicNameValuePair("username", username));

        String password = util.getAppLoginPw(this);
        params.add(new BasicNameValuePair("password", password));

        String devid = util.getIMEI(this);
        params.add(new BasicNameValuePair("udid", devid));

        String query = URLEncodedUtils.format(params, "utf-8");

        URL url = new URL("https://service.example/whnma/s/crms_line_remove.jsp?"
                + query);

        final HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        DefaultHttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                httpParams, schemeRegistry), httpParams);
        try {
            HttpGet get = new HttpGet(url.toString());

            HttpResponse response = httpClient.execute(get);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "UTF-8"), 8192);
            String ln = null;
            while ((ln = br.readLine()) != null)
            {
                sb.append(ln + "\n");
            }
            is.close();
            br.close();
            return sb.toString();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * A success of 0 reloads the list at once; any other value shows an error dialog whose Close
     * button triggers the reload.
     */
    private void confirmDialog(final int success) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the neutral button is set, so BUTTON_NEUTRAL is the only value this switch
                // receives.
                switch (which) {
                case AlertDialog.BUTTON_NEUTRAL:
                    reloadPage();
                    break;
                }
            }
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Acme");
        if (success != 0) {
            alert.setMessage(lanUtil.errorMessage_2);
            alert.setNeutralButton("Close", listener);
            alert.show();
        } else {
            reloadPage();
        }
    }

    /**
     * Shows the blocking dialog again and reruns run() on a new thread, which rebuilds the table
     * through handlerUI.
     */
    private void reloadPage() {
        progressDialog = ProgressDialog.show(CrmsActivity.this, "iWatch",
                lanUtil.connect_message, true, false);
        new Thread(this).start();
    }

    /**
     * Main-thread sink for worker results. Codes 2 and 3 switch lanUtil, the visible toolbar
     * button, images and row labels to English or Chinese. Codes 4 and 5 dismiss the dialog and go
     * through confirmDialog; 6 and 7 dismiss it and show a network or general error; 8 only
     * dismisses it.
     */
    private Handler generalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                notification_button.setBackgroundResource(R.drawable.toggle_button);
                break;
            case 1:
                notification_button.setBackgroundResource(R.drawable.toggle_button_close);
                break;
            case 2:
                lanUtil.english();
                cnButton.setVisibility(View.VISIBLE);
                enButton.setVisibility(View.INVISIBLE);

                titleBar.setImageResource(R.drawable.bar_ialert);

                backButton.setImageResource(R.drawable.back_button);

                // Before the first table build img_btn is null, so only the title bar, back button
                // and history header change.
                if (llIdArray != null) {
                    if (img_btn != null && img_btn.length != 0) {
                        for (int i = 0; i < img_btn.length; i++) {
                            img_btn[i]
                                    .setBackgroundResource(R.drawable.btn_crms_remove_line);
                            tv_crmsNumberLabel[i].setText("iAlert number: ");
                            tv_lineHeader[i].setText("Line number: ");
                            tv_lineLabel[i].setText("Line label: ");
                        }
                    }
                }

                history_header.setText("iAlert History");
                break;
            case 3:
                lanUtil.chinese();
                cnButton.setVisibility(View.INVISIBLE);
                enButton.setVisibility(View.VISIBLE);

                titleBar.setImageResource(R.drawable.bar_ialert_cn);

                backButton.setImageResource(R.drawable.back_button_cn);

                if (llIdArray != null) {
                    if (img_btn != null && img_btn.length != 0) {
                        for (int i = 0; i < img_btn.length; i++) {
                            img_btn[i].setBackgroundResource(R.drawable.btn_crms_remove_line_cn);
                            tv_crmsNumberLabel[i].setText("iAlert號碼: ");
                            tv_lineHeader[i].setText("線路號碼: ");
                            tv_lineLabel[i].setText("線路標籤: ");
                        }
                    }
                }

                history_header.setText("歷史訊息");
                break;
            case 4:
                // Every sender of codes 4 to 8 runs after one of the show calls has assigned
                // progressDialog.
                progressDialog.dismiss();
                confirmDialog(0);
                break;
            case 5:
                progressDialog.dismiss();
                confirmDialog(1);
                break;
            case 6:
                progressDialog.dismiss();
                ShowMsgDialog(lanUtil.errorMessage_3);
                break;
            case 7:
                progressDialog.dismiss();
                ShowMsgDialog(lanUtil.errorMessage_2);
                break;
            case 8:
                progressDialog.dismiss();
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * getCircuitList must run first because it seeds the ids that getCircuitListHistoryOnce fills.
     * handlerUI and generalHandler share the main thread's queue, so the table built for code 0
     * exists before code 2 or 3 relabels its rows. Any exception posts 7.
     */
    public void run() {
        try {
            getCircuitList();
            getCircuitListHistoryOnce();

            // The table is rebuilt only when the acknowledgement returns status 0; otherwise the
            // previously built rows stay on screen.
            if(sendReceivedAck()){
                handlerUI.sendEmptyMessage(0);
            }

            // The stored language is applied after every load so that newly built rows get their
            // labels.
            if (SharedPrefsUtil.getValue(
                    CrmsActivity.this, "isEnglish", 0) == 0) {
                generalHandler.sendEmptyMessage(2);
            } else {
                generalHandler.sendEmptyMessage(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            generalHandler.sendEmptyMessage(7);
        }
    }

    /**
     * The neutral button has an empty listener; the dialog still closes because AlertDialog
     * dismisses itself when one of its buttons is clicked.
     */
    private void ShowMsgDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CrmsActivity.this);
        builder.setTitle("iWatch");
        builder.setMessage(msg);
        builder.setNeutralButton("Close", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
    
    /**
     * Wraps sendReceiveAckAPI for sendReceivedAck; returns the response body, or null after
     * printing any exception.
     */
    private class doSendReceiveAckTask extends AsyncTask<Object, Object, String>
    {
        @Override
        protected String doInBackground(Object... params)
        {
            try
            {
                return sendReceiveAckAPI();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
    } 

}
