/*
 * Shows a horizontally scrolling row of app icons that open each app's link when tapped. It is
 * constructed with an activity and a target layout, then executed as an AsyncTask. doInBackground
 * fetches a comma list of app entries, loads up to MAX icons over the network and posts view
 * insertions to mHandler. onClick maps an icon's tag back to its entry to open the link.
 */
package utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class C_MyAppShow extends AsyncTask<Activity, Activity, String> implements View.OnClickListener
{

	private LinearLayout hslayout;

    private Activity m_pApp;

    String domain = "http://ads.example/adsense/app_link.php";

	ByteArrayOutputStream out =null;
	/**
	 * Caps the number of icons shown and sizes iView.
	 */
	private static final int	MAX = 10;

	private ImageView[] iView = new ImageView[MAX];

    private HorizontalScrollView m_pHScrollView;

    private String response;

    private LinearLayout _layout;

    @Override
	protected void onPreExecute() 
    {
	}

	@Override
	protected void onPostExecute(String sStr) 
	{

	}
	
	@Override
	protected String doInBackground(Activity... param) 
	{
		//アプリリンク
		m_pApp = param[0];
        // hslayout is the row that holds the icons inside the scroll view.
        hslayout = new LinearLayout(m_pApp);
        
        for (int i = 0; i < MAX; i++)
		{
			iView[i] = new ImageView(m_pApp);
		}
		
		try 
		{

            m_pHScrollView.addView(hslayout);
			
			byte[] bresult = new byte[1024];
			int readBytes = 0;
	
			// URLとデータを指定
			String apiUrl = domain + "?mode=getapplinkall";
	
			// HTTPコネクションを取得、設定
			URL url = new URL(apiUrl);
			HttpURLConnection http_connection = (HttpURLConnection)url.openConnection();
			http_connection.setRequestMethod("GET");
			http_connection.connect();
	
			// レスポンスを取得
			InputStream in = http_connection.getInputStream();
			// The body is read in 1024-byte chunks until read returns -1.
			out = new ByteArrayOutputStream();
	
	        // 取得したレスポンスを取得
	        while ((readBytes = in.read(bresult)) > 0) {
	            out.write(bresult, 0, readBytes);
	        }
	        out.close();
	        in.close();
	        http_connection.disconnect();
	
	        // 結果をログに表示
	        try {
				response = new String(out.toByteArray(), "SJIS");
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	        // _res[0] holds the count; entry i occupies indices 3i+1 to 3i+3, with the icon name
	        // at 3i+2 and the link at 3i+3.
	        _res = response.split(",");
	        Log.d("------[ デバッグ出力 ]-------","_res[0]:" + _res[0]);
	        adcnt = Integer.parseInt(_res[0]);
	        // The count is capped by MAX and by complete triples: for "2,a,x,u1,b,y,u2" the length
	        // is 7, (7 - 1) / 3 = 2, so two icons.
	        adcnt = Math.min(adcnt, Math.min(MAX, (_res.length - 1) / 3));
	        // The scroll view reaches the screen only after parsing succeeds; any earlier
	        // exception leaves _layout untouched.
	        mHandler.post(new Runnable() { 
	            public void run() {
	            	_layout.addView(m_pHScrollView);
	            	_layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	            }
	        });
	        
	        WindowManager wm = (WindowManager)m_pApp.getSystemService(Context.WINDOW_SERVICE);
	        Display disp = wm.getDefaultDisplay();
	        
	        for (int i = 0; i < adcnt; i++){
	        	// Icons are downloaded one at a time on this worker thread.
	        	iView[i].setImageDrawable(getDrawable(domain + "?mode=geticon&name=" + _res[i*3+2]));
	        	int dispWidth = disp.getWidth();
	        	// Each icon is a square one fifth of the screen width, e.g. 216 px on a 1080 px
	        	// screen, so five fit across and more scroll.
	        	iView[i].setLayoutParams(new ViewGroup.LayoutParams(dispWidth/5, dispWidth/5));
	        	// The tag stores the entry index as a string, which onClick parses back.
	        	iView[i].setTag(i+"");
	        	iView[i].setClickable(true);
	        	iView[i].setOnClickListener(this);
	        	
	        	// A final copy of i lets the Runnable capture it.
	        	final int cnt = i;
	        	mHandler.post(new Runnable(){ 
		            public void run() {
		            	hslayout.addView(iView[cnt]);
		            }
		        });
	        }
	        mHandler.post(new Runnable() { 
	            public void run() {
	            	m_pHScrollView.setLayoutParams(new LinearLayout.LayoutParams(
	            			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	            }
	        });
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		

		// onPostExecute ignores this return value.
		return "Thread Samples";
	}
	
	private String[] _res;
	private int adcnt;
    /**
     * Bound to the Looper of the thread that constructs this task, so posted view changes run
     * there.
     */
    private Handler mHandler = new Handler();
    
    
    /** コンストラクタ */
	public C_MyAppShow(Activity mActivity, LinearLayout layout)
	{
		m_pApp = mActivity;
		_layout = layout;
		m_pHScrollView = new HorizontalScrollView(m_pApp);
	}

	public void onClick(View view)
	{
		// The tag gives index i, and the link is read from _res[3i+3].
		int appNo = Integer.parseInt((String) view.getTag());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(_res[appNo*3+2+1]));
		m_pApp.startActivity(link);
		
	}
	
	private Drawable getDrawable(String url) {
	  // The stream is closed when the try ends; any failure returns null, and
	  // setImageDrawable(null) leaves that icon blank.
	  try (InputStream is = (InputStream)new URL(url).getContent()) {
	    return Drawable.createFromStream(is, "");
	  }catch (Exception e) {
	    Log.w("LazyimageView", "getDrawable() failed.", e);
	    return null;
	  }
	}
	
	
}
