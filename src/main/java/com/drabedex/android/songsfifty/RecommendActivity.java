/*
 * Shows a full-screen, title-less screen that stays awake and holds a single image background.
 * onCreate sets up the window, installs a black root RelativeLayout, initialises Tools with this
 * activity and then calls findviews. findviews loads the background image from assets through
 * Tools and stretches it over the root.
 */
package com.drabedex.android.songsfifty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.drabedex.android.songsfifty.util.Tools;

public class RecommendActivity extends Activity {

    Context mcontext;
    private RelativeLayout layout,recommed_bg;
    private RelativeLayout.LayoutParams params;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView below, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        setContentView(layout);
        
        mcontext = this;
        // Tools is initialised here, before findviews loads the background image through it.
        Tools.init(this);
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        wl.alpha = 1.0f;
        window.setAttributes(wl);
        findviews();
        
    }

    public void findviews(){
    	recommed_bg = new RelativeLayout(mcontext);
    	recommed_bg.setBackgroundDrawable(Tools.getDrawableFromAssets("SubCatePage/RecommedBg.png", true));
        // The params field gets a fresh object here, so the root layout keeps the WRAP_CONTENT
        // params it was already given.
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    	recommed_bg.setLayoutParams(params);
    	layout.addView(recommed_bg);
    }
    

}
