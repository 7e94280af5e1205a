/*
 * Runs a 5×5 touch-the-numbers puzzle on a SurfaceView. A game thread started in surfaceCreated
 * loops on a frame budget of about iSys[_SPEED] ms. Each frame it drains touches queued by
 * onTouchEvent, dispatches on iSys[_GAMEMODE] to the loading, title/ranking, help or game routine,
 * then scales their 480×800 off-screen drawing onto the surface. The iSys array holds most shared
 * state (mode, scene step, cursors, timers); it is written by the loop and also by UI-thread
 * callbacks such as KeyDown and the menu dialog. Clear times are kept sorted in m_nHiscore and
 * mirrored as big-endian ints in a 1024-byte scratchpad, which is read during loading and written
 * to a private file by save().
 */
package cynefen.pzl.touchnumber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements Runnable so run() is the game thread's body, and SurfaceHolder.Callback so that
 * thread's start and stop follow the surface's life.
 */
class Screen extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	/** コンテキスト */
	private Context _app;
	/**
	 * run() keeps looping only while this is non-null, so clearing it is how the thread is
	 * stopped; volatile so the game thread sees the change made on the UI thread.
	 */
	private volatile Thread mainLoop;							// ゲームループ
	/**
	 * Visibility is changed only inside runnables posted to mHandler, since the game thread may
	 * not touch views directly.
	 */
	public LinearLayout 	adView;
	String domain = "http://203.0.113.1/";
    public Twitter twitter;
	/**
	 * Nothing in this class assigns it; it has to be set before the first correct tap, because
	 * vibrate is called on it directly.
	 */
	public Vibrator mVib;

	
	private int m_nHeight;
	private int m_nWidth;
	
	/**
	 * ClearTime minus PlayTime is the result in ms. PlayTime is reset when the start overlay is
	 * tapped, and ClearTime is taken on the 25th correct cell.
	 */
	private long ClearTime = 0;
	private long PlayTime = 0;
	/**
	 * Time of the last board tap; CLEAR and GAMEOVER ignore input for 1000 ms after it.
	 */
	private long waittime;

	
	private SurfaceHolder mholder;
	/**
	 * Canvas over mBitmapOffs; every scene routine draws through it in the fixed 480×800 space.
	 */
	private Canvas g;
	private Paint mPaint;
	
	private Bitmap mBitmapOffs,mBitmapSur;
	
	/**
	 * Shared state slots indexed by the underscore constants below. Slot indices and the mode
	 * values stored in slots are separate spaces, so GAMEMENU and _SCORE both being 36 do not
	 * collide.
	 */
	public int[] iSys=new int[500];				/**< わりと自由に使える変数領域            */
	/**
	 * A KeyFlag entry is 1 while that logical key is down; run() copies it into KeyFlagOld at the
	 * end of each frame so GetKey can tell a fresh press from a held one.
	 */
	public int[] KeyFlag=new int[500];				/**< わりと自由に使える変数領域            */
	private int[] KeyFlagOld=new int[500];			/**< わりと自由に使える変数領域            */
	
	/**
	 * Save image of big-endian ints: trophy bits at 52, run count at 56, and twenty clear times
	 * from 64 to 143 in two blocks of ten (40-byte strides). set and get edit it in memory; only
	 * save() writes it to the file.
	 */
	private byte[] m_cScratchpad=new byte[1024];	/**< セーブとかに使う                      */
	
	/**
	 * RGB triples chosen by iSys[_BCOLOR]*3 in window_Show; indices below 8 are base colours for a
	 * vertical gradient, higher ones flat fills.
	 */
	private static int color[]={0x40,0x40,0x40,0xd2,0x00,0x00,0x00,0x00,0xd2,0x00,0xd2,0x00,0xd2,0xd2,0x00,0x00,0xd2,0xd2,0xd2,0x00,0xd2,0x00,0x00,0x00,0x40,0x40,0x40,0xd2,0x00,0x00,0x00,0x00,0xd2,0x00,0xd2,0x00,0xd2,0xd2,0x00,0x00,0xd2,0xd2,0x20,0x00,0x20};
	
	/**
	 * Surface size divided by 480 and 800, recomputed each portrait frame; used to scale the back
	 * buffer, and cancelled out in the cell hit test.
	 */
	private float scalex,scaley;
	private Random			mRandom=new Random();
	/// 描画領域
	private static final int _DRAW_W=2;
	private static final int _DRAW_H=3;
	/// キー
	private static final int KEY_FREE=0;
	private static final int KEY_PUSH=1;
	private static final int KEY_HOLD=2;
	/// シーン開始
	private static final int _SCENESTART=7;
	/// メニュー
	private static final int _WAIT=8;
	private static final int _CURSOL=9;
	
	/// 画面・複数画像
	private static final int _LOADGRP=10;
	/// タイトル画面
	private static final int TITLE=1;
	private static final int INIT=4;
	private static final int GAMEPLAY=6;
	private static final int HELP=20;

	
	private static final int GAMEMENU=36;
	private static final int MENU=180;
	
	private static final int KEY_FIRE		=0;
	private static final int KEY_LEFT	=3;
	private static final int KEY_RIGHT	=4;
	private static final int KEY_SOFT1	=21;
	
	private static final int GAMEOVER				=12;
	private static final int CLEAR					=11;

	/// システム番号
	private static final int _TITLE_MODE=30;
	private static final int _SELCURSOL=22;
	private static final int _SELCURSOLX=23;
	private static final int _SELCURSOLY=24;
	private static final int _MENUCUR=83;
	
	private static final int _BCOLOR=43;

	private static final int _SPEED=52;
	private static final int _START=27;
	private static final int _GMODE=48;
	private static final int _SCORE=36;
	private static final int _TENMETU=37;
	private static final int _GAMEMODE=4;
	
	/**
	 * A mode value like TITLE, not a slot index; Loop_Title draws it.
	 */
	private static final int RANKING=1000;
	// セーブデータ変数
	private static final int SAVE_HISCORE1=64;
	private static final int _TORPHY=16;
	private static final int SAVE_TORPHY=52;
	private static final int SAVE_RUNCNT=56;
	
	/**
	 * Window sizes as {width, height} in 16-pixel tiles, read by window_Show.
	 */
	private static int Window_Help[]={30,23};	// ヘルプウインドウ
	private static int Window_Torphy[]={20,13};	// トロフィーウインドウ
	private static int Window_Net[]={9,3};		// 通信中ウインドウ
	private static int Window_Menu[]={14,10};	// メニューウインドウ
	
	private static final int TWITTER_LOGIN=13;
	private static final int TWITTER_LOGINED=14;
	private static final int TWITTER_SEND=15;
	
	/**
	 * Type codes for window_Show, selecting position, size and any built-in text.
	 */
	private static final int WINDOW_TORPHY=2;
	private static final int WINDOW_RANKING=4;
	private static final int WINDOW_HELP=8;
	private static final int WINDOW_MENU=9;
	private static final int WINDOW_NET=17;

	
	
	/**
	 * Next number the player must touch, from 0 to 25; cells whose number is below it are shaded
	 * as done.
	 */
	private int m_nPCnt;
	/**
	 * Only the first 25 entries are used. Each holds the number (and sprite pattern) of one 5×5
	 * board cell, in row-major order.
	 */
	private int m_nMap[]=new int[130];
	/**
	 * Last touch-down point in back-buffer units, or -1 after the finger lifts or a scene uses the
	 * tap. The starting 0 also fails the >0 tests and so counts as no touch.
	 */
	private int Tx;
	private int Ty;
	/**
	 * Two blocks of ten clear times in ms, sorted fastest first, with 0 as empty; iSys[_SELCURSOL]
	 * picks the block.
	 */
	private int m_nHiscore[]=new int[20];
	/**
	 * Handshake with onTouchEvent: set to 1 after an event is queued, and cleared by run() once
	 * the queue has been drained.
	 */
	private int TouchiFlag;
	/**
	 * Rank at which Hiscore last placed a time; the ranking makes that row blink. It is set to -1
	 * during loading, so nothing blinks before a record is made.
	 */
	private int oldHiScore;
	private boolean endf = true;			// ゲームループ継続フラグ
	/**
	 * Bitmaps indexed by resource number; static, so every Screen instance shares the same slots.
	 */
	private static Bitmap[] Img=new Bitmap[50];
	
	private byte[] sjisbuf=new byte[8192];		// シフト JIS コード対応用バッファ
	private String[] sjist=new String[256];		// シフト JISコード上の文字列
    private String sjis;
	/**
	 * Bound to the looper of the thread that constructs Screen; used to run ad-visibility changes
	 * and the menu dialog there.
	 */
	private Handler mHandler = new Handler();



	/** タッチイベントキュー */
	private final Queue<MotionEvent> events =
		new ConcurrentLinkedQueue<MotionEvent>();	// filled on the UI thread, read by the game loop


	// コンストラクタ
	public Screen(Context context){
		super(context);
		this._app = context;
		// Sets a 16 ms frame budget for run(); starting in INIT makes the first frames load
		// resources.
		iSys[_SPEED]=16;
		iSys[_SCENESTART] = 0;
		iSys[_GAMEMODE]=INIT;

		// サーフェースホルダを得る
		mholder = getHolder();
		// サーフェースにコールバック登録
		mholder.addCallback(this);
		// サーフェースのサイズ設定
		mholder.setFixedSize(getWidth(), getHeight());
		// フォーカスを受け取れるようにする
		setFocusable(true);
		
		// BackBufferを作成
		// 作り直すときはいったん開放する
		mBitmapOffs=null;
		// The back buffer is 480×800 whatever the screen size, and every layout number in this
		// class assumes that size.
		mBitmapOffs = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		mBitmapSur = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		g = new Canvas(mBitmapOffs);
		new Canvas(mBitmapSur);

		mPaint = new Paint();
		// アンチエイリアス
		mPaint.setAntiAlias(true);
		// デフォルトの文字の大きさ
		mPaint.setTextSize(24);
		
		
		// Image 3 is loaded up front because Loop_Init draws it from the first frame, before the
		// staged loader reaches index 3.
		readGrp(3);
	}

	// サーフェース生成時の処理
	public void surfaceCreated(SurfaceHolder holder) {
		// ＯＳの画面サイズを得る
		m_nWidth = getWidth();
		// Only a starting value; run() reads the size again every frame.
		m_nHeight = getHeight();
		// スレッド生成開始
		mainLoop = new Thread(this);
		// Each new surface starts a fresh game thread, while iSys is kept, so the game resumes in
		// the same mode.
		mainLoop.start();
	}

	// サーフェース解放(破棄)時の処理
	public void surfaceDestroyed(SurfaceHolder holder) {
		// スレッド停止
		Thread loop = mainLoop;
		// Clearing the field first makes run() leave its loop at its next check.
		mainLoop = null;
		// Waits for the frame being drawn, so that none draws on the destroyed surface.
		try { loop.join(); } catch (InterruptedException e) {}
		// Writes the scratchpad each time the surface goes away.
		save();
	}

	// サーフェースの変化時処理
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		getWidth();
		getHeight();
	}
	
	// タッチ処理
	public boolean onTouchEvent( MotionEvent event ){
		// フレームのはじめにタッチイベントを確認
		events.add(event);
		// The UI thread sleeps in 10 ms steps until run() drains the queue and clears the flag. So
		// at most one touch is handed over per frame, and Tx/Ty are not overwritten before a scene
		// sees them.
		this.TouchiFlag=1;
		while(this.TouchiFlag==1) {try { Thread.sleep(10); } catch (Exception e) {}}
		return true;
	}

	public void run() {
		// 現在の時刻(ms単位)を得る
		long startTime = System.currentTimeMillis();

		// Ends when surfaceDestroyed clears mainLoop or when endf is false.
		while ((mainLoop != null) && endf) {
			try {
				// 時間計測開始
				startTime = System.currentTimeMillis();
				
				MotionEvent event;
				Canvas canvas=null;

				try {
					// キャンバスロック
					canvas = mholder.lockCanvas();
					
					// Clears the whole surface before the scaled back buffer is drawn; this is
					// skipped until Loop_Init records the size.
					if( iSys[_DRAW_W] > 0 ){
						setColor(canvas, 0, 0 , 0 );
						fillRect(canvas, 0, 0, iSys[_DRAW_W], iSys[_DRAW_H]);
					}
					// タッチ座標更新
					while((event = events.poll()) != null) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
			            	// Maps view pixels to the 480×800 space, so on a 720×1280 view a touch
			            	// at (360,640) becomes (240,400). Only DOWN and UP are handled, so
			            	// dragging a held finger leaves Tx/Ty at the first point.
			            	float xscale=480.0f / getWidth();
							float yscale=800.0f / getHeight();
							Tx=(int)(event.getX()*xscale);
							Ty=(int)(event.getY()*yscale);
							break;
						case MotionEvent.ACTION_UP:
							Tx=-1;
							Ty=-1;
							break;
						}
					}
					// ループ
					TouchiFlag=0;
					Loop_Scene();
					
					m_nWidth = getWidth();
					m_nHeight = getHeight();
					
					// The back buffer is copied only in portrait; when the width is not below the
					// height, the frame shows just the black clear.
					if( m_nWidth  <m_nHeight ){
						scalex=(float)m_nWidth/480.0f;
						scaley=(float)m_nHeight/800.0f;
						canvas.scale(scalex, scaley);
						
						canvas.drawBitmap(mBitmapOffs, 0, 0, null);
					}
					
					for(int i=0 ; i<500 ; i++){
						KeyFlagOld[i]=KeyFlag[i];	// キーの更新確認
					}

					
					// キャンバスアンロック
					mholder.unlockCanvasAndPost(canvas);
				} catch (Exception e) {
					// Any failure during a frame closes the activity.
					e.printStackTrace();
					((Activity) _app).finish();
				}

				long endTime = System.currentTimeMillis();
				// スリープ(ms)
				int sleepTime = iSys[_SPEED] - (int) (endTime - startTime );

				if (sleepTime > 0) { // スリープ
					Thread.sleep(sleepTime);
				}

			} catch (Exception e) { }
		}

	}
	
	//	ゲームループ状況の場合分け
	private void Loop_Scene() {
		// TITLE and RANKING share Loop_Title, which checks the mode itself, and every in-game or
		// result mode goes to Loop_Game. A mode not listed draws nothing new, so the previous back
		// buffer is shown again.
		switch ( iSys[_GAMEMODE] ) {
			case GAMEOVER:			// ゲームオーバー
				Loop_Game(); break;
			case HELP:				// ヘルプ
				Loop_Help(); break;
			case TITLE:			// タイトル
				Loop_Title(); break;
			case RANKING:			// ランキング
				Loop_Title(); break;
			case INIT:				// 初期化
				Loop_Init(); break;
			case GAMEPLAY:				// ゲーム中
				Loop_Game(); break;
			case GAMEMENU :
				Loop_Game();break;
			case MENU:
				Loop_Game();break;
			case CLEAR:
				Loop_Game();break;
			case TWITTER_LOGIN:
				Loop_Game();break;
			case TWITTER_LOGINED:
				Loop_Game();break;
			case TWITTER_SEND:
				Loop_Game();break;
		}
	}

	
	
	private void Loop_Init(){
		setColor(g, 255, 255 , 255 );
		fillRect(g, 0, 0, 480, 800);
		drawImage(g,Img[3], 240-Img[3].getWidth()/2, 400-Img[3].getHeight()/2);
		// Each frame with _SCENESTART at 0 loads one more image, with iSys[_LOADGRP] starting from
		// 0, so images 0 to 8 arrive over nine frames behind the splash. On the frame the counter
		// passes 8, the save and the text are read and the mode becomes TITLE.
		if (iSys[_SCENESTART] == 0) {
			oldHiScore=-1;
			
			iSys[_DRAW_W] = getWidth();
			iSys[_DRAW_H] = getHeight();
			readGrp(iSys[_LOADGRP]);
			iSys[_LOADGRP]++;	// 0番から順に読み込んでいく
			if( iSys[_LOADGRP]>8 ){
				try{
					// If the save file is missing or short, the untouched bytes stay zero. Times
					// then read as empty and the run count as 0.
					FileInputStream is=getContext().openFileInput("save_kurukuru.bin");
					BufferedInputStream bis=new BufferedInputStream(is);
					bis.read(m_cScratchpad);
					bis.close();
					System.gc();
					is.close();
				}catch(Exception e){
					e.printStackTrace();
				}

				for(int i=0 ; i<20 ; i++){
					m_nHiscore[i]=get(SAVE_HISCORE1+i*4);
				}
				iSys[_TORPHY]=get(SAVE_TORPHY);
				// runCnt is the count before this launch; the incremented count reaches the file
				// at the next save. Trophy bits 0x400 to 0x2000 unlock after 5, 10, 20 and 50
				// earlier launches and are ORed in, so bits already earned stay set.
				int runCnt=get(SAVE_RUNCNT);
				set(SAVE_RUNCNT,runCnt+1);
				if( runCnt>=5 ) iSys[_TORPHY]|=0x400;
				if( runCnt>=10 ) iSys[_TORPHY]|=0x800;
				if( runCnt>=20 ) iSys[_TORPHY]|=0x1000;
				if( runCnt>=50 ) iSys[_TORPHY]|=0x2000;
				
				set(SAVE_TORPHY,iSys[_TORPHY]);
				readText(sjist,"t.txt");	// テキスト読み出し

				iSys[_GAMEMODE]=TITLE;
				iSys[_SCENESTART] = 0;
				
			}
		}
	}
	
	private void Loop_Help() {
	    window_Show(g,WINDOW_HELP);
	    
		if( GetKey( KEY_LEFT)==KEY_PUSH ){
			iSys[_SELCURSOL]--;
			if( iSys[_SELCURSOL]<0 ) iSys[_SELCURSOL]=0;
		} else if( GetKey( KEY_RIGHT)==KEY_PUSH ){
			iSys[_SELCURSOL]++;
			if( iSys[_SELCURSOL]>5 ) iSys[_SELCURSOL]=5;
		} else if( GetKey( KEY_FIRE)==KEY_PUSH || 
		GetKey( KEY_SOFT1 )==KEY_PUSH){
			iSys[_SCENESTART] = 0;
			iSys[_GAMEMODE]=TITLE;
		}
		
		// Arrow sprites 17 and 18 show that earlier or later pages exist.
		if( iSys[_SELCURSOL]>0 ) GrPtn(g,22, 8,8,96,58,17);
		if( iSys[_SELCURSOL]<4 ) GrPtn(g,22, 8,8,136,58,18);
		XCenterString(g,64,""+(iSys[_SELCURSOL]+1)+"/6");
		
		for(int i=0 ; i<9 ; i++){
			XCenterString( g,96+i*32,sjist[16+iSys[_SELCURSOL]*9+i] );
		}
		
		if( iSys[_SELCURSOL]==0 ){
			drawImage(g, Img[11], 80, 180);
			drawImage(g, Img[12], 280, 180);
		}
		if( iSys[_SELCURSOL]==1 ) drawImage(g, Img[13], 64, 224);
		
    }

	private void Loop_Title() {
		setColor(g, 255, 255 , 255 );
		fillRect(g, 0, 0, mBitmapOffs.getWidth(), mBitmapOffs.getHeight() );
		
		drawImage(g, Img[6], 0, 40);

		// On the title's first frame, score, menu cursors and the ranking block are reset to 0.
		// Saving here writes the trophy bits and run count set during loading.
		if (iSys[_SCENESTART] == 0) {
			iSys[_SCORE]=0;
			iSys[_TITLE_MODE]=0;
			System.gc();
			
			iSys[_MENUCUR]=0;
			iSys[_SELCURSOL]=0;
			iSys[_TITLE_MODE]=0;
			
			set(SAVE_TORPHY,iSys[_TORPHY]);
			save();

			iSys[_SCENESTART] = 1;
		} else if( iSys[_GAMEMODE]==RANKING ){
			window_Show(g,WINDOW_RANKING);
			mPaint.setTextSize(48);
			XCenterString(g, 108, "Ranking");
			for(int i=0 ; i<10 ; i++){
				PutStr( g,80,160+i*48,""+(i+1));
				// Same offsets as Hiscore: SAVE_HISCORE1 + block*40 + rank*4.
				if( get( SAVE_HISCORE1+iSys[_SELCURSOL]*40+i*4 )==0 ) PutStrR( g,400,160+i*48,"--:--:--");
				else{
					// Times are in ms: 83456 gives min 1, sec 23 and Ds 45 (hundredths), printed
					// as 01:23:45.
					int min=get(SAVE_HISCORE1+iSys[_SELCURSOL]*40+i*4);
	 				int sec=min%60000;
					int Ds=sec%1000/10;
					sec=sec/1000;
 					min=min/60000;
					// The row Hiscore just filled blinks from black to yellow, as _TENMETU climbs
					// by 8 and wraps after 255.
					if( i==oldHiScore ){
						PutStrR( g,400,160+i*48,""+min/10+min%10+":"+sec/10+sec%10+":"+Ds/10+Ds%10,iSys[_TENMETU],iSys[_TENMETU],0);
						iSys[_TENMETU]+=8;
						if( iSys[_TENMETU]>255 ) iSys[_TENMETU]=0;
					}else PutStrR( g,400,160+i*48,""+min/10+min%10+":"+sec/10+sec%10+":"+Ds/10+Ds%10);
				}
			}
			if( GetKey( KEY_SOFT1 )!=0){
				iSys[_SCENESTART] = 0;
				iSys[_GAMEMODE]=TITLE;
				KeyFlag[KEY_SOFT1]=0;
				mHandler.post( new Runnable() {
					public void run() {
						adView.setVisibility(View.VISIBLE);
					}
				});

			}
			return;
		}
		if (iSys[_SCENESTART] != 0) {
			switch ( iSys[_SCENESTART] ) {
			case 1:
				// Four 320×64 buttons sit at y 240, 320, 400 and 480; while a choice is pending,
				// the chosen one flashes on even _WAIT values.
				GrPtn(g,2, 320, 64, 80, 240, 0);
				GrPtn(g,2, 320, 64, 80, 320, 0);
				GrPtn(g,2, 320, 64, 80, 400, 0);
				GrPtn(g,2, 320, 64, 80, 480, 0);
				if( iSys[_WAIT]>0 ){
					if( iSys[_WAIT]%2==0){
						if( iSys[_CURSOL]==0 ) GrPtn(g,2, 320, 64, 80, 240, 1);
						if( iSys[_CURSOL]==1 ) GrPtn(g,2, 320, 64, 80, 320, 1);
						if( iSys[_CURSOL]==2 ) GrPtn(g,2, 320, 64, 80, 400, 1);
						if( iSys[_CURSOL]==3 ) GrPtn(g,2, 320, 64, 80, 480, 1);
					}
				}

				mPaint.setTextSize(32);

				XCenterString(g,252, "Game Start");
				XCenterString(g,332, "Ranking");
				XCenterString(g,412, "More Apps");
				XCenterString(g,492, "Exit Game");
				
				// Hit boxes are wider than the buttons (x 40 to 440). A held finger keeps Tx set,
				// so _WAIT is reloaded to 10 every frame; the choice fires ten frames after
				// release.
				if( Tx>40 && Tx<440 && Ty>240 && Ty<304) {
					iSys[_CURSOL]=0;
					iSys[_WAIT]=10;
				}
				if( Tx>40 && Tx<440 && Ty>320 && Ty<384) {
					iSys[_CURSOL]=1;
					iSys[_WAIT]=10;
				}
				if( Tx>40 && Tx<440 && Ty>400 && Ty<464) {
					iSys[_CURSOL]=2;
					iSys[_WAIT]=10;
				}
				if( Tx>40 && Tx<440 && Ty>480 && Ty<544) {
					iSys[_CURSOL]=3;
					iSys[_WAIT]=10;
				}
				
				if( iSys[_WAIT]>0 ){
					iSys[_WAIT]--;
					// Every branch that stays in the app resets Tx/Ty, so the old touch cannot
					// select again on the next screen.
					if( iSys[_WAIT]==0 ){
						if( iSys[_CURSOL]==0 ){
							iSys[_TITLE_MODE]=0;
							iSys[_SCENESTART]=0;
							iSys[_GAMEMODE]=GAMEPLAY;
							
							mHandler.post( new Runnable() {
								public void run() {
									adView.setVisibility(View.GONE);
								}
							});

							Tx=-1;
							Ty=-1;
							
						} else if( iSys[_CURSOL]==1 ){
							Tx=-1;
							Ty=-1;
							iSys[_GAMEMODE]=RANKING;
							mHandler.post( new Runnable() {
								public void run() {
									adView.setVisibility(View.GONE);
								}
							});

						} else if( iSys[_CURSOL]==2 ){
							Tx=-1;
							Ty=-1;
							 
							try {
								// A failure to open the store page is ignored, and the title
								// stays.
								Intent intent = new Intent(Intent.ACTION_VIEW, 
									Uri.parse("https://play.google.com/store/apps/developer?id=example-developer"));
									((Activity) getContext()).startActivity(intent);
							} catch(Exception e){}

						} else if( iSys[_CURSOL]==3 ){
							((Activity) _app).finish();
						}
					}
				}
				break;
			}
		}

	}

	private void Loop_Game() {
		setColor(g, 0, 0 , 0 );
		fillRect(g, 0, 0, getWidth(), getHeight() );


		
		// New round: numbers 0 to 24 are placed in order, then mixed by 25 random pair swaps; a
		// swap may pick the same cell twice.
		if (iSys[_SCENESTART] == 0) {
			for(int i=0 ; i<25 ; i++){
				m_nMap[i]=i;
			}
			for(int i=0 ; i<25 ; i++){
				int a=Rand(25);	int b=Rand(25); int t=m_nMap[a];
				m_nMap[a]=m_nMap[b];	m_nMap[b]=t;
			}
			m_nPCnt=0;
			iSys[_START]=0;
			iSys[_GMODE]=0;
			
			PlayTime=System.currentTimeMillis();
			
			iSys[_SCENESTART] = 1;
		}
		
		drawImage( g,Img[1], 0, 0 );
		for(int i=0 ; i<25 ; i++){
			// Cell i is the 96×145 tile at column i%5 and row i/5, so cell 12 is drawn at
			// (192,290) with sprite pattern m_nMap[12].
			GrPtn(g,1, 96, 145, (i%5)*96 ,(i/5)*145 , m_nMap[i]);
			if( m_nMap[i]<m_nPCnt ){
				mPaint.setColor(Color.argb(128,0,0,0));
				fillRect(g, (i%5)*96 ,(i/5)*145 , 96, 145);
			}
		}

		// 開始待ち
		if( iSys[_SCENESTART]==1 ){
			setColor(g, 0, 0 , 0 );
			fillRect(g, 0, 0, 480, 800);
			XCenterString( g,320, "Click to Start");
			if( Tx>0&&Ty>0 ){
				iSys[_SCENESTART]=2;
				PlayTime=System.currentTimeMillis();
				// The start tap is used up, so a finger still down does not pick a cell.
				Tx=-1;
				Ty=-1;
			}
			return;
		}

		switch ( iSys[_GAMEMODE] ) {

		case GAMEPLAY:
			// Ty<725 keeps taps inside the five 145-pixel rows. The scale factors cancel, so a tap
			// at (200,300) picks column 2, row 2, which is cell 12. A wrong cell only uses up the
			// tap.
			if( Tx>0 && Ty>0 && Ty<725 ){
				iSys[_SELCURSOLX]=(int)((float)Tx*scalex/ (96*scalex));
				iSys[_SELCURSOLY]=(int)((float)Ty*scaley/ (145*scaley));
				if( m_nMap[iSys[_SELCURSOLY]*5+iSys[_SELCURSOLX]]==m_nPCnt ){
					mVib.vibrate(20);  // 振動を開始します
					m_nPCnt++;
					// The 25th correct tap ends the round and passes the elapsed ms to Hiscore.
					if( m_nPCnt==25 ){
						ClearTime=System.currentTimeMillis();
						iSys[_GAMEMODE]=CLEAR;
						Hiscore((int)(ClearTime-PlayTime));
					}
				}
				Tx=-1;
				Ty=-1;
				waittime=System.currentTimeMillis();
				}
			break;
		// KeyDown sets MENU during play. The dialog is built on the UI thread, and the mode goes
		// back to GAMEPLAY at once, so it is posted only once; its buttons later change iSys from
		// the UI thread. PlayTime is not paused, so time spent in the dialog counts toward the
		// result.
		case MENU:
			try {
			    mHandler.post(new Runnable() {
			    	public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(_app);
						builder.setTitle("");
						builder.setMessage("タイトル画面に戻りますか？\nDo you return to the title?");
						
						builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				    		iSys[_SCENESTART] = 0;
							iSys[_GAMEMODE]=TITLE;
							mHandler.post( new Runnable() {
								public void run() {
									adView.setVisibility(View.VISIBLE);
								}
							});

				        }
						});
						builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								iSys[_SCENESTART] = 1;
								iSys[_GAMEMODE] = GAMEPLAY;
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Any _SCENESTART other than 0 or 1 skips both the setup and the
								// start overlay, so play continues.
								iSys[_SCENESTART] = GAMEPLAY;
								iSys[_GAMEMODE] = GAMEPLAY;
								KeyFlag[KEY_SOFT1]=KEY_FREE;
							}
						});

						builder.show();
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
			iSys[_GAMEMODE]=GAMEPLAY;
			break;
    	case GAMEOVER:
			drawImage( g,Img[5], 0, 400-Img[5].getHeight()/2 );
			// Input is ignored for one second after the last board tap, so the tap that ended the
			// round does not also leave the result screen.
			if( waittime+1000<System.currentTimeMillis() ){
				if( GetKey(KEY_FIRE)==KEY_PUSH || (Tx>0 && Ty>0 )){
					Tx=-1;
					Ty=-1;
					iSys[_GAMEMODE]=TITLE;
					iSys[_SCENESTART] = 0;
					
					mHandler.post( new Runnable() {
						public void run() {
							adView.setVisibility(View.GONE);
						}
					});

				}
			}
			break;
    	case CLEAR:
			drawImage( g,Img[4], 0, 400-Img[4].getHeight()/2 );

			// Tapping inside x 24 to 456, y 24 to 104 starts the Twitter flow; any other tap
			// returns to the title.
			GrPtn(g,2, 320, 64, 80,  40, 0);
			PutStr( g,112,50,"twitterに投稿する");
			
			int time=(int)(ClearTime-PlayTime);
			int msec=time%60000;
			int Ds=msec%1000/10;
			XCenterString( g,648,""+(time/60000)/10+(time/60000)%10+":"+msec/1000/10+msec/1000%10+":"+Ds/10+Ds%10);


			if( waittime+1000<System.currentTimeMillis() ){
				if( Tx>24 && Tx<456 && Ty>24 && Ty<104 ){
					if( !twitter.isLogin() ) iSys[_GAMEMODE]=TWITTER_LOGIN;
					else iSys[_GAMEMODE]=TWITTER_LOGINED;
				}else if( GetKey(KEY_FIRE)==KEY_PUSH || (Tx>0 && Ty>0 )){
					Tx=-1;
					Ty=-1;
					iSys[_GAMEMODE]=TITLE;
					iSys[_SCENESTART] = 0;

					mHandler.post( new Runnable() {
						public void run() {
							adView.setVisibility(View.VISIBLE);
						}
					});

				}
			}
			break;
    	case TWITTER_LOGIN:
    		// Moves straight on to posting in the next frame.
    		iSys[_GAMEMODE]=TWITTER_LOGINED;
    		break;
    	case TWITTER_LOGINED:
			int time1=(int)(ClearTime-PlayTime);
			int msec1=time1%60000;
			int Ds1=msec1%1000/10;
    		String str="「順押し」で["+(time1/60000)/10+(time1/60000)%10+":"+msec1/1000/10+msec1/1000%10+":"+Ds1/10+Ds1%10+"]秒を出しました！　https://play.google.com/store/apps/details?id=example.pzl.touchnumber　#android";
    		twitter.tubuyaki(str);
    		// Set before any activity starts, so the next frame returns to the title instead of
    		// posting again.
    		iSys[_GAMEMODE]=TWITTER_SEND;
    		// The same text is offered to the Twitter app through ACTION_SEND. If that fails, its
    		// store page opens: first through a market: link, then through the web URL if nothing
    		// handles market:.
    		Intent intent = new Intent();
			intent.setPackage("com.twitter.android");

			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, str);
			try {
				_app.startActivity(intent);
				break;
			} catch (Exception e2) {
				e2.printStackTrace();
				try {
					_app.startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri
									.parse("market://details?id=com.twitter.android")));
				} catch (ActivityNotFoundException anfe) {
					_app
							.startActivity(new Intent(
									Intent.ACTION_VIEW,
									Uri
											.parse("https://play.google.com/store/apps/details?id=com.twitter.android")));
				}
				break;
			}
    	case TWITTER_SEND:
    		iSys[_GAMEMODE]=TITLE;
    		iSys[_SCENESTART] = 0;
    		break;
		}
	}
	
	/**
	 * Draws a W×H window of 16-pixel tiles at X,Y. The background goes first, then the frame from
	 * sheet 0 (patterns 0–3 for corners, 6/7 for top and bottom edges, 4/5 for sides), then any
	 * text for the type. TORPHY and NET are centred on (240,240) by subtracting half their pixel
	 * size.
	 */
	private void window_Show(Canvas g,int type){
		int X=0,Y=0,W=0,H=0;
		switch( type ){
			case WINDOW_HELP:		W=Window_Help[0]; H=Window_Help[1]; X=0; Y=40; break;
			case WINDOW_MENU:		W=Window_Menu[0]; H=Window_Menu[1]; X=64; Y=96; break;
			case WINDOW_RANKING: 	X=16;	Y=64;	W=28;	H=40;	break;
			case WINDOW_TORPHY:		W=Window_Torphy[0]; H=Window_Torphy[1]; X=240-W*8; Y=240-H*8; break;
			case WINDOW_NET:		W=Window_Net[0]; H=Window_Net[1]; X=240-W*8; Y=240-H*8; break;
		}
		
		int col_w;
		int col_h;
		// Both outer loops run once, so the i and j offsets are 0.
		for(int i=0 ; i<1 ; i++){
		for(int j=0 ; j<1 ; j++){
			col_w=0;
			col_h=0;
			if( iSys[_BCOLOR]<8 ){
				// Gradient: each 2-pixel band scales the base colour by k/(H*8-6). For the help
				// window (H 23) the base colour is reached at k 178, and the bottom band is about
				// twice as bright.
				for(int k=0 ; k<H*16-4 ; k+=2){
					col_w=color[iSys[_BCOLOR]*3]*(k*1000/(H*8-6))/1000;
					col_h=color[iSys[_BCOLOR]*3+1]*(k*1000/(H*8-6))/1000;
					setColor(g, col_w, col_h, (k*1000/(H*8-6))*color[iSys[_BCOLOR]*3+2]/1000 );
					fillRect( g,X+2,Y+i*H*16+2+k,W*16-4, 2);
				}
			}else{
				setColor(g, color[iSys[_BCOLOR]*3 ], color[iSys[_BCOLOR]*3 +1], color[iSys[_BCOLOR]*3 +2] ,128);
				fillRect(g, X+2+80,Y+i*H*16+2,W*16-4, H*16-4);
				fillRect(g, X+2+80,Y+i*H*16+2,W*16-4, H*16-4);
			}
		}
		}
		if( type==WINDOW_MENU ){
			XCenterString(g,128-22,"ﾀｲﾄﾙ画面へ");
			XCenterString(g,128-6,"戻りますか？");
			XCenterString(g,128+10,"はい");
			XCenterString(g,128+26,"いいえ");
				
			if( iSys[_MENUCUR]==0 ) XCenterString(g,128+10,"はい",255,255,100);
			if( iSys[_MENUCUR]==1 ) XCenterString(g,128+26,"いいえ",255,255,100);
			
			ShowCur( 168,iSys[_MENUCUR]*16+12+128);
		}
		if( type==WINDOW_NET ){
			XCenterString(g,Y+6,"通信中");
		}
		for(int i=0 ; i<1 ; i++){
		for(int j=0 ; j<1 ; j++){
			if( W>0 && H >0){
				GrPtn(g,0, 16, 16, X+W*16*j, Y+i*H*16, 0 );
				GrPtn(g,0, 16, 16, X+(W-1)*16+W*16*j, Y+i*H*16, 1 );
				GrPtn(g,0, 16, 16, X+W*16*j, Y+(H-1)*16+i*H*16, 2 );
				GrPtn(g,0, 16, 16, X+(W-1)*16+W*16*j, Y+(H-1)*16+i*H*16, 3 );
				for(int k=1 ; k<W-1 ; k++){
					GrPtn(g,0, 16, 16, X+k*16+W*16*j, Y+i*H*16, 6 );
					GrPtn(g,0, 16, 16, X+k*16+W*16*j, Y+(H-1)*16+i*H*16, 7 );
				}
				for(int k=1 ; k<H-1 ; k++){
					GrPtn(g,0, 16, 16, X+W*16*j, Y+k*16+i*H*16, 4 );
					GrPtn(g,0, 16, 16, X+(W-1)*16+W*16*j, Y+k*16+i*H*16, 5 );
				}
			}
		}
		}

	}
	
	/**
	 * Blinks the cursor: drawn while the counter is 0 to 2 and hidden at 3 and 4, so 3 frames in
	 * 5. It shares _TENMETU with the ranking highlight.
	 */
	private void ShowCur( int x,int y ){
		if( iSys[_TENMETU]<3 )GrPtn(g,0, 16, 16, x, y, 8 );
		iSys[_TENMETU]++;
		if( iSys[_TENMETU]>=5 ) iSys[_TENMETU]=0;
	}
	private void setColor(Canvas g,int R, int G, int B){
		mPaint.setColor(Color.rgb(R, G, B));
	}
	private void setColor(Canvas g,int R, int G, int B,int A){
		mPaint.setColor(Color.rgb(R, G, B));
	}
	
	// 四角形の塗りつぶし
	private void fillRect(Canvas g,int X, int Y, int W, int H) {
		// Anti-aliasing is off only for the fill, so edges stay sharp, and is turned back on for
		// text.
		mPaint.setAntiAlias(false); // アンチエイリアス///

		mPaint.setStyle(Paint.Style.FILL);

		g.drawRect(X, Y, X + W, Y + H, mPaint);

		mPaint.setAntiAlias(true); // アンチエイリアス///
	}
	
	private void PutStr( Canvas g,int x,int y, String text){
		// y is the top of the text: ascent is negative, so y minus ascent is the baseline. Eight
		// black copies at ±1 pixel form an outline, then the text is drawn on top in colour,
		// everything 2 pixels lower.
		int scr_y = (int)(y - mPaint.ascent());
		setColor(g,0,0,0);
		g.drawText(text, x+1, scr_y+2, mPaint);
		g.drawText(text, x+1, (scr_y+1)+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, scr_y+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y-1)+2, mPaint);
		g.drawText(text, x, (scr_y-1)+2, mPaint);
		setColor(g,255,255,255);
		g.drawText(text, x, scr_y+2, mPaint);
	}
	
	private void PutStr( Canvas g, int x,int y, String text,int R,int G,int B ){
		int scr_y = (int)(y - mPaint.ascent());
		setColor(g,0,0,0);
		g.drawText(text, x+1, scr_y+2, mPaint);
		g.drawText(text, x+1, (scr_y+1)+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, scr_y+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y-1)+2, mPaint);
		g.drawText(text, x, (scr_y-1)+2, mPaint);
		setColor(g,R,G,B);
		g.drawText(text, x, scr_y+2, mPaint);
	}
	
	private void PutStrR( Canvas g,int x,int y, String text){
		int scr_y = (int)(y - mPaint.ascent());
		// x is the right edge, so the measured text width is subtracted first.
		x=x-(int)mPaint.measureText(text);

		
		setColor(g,0,0,0);
		g.drawText(text, x+1, scr_y+2, mPaint);
		g.drawText(text, x+1, (scr_y+1)+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, scr_y+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y-1)+2, mPaint);
		g.drawText(text, x, (scr_y-1)+2, mPaint);
		setColor(g,255,255,255);
		g.drawText(text, x, scr_y+2, mPaint);
	}
	
	private void PutStrR( Canvas g,int x,int y, String text,int R,int G,int B ){
		int scr_y = (int)(y - mPaint.ascent());
		x=x-(int)mPaint.measureText(text);
		setColor(g,0,0,0);
		g.drawText(text, x+1, scr_y+2, mPaint);
		g.drawText(text, x+1, (scr_y+1)+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, scr_y+2, mPaint);
		g.drawText(text, x, (scr_y+1)+2, mPaint);
		g.drawText(text, x-1, (scr_y-1)+2, mPaint);
		g.drawText(text, x, (scr_y-1)+2, mPaint);
		setColor(g,R,G,B);
		g.drawText(text, x, scr_y+2, mPaint);
	}
	
	
	/**
	 * Decodes drawable img0+img into Img[img], replacing any bitmap already in that slot.
	 */
	private void readGrp(int img){
		Resources r = getResources();
		// 画像リソースは番号順の連番IDで並んでいる
		Img[img] = BitmapFactory.decodeResource(r, R.drawable.img0 + img);
    }

	
	
	/**
	 * Copies pattern u of a sheet cut into pXs×pYs cells, counted row by row. A 480-wide sheet
	 * with 96-wide cells has 5 per row, so u 7 comes from (192, pYs). Errors such as an unloaded
	 * image are printed, and the frame goes on.
	 */
	private void GrPtn(Canvas g, int image, int pXs, int pYs, int x,
			int y, int u) {
		int pUs=pXs*u;int pVs=0;
		try {
		if( u>=Img[image].getWidth()/pXs ){
			pVs=u/(Img[image].getWidth()/pXs)*pYs;
			pUs=u%(Img[image].getWidth()/pXs)*pXs;
		}
		
		Rect rSRC = new Rect(pUs, pVs, pUs+pXs, pVs+pYs); //元画像の(相対)座標
		Rect rDST=new Rect(x,y,pXs+x,pYs+y);
		g.drawBitmap(Img[image], rSRC, rDST, null);
		}catch(Exception e){
			System.out.println( "GrPtnErr:"+image+" "+e.toString());
		}
	}
	
	private void drawImage( Canvas g, Bitmap face , int x,int y ) {
		Rect rSRC = new Rect(0,0,face.getWidth(),face.getHeight());
		Rect rDST=new Rect(x,y,face.getWidth()+x,face.getHeight()+y );
		g.drawBitmap( face ,rSRC,rDST , null);
		return;
	}

	private void XCenterString( Canvas g,int y,String str){
		// Centres on x 240, the middle of the back buffer, using the paint's current text size.
		PutStr( g, 240-(int)(mPaint.measureText(str))/2,y ,str);
	}
	
	private void XCenterString( Canvas g,int y,String str,int C1,int C2,int C3){
		PutStr( g, 240-(int)(mPaint.measureText(str))/2,y ,str,C1,C2,C3);
	}
	
	
	// キーの状態を返す
	private int GetKey(int index) {
		if (KeyFlag[index] == 1) {
			if (KeyFlagOld[index] == 1)
				return KEY_HOLD;
			return KEY_PUSH;
		}
		return KEY_FREE;
	}

	int Rand(int x) {
		// Uniform in 0 to x-1; x must be positive.
		return mRandom.nextInt(x);
	}
	
	/**
	 * Inserts a clear time in ms into the sorted 10-slot block for iSys[_SELCURSOL], lower first,
	 * with 0 as empty. Each step moves a slot down one place and drops time into it. So
	 * [10000,20000,0,...] with 15000 gives [10000,15000,20000,0,...] and oldHiScore=1. A time no
	 * better than slot 9 changes nothing and leaves oldHiScore as it was.
	 */
	private void Hiscore(int time) {
    	// Ten slots per block, so block 1 uses m_nHiscore[10] to [19].
    	int count=iSys[_SELCURSOL]*10;
    	if( m_nHiscore[count+9]>time || m_nHiscore[count+9]==0 ){ m_nHiscore[count+9]=time; oldHiScore=9;}
    	if( m_nHiscore[count+8]>time || m_nHiscore[count+8]==0 ){ m_nHiscore[count+9]=m_nHiscore[count+8]; m_nHiscore[count+8]=time; oldHiScore=8;}
    	if( m_nHiscore[count+7]>time || m_nHiscore[count+7]==0 ){ m_nHiscore[count+8]=m_nHiscore[count+7]; m_nHiscore[count+7]=time; oldHiScore=7;}
    	if( m_nHiscore[count+6]>time || m_nHiscore[count+6]==0 ){ m_nHiscore[count+7]=m_nHiscore[count+6]; m_nHiscore[count+6]=time; oldHiScore=6;}
    	if( m_nHiscore[count+5]>time || m_nHiscore[count+5]==0 ){ m_nHiscore[count+6]=m_nHiscore[count+5]; m_nHiscore[count+5]=time; oldHiScore=5;}
    	if( m_nHiscore[count+4]>time || m_nHiscore[count+4]==0 ){ m_nHiscore[count+5]=m_nHiscore[count+4]; m_nHiscore[count+4]=time; oldHiScore=4;}
    	if( m_nHiscore[count+3]>time || m_nHiscore[count+3]==0 ){ m_nHiscore[count+4]=m_nHiscore[count+3]; m_nHiscore[count+3]=time; oldHiScore=3;}
    	if( m_nHiscore[count+2]>time || m_nHiscore[count+2]==0 ){ m_nHiscore[count+3]=m_nHiscore[count+2]; m_nHiscore[count+2]=time; oldHiScore=2;}
    	if( m_nHiscore[count+1]>time || m_nHiscore[count+1]==0 ){ m_nHiscore[count+2]=m_nHiscore[count+1]; m_nHiscore[count+1]=time; oldHiScore=1;}
    	if( m_nHiscore[count  ]>time || m_nHiscore[count]==0 ){ m_nHiscore[count+1]=m_nHiscore[count]; m_nHiscore[count]=time; oldHiScore=0;}
    	
		set( SAVE_HISCORE1+count*4+0	,m_nHiscore[count+0]	);
		set( SAVE_HISCORE1+count*4+4	,m_nHiscore[count+1]	);
		set( SAVE_HISCORE1+count*4+8	,m_nHiscore[count+2]	);
		set( SAVE_HISCORE1+count*4+12	,m_nHiscore[count+3]	);
		set( SAVE_HISCORE1+count*4+16	,m_nHiscore[count+4] );
		set( SAVE_HISCORE1+count*4+20	,m_nHiscore[count+5] );
		set( SAVE_HISCORE1+count*4+24	,m_nHiscore[count+6] );
		set( SAVE_HISCORE1+count*4+28	,m_nHiscore[count+7] );
		set( SAVE_HISCORE1+count*4+32	,m_nHiscore[count+8] );
		set( SAVE_HISCORE1+count*4+36	,m_nHiscore[count+9] );
		
		// Saving here keeps a new record even if the app is closed from the result screen.
		save();
	}

	

	//	データのセット
	private void set(int addr, int num) {
		// Stores num big-endian in four bytes; 83456 becomes 00 01 46 00.
		m_cScratchpad[addr]   = (byte) ((num >> 24) & 0xff);
		m_cScratchpad[addr+1] = (byte) ((num >> 16) & 0xff);
		m_cScratchpad[addr+2] = (byte) ((num >>  8) & 0xff);
		m_cScratchpad[addr+3] = (byte) ((num      ) & 0xff);
   	}

	//	データの解凍
	private int get(int addr) {
        // Masking each byte with 0xff undoes Java's sign extension before the shift, so a 0x80 low
        // byte adds 128 rather than -128.
        return (m_cScratchpad[addr]             & 0xff) << 24 |
               (m_cScratchpad[addr + 1]         & 0xff) << 16 |
               (m_cScratchpad[addr + 2]         & 0xff) << 8 |
               (m_cScratchpad[addr + 3] & 0xff);
    }

    /**
     * Writes all 1024 bytes, so every set() made so far reaches the file, not only the latest.
     */
    private void save() {
        try {

            // MODE_PRIVATE replaces the file with the current 1024 bytes.
            FileOutputStream fos = getContext().openFileOutput("save_kurukuru.bin", Context.MODE_PRIVATE);

        	BufferedOutputStream bos=new BufferedOutputStream(fos);
        	
        	bos.write(m_cScratchpad);
        	bos.flush();
        	fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the raw text resource whole, decodes it as Shift_JIS and stores one line per slot,
     * dropping a CR before each LF. The count covers only lines that end in a newline: "a\r\nb"
     * fills tbl[0]="a" and tbl[1]="b" but returns 1. Any failure is swallowed, and the lines
     * stored so far stay.
     */
    int readText (String[] tbl, String filename) {
    	int num = 0;

    	// テキストファイルを読み込み
    	InputStream fis = getResources().openRawResource(R.raw.t);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf=new byte[320];
			int in;
			while((in = fis.read(buf)) > 0) {
				baos.write(buf,0,in);
			}
			baos.flush();
    		sjisbuf = baos.toByteArray();
			fis.close();
			System.gc();

			// バイト配列を文字列に
        	sjis = new String(sjisbuf,"SJIS");
        	int total = sjis.length();
        	
        	int last = 0;
        	int next = 0;
        	num = 0;
        	while ((next = sjis.indexOf('\n', last)) >= 0) {
        		if (sjis.charAt(next - 1) == '\r') {
        			tbl[num++] = sjis.substring(last, next - 1);
        		} else {
        			tbl[num++] = sjis.substring(last, next);
        		}
        		last = next + 1;
        		// 改行で終わっている場合は残りを格納しない
        		if (last >= total)
        			return num;
        	}
        	tbl[num] = sjis.substring(last, total);
		} catch (Exception e) {}
		
    	return num;
    }
    
	// キーを押す
	public void KeyDown(int keyCode,KeyEvent event) {
		if( iSys[_GAMEMODE]==TITLE ){
			((Activity) _app).finish();
		}else if(iSys[_GAMEMODE]==RANKING){
			KeyFlag[KEY_SOFT1] = 1; 
		}else if(iSys[_GAMEMODE]==GAMEPLAY ){
			iSys[_GAMEMODE]=MENU;
		}else if( iSys[_GAMEMODE]==HELP ){
			iSys[_SCENESTART] = 0;
			iSys[_GAMEMODE]=TITLE;
		}else if( iSys[_GAMEMODE]==GAMEOVER ){
			iSys[_SCENESTART] = 0;
			iSys[_GAMEMODE]=TITLE;
		}else if( iSys[_GAMEMODE]==CLEAR ){
			iSys[_SCENESTART] = 0;
			iSys[_GAMEMODE]=TITLE;
		}

	
	}
}
