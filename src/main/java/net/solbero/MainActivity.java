/*
 * Shows the app's asset files as the pages of a book in a WebView, paged with Previous and Next
 * buttons. onCreate gathers every asset name that contains a dot into files, starts a 100 ms timer
 * and loads the first page. Each page load hides the WebView and records changePageTime. The timer
 * task uses that time to scroll the page and then show it again. Pressing Next on the last page
 * opens a dialog that can start a market search for nextWord.
 */
package net.solbero;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements View.OnClickListener{
	private WebView webView;
	private Button btnNext;
	private Button btnPrev;
	/**
	 * Position in files of the page on screen; onClick keeps it between 0 and files.length-1.
	 */
	private int index=0;
	/**
	 * Set on each page load and read by DrawNotifier to time the scroll and the reveal.
	 */
	public long changePageTime=0;
	private String[] files;
	private String[] assetNames;
	private Timer timer;
	/**
	 * Market search term; endPage only shows its dialog when this is longer than two characters.
	 */
	String nextWord="androbook";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //--btnPrev
		btnPrev = this.findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(this);

        //--btnNext
		btnNext = this.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);

        //--webView
		webView = this.findViewById(R.id.webView);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
		changePageTime=System.currentTimeMillis();
		webView.setBackgroundColor(Color.TRANSPARENT);
		
		//--get assets element
		AssetManager as = this.getAssets();
        int fileCount=0;
        try {
            assetNames = as.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This first pass counts the dotted names so the array can be sized exactly; the second
        // pass fills it in the same order, skipping names without a dot.
        for(int i=0;i < assetNames.length;i++)
    	{
        	if(-1!=assetNames[i].indexOf(".")){
        		fileCount=fileCount+1;
        	}
    	}
        files=new String[fileCount];
        int cnt=0;
        for(int i=0;i < assetNames.length;i++)
    	{
        	if(-1!=assetNames[i].indexOf(".")){
        		files[cnt++]=assetNames[i];
        	}
    	}        
        timer = new Timer();
        // Runs at once and then every 100 ms until onDestroy cancels it.
        timer.schedule(new DrawNotifier(), 0, 100);
		loadPage(index);

    }

    @Override
    protected void onDestroy() {
        // Stops the task from posting WebView work after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    // Scrolls the freshly loaded page, then shows it again after a short delay
    class DrawNotifier extends TimerTask{
		/**
		 * Built when onCreate creates the task, so posted runnables run on the UI thread, which
		 * owns the WebView.
		 */
		Handler handler = new Handler();
		long elapsed;
    	@Override
    	public void run(){
    		handler.post(new Runnable(){
    			@Override
    			public void run(){
    	    		elapsed=System.currentTimeMillis()-changePageTime;
    	    		// With 100 ms ticks, setRight runs at about elapsed 100, 200 … 700, roughly
    	    		// seven times per page, and the reveal runs at about 900 through 1400.
    	    		if(50<elapsed&elapsed<800) setRight();
    	    		if(800<elapsed&elapsed<1500) webView.setVisibility(View.VISIBLE);
    			}
    		});
    	}
    }
    
    public void endPage(){
		// With "androbook", the length 9 is greater than 2, so the dialog appears.
		if(2<nextWord.length()){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("最終ページです。");
			alertDialog.setMessage("続きや他の作品を読みますか？");
			alertDialog.setPositiveButton("はい",new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) { 
					nextMarket();
				} 
			}); 
			alertDialog.setNegativeButton("いいえ",new DialogInterface.OnClickListener(){ 
				public void onClick(DialogInterface dialog, int which) { // NGなら
				}
				});
			alertDialog.create();
			alertDialog.show();
		}
	}
    public void nextMarket(){
    	try{
    		Intent intent = new Intent(Intent.ACTION_VIEW
    				,Uri.parse("market://search?q="+ URLEncoder.encode(nextWord,  "UTF-8")));
    		startActivity(intent); 
    		}catch(Exception e){
    			Toast.makeText(this, "マーケットを開けませんでした。", Toast.LENGTH_SHORT).show();
    	}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btnNext){
			// On the last index, Next opens the end dialog instead of loading a page; Previous
			// does nothing at index 0.
			if(index>=files.length-1){
				endPage();
				}else{
					index++;
					loadPage(index);
				}
			}else if(id == R.id.btnPrev){
				if(index>0){
					index--;
					loadPage(index);
				}
			}
	}

	void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect){
	}
	
	public void setRight(){
		try{
			// Any exception from the scroll calls is ignored, so a failed scroll never stops the
			// timer.
			webView.flingScroll(3200, -3200);
			webView.scrollBy(320,  0);
	        }catch(Exception e){}
	}
    
    private void loadPage(int index){
    	// Kept hidden until DrawNotifier shows it after 800 ms, so the scrolling happens off
    	// screen.
    	webView.setVisibility(View.INVISIBLE);
		changePageTime=System.currentTimeMillis();
		// Images are wrapped in an img tag; the asset base URL lets the bare file name in src
		// resolve to the asset.
		if(-1!=files[index].indexOf(".jpg")||-1!=files[index].indexOf(".gif")||-1!=files[index].indexOf(".png")){
			String html = String.format(
					"<html><head></head><body bgcolor=black><img src=\"%s\"><p></p><body></html>", files[index]);
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
		}	
		if(-1!=files[index].indexOf(".html")){
            webView.loadUrl("file:///android_asset/"+files[index]);
		}
    }
    
}
