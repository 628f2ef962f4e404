/*
 * A full-screen scanner page that reads QR and EAN-13 codes and passes each decoded text to the
 * dispatcher as a touch on the scanner view, whose tag is the control id. The camera runs only
 * between onResume and onPause. The same pair of calls registers and clears this page as the
 * dispatcher's UI callback through BaseActivity. Any set-data message that reaches this page asks
 * for its own dismissal and ignores the data.
 */
package com.cylalix.liverty.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cylalix.liverty.core.Dispatcher;
import com.cylalix.liverty.ghostbreath.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import org.cocos2dx.lib.Cocos2dxReflectionHelper;

public class BarcodeViewActivity extends Activity implements BaseActivity.BaseActivityInterface, ZBarScannerView.ResultHandler {

    private ZBarScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideVirtualButton();
        setContentView(R.layout.activity_barcode);

        mScannerView = findViewById(R.id.zBarView);
        // control id reported with the scan result
        mScannerView.setTag(1);

        try {
            ImageView imageView = findViewById(R.id.cameraCover);

            // The cover image is optional: if the asset cannot be read, the error is logged and
            // the overlay stays empty.
            InputStream is = getAssets().open("scanner_cover_img.png");
            Drawable d = Drawable.createFromStream(is, null);
            is.close();
            imageView.setImageDrawable(d);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideVirtualButton();
        // Set again on each resume because onPause stopped the camera; decoded results arrive
        // through handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
        mScannerView.setAutoFocus(true);

        // Only these two symbologies are decoded; other codes in view are ignored.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QRCODE, BarcodeFormat.EAN13);
        mScannerView.setFormats(formats);

        // Registering after the camera starts lets replies from the dispatcher reach this page
        // while it scans.
        onWillAppear();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
        // Clears the dispatcher callback so messages stop coming to a page that is not visible.
        onWillDisappear();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // The system can bring the bars back when focus returns, for example after a dialog, so
        // the flags are applied again.
        hideVirtualButton();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The view's tag (1, set in onCreate) is sent as the control id and the decoded text as
        // the data.
        inputControlTouch(this.mScannerView, rawResult.getContents());
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode. The flags are read by name
     * through reflection and ORed into one value. Below KitKat nothing changes.
     */
    protected void hideVirtualButton(){
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // for new api versions.
            int SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
            int SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
            int SYSTEM_UI_FLAG_HIDE_NAVIGATION = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_HIDE_NAVIGATION");
            int SYSTEM_UI_FLAG_FULLSCREEN = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_FULLSCREEN");
            int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
            int SYSTEM_UI_FLAG_LAYOUT_STABLE = (Integer)Cocos2dxReflectionHelper.getConstantValue(View.class, "SYSTEM_UI_FLAG_LAYOUT_STABLE");

            Cocos2dxReflectionHelper.invokeInstanceMethod(this.getWindow().getDecorView(),
                    "setSystemUiVisibility",
                    new Class[]{Integer.TYPE},
                    new Object[]{SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | SYSTEM_UI_FLAG_FULLSCREEN
                            | SYSTEM_UI_FLAG_IMMERSIVE_STICKY});
        }
    }

    @Override
    public Dispatcher.EPageId getPageId() {
        return Dispatcher.EPageId.PAGE_ID_BARCODE;
    }

    @Override
    public void onWillAppear() {
        BaseActivity.instance().onWillAppear(this);
    }

    @Override
    public void onWillDisappear() {
        BaseActivity.instance().onWillDisappear();
    }

    @Override
    public void present(Class<? extends BaseActivity.BaseActivityInterface> displayClass) {
        Intent intent = new Intent(this, displayClass);
        startActivity(intent);
    }

    @Override
    public void dismiss() {
        this.finish();
    }

    @Override
    public void inputControlTouch(View sender, String stringData) {
        BaseActivity.instance().inputControlTouch(this, sender, stringData);
    }

    @Override
    public void displayPage(Dispatcher.EPageId displayPageId) {
        BaseActivity.instance().displayPage(this, displayPageId);
    }

    @Override
    public void DispatchProcess(int pageId, int messageType, String stringData) {
        // Converts the raw ints from the dispatcher to enums before BaseActivity filters the
        // message by page.
        BaseActivity.instance().dispatchProcess(this, Dispatcher.EPageId.fromInt(pageId), Dispatcher.EMessageType.fromInt(messageType), stringData);
    }

    @Override
    public void setData(int controlId, String stringData) {
        // Both arguments are ignored: any set-data message sends the dismiss page id to the
        // dispatcher for this page.
        this.displayPage(Dispatcher.EPageId.PAGE_ID_DISMISS_CURRENT_VIEW);
    }
}
