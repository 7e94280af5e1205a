/*
 * Fills a banner slot with ads from several networks, falling back from one to the next in a
 * weighted random order. InitAd must run first to create the frame the networks draw into. The Set
 * methods must run before loadAd for any network the list can name, since the load methods use the
 * views and spot id those calls store. loadAd fetches a name,weight list on a background thread,
 * turns each weight into a random priority, sorts by it and calls RunAd on the current entry. The
 * shared counter m_nRunAdCnt is advanced by the Mediba branch and the Nend failure and click
 * callbacks, which call RunAd again for the next entry.
 */
package utility;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import jp.adlantis.android.AdlantisView;
import jp.co.imobile.sdkads.android.ImobileSdkAd;

import net.nend.android.NendAdListener;
import net.nend.android.NendAdView;

/************************************************************
 * 広告クラス
 ***********************************************************/
public class AdClass implements View.OnTouchListener, NendAdListener {
    // 広告の配置
    private static final int ADLAYOUT_NEND = 0;	// NEND
    private static final int ADLAYOUT_MEDIBA = 3;	// Mediba
    private static final int ADLAYOUT_ADLANTIS = 1;// AdLantis
    private static final int ADLAYOUT_IMOBILE = 2;// imobile

    /**
     * Position in the sorted m_AdList of the network being tried; the code only ever increments
     * it.
     */
    private int m_nRunAdCnt = 0;

    /**
     * Bound to the Looper of the thread that constructs AdClass, so Runnables posted by LoadNend
     * and LoadAdLantis run there and not on the loader thread.
     */
    private Handler mHandler = new Handler();
    private LinearLayout adLayout;

    // Adstate
    private static final int STATE_EXEC	= 0;//結果待ち中
    private static final int STATE_OK	= 1;//成功
    private static final int STATE_NG	= -1;//失敗

    private static final int ADLAYOUT_MAX = 4;//クラス数

    private int priMediba = 0;
    private int priNend = 1;

    private int stateNend = 0;
    private int stateMediba = 0;
    private int stateAdMaker = 0;

    /**
     * One network entry: m_Priority is its random draw, m_AdNo its position after Adsort, and
     * m_AdName the string RunAd matches.
     */
    class AdPriority
    {
        public int m_Priority;
        public int m_AdNo;
        public String m_AdName;
    }

    /** 広告優先度降順ソート  */
    public class fncAdSort implements Comparator<AdPriority>
    {
        @Override
        public int compare(AdPriority src, AdPriority target)
        {
            // Orders by descending priority; both values come from Rand and are non-negative, so
            // the subtraction cannot overflow. For src 40 and target 70 it returns 30, placing
            // target first.
            return target.m_Priority - src.m_Priority;
        }

    }
    
    private FrameLayout m_pFlayout;
    
    // 広告管理
    private NendAdView m_pNend = null;	// Nend広告
    private AdlantisView m_pAdLantis= null;	// AdLantis広告

    private ImobileSdkAd m_pimobilead = null;	// i-mobile広告

    private String imobileSpotId;

    /**
     * loadAd appends entries to this list and never clears it.
     */
    private ArrayList<AdPriority> m_AdList;
    private Random m_pRnd = new Random();

    // Mediba
    private final String MedibaTAG = "MedibaAd";
    private String domain = "http://ads.example/adsense/ad_priority.php";

    // 結果を格納する配列
    private String[] _res;
    
    private Activity activity;
    private int NowAd = 0;

    private int AdHeight;
    
    public AdClass(){}

    public void InitAd(Activity mActi, LinearLayout layout)
    {
        adLayout = layout;
        activity = mActi;
        m_pFlayout = new FrameLayout(mActi);
        m_AdList = new ArrayList<AdPriority>();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)mActi.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        
        AdHeight = (int) (50 * metrics.density + 0.5f);
        // Height scales with screen width at 75 px per 480 px: a 1080 px wide screen gives 1080 /
        // 480 * 75 = 168.75, truncated to 168.
        AdHeight = (int) (metrics.widthPixels / 480.0f * 75.0f);

        
        // The frame spans the parent's width at the computed height; every ad view is added into
        // it.
        layout.addView(m_pFlayout, 
                        ViewGroup.LayoutParams.FILL_PARENT, 
                        AdHeight);
    }

    public void release()
    {
        // 広告の削除
        m_pNend.removeListener();
    }
    
    /** 広告読み込み */
    public void loadAd()
    {
        // Network access runs on its own thread because Android forbids it on the main thread;
        // RunAd is then first called from this thread too.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                byte[] bresult = new byte[1024];
                int readBytes = 0;

                // URLとデータを指定
                String apiUrl = domain + "?mode=getper";

                try {
                    // HTTPコネクションを取得、設定
                    URL url = new URL(apiUrl);
                    HttpURLConnection http_connection = (HttpURLConnection)url.openConnection();
                    http_connection.setRequestMethod("GET");
                    http_connection.connect();

                    // レスポンスを取得
                    InputStream in = http_connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();

                    // 取得したレスポンスを取得
                    while ((readBytes = in.read(bresult)) > 0) {
                        // read returns -1 at end of stream, ending the loop; bytes accumulate in
                        // out across 1024-byte chunks.
                        out.write(bresult, 0, readBytes);
                    }
                    out.close();
                    in.close();
                    http_connection.disconnect();

                    // The body is decoded as Shift_JIS before splitting.
                    String response = new String(out.toByteArray(), "SJIS");
                    // Expected layout is name,weight,name,weight…; split drops trailing empty
                    // strings, so a final comma adds no element.
                    _res = response.split(",");
                    // A body that is no priority list, such as an error page, throws here and
                    // gets the defaults below.
                    for (int i = 1; i < _res.length; i += 2) Integer.parseInt(_res[i]);
                }
                catch(Exception e)
                {
                    // 取得できなければ既定の優先度を使う
                    _res = "Nend,10,AdLantis,1,Mediba,0,i-mobile,3,".split(",");
                }

                // ソート処理
                Adsort();

                stateMediba = STATE_EXEC;//Mediba
                stateAdMaker = STATE_EXEC;//AdLantis

                // 広告を優先度で格納
                for (int i = 0, maxAd = _res.length / 2; i < maxAd; i++) {
                    AdPriority addata = new AdPriority();
                    // Weight w becomes a random priority in 0..10w-1, so heavier networks tend to
                    // sort first but the order changes per load. With the default list Nend (10)
                    // draws from 0–99, AdLantis (1) from 0–9, and Mediba (0) always gets 0.
                    addata.m_Priority = Rand(Integer.parseInt(_res[i * 2 + 1]) * 10);
                    addata.m_AdNo = i;
                    addata.m_AdName = _res[i * 2];
                    m_AdList.add(addata);
                }

                // 高い順にソート
                Collections.sort(m_AdList, new fncAdSort());

                // 開始
                RunAd(m_nRunAdCnt);
            }

        });

        // start returns at once; loadAd does not wait for the list or the first ad.
        thread.start();
    }

    private void RunAd(int nAdNo)
    {
        // Past the end every entry has been tried, which also stops the chain of RunAd calls.
        if(m_AdList.size() <= nAdNo)
        {
            CLog.d("全ての広告を回った");
            return;
        }

        // Names must match exactly; an unknown name only logs and stops the chain, since the
        // counter is not advanced.
        if (m_AdList.get(nAdNo).m_AdName.equals("Nend"))
        {
            CLog.d("Run Nend");
            // Nend moves on to the next entry only through onFailedToReceiveAd or onClick.
            LoadNend();
        }
        else if (m_AdList.get(nAdNo).m_AdName.equals("Mediba"))
        {
            CLog.d("Run Mediba");
            // Mediba is passed over at once by advancing to the next entry.
            m_nRunAdCnt++;
            RunAd(m_nRunAdCnt);
        }
        else if (m_AdList.get(nAdNo).m_AdName.equals("AdLantis"))
        {
            CLog.d("Run AdLantis");
            // AdLantis and i-mobile have no callback here that advances the counter, so the chain
            // ends with them.
            LoadAdLantis();
            m_pAdLantis.bringToFront();
        }
        else if (m_AdList.get(nAdNo).m_AdName.equals("i-mobile"))
        {
            CLog.d("Run i-mobile");
            Loadimobile();
        }
        else
        {
            CLog.d("その他");
        }
    }


    /**
     * Registers the spot with the SDK and keeps its id for Loadimobile.
     */
    public void Setimobile(String mediaId,String spotId)
    {
        // imobile
        ImobileSdkAd.registerSpotInline(activity, "YOUR_IMOBILE_PUBLISHER_ID", mediaId, spotId);
        imobileSpotId = spotId;
    }

    private void Loadimobile()
    {
        ImobileSdkAd.start(imobileSpotId);
        // The i-mobile ad is rendered into the same shared frame.
        ImobileSdkAd.showAd(activity, imobileSpotId, m_pFlayout);
    }

    
    /**
     * The Nend view is created and begins loading here, before loadAd chooses an order; LoadNend
     * only attaches it. The listener routes the callbacks below to this object.
     */
    public void SetNend(int apIP,String apKey)
    {
        // Nend認証
        m_pNend = new NendAdView(activity, apIP, apKey);
        m_pNend.setListener(this);
        m_pNend.loadAd();
    }

    private void LoadNend()
    {
        // The try covers only posting; exceptions inside run happen later on the handler's thread
        // and are not caught here.
        try {
            mHandler.post(new Runnable() {
                public void run() {
                    m_pFlayout.addView(m_pNend, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
            });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    // 読み込みに失敗したときに呼び出される
    public void onFailedToReceiveAd(NendAdView adView) {
        // Stops refreshing and detaches the listener so this view sends no more callbacks, then
        // tries the next entry.
        m_pNend.pause();
        m_pNend.setListener(null);

        m_nRunAdCnt++;
        RunAd(m_nRunAdCnt);
    }

    // 広告の読み込み完了時に呼び出される
    public void onReceiveAd(NendAdView adView) {
        // Stretches the ad's first child, and that child's first child, to fill; the cast expects
        // the first child to be a ViewGroup.
        if(adView.getChildCount()!=0) {
            adView.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
            if(((ViewGroup)(adView.getChildAt(0))).getChildCount() > 0){
                ((ViewGroup)(adView.getChildAt(0))).getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
            }
        }
    }

    // アプリから離れる時に呼び出される
    public void onDismissScreen(NendAdView adView) {
    }

    // 広告クリック時に呼び出される
    public void onClick(NendAdView adView) {

        // A click hides and empties the Nend view, then rotates the slot to the next network.
        m_pNend.setVisibility(View.GONE);
        m_pNend.pause();
        m_pNend.removeListener();
        m_pNend.removeAllViews();
        m_nRunAdCnt++;
        RunAd(m_nRunAdCnt);
    }


    // 広告の登録
    public void SetAdLantis(String pid)
    {
        // The view is built ahead of time; LoadAdLantis only attaches it.
        m_pAdLantis= new AdlantisView(activity);
        m_pAdLantis.setPublisherID(pid);
    }

    // 広告の表示
    private void LoadAdLantis()
    {
        try {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        m_pFlayout.addView(m_pAdLantis, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT));
                        adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The touch listener is set at once on the calling thread, not inside the posted
            // Runnable.
            m_pAdLantis.setOnTouchListener(this);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // 広告タッチ時に呼び出される
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false leaves the event unconsumed, so the ad view still handles it.
        return false;
    }
    
    /**
     * Bubble sort over pairs in _res, descending by weight, moving each name with its weight; pair
     * k sits at indices 2k and 2k+1. The default list becomes
     * Nend,10,i-mobile,3,AdLantis,1,Mediba,0. The strict comparison leaves equal weights in their
     * original order.
     */
    private void Adsort(){
        for (int i = 0, maxCount = _res.length / 2; i < maxCount; i++) {
            for (int j = _res.length/2 - 1; j > i;j--) {
                if(Integer.parseInt(_res[(j-1)*2+1]) < (Integer.parseInt(_res[j*2+1]))){
                    String tmp = _res[j*2 + 0];
                    _res[j*2 + 0] = _res[(j-1)*2];
                    _res[(j-1)*2] = tmp;
                    String tmpp = _res[j*2 + 1];
                    _res[j*2 + 1] = _res[(j-1)*2+1];
                    _res[(j-1)*2+1] = tmpp;
                }
            }
        }
    }
    
    private int Rand(int maxcount)
    {
        if (maxcount <= 0)return 0;
        // The remainder's magnitude is below maxcount, so Math.abs yields 0..maxcount-1; a zero or
        // negative maxcount returns 0 before any division by zero.
        return Math.abs(m_pRnd.nextInt() % maxcount);
    }
}
