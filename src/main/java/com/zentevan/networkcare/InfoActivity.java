/*
 * Shows a help screen whose paragraphs come from a `util` object set to English or Chinese by the
 * stored "isEnglish" flag. onCreate inflates the layout, adds a centered bold heading and then
 * thirteen paragraph TextViews to the table. Back closes the activity. The language buttons save
 * the flag, switch `lanUtil`, and have changeLanguage rewrite the existing paragraph views in
 * place. Each then posts a message to `handler`, which swaps which language button is visible.
 * changeLanguage relies on onCreate having filled `AboutUSContext` first.
 */
package com.zentevan.networkcare;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

public class InfoActivity extends Activity implements OnClickListener
{
	private static final String DEBUG_TAG = "WhartTTAPP";
    private static final String ACTIVITYNAME = "InfoActivity";
    
    /**
     * Holds one TextView per paragraph, created in onCreate and kept so changeLanguage can replace
     * their text without rebuilding the table.
     */
    TextView[] AboutUSContext;
    
    /**
     * Its About_Us_Context fields are read only after english() or chinese() has been called on
     * it.
     */
    util lanUtil;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // A missing value yields 0, so English is the default; any non-zero stored value selects
        // Chinese.
        int lan = SharedPrefsUtil.getValue(this, "isEnglish", 0);
        if (lan==0) {
            lanUtil = new util();
            lanUtil.english();
        } else {
            lanUtil = new util();
            lanUtil.chinese();
        }
        
        setContentView(R.layout.info_howuse);
        
        TableLayout myTable = (TableLayout)findViewById(R.id.contextTableView);
        
        ImageButton bcakButton = (ImageButton)findViewById(R.id.bcakButton);
        bcakButton.setOnClickListener(this);
        
        ImageButton enButton = (ImageButton)findViewById(R.id.enButton);
        enButton.setOnClickListener(this);
        
        ImageButton cnButton = (ImageButton)findViewById(R.id.cnButton);
        cnButton.setOnClickListener(this);
        
        // Wrapping the heading in a RelativeLayout lets the CENTER_HORIZONTAL rule center it; its
        // literal text is never updated by changeLanguage.
        RelativeLayout myRelativeLayout = new RelativeLayout(this);
        
        TextView myTextView = new TextView(this);
        RelativeLayout.LayoutParams myLayoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        myLayoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        myTextView.setLayoutParams(myLayoutParams2);
        myTextView.setText("How to register?\n\n");
        myTextView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        myTextView.setTextSize(28);
        myRelativeLayout.addView(myTextView);
        
        myTable.addView(myRelativeLayout);
        
        // P1 to P13 map to indexes 0 to 12, and changeLanguage lists them in the same order, so
        // the two lists must be changed together.
        String[] AboutUSContextStrings = new String[] {
    			lanUtil.About_Us_Context_P1,
    			lanUtil.About_Us_Context_P2,
    			lanUtil.About_Us_Context_P3,
    			lanUtil.About_Us_Context_P4,
    			lanUtil.About_Us_Context_P5,
    			lanUtil.About_Us_Context_P6,
    			lanUtil.About_Us_Context_P7,
    			lanUtil.About_Us_Context_P8,
    			lanUtil.About_Us_Context_P9,
    			lanUtil.About_Us_Context_P10,
    			lanUtil.About_Us_Context_P11,
    			lanUtil.About_Us_Context_P12,
    			lanUtil.About_Us_Context_P13
    			};
        
        AboutUSContext = new TextView[AboutUSContextStrings.length];
        
        for (int i = 0; i < AboutUSContextStrings.length; i++) {
            AboutUSContext[i] = new TextView(this);
            
            AboutUSContext[i].setText(AboutUSContextStrings[i]);
            AboutUSContext[i].setTextColor(Color.WHITE);
            
            // Indexes 1, 2, 4, 6, 8 and 10 (P2, P3, P5, P7, P9, P11) are drawn bold at 15sp; every
            // other paragraph uses serif at the default size.
            if (i == 1 || i == 2 || i == 4 || i == 6 || i == 8 || i == 10)
            {
                AboutUSContext[i].setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                AboutUSContext[i].setTextSize(15);
            } else {
                AboutUSContext[i].setTypeface(Typeface.SERIF);
            }
            
            myTable.addView(AboutUSContext[i]);
        }
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bcakButton:
                finish();
                break;
                
            case R.id.enButton:
                // Saving the flag first means the next onCreate reads the same language; 0 here
                // and 1 below match the check in onCreate.
                SharedPrefsUtil.putValue(InfoActivity.this, "isEnglish", 0);
                lanUtil.english();
                changeLanguage();
                
                // what = 2 makes the handler show the Chinese button and hide the English one;
                // what = 3 below does the reverse. The swap therefore runs from the message queue
                // after onClick returns.
                Message msgEn = new Message();
                msgEn.what = 2;
                handler.sendMessage(msgEn);
                break;
                
            case R.id.cnButton:
                SharedPrefsUtil.putValue(InfoActivity.this, "isEnglish", 1);
                lanUtil.chinese();
                changeLanguage();
                
                Message msgZh = new Message();
                msgZh.what = 3;
                handler.sendMessage(msgZh);
                break;
                
            default:
                break;
        }
    }
    
    private void changeLanguage() {
        
        // The loop is bounded by the view array, so changedLan must hold at least as many entries;
        // both hold 13.
        int length = AboutUSContext.length;
        
        String[] changedLan = new String[] {
    			lanUtil.About_Us_Context_P1,
    			lanUtil.About_Us_Context_P2,
    			lanUtil.About_Us_Context_P3,
    			lanUtil.About_Us_Context_P4,
    			lanUtil.About_Us_Context_P5,
    			lanUtil.About_Us_Context_P6,
    			lanUtil.About_Us_Context_P7,
    			lanUtil.About_Us_Context_P8,
    			lanUtil.About_Us_Context_P9,
    			lanUtil.About_Us_Context_P10,
    			lanUtil.About_Us_Context_P11,
    			lanUtil.About_Us_Context_P12,
    			lanUtil.About_Us_Context_P13
    			};
        
        for (int i = 0; i < length; i++) {
            AboutUSContext[i].setText(changedLan[i]);
        }
    }
    
    /**
     * Created without a Looper, it binds to the thread that builds the activity, the main thread,
     * so it may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case 2:
                    ImageButton cnButton = (ImageButton)findViewById(R.id.cnButton);
                    cnButton.setVisibility(View.VISIBLE);
                    ImageButton enButton = (ImageButton)findViewById(R.id.enButton);
                    enButton.setVisibility(View.INVISIBLE);
                    break;
                    
                case 3:
                    ImageButton cnButton1 = (ImageButton)findViewById(R.id.cnButton);
                    cnButton1.setVisibility(View.INVISIBLE);
                    ImageButton enButton1 = (ImageButton)findViewById(R.id.enButton);
                    enButton1.setVisibility(View.VISIBLE);
                    break;
                    
                default:
                    break;
            }
            
            // Passes the message on to the base Handler after the visibility swap.
            super.handleMessage(msg);
        }
    };
}
