/*
 * A shared helper with a single lazily created instance that connects the page activities to the
 * native Dispatcher. Activities register themselves as the UI callback while visible, and forward
 * touches and page requests tagged with their page id. Incoming dispatcher messages are filtered
 * by page id and replayed on the handler's thread. There, set-data payloads are split into control
 * id and text, and display-page requests either start the mapped activity or finish the current
 * one.
 */
package com.cylalix.liverty.activity;

import android.os.Handler;
import android.view.View;

import com.cylalix.liverty.core.Dispatcher;

import java.util.Arrays;
import java.util.List;

class BaseActivity {

    static BaseActivity instance() {
        return SingletonHolder.instance;
    }

    // variables
    private Handler handler = new Handler();
    protected static boolean isBarcodeViewDisplaying = false;

    // interface for activities.
    interface BaseActivityInterface extends Dispatcher.Callback {
        Dispatcher.EPageId getPageId();
        void onWillAppear();
        void onWillDisappear();
        void present(Class<? extends BaseActivityInterface> cls);
        void dismiss();
        void inputControlTouch(View view, String data);
        void displayPage(Dispatcher.EPageId pageId);
        void setData(int controlId, String data);
    }

    // singleton holder
    private static class SingletonHolder {
        /**
         * The holder class loads on the first instance() call, so the JVM builds the instance
         * lazily and only once.
         */
        static final BaseActivity instance = new BaseActivity();
    }
    private BaseActivity() {}

    void onWillAppear(BaseActivityInterface activityInterface) {
        Dispatcher.SetUICallback(activityInterface, activityInterface.getPageId());
    }

    void onWillDisappear() {
        // Only one page is registered at a time, so clearing here drops whatever page registered
        // last.
        Dispatcher.SetUICallback(null, Dispatcher.EPageId.PAGE_ID_NONE);
    }

    void inputControlTouch(BaseActivityInterface activityInterface, View view, String data) {
        // The view's tag must hold an Integer control id, as the scanner view's tag 1 does; any
        // other type makes the cast throw.
        Dispatcher.InputControlTouchWithPage(activityInterface.getPageId(), Integer.class.cast(view.getTag()), data);
    }

    void displayPage(BaseActivityInterface activityInterface, Dispatcher.EPageId displayPageId) {
        Dispatcher.OutputDisplayWithPage(activityInterface.getPageId(), displayPageId);
    }

    void dispatchProcess(final BaseActivityInterface activityInterface, final Dispatcher.EPageId pageId, final Dispatcher.EMessageType messageType, final String data) {
        // Messages aimed at another page are dropped here rather than queued.
        if(activityInterface.getPageId() != pageId) return;

        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Dispatcher.EPageId displayPageId;
                Class<? extends BaseActivityInterface> cls;
                switch(messageType) {
                    case MESSAGE_TYPE_SET_DATA_PAGE:
                        // payload format: "<controlId>__<text>"
                        List<String> tokens = Arrays.asList(data.split("[_]{2}"));
                        int controlId = Integer.parseInt(tokens.get(0));
                        String textData = "";
                        if (tokens.size() > 1) textData = tokens.get(1);
                        activityInterface.setData(controlId, textData);
                        break;
                    case MESSAGE_TYPE_DISPLAY_PAGE:
                        // The data here must be a decimal page id.
                        displayPageId = Dispatcher.EPageId.fromInt(Integer.parseInt(data));
                        if (displayPageId != Dispatcher.EPageId.PAGE_ID_DISMISS_CURRENT_VIEW) {
                            cls = activityClassOf(displayPageId);
                            // Page ids with no mapped activity are ignored.
                            if(cls != null) activityInterface.present(cls);
                        } else {
                            activityInterface.dismiss();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Maps only the game and scanner pages; any other id returns null.
     */
    private Class<? extends BaseActivityInterface> activityClassOf(Dispatcher.EPageId pageId) {
        Class<? extends BaseActivityInterface> cls = null;

        switch(pageId) {
            case PAGE_ID_COCOS2D: cls = Cocos2dViewActivity.class; break;
            case PAGE_ID_BARCODE: cls = BarcodeViewActivity.class; break;
        }

        return cls;
    }
}
