/*
 * Slide-down information bar that lists which kinds of notice are pending and lets the user open
 * the matching message screen in the hosting activity. Callers record notices with addInfo or
 * removeInfo, then call renewalInfoView to show the matching rows and size the bar, so the bar has
 * a height before it is opened. Opening through toggle() or toggle(false) arms a five-second timer
 * that closes the bar again. A tap on any of its views cancels the timer, closes the bar and
 * forwards to the activity. The sliding and the open state come from SlideView.
 */
package net.pridanex.dartslive_theme_changer.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import java.util.EnumSet;

import net.pridanex.dartslive_theme_changer.Dartslive_theme_changerActivity;
import net.pridanex.dartslive_theme_changer.R;

/**
 * 情報バー 表示・非表示を制御する
 */
public class InfoBar extends SlideView implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Delay in milliseconds before an automatically opened bar closes itself; 5000 is five
	 * seconds.
	 */
	private static final int INFO_VIEW_TIME = 5000;
	
	private Dartslive_theme_changerActivity _activity;
	/**
	 * Screen density factor used in renewalInfoView to turn the dp heights from calcInfoBarHeight
	 * into pixels.
	 */
	private float _density;
	private AutoCloseRunnable _autoCloseRunnable;
	private Handler _handler;
	
	/***
	 * 表示情報種別
	 */
	public enum InformationType{
		Info_Message,
		Info_VersionUp,
	}
	
	/**
	 * Notice kinds currently recorded; only renewalInfoView turns this set into visible rows and a
	 * bar height.
	 */
	EnumSet<InformationType> _visibleInfoType;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public InfoBar(Context context, AttributeSet attrs) {
		super(context, attrs);

        inflate(context, R.layout.info_bar, this);
        // The context must be the app's main activity, or this cast throws; it is kept so taps can
        // call back into it.
        _activity = (Dartslive_theme_changerActivity)context;
        _handler = new Handler();
        _autoCloseRunnable = new AutoCloseRunnable();
        
        // 重要：解像度に応じた高さを補正する。
        _density = this.getResources().getDisplayMetrics().density;
        
        //ボタン取得
		Button button_close_up = (Button) findViewById(R.id.Button_close_up);
		button_close_up.setOnClickListener(this);

		//情報表示bar
		findViewById(R.id.textView_info_bar_message).setOnClickListener(this);
		findViewById(R.id.textView_info_bar_version_up).setOnClickListener(this);
		
		_visibleInfoType = EnumSet.noneOf(InformationType.class);
	}	

	/**
	 * inofBarに情報を追加する。
	 * 新規追加ならtrue 既存なら何もしないのでfalse
	 * @param infoType
	 * @return 新規追加したか
	 */
	public boolean addInfo(InformationType infoType){
		// Returns true only when the kind was absent; no view is touched, so renewalInfoView must
		// follow.
		boolean ret= false;
		
		/* 既に表示済みなら何もしない */
		if(!_visibleInfoType.contains(infoType)){
			_visibleInfoType.add(infoType);
			ret= true;
		}
		
		return ret;
	}
	
	/**
	 * inofBarに情報を削除する。
	 * 存在してなかったらfalse
	 * @param infoType
	 * @return 削除したか
	 */
	public boolean removeInfo(InformationType infoType){
		// Returns true only when the kind was present; like addInfo, the view changes only on
		// renewalInfoView.
		boolean ret= false;
		
		/* 表示されていなければ何もしない */
		if(_visibleInfoType.contains(infoType)){
			_visibleInfoType.remove(infoType);
			ret= true;
		}
		
		return ret;
	}

	/**
	 * _visibleInfoTypeに保持している内容に応じてinfobarの高さを計算する。
	 * 解像度は考慮しない。
	 * @return 現在の各type毎に設定された高さの合計(dp)
	 */
	private int calcInfoBarHeight(){
		// Each kind adds 24 dp and any content adds 25 dp for the bottom layout, e.g. both kinds
		// give 24 + 24 + 25 = 73 dp, one gives 49 and none gives 0; the sum is clamped to 150.
		int ret =0;
		if(_visibleInfoType.contains(InformationType.Info_Message)){
			ret += 24;
		}
		if(_visibleInfoType.contains(InformationType.Info_VersionUp)){
			ret += 24;
		}
		//情報が1件以上あれば底辺用のlayout分を加算
		if(ret>0){
			ret += 25;
		}	
		if(ret>150){
			ret=150;
		}
		
		return ret;
	}
	
	/**
	 * 表示領域から全情報を削除する。
	 */
	public void removeAllView(){
		findViewById(R.id.textView_info_bar_message).setVisibility(GONE);
		findViewById(R.id.textView_info_bar_version_up).setVisibility(GONE);
		// The recorded kinds are kept, so a later renewalInfoView brings the rows back.
		setDistance(0);
	}
	
	/**
	 * _visibleInfoTypeに保持している内容に応じて表示項目を変更する。
	 * @return trueのときに情報が1件以上あるので開いても良い。逆に0件のときには表示すると空白になるので閉じるべきである
	 */
	public boolean renewalInfoView(){
		boolean ret =false;

		//表示項目の表示出来るように
		if(_visibleInfoType.contains(InformationType.Info_Message)){
			findViewById(R.id.textView_info_bar_message).setVisibility(VISIBLE);
		}else{
			findViewById(R.id.textView_info_bar_message).setVisibility(GONE);
		}
		if(_visibleInfoType.contains(InformationType.Info_VersionUp)){
			findViewById(R.id.textView_info_bar_version_up).setVisibility(VISIBLE);
		}else{
			findViewById(R.id.textView_info_bar_version_up).setVisibility(GONE);
		}
		
		int height = calcInfoBarHeight();
		// Example: both kinds at density 2.0 give 73 * 2.0 = 146 px, truncated toward zero; with
		// no kinds the bar gets height 0 and false is returned.
		setDistance((int)(height * _density));
		if(height>0){
			ret = true;
		}
		
		return ret;
	}
	
	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// 自動クローズは即削除、ユーザ都合で閉じるのもタイマ駆動させない
		_handler.removeCallbacks(_autoCloseRunnable);
		// Every tap closes the bar first, and only then does the view id decide whether a message
		// screen is opened.
		close(true);

		switch( v.getId() ){
		case R.id.textView_info_bar_message:
			_activity.showInfoMessage();
			break;
		case R.id.textView_info_bar_version_up:
			_activity.showVersionUpMessage();
			break;
		// The close button lands here, so tapping it only cancels the timer and closes the bar.
		default:
			break;
		}
	}	

	/**
	 * The no-argument form, which SlideView callers and the auto-close runnable reach, counts as
	 * not a user action and so arms the timer when it opens the bar.
	 */
	@Override
	synchronized public void toggle(){
		this.toggle(false);
	}
	
	synchronized public void toggle(boolean user_action){
		super.toggle();
		// Any pending close is dropped first so at most one timer is queued; it is re-armed only
		// when the bar ended up open.
		_handler.removeCallbacks(_autoCloseRunnable);
		if(!user_action && isOpened()){
			_handler.postDelayed(_autoCloseRunnable, INFO_VIEW_TIME);
		}
	}

	/*
	 * 上に追加されたメッセージが見えるようにスクロールする。
	 */
	@Override
	public void open(boolean anim) {
		//スクロールの最上位に移動する
		ScrollView sv = (ScrollView)findViewById(R.id.scrollView_infobar);
		sv.fullScroll(View.FOCUS_UP);
		
		super.open(anim);
	}

	@Override
	public void close(boolean anim) {
		super.close(anim);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so touches are never consumed here and go on to normal click handling.
		boolean ret =false;
		switch( v.getId() ){
		case R.id.Button_close_up:
			break;
		default:
			break;
		}
		return ret;
	}
	
	/*
	 * 自動クローズ
	 */
	private class AutoCloseRunnable implements Runnable{
		@Override
		public void run() {
			// When the bar is still open this toggle closes it, and since it is then closed no new
			// timer is posted.
			toggle(false);
		}
	}

}
