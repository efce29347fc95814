/*
 * Bundles app-wide helpers with one object of localized user-interface text. The static methods
 * read a device identifier, decrypt the saved login name and password from a private preferences
 * file, and check whether Wi-Fi or mobile data is connected. An instance holds every user-facing
 * string, drawable resource id and banner link as plain fields. These stay null, or zero for ints,
 * until english() or chinese() runs. Both methods assign the same set of fields, so the most
 * recent call wins, and isEnglish records which one ran so callers can choose between the two
 * fixed text arrays that neither method touches.
 */
package com.zentevan.networkcare;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class util {

	/**
	 * Also serves as the name of the private SharedPreferences file that both credential getters
	 * read, so values are only found if they were stored under this same file name.
	 */
	public static final String PACKAGE_NAME="com.zentevan.networkcare";

	/**
	 * Prefers the telephony device id and falls back to the Secure ANDROID_ID setting only when
	 * that call returns null; an empty but non-null id is returned unchanged.
	 */
	public static String getIMEI(Context c) {

		TelephonyManager telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI_number = telephonyManager.getDeviceId();

        if(IMEI_number==null)
        {
        	IMEI_number = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); 
        }
        
        return IMEI_number;
	}
	
	/**
	 * Reads the encrypted text stored under the AppLoginName key and returns SimpleCrypto's
	 * decryption of it; any exception thrown by decrypt passes straight to the caller.
	 */
	public static String getAppLoginName(Context c)  throws Exception
	{
		SharedPreferences sharedPref = c.getSharedPreferences(util.PACKAGE_NAME, Context.MODE_PRIVATE);
		String str=sharedPref.getString("AppLoginName", null);
		
		SimpleCrypto  sc=new SimpleCrypto ();
		
		// If the key was never stored, str is null at this point and is handed to decrypt as is.
		String output = sc.decrypt( str);
		
		return output;
	}

	/**
	 * Follows the same steps as getAppLoginName but reads the AppLoginPw key, and it is visible
	 * only within the package.
	 */
	static String getAppLoginPw(Context c)  throws Exception
	{
		SharedPreferences sharedPref = c.getSharedPreferences(util.PACKAGE_NAME, Context.MODE_PRIVATE);
		String str= sharedPref.getString("AppLoginPw", null);
		SimpleCrypto sc =new SimpleCrypto();
		String output = sc.decrypt( str );
		return output;
	}
	
	/**
	 * Returns true when at least one network whose type name is WIFI or MOBILE, compared ignoring
	 * case, reports connected; no other network type counts. For example, a disconnected Wi-Fi
	 * entry plus a connected mobile entry gives wifi=false and mobile=true, so the result is true.
	 */
	static boolean isNetworkAvailable(Context c) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean wifi=false;
	    boolean mobile=false;
	    NetworkInfo[] networkInfo=connectivityManager.getAllNetworkInfo();
	    
	    // Scans every entry without breaking early, so a connected entry anywhere in the list sets
	    // its flag.
	    for(NetworkInfo ni:networkInfo) 
        {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    wifi=true;
                   
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    mobile=true;
                   
                }
            
        }
	
	    
	    if(wifi==true || mobile==true)
	    	return true;
	    else
	    	return false;
	}
	
	
	/**
	 * Assigns English text to every localized field and sets isEnglish to 1; calling it after
	 * chinese() replaces all the Chinese values, because both methods write the same fields.
	 */
	public void english()
	{
		
		 About_Us_Context_P1= "NetCo is a leading ICT service provider strictly focusing on the business sector. We have an extensive portfolio of ICT capability that encompasses an end-to-end ICT services ranging from basic telephony system to sophisticated enterprise applications and solutions.\n";
		 About_Us_Context_P2="Sales Hotline: 555-010\n";
		 About_Us_Context_P3="Terms of Use";
		 About_Us_Context_P4="Please read the Terms below very carefully. By accessing this Gadget and any information provided, you agree to be bound by these Terms.\n";
		 About_Us_Context_P5="Copyright and Trademarks";
		 About_Us_Context_P6="NetCo Limited (“NetCo”) owns the trademarks, logos and service marks displayed on this Gadget. These may not be used without the written permission of NetCo. Materials on this Gadget are protected by copyright. No part of these materials may be modified, reproduced, stored in a retrieval system, transmitted, copied, distributed or used in any other way for commercial or public purposes without NetCo’s prior written consent.\n";
		 About_Us_Context_P7="Limitation of Liability";
		 About_Us_Context_P8="IN NO EVENT SHALL NETCO  OR ITS AFFILIATES BE LIABLE FOR ANY LOSSES OR DAMAGES, DIRECT OR INDIRECT, SPECIAL, INCIDENTAL, OR CONSEQUENTIAL LOSSES OR DAMAGES, LOSS OF PROFIT, LOSS OF BUSINESS, LOSS OF REVENUE, LOSS OF GOODWILL, LOSSS OF USE OF DATA OR ANTICIPATED SAVINGS, LOSSES OR EXPENSES ARISING IN CONNECTION WITH THIS GADGET OR USE THERE OR INABILITY TO USE BY ANY PARTY OR IN CONNECTION WITH ANY FAILURE OF PERFORMANCE, ERROR, OMISSION, INTERRUPTION, DEFECT, DELAY IN OPERATION OR TRANSMISSION, COMPUTER VIRUS OR LINE OR SYSTEM FAILURE, EVEN IF NETCO OR REPRESENTATIVES THEREOF, ARE ADVISED OF THE POSSIBILITY OF SUCH DAMAGES, LOSSES OR EXPENSES.\n";
		 About_Us_Context_P9="No Warranties";
		 About_Us_Context_P10="NetCo makes no warranty that this Gadget will be error-free. This Gadget, such information and materials are provided “as is” without warranty of any kind, either express or implied. In particular, no warranty regarding non-infringement, security, accuracy, performance, fitness for a purpose or freedom from computer viruses is given in connection with such information and materials. \n";
		 About_Us_Context_P11="Governing Law and Jurisdiction ";
		 About_Us_Context_P12="Use of this Gadget shall be governed by the laws of the Hong Kong Special Administrative Region of the People’s Republic of China and subject to the exclusive jurisdiction of the courts of the Hong Kong Special Administrative Region of the People’s Republic of China.\n";
		 About_Us_Context_P13="Remark: In the event of any inconsistency or conflict between English and Chinese version, the English version shall prevail to the extent of such inconsistency or conflict.\n\n";

		isEnglish=1;

		errorMessage_1="The user name or the password entered is not correct !";
		errorMessage_2="Connection timeout, please check your internet connection!";
		errorMessage_3="There is no data connection， please check mobile or Wi-Fi connection !";
		errorMessage_4="Please enter the iAlert number and line number.";
		errorMessage_5="The iAlert Number or Line number entered are not correct, Please try again!";
		// These are drawable resource ids, not images; chinese() assigns the _cn variants instead.
		hourly_image=R.drawable.hourly;
		daily_image=R.drawable.daily;
		loginsuccess_message="Login succeed!";
		login_message="Login...";
		connect_message="Connecting...";
		logining_message="Login the server";

		About_Us_Context_P14="User Guide";
        About_Us_Context_P15="Activate Application";
        About_Us_Context_P16="User is required to login the application with user name and password\n";
        About_Us_Context_P17="In Settings page, user has to provide CPM service account login information as such user name and password\n";
        About_Us_Context_P18="View Network Utilization";
        About_Us_Context_P19="Press “iMonitor” icon\nIf you have more than one circuit in the account, there will be a circuit list for your selection. The list has 3 fields: Customer Label, Circuit ID and Health Status. \n";
        About_Us_Context_P20="Network utilization chart can be displayed in either hourly or daily.\n";
        About_Us_Context_P21="Setting";
        About_Us_Context_P22="Language - Chinese or English\n";
        About_Us_Context_P23="CPM Login – User name and password\n";
        // These two entries are empty in English, while chinese() gives them a heading and a
        // paragraph, so any view showing them displays blank text in English mode.
        About_Us_Context_P24="";
        About_Us_Context_P25="";
        About_Us_Context_P26="Use of this Gadget";
		About_Us_Context_P27="This Gadget provides access to some features of CPM service for users who have subscribed the service. CPM service is subject to data connectivity service plan subscribed. If you want to apply this service, please contact us for more information.\n\nUsing of this Gadget requires Internet access and customers shall be responsible for the relevant mobile phone data charges. \n\nCPM service is subject to NetCo’s General Terms & Conditions of Service and applicable Tariffs as published and amended by NetCo from time to time.  \n";

        // Five banner link addresses that differ from the Chinese set only in the language path
        // segment, which About_US_URL below also carries.
        About_Us_Banner_1="http://www.promo.example/link/en/iPhone_Banner1.html";
        About_Us_Banner_2="http://www.promo.example/link/en/iPhone_Banner2.html";
        About_Us_Banner_3="http://www.promo.example/link/en/iPhone_Banner3.html";
        About_Us_Banner_4="http://www.promo.example/link/en/iPhone_Banner4.html";
        About_Us_Banner_5="http://www.promo.example/link/en/iPhone_Banner5.html";

        About_US_URL="/en";


	}

	/**
	 * Mirrors english() for Chinese: it assigns the same fields, sets isEnglish to -1 and uses the
	 * _cn drawable ids.
	 */
	public void chinese()
	{

		 About_Us_Context_P1= "聯網科技為本港具領導地位的資訊及通訊科技 (ICT) 服務供應商，專注服務商業客戶。聯網科技的ICT服務範圍非常廣泛，由基本的電話系統以至複雜的企業應用方案均一應俱全\n";
		 About_Us_Context_P2="銷售熱線：555-010\n";
		 About_Us_Context_P3="使用條款";
		 About_Us_Context_P4="請細心閱讀以下條款。閣下使用本應用程式及接收本應用程式之任何資料，即表示同意接受下列之條款約束。\n";
		 About_Us_Context_P5="商標及版權所有";
		 About_Us_Context_P6="聯網科技有限公司(「聯網科技」)擁有本應用程式所展視之商標、標誌及服務標誌。未經聯網科技之書面批准，任何人士均不得使用。本應用程式所載內容均受版權保護。未經聯網科技書面批准，不得將該等資料之任何部份予以修改、複製、儲存於檢索系統、傳送、製作副本、分發、使用、作為創作材料或用作其他商業或公開用途。\n";
		 About_Us_Context_P7="有限責任";
		 About_Us_Context_P8="對任何人就本應用程式，或其使用，或無法使用所引起，或任何未能履約、錯誤、遺漏、中斷、 失效、傳遞或程序上之延誤，電腦病毒或連線，系統故障等所引起之任何損害， 直接或間接又或是特定，附隨或後果性損害、損失或費用、溢利、生意、收入、商譽的損失、數據損壞或預期節省的損失或其他損失，縱使聯網科技或其代表曾被告知有關上述損失或費用支出之可能性，聯網科技或其相關連機構於任何情形下均不負賠償責任。\n";
		 About_Us_Context_P9="不作保證";
		 About_Us_Context_P10="聯網科技並不保證本應用程式沒有任何錯誤。本應用程式所提供之資訊乃以當時情況提供，所提供之資料概不作出明確或暗示的保證，尤其並無就該資料並非侵犯權利、保密、準確度、表現、適用於個別目的之程度或該等資訊內不含有電腦病毒作出保證。\n";
		 About_Us_Context_P11="監管法律及法院";
		 About_Us_Context_P12="本應用程式之使用乃香港特別行政區法律約束及香港特別行政區法院擁有作出判決的專屬管轄權。\n";
		 About_Us_Context_P13="註: 中英文本如有歧異，應以英文本為準。\n\n";

		isEnglish=-1;
		hourly_image=R.drawable.hourly_cn;
		daily_image=R.drawable.daily_cn;
		loginsuccess_message="登入成功。";
		logining_message="登入服務器";
		login_message="登入中...";
		connect_message="連接中...";
		errorMessage_1="用戶名稱或密碼不正確， 請再嘗試。";
		errorMessage_2="連綫逾時， 請檢查網路連綫。";
		errorMessage_3="沒有數據連綫, 請檢查手機或Wi-Fi連綫!";
		errorMessage_4="請輸入iAlert號碼及線路號碼";
		errorMessage_5="iAlert號碼或線路號碼不正確,請再嘗試!!";
		About_Us_Context_P14="用戶指南";
		About_Us_Context_P15="啟動應用程式";
		About_Us_Context_P16="用戶需登入應用程式。";
		About_Us_Context_P17="在「設定」頁提供CPM用戶資料包括：用戶名稱及密碼。\n";
		About_Us_Context_P18="查詢網絡使用率";
		About_Us_Context_P19="按「監察服務」鍵，如用戶帳戶有多過一條線路，版面會顯示線路清單可供選擇，清單提供三個資料：用戶自設稱號*、線路編號及健康狀況 (*用戶自設稱號只可在CPM網站設定)\n";
		About_Us_Context_P20="「監察服務」圖表可以時計或日計顯示。\n";
		About_Us_Context_P21="設定";
		About_Us_Context_P22="語言 – 中文或英文\n";
		About_Us_Context_P23="設定CPM服務登入資料包括：用戶名稱及密碼\n";
		About_Us_Context_P24="關於我們";
		About_Us_Context_P25="用戶可於此隨時查閱聯網科技之最新優惠。\n";
        About_Us_Context_P26="使用本應用程式";
		About_Us_Context_P27="本應用程式讓用戶可使用手提電話查看部份CPM服務，客戶需於聯網科技的連線服務上加入CPM服務方可使用本應用程式。如需申請有關服務，歡迎聯絡我們。\n\n用戶需接駁互聯網方可使用本應用程並需自行負責有關之費用。\n\nCPM服務收費乃根據聯網科技公佈及隨時修訂的聯網科技通用服務條款及條件及有關收費標準提供。\n";

        About_Us_Banner_1="http://www.promo.example/link/zh/iPhone_Banner1.html";
        About_Us_Banner_2="http://www.promo.example/link/zh/iPhone_Banner2.html";
        About_Us_Banner_3="http://www.promo.example/link/zh/iPhone_Banner3.html";
        About_Us_Banner_4="http://www.promo.example/link/zh/iPhone_Banner4.html";
        About_Us_Banner_5="http://www.promo.example/link/zh/iPhone_Banner5.html";

        About_US_URL="/zh";

	}

	
	// message
	String errorMessage_1 ;
	/**
	 * Error texts errorMessage_1 to errorMessage_5 are null until a language method runs. They
	 * cover, in order: wrong user name or password, connection timeout, no data connection,
	 * missing number input, and wrong numbers entered.
	 */
	String errorMessage_2 ;
	String errorMessage_3 ;
	String errorMessage_4 ;
	String errorMessage_5 ;
	
	/**
	 * Progress and result texts for the login flow; like the error texts, they are set only by
	 * english() or chinese().
	 */
	String loginsuccess_message;
	String login_message;
	String logining_message;
	String connect_message;
	
	
 	// 1 after english(), -1 after chinese(), 0 if no language set yet
 	int isEnglish = 0;
 	
 	
 	
 	
 	/**
 	 * Neither language method changes this array. It is index-aligned with crmsTextArray_cn: both
 	 * have eight entries, with the section headings at indexes 0 and 6. The caller therefore has
 	 * to pick the array, for example by checking isEnglish.
 	 */
 	String [] 	crmsTextArray_en={"Turn On:",
 								"- To receive push notification when there is an outage of service.",
 								"- Wi-Fi / Mobile Network Data connection is required.",
 								"- To acknowledge receive of notification, please click the ‘View’ button",
 								"- To clear the notification without acknowledge of receive, please click the ‘Ignore’ button.",
 								"- If you do not acknowledge receive of notification, a maximum of 3 notifications will be pushed to your device.",
 								"Turn Off:",
 								"- Not to receive any push notification of serverice outage."};
 								
 								
 	
 	/**
 	 * Must keep the same length and order as crmsTextArray_en, so that the same index gives the
 	 * same line in either language.
 	 */
 	String [] 	crmsTextArray_cn={
 							"開啟 :",
							"-  當系統發生故障時,接收服務訊息",
							"-  必需連接無線網絡或電訊數據服務",
							"-  按 “檢視”確認收到服務訊息",
							"-  按 “略過”離開服務訊息(服務訊息未能確認收到)",
							"-  如未能確認同戶收到發由之服務訊息,本系統將最多重發三次到指定流動裝置",
							
							"關閉 :",
							"- 不再接收任何服務故障訊息"								
 								};

	/**
	 * About-page texts P1 to P27. Headings have no trailing newline, while body paragraphs end
	 * with one or more, so they can be joined directly into one block of text.
	 */
	String About_Us_Context_P1;
	String About_Us_Context_P2;
	
	String About_Us_Context_P3;
	String About_Us_Context_P4;
	String About_Us_Context_P5;
	String About_Us_Context_P6;
	
	String About_Us_Context_P7;
	String About_Us_Context_P8;
	String About_Us_Context_P9;
	String About_Us_Context_P10;

	String About_Us_Context_P11;
	String About_Us_Context_P12;
	String About_Us_Context_P13;
	
	 String About_Us_Context_P14;
	 String About_Us_Context_P15;
	 String About_Us_Context_P16;
	 String About_Us_Context_P17;
	 String About_Us_Context_P18;
	 String About_Us_Context_P19;
	 String About_Us_Context_P20;
	 String About_Us_Context_P21;
	 String About_Us_Context_P22;
	 String About_Us_Context_P23;
	 String About_Us_Context_P24;
	 String About_Us_Context_P25;
	 String About_Us_Context_P26;
	 String About_Us_Context_P27;
	 
	 /**
	  * Drawable ids for the hourly and daily chart images; they stay zero until a language method
	  * assigns them.
	  */
	 int hourly_image;
	 int daily_image;
	 
	 
	 /**
	  * Banner links and the language path suffix, both assigned by english() or chinese() and null
	  * before either one runs.
	  */
	 String About_Us_Banner_1;
	 String About_Us_Banner_2;
	 String About_Us_Banner_3;
	 String About_Us_Banner_4;
	 String About_Us_Banner_5;
     String About_US_URL;
	 	
}
