/*
 * Signs a user in to a web service with OAuth 1.0 and HMAC-SHA1, then reads the user's timeline,
 * posts a status and fetches a profile image. The constructor checks for an active network and
 * loads any saved access token, token secret and user name from private SharedPreferences. A
 * non-empty access token means signed in. login() gets a temporary token and shows the authorize
 * page in a WebView dialog; once a loaded page's URL carries a verifier, the token is traded for
 * an access token on a background thread and saved. Each signed call fills a sorted map and passes
 * it to param2authorizationHeader, which signs with the consumer secret and whatever
 * oauthTokenSecret holds at that moment.
 */
package cynefen.pzl.touchnumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Twitter {
    public static final String REQUEST_URL = "https://twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://twitter.com/oauth/access_token";
    public static final String POST_CODE_URL = "https://twitter.com/oauth/authorize";
    /**
     * Besides forming request URLs, this prefix is how param2authorizationHeader tells an API call
     * from a sign-in call when deciding to drop status from the header.
     */
    public static final String API_URL = "https://api.twitter.com/1/";
    public static final String CALLBACK_URL = "http://callback.example/jm.php";
    public static boolean loginStatus = false;

    /**
     * Created inside setDialogWebView on the handler's thread; the access-token thread touches it
     * only through a posted Runnable.
     */
    private WebView webView;
    /**
     * Used for the request-token, access-token and status-update calls. The same value goes into
     * the signature base string, so each connection must use it too.
     */
    private String method = "POST";

    /**
     * Set by init() and loaded by the dialog's WebView, so init() must succeed before
     * setDialogWebView runs.
     */
    private String authorizeUrl;
    /**
     * Holds the temporary token during sign-in and the access token afterwards. The matching
     * secret is the second half of the HMAC signing key.
     */
    private String oauthToken;
    private String oauthTokenSecret;

    /**
     * Holds the screen name, which is saved under the PREF_USERID key.
     */
    private String YourName;
    /**
     * Set only by the access-token exchange and not written to preferences.
     */
    private String YourID;


    private String consumerKey = "";
    private String consumerSecret = "";
    /**
     * Its length alone decides isLogin(): empty means signed out.
     */
    private String accessToken = "";
    private Context context;
    /**
     * False when the constructor found no active network; login() then does nothing.
     */
    private Boolean NetChk = true;

    private static final String PREF_USERID = "userid";
    private static final String PREF_KEY = "lib_twitter";
    private static final String PREF_ACCESSTOKEN = "access_token";
    private static final String PREF_ACCESSTOKEN_SECRET = "access_token_secret";

    private SharedPreferences pref;
    private Editor editor;

    /**
     * Null while no sign-in dialog is open. login() opens one only then, and the WebViewClient
     * clears it when the page navigates.
     */
    private Dialog dialog;

    private String oauth_verifier = "";

    /**
     * A Handler made with no arguments binds to the looper of the constructing thread, so this
     * object must be built on the UI thread for dialogs posted here to appear there.
     */
    private Handler mHandler = new Handler();

    private ConnectivityManager NetMan;

    /**
     * Text of the last caught exception, shown in the error dialogs.
     */
    private String lastErr = "";

    Twitter(Context con, String ck, String cs) {
        context = con;
        consumerKey = ck;
        consumerSecret = cs;
        // Set before the network check, so the fields are non-null even on the early return. On
        // that path pref stays null and accessToken stays empty.
        oauthToken = "";
        oauthTokenSecret = "";

        //通信可否チェック、NG:エラー表示
        NetMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no default network at all, so no request can succeed.
        if (NetMan.getActiveNetworkInfo() == null) {
            NetChk = false;
            MessageBox(context, "通信エラー", "通信が行えません\n電波状況/無線状態を確認してください。");
            return;
        }

        pref = context.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
        accessToken = pref.getString(PREF_ACCESSTOKEN, "");
        // Both accessToken and oauthToken get the saved access token. Together with the saved
        // secret, this lets API calls be signed without signing in again.
        oauthToken = pref.getString(PREF_ACCESSTOKEN, "");
        oauthTokenSecret = pref.getString(PREF_ACCESSTOKEN_SECRET, "");
        YourName = pref.getString(PREF_USERID, "");

        // A saved token means already signed in. The log line below runs only when the token is
        // empty.
        if (accessToken.length() != 0) {
            //ログイン済み
            return;
        }
        Log.d("TAG", "accessToken : " + accessToken);
    }

    /**
     * Builds the OAuth Authorization header and signs the request with HMAC-SHA1. The TreeMap
     * keeps keys in sorted order, which the signature base string needs. Values go into the base
     * string as given, so callers must encode them first, as done for status and screen_name. The
     * map must not be empty, or substring(1) throws. The method is the request's, as sent.
     */
    private String param2authorizationHeader(String method, String url, SortedMap<String, String> params) {
        String oauthBaseString = "";

        //Signature生成
        for (Map.Entry<String, String> item : params.entrySet()) {
            // Joins the pairs in key order with a leading '&'. For {a=1, b=2} this gives
            // "&a=1&b=2", and substring(1) trims it to "a=1&b=2".
            oauthBaseString += "&" + item.getKey() + "=" + item.getValue();
        }
        oauthBaseString = oauthBaseString.substring(1);

        // The parameter string is percent-encoded as a whole, so its inner '&' and '=' become %26
        // and %3D. The unencoded '&' separators between method, URL and parameters remain.
        oauthBaseString = method + "&" + urlEncode(url) + "&" + urlEncode(oauthBaseString);
        // With an empty token secret the key is the encoded consumer secret followed by a bare
        // '&'.
        String signingKey = urlEncode(consumerSecret) + "&" + urlEncode(oauthTokenSecret);
        SecretKeySpec keySpec = new SecretKeySpec(signingKey.getBytes(), "HmacSHA1");
        Mac mac;
        try {
            mac = Mac.getInstance(keySpec.getAlgorithm());
            try {
                mac.init(keySpec);

            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
            // The signature joins the map only after signing, so it appears in the header but not
            // in the base string. NO_WRAP keeps the Base64 text on one line, as a header value
            // requires.
            params.put("oauth_signature", Base64.encodeToString(mac.doFinal(oauthBaseString.getBytes()), Base64.NO_WRAP));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        //APIへのリクエストではstatusをヘッダから外す
        if (url.startsWith(Twitter.API_URL)) {
            // status stays in the signature but is left out of the header, because tubuyaki sends
            // it in the URL query. The caller's map is changed in place.
            params.remove("status");
        }

        //Signature終了

        //Authorizationヘッダ生成
        String authorization = "";

        for (Map.Entry<String, String> item : params.entrySet()) {
            // Every value is encoded once more for the header. The result has the form
            // key="value", joined by ", ".
            authorization += ", " + item.getKey() + "=\"" + urlEncode(item.getValue()) + "\"";
        }
        // For ", a=\"1\", b=\"2\"" this gives OAuth a="1", b="2".
        authorization = "OAuth " + authorization.substring(2);

        return authorization;
    }

    /**
     * On success, stores the temporary token, its secret and authorizeUrl, and returns true. On
     * failure it sets lastErr and returns false. The request runs on the calling thread.
     */
    private boolean init() {
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_signature_method", "HMAC-SHA1");
        // OAuth timestamps are whole seconds, hence the division of milliseconds by 1000.
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        // The nonce is the decimal text of a random double, a new value for each request.
        params.put("oauth_nonce", String.valueOf(Math.random()));
        params.put("oauth_version", "1.0");
        // This call carries no token, so it is signed with an empty token secret, not with one
        // left from an earlier sign-in.
        oauthTokenSecret = "";
        String authorization = param2authorizationHeader(method, Twitter.REQUEST_URL, params);

        // リクエスト作成
        try {
            HttpURLConnection con = (HttpURLConnection) (new URL(Twitter.REQUEST_URL)).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", authorization);
            con.connect();

            // レスポンス取得
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = "";
            String line;
            while ((line = br.readLine()) != null) {
                str += line;
            }
            br.close();
            con.disconnect();
            // A field that is missing, or has no '&' after it, comes back as the placeholder
            // string rather than null.
            oauthToken = getOAuthtoken(str);
            oauthTokenSecret = getOAuthtokenSecret(str);

            // The user opens this page in the dialog to approve the temporary token.
            authorizeUrl = Twitter.POST_CODE_URL + "?oauth_token=" + oauthToken;

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            lastErr = e.toString();

            return false;
        } catch (IOException e) {
            e.printStackTrace();
            lastErr = e.toString();

            return false;
        }
    }

    /**
     * Applies form encoding, then adjusts it. "a b*~" becomes "a+b*%7E" from URLEncoder, then
     * "a%20b%2A~".
     */
    private static String urlEncode(String value) {
        try {
            // OAuth's percent-encoding: a space is %20, '*' is %2A and '~' stays.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset on every Java platform, so this path is not expected to
            // run.
            throw new RuntimeException(e);
        }
    }

    /**
     * The lazy group stops at the first '&', so the value must be followed by one.
     * "oauth_token=abc&oauth_token_secret=xyz&" yields "abc"; "oauth_token_secret=" does not
     * match, since '_' follows "oauth_token". With no match it returns a fixed placeholder string,
     * never null.
     */
    public String getOAuthtoken(String str) {
        Pattern p = Pattern.compile("oauth_token=(.*?)&");
        Matcher m = p.matcher(str);
        if (m.find()) {
            Log.d("TAG", "oauth_token found");
            return m.group(1);
        } else {
            Log.d("TAG", "return codeはnull");
            return "codeはnull";
        }
    }

    /**
     * Same lazy match as getOAuthtoken, so a secret with nothing after it is not found.
     */
    private String getOAuthtokenSecret(String str) {
        Pattern p = Pattern.compile("oauth_token_secret=(.*?)&");
        Matcher m = p.matcher(str);
        if (m.find()) {
            Log.d("TAG", "oauth_token_secret found");
            return m.group(1);
        } else {
            Log.d("TAG", "return codeはnull");
            return "codeはnull";
        }
    }

    /**
     * Takes the rest of the string, so the verifier must be the last parameter.
     * "...?oauth_token=t&oauth_verifier=v1" yields "v1". An empty result tells onPageFinished that
     * no callback has arrived yet.
     */
    private String getOAuth_verifier(String str) {
        Pattern p = Pattern.compile("oauth_verifier=(.*)");
        Matcher m = p.matcher(str);
        if (m.find()) {
            Log.d("TAG", "oauth_verifier : " + m.group(1));
            return m.group(1);
        } else {
            Log.d("TAG", "return codeはnull");
            return "";
        }
    }

    /**
     * Needs a '&' after the value. "...&user_id=42&screen_name=bob" yields "42".
     */
    public String getUserId(String str) {
        Pattern p = Pattern.compile("user_id=(.*?)&");
        Matcher m = p.matcher(str);
        if (m.find()) {
            Log.d("TAG", "user_id : " + m.group(1));
            return m.group(1);
        } else {
            Log.d("TAG", "return codeはnull");
            return "codeはnull";
        }
    }

    /**
     * Takes the rest of the string, so screen_name must come last. The same example yields "bob".
     */
    public String getUserName(String str) {
        Pattern p = Pattern.compile("screen_name=(.*)");
        Matcher m = p.matcher(str);
        if (m.find()) {
            Log.d("TAG", "screen_name : " + m.group(1));
            return m.group(1);
        } else {
            Log.d("TAG", "return codeはnull");
            return "codeはnull";
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    // ダイアログ表示、フレーム要素指定
    static final FrameLayout.LayoutParams FILL =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, // 横幅
                    ViewGroup.LayoutParams.FILL_PARENT); // 縦幅

    /**
     * The dialog and WebView are built inside a posted Runnable because views must be created on
     * the UI thread.
     */
    private void setDialogWebView() {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    webView = new WebView(context);
                    webView.loadUrl(authorizeUrl);
                    dialog.show();

                    webView.setWebViewClient(new WebViewClient() {
                        private ProgressDialog progressDialog;

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Any navigation the page itself starts closes the dialog and clears
                            // the field, so a later login() can open a new one. Returning false
                            // lets the WebView load the URL itself.
                            dialog.dismiss();
                            dialog = null;
                            return false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // The progress dialog was created in onPageStarted for this same load.
                            progressDialog.dismiss();
                            // WebView表示
                            webView.setVisibility(View.VISIBLE);
                            webView.requestFocus();

                            //URLからcodeを取得
                            oauthToken = getOAuthtoken(url);
                            oauth_verifier = getOAuth_verifier(url);

                            // Pages before the approval have no verifier, so nothing more happens
                            // for them.
                            if (oauth_verifier.length() == 0) return;

                            //アクセストークン、ユーザ名取得
                            SortedMap<String, String> params = new TreeMap<String, String>();
                            params.put("oauth_consumer_key", consumerKey);
                            params.put("oauth_signature_method", "HMAC-SHA1");
                            params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
                            params.put("oauth_nonce", String.valueOf(Math.random()));
                            params.put("oauth_version", "1.0");
                            // oauthTokenSecret still holds the temporary secret from init(), and
                            // that secret signs this exchange.
                            params.put("oauth_token", oauthToken);
                            params.put("oauth_verifier", oauth_verifier);
                            final String authorization = param2authorizationHeader(method, Twitter.ACCESS_URL, params);

                            // The exchange runs on its own thread: Android allows no network on the
                            // UI thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        HttpURLConnection con = (HttpURLConnection) (new URL(Twitter.ACCESS_URL)).openConnection();
                                        con.setRequestMethod(method);
                                        con.setRequestProperty("Authorization", authorization);
                                        con.connect();

                                        // レスポンス取得
                                        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                                        String str = "";
                                        String line;
                                        while ((line = br.readLine()) != null) {
                                            str += line;
                                        }
                                        br.close();
                                        con.disconnect();
                                        // "oauth_token=t&oauth_token_secret=s&user_id=42&screen_name=bob"
                                        // gives the token "t", the secret "s", the ID "42" and the
                                        // name "bob".
                                        oauthToken = getOAuthtoken(str);
                                        oauthTokenSecret = getOAuthtokenSecret(str);
                                        YourID = getUserId(str);
                                        YourName = getUserName(str);
                                        // From this point isLogin() returns true.
                                        accessToken = oauthToken;

                                        //共通設定セーブ
                                        editor = pref.edit();
                                        editor.putString(PREF_ACCESSTOKEN, accessToken);
                                        editor.putString(PREF_ACCESSTOKEN_SECRET, oauthTokenSecret);
                                        editor.putString(PREF_USERID, YourName);
                                        // commit() writes synchronously, which is acceptable here
                                        // because this is not the UI thread.
                                        editor.commit();

                                        // WebView methods must run on the UI thread, so goBack is
                                        // posted rather than called here.
                                        mHandler.post(new Runnable() {
                                            public void run() {
                                                webView.goBack();
                                            }
                                        });
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                        lastErr = e.toString();
                                        // MessageBox posts to mHandler, so it can be called from
                                        // this background thread.
                                        MessageBox(context, "接続エラー", "Err:" + lastErr);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        lastErr = e.toString();
                                        MessageBox(context, "接続エラー", "Err:" + lastErr);
                                    }
                                }
                            }).start();
                            //URLからcodeを取得終了
                        }

                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // The view stays hidden while a page loads. One progress dialog per
                            // client is reused for every load.
                            webView.setVisibility(View.GONE);
                            if (progressDialog == null) {
                                progressDialog = new ProgressDialog(context);
                            }
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage("Loading...");
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCancelable(true);
                            progressDialog.show();
                        }
                    });
                    // WebViewの設定
                    WebSettings settings = webView.getSettings();
                    // The authorize page is a normal web page, so JavaScript is enabled and the
                    // page is fitted to the view width.
                    settings.setJavaScriptEnabled(true);
                    settings.setLoadWithOverviewMode(true);
                    settings.setUseWideViewPort(true);
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    // WebViewのレイアウト
                    webView.setLayoutParams(FILL);
                    dialog.setContentView(webView);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread, since the dialog is built on mHandler's thread. The OK
     * listener is empty; pressing the button closes the dialog.
     */
    void MessageBox(final Context context, final String title, final String msg) {
        //アラートダイアログ
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setTitle(title);
                    alert.setMessage(msg);
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string while signed out.
     */
    public String getName() {
        if (!isLogin()) return "";
        return YourName;
    }

    /**
     * An unsigned GET made on the calling thread. Returns null, after showing an error dialog,
     * when the request fails; BitmapFactory also returns null for data it cannot decode.
     */
    public Bitmap getMyImage() {
        try {
            //ユーザ画像取得
            URL url = new URL(Twitter.API_URL + "users/profile_image?screen_name=" + urlEncode(YourName));

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.connect();
            byte[] bresult = new byte[1024 * 100];
            InputStream is = con.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len;
            // read returns -1 at end of stream, which ends the loop. Each chunk is at most 100 KB.
            while ((len = is.read(bresult)) > 0) {
                baos.write(bresult, 0, len);
            }
            baos.close();
            is.close();
            con.disconnect();

            //bitmap取得
            byte[] data = baos.toByteArray();
            return BitmapFactory.decodeByteArray(data, 0, data.length);

        } catch (Exception e) {
            e.printStackTrace();
            lastErr = e.toString();
            MessageBox(context, "接続エラー", "Err:" + lastErr);
        }
        return null;
    }

    /**
     * Returns the timeline response as text, null after a failed request, or an empty string while
     * signed out.
     */
    public String gettubuyaki() {
        if (!isLogin()) return "";
        //自分のつぶやき取得
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("oauth_nonce", String.valueOf(Math.random()));
        params.put("oauth_version", "1.0");
        params.put("oauth_token", accessToken);
        // The query parameter must also be in the signature. It is encoded here because
        // param2authorizationHeader adds values as given.
        params.put("screen_name", urlEncode(YourName));
        String url = Twitter.API_URL + "statuses/user_timeline.json";
        String authorization = param2authorizationHeader("GET", url, params);

        // リクエスト作成
        try {
            // The query value is encoded exactly as it was signed, so the server rebuilds the same
            // base string.
            HttpURLConnection con = (HttpURLConnection) (new URL(url + "?screen_name=" + urlEncode(YourName))).openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Authorization", authorization);
            con.connect();

            // レスポンス取得
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = "";
            String line;
            while ((line = br.readLine()) != null) {
                str += line;
                System.out.println(line);
            }
            br.close();
            con.disconnect();
            return str;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            lastErr = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            lastErr = e.toString();
        }
        MessageBox(context, "接続エラー", "Err:" + lastErr);
        return null;
    }

    /**
     * Sends the status as a URL query parameter on a POST with no body. Returns the response text,
     * null after a failure, or an empty string while signed out.
     */
    public String tubuyaki(String tweet) {
        if (!isLogin()) return "";

        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("oauth_nonce", String.valueOf(Math.random()));
        params.put("oauth_version", "1.0");
        params.put("oauth_token", accessToken);
        // Encoded before signing. The same encoded value is appended to the URL below.
        params.put("status", urlEncode(tweet));

        String url = Twitter.API_URL + "statuses/update.json";
        String authorization = param2authorizationHeader(method, url, params);

        // リクエスト作成
        try {
            HttpURLConnection con = (HttpURLConnection) (new URL(Twitter.API_URL + "statuses/update.json?status=" + urlEncode(tweet))).openConnection();
            con.setRequestMethod(method);
            con.setRequestProperty("Authorization", authorization);
            con.connect();
            // レスポンス取得
            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String str = "";
            String line;
            while ((line = br.readLine()) != null) {
                str += line;
                System.out.println(line);
            }
            br.close();
            con.disconnect();
            MessageBox(context, "つぶやきました", tweet);
            return str;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            lastErr = e.toString();
        } catch (IOException e) {
            e.printStackTrace();
            lastErr = e.toString();
        }
        MessageBox(context, "接続エラー", "Err:" + lastErr);
        return null;
    }

    /**
     * Returns an empty string while signed out. Otherwise it returns whatever the last
     * access-token exchange in this instance set.
     */
    public String getID() {
        if (!isLogin()) return "";
        return YourID;
    }

    /**
     * Order matters: init() must succeed first, because the dialog loads the authorizeUrl that
     * init() sets. init() runs its request on the calling thread.
     */
    public void login() {
        if (NetChk == false) return;

        if (!init()) {
            MessageBox(context, "接続エラー", "Err:" + lastErr);
            return;
        }
        // If a dialog is already open, no second one is made, although init() has already replaced
        // the temporary token.
        if (dialog == null) setDialogWebView();
    }


    /**
     * Clearing accessToken makes isLogin() false at once. pref is fetched again because the
     * constructor may have returned before setting it.
     */
    public void logout() {
        accessToken = "";
        pref = context.getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString(PREF_ACCESSTOKEN, "");
        editor.putString(PREF_ACCESSTOKEN_SECRET, "");
        editor.putString(PREF_USERID, "");
        editor.commit();


    }

    /**
     * The only test of being signed in is a non-empty access token, whether loaded from
     * preferences or set by the exchange.
     */
    public Boolean isLogin() {
        if (accessToken.length() == 0) return false;
        return true;
    }
}
