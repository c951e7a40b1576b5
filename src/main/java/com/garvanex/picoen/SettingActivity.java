/*
 * Builds the settings screen: rows each sized to a thirteenth of the screen height with a fixed
 * text size, the app version, a local QR image, and a local privacy page in a WebView. A seek bar
 * shows the stored font-size preference at start and saves it when the user releases the thumb.
 * When Constant.QRCODE_DOWNLOAD_ENABLE is false the QR rows are removed, and Back simply finishes
 * the activity.
 */
package com.garvanex.picoen;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvanex.definition.Constant;
import com.garvanex.model.DeviceManager;
import com.garvanex.util.ActivityUtil;
import com.garvanex.util.FileUtil;

public class SettingActivity extends Activity {
    public ActionBar mActionBar;
    public SharedPreferences mFontSizePreferences;
    /**
     * Text size in sp applied to every label in onCreate; the saved seek-bar value does not change
     * it on this screen.
     */
    public int fontsize = 18;
    public DeviceManager mDeviceManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);						
        setContentView(R.layout.setting);    
        ActivityUtil.addActivity(this);
        int modelHeight;
        mDeviceManager = new DeviceManager(this);
        // Each row is 1/13 of the screen height with integer division; for example, 1920 px gives
        // 147 px.
        modelHeight=mDeviceManager.getScreenHeight()/13;
        
        TextView FontSize = (TextView)this.findViewById(R.id.fontsize_setting);
        FontSize.setHeight(modelHeight);
        
        TextView Version = (TextView)this.findViewById(R.id.version1);
        Version.setHeight(modelHeight);
        
        TextView Qr = (TextView)this.findViewById(R.id.qr);
        Qr.setHeight(modelHeight);
        
        TextView Term = (TextView)this.findViewById(R.id.term1);
        Term.setHeight(modelHeight);

        TextView versionNumber = (TextView)this.findViewById(R.id.versionnumber);
        versionNumber.setText(getLocalVersionName());
        Version.setTextSize(fontsize);
        Qr.setTextSize(fontsize);
        Term.setTextSize(fontsize);
        FontSize.setTextSize(fontsize);
        
        // font_size
        TextView fs = (TextView)findViewById(R.id.fontsize);
        fs.setTextSize(fontsize);
        TextView ver = (TextView)findViewById(R.id.version2);
        ver.setTextSize(fontsize);
        versionNumber.setTextSize(fontsize);
        
        
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.control01);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Changes the existing params object in place before the first layout pass, so the new
        // height takes effect when the view is first laid out.
        params.height = modelHeight;
        
        layout = (LinearLayout)this.findViewById(R.id.control02);
        params = layout.getLayoutParams();
        params.height =modelHeight;
        
        ImageView qrcode = (ImageView)this.findViewById(R.id.qrcode);
        qrcode.setImageURI(Uri.parse("file:" + FileUtil.getRootPath() + Constant.APP_NAME + "/client/other/QR.png"));
        
        ViewGroup.LayoutParams paramsimg = qrcode.getLayoutParams();
        // The QR image is a square whose side is a quarter of the screen height, 480 px on a 1920
        // px screen.
        paramsimg.width= mDeviceManager.getScreenHeight()/4;
        paramsimg.height= mDeviceManager.getScreenHeight()/4;
        
        if(!Constant.QRCODE_DOWNLOAD_ENABLE){
            LinearLayout controlview=(LinearLayout)this.findViewById(R.id.control);
            LinearLayout control=(LinearLayout)this.findViewById(R.id.control03);
            // Removes the QR label and its control03 row from the control container.
            // removeViewInLayout does not request a layout, so the pending first layout picks up
            // the change.
            controlview.removeView(Qr);
            controlview.removeViewInLayout(control);
        }        
        
        WebView mTermWebView = (WebView)this.findViewById(R.id.termtext);
        mTermWebView.setVerticalScrollBarEnabled(false);
        mTermWebView.loadUrl("file:" + FileUtil.getRootPath() + Constant.APP_NAME + "/client/other/Privacy.html");

        final SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
        seekbar.setOnSeekBarChangeListener(seekBarListener);

        mFontSizePreferences = getSharedPreferences("font_size", Context.MODE_PRIVATE);
        // Progress defaults to 50 when nothing has been saved; the same "font_size" name serves as
        // both the file and the key.
        int progress = mFontSizePreferences.getInt("font_size", 50);
        seekbar.setProgress(progress);

        setupActionBar();
    }

    @SuppressLint("InflateParams")
    public void setupActionBar() {
        // Sets up the same custom action bar as the main screen, but with the settings layout and
        // no category title or logo. Without an action bar it does nothing.
        mActionBar = getActionBar();
        if(mActionBar == null){return;}
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#"+Constant.ACTIONBAR_COLOR)));
        View view = getLayoutInflater().inflate(R.layout.setting_activity_actionbar, null);
        TextView mActionbarTitle = (TextView) view.findViewById(R.id.actionbar_setting_title);
        mActionbarTitle.setTextColor(Color.parseColor("#" + Constant.ACTIONBAR_TEXT_COLOR));
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(view, layout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled;
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            handled = true;
        } else
        {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser){}
        @Override
        public void onStartTrackingTouch(SeekBar sb){}
        @Override
        public void onStopTrackingTouch(SeekBar sb){
            // Only the final position is saved, when the thumb is released; commit writes
            // synchronously on the UI thread.
            mFontSizePreferences.edit().putInt("font_size", sb.getProgress()).commit();
        }
    };

    @Override
    protected void onDestroy(){
        super.onDestroy();
        mActionBar = null;
        mFontSizePreferences = null;
        
        System.gc();
    }
    
    /**
     * Returns null when the package lookup fails, and the version label then shows empty.
     */
    private String getLocalVersionName(){
        String version = null;
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(this.getPackageName(),PackageManager.GET_CONFIGURATIONS);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return version;
    }
}
