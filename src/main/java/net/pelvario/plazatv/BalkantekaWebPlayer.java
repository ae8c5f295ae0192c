/*
 * Embeds a web page holding an HTML video element in a WebView inside the given frame and drives
 * that video from native code. Once the expected page commits or finishes, a poll runs about every
 * 1.25 s. Each poll evaluates a script reading position, duration, buffered end, play state,
 * readyState and error. readState turns that into listener updates, a buffering status and at most
 * one automatic start. pause, resume and close tie the WebView and polling to the host lifecycle;
 * after a failure, polling stops and an error message stays shown.
 */
package net.pelvario.plazatv;

import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

final class BalkantekaWebPlayer {
    interface Listener { void update(long position, long duration, long buffered, boolean playing); }
    /**
     * MIN_BUFFER_MS is the buffer ahead of the position that triggers the automatic start.
     * BUFFER_WAIT_MS caps that wait, and also how long a page without a video element is
     * tolerated.
     */
    private static final long MIN_BUFFER_MS=8000, BUFFER_WAIT_MS=12000;
    private static final String VIDEO="document.querySelector('video')";
    /**
     * readySince is the elapsed-realtime ms when the allowed page first showed, with 0 meaning
     * polling never started. It is never reset, so every wait is measured from the first load.
     * startPending stays true until playback is seen or a start has been attempted.
     */
    private final FrameLayout frame; private final TextView status; private final Listener listener; private final Runnable tick=this::poll; private WebView browser; private View fullScreen; private WebChromeClient.CustomViewCallback fullScreenCallback; private long readySince; private boolean active=true,failed,startPending=true;
    /**
     * A second fullscreen request is refused at once through its callback, so only one custom view
     * is held. Main-frame navigations to a URL that is not https on the starting host and path are
     * cancelled. Both page callbacks call startPolling; its readySince guard turns the later call
     * into a no-op.
     */
    BalkantekaWebPlayer(FrameLayout frame,TextView status,String url,Listener listener){this.frame=frame;this.status=status;this.listener=listener;var expected=Uri.parse(url);browser=new WebView(frame.getContext());browser.setBackgroundColor(Color.TRANSPARENT);browser.setFocusable(false);browser.setFocusableInTouchMode(false);browser.getSettings().setJavaScriptEnabled(true);browser.getSettings().setDomStorageEnabled(true);browser.getSettings().setMediaPlaybackRequiresUserGesture(false);browser.getSettings().setSupportMultipleWindows(true);browser.getSettings().setAllowFileAccess(false);browser.getSettings().setAllowContentAccess(false);CookieManager.getInstance().setAcceptThirdPartyCookies(browser,false);browser.setWebChromeClient(new WebChromeClient(){@Override public void onShowCustomView(View view,CustomViewCallback callback){if(fullScreen!=null){callback.onCustomViewHidden();return;}fullScreen=view;fullScreenCallback=callback;frame.addView(view,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));}@Override public void onHideCustomView(){leaveFullScreen();}});browser.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return request.isForMainFrame()&&!allowed(request.getUrl());}@Override public boolean shouldOverrideUrlLoading(WebView view,String url){return!allowed(Uri.parse(url));}private boolean allowed(Uri uri){return"https".equals(uri.getScheme())&&expected.getHost().equalsIgnoreCase(uri.getHost())&&expected.getPath().equals(uri.getPath());}@Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError error){if(request.isForMainFrame())unavailable();}@Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){if(request.isForMainFrame())unavailable();}@Override public void onPageCommitVisible(WebView view,String url){if(allowed(Uri.parse(url)))startPolling();}@Override public void onPageFinished(WebView view,String url){if(allowed(Uri.parse(url)))startPolling();}});frame.addView(browser,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));browser.loadUrl(url);}
    /**
     * When inactive, only the timestamp is recorded; resume posts the first tick later.
     */
    private void startPolling(){if(readySince==0&&!failed){readySince=SystemClock.elapsedRealtime();if(active)frame.post(tick);}}
    /**
     * The WebView is captured so a result arriving after close is dropped. The buffered end is
     * that of the range containing the position, else the position itself: position 10 s in range
     * 5–30 s gives 30 s. An unparseable result fails the player. removeCallbacks before
     * postDelayed keeps a single pending tick even if resume also posted one.
     */
    private void poll(){if(browser==null||!active||failed)return;var current=browser;current.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v)return null;if(v.preload!=='auto')v.preload='auto';var p=v.currentTime,b=p;for(var i=0;i<v.buffered.length;i++)if(v.buffered.start(i)<=p&&v.buffered.end(i)>p)b=v.buffered.end(i);return [p,isFinite(v.duration)?v.duration:0,b,!v.paused&&!v.ended,v.readyState,!!v.error];})()",result->{if(browser!=current||!active||failed)return;var wait=SystemClock.elapsedRealtime()-readySince;if("null".equals(result)){if(wait>=BUFFER_WAIT_MS)unavailable();}else try{readState(new JSONArray(result),wait);}catch(JSONException ignored){unavailable();}if(!failed){frame.removeCallbacks(tick);frame.postDelayed(tick,1250);}});}
    /**
     * Seconds become milliseconds, e.g. 12.3456 s gives 12346. Playback auto-starts once 8 s are
     * buffered ahead of the position, the whole clip is buffered, or 12 s have passed. A media
     * error, or readyState 0 after 45 s, is fatal.
     */
    private void readState(JSONArray state,long wait)throws JSONException{long position=Math.round(state.getDouble(0)*1000),duration=Math.round(state.getDouble(1)*1000),buffer=Math.round(state.getDouble(2)*1000);boolean playing=state.getBoolean(3);int ready=state.getInt(4);if(state.getBoolean(5)||(ready==0&&wait>=45000)){unavailable();return;}listener.update(position,duration,buffer,playing);if(startPending&&playing)startPending=false;if(startPending&&(buffer-position>=MIN_BUFFER_MS||(duration>0&&buffer>=duration)||wait>=BUFFER_WAIT_MS)){startPending=false;play();}boolean show=startPending||(ready<3&&(playing||duration==0));if(show&&!status.getText().equals(status.getResources().getText(R.string.balkanteka_buffering)))status.setText(R.string.balkanteka_buffering);if(status.getVisibility()!=(show?View.VISIBLE:View.GONE))status.setVisibility(show?View.VISIBLE:View.GONE);}
    /**
     * Does nothing if the video is already playing. A visible big play button (nonzero width) is
     * clicked in preference to calling play() directly. A rejected play promise is swallowed.
     */
    private void play(){if(browser==null)return;browser.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v||!v.paused)return;var b=document.querySelector('.vjs-big-play-button');if(b&&b.offsetWidth){b.click();return;}var p=v.play();if(p&&p.catch)p.catch(function(){});})()",null);}
    /**
     * Clearing startPending keeps the automatic start from overriding the user's choice.
     */
    void togglePlayback(boolean shouldPause){startPending=false;if(shouldPause)run("v.pause()");else play();}
    /**
     * Milliseconds are clamped at 0, turned into seconds in the page and capped at the duration,
     * so 90000 gives 90 s. Nothing happens while the duration is not finite.
     */
    void seek(long position){run("if(isFinite(v.duration)) v.currentTime=Math.min(v.duration,"+Math.max(0,position)+"/1000)");}
    /**
     * The script runs only when a video element exists, and no result is read.
     */
    private void run(String script){if(browser!=null)browser.evaluateJavascript("(function(){var v=document.querySelector('video');if(v){"+script+";}})()",null);}
    /**
     * With active false, poll results still in flight are ignored.
     */
    void pause(){if(browser==null)return;active=false;frame.removeCallbacks(tick);run("v.pause()");browser.onPause();}
    /**
     * Polling restarts only if the page was ready and the player has not failed.
     */
    void resume(){if(browser==null||active)return;active=true;browser.onResume();if(readySince>0&&!failed)frame.post(tick);}
    /**
     * Returns true only when a fullscreen view was removed. The callback field is cleared before
     * the callback is invoked.
     */
    boolean leaveFullScreen(){if(fullScreen==null)return false;frame.removeView(fullScreen);fullScreen=null;var callback=fullScreenCallback;fullScreenCallback=null;callback.onCustomViewHidden();return true;}
    /**
     * browser is nulled first, so in-flight poll results and later calls do nothing.
     */
    void close(){leaveFullScreen();frame.removeCallbacks(tick);var current=browser;browser=null;if(current==null)return;current.stopLoading();frame.removeView(current);current.destroy();}
    /**
     * failed is never cleared, so polling and the automatic start end for good. The listener gets
     * zeros.
     */
    private void unavailable(){failed=true;frame.removeCallbacks(tick);listener.update(0,0,0,false);status.setText(R.string.balkanteka_embed_error);status.setVisibility(View.VISIBLE);}
}
