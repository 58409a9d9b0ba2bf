/*
 * Banner ad view base class built on WebView that shows pages with no scroll bars, no focus, no
 * cache and a transparent background. It applies these settings each time it is attached to a
 * window, except in the layout editor. Page start and finish events are passed on to
 * bannerView_listener. Every touch is swallowed, and setAdListener stores its listener on the
 * Landalor singleton rather than on the view. Most other overrides only add an Assert-level log
 * call around the superclass behavior.
 */
package ir.landalor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ir.landalor.Logger.LogLevel;

public abstract class AdView extends WebView implements noProguard{

    /**
     * Receives the page start and finish events from the client installed in init, which calls it
     * directly, so it has to be assigned before a page starts loading.
     */
    public BannerView_Listener bannerView_listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs from onAttachedToWindow, so it runs again on each attach and installs a fresh
     * WebViewClient every time.
     */
    private void init() {
        // Scroll bars overlay the content; both are disabled below
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // Disable focus
        setFocusable(false);

        // We don't need caching
        WebSettings webSettings = getSettings();
        // Every load goes to the network instead of reusing stored responses.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Set padding to zero
        setPadding(0, 0, 0, 0);

        // Set element's background transparent
        setBackgroundColor(Color.TRANSPARENT);

        // Set WebChrome
        setWebChromeClient(new WebChromeClient());

        // The superclass callback runs first, then the event goes to the listener.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                bannerView_listener.onPageStarted();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                bannerView_listener.onPageFinished();
            }
        });

    }

    public void setAdListener(BannerListener listener) {
        // The listener is kept on the Landalor singleton, not on this view, so the last view to call
        // this replaces any earlier listener.
        Landalor.getInstance().bannerListener = listener;
    }



    // consume all touch events
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because super is never called, taps never scroll the page, follow links or trigger
        // performClick, so the page only displays content.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //skip setup in the layout editor
        if (!this.isInEditMode()){
            init();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Logging only; the detach itself is left to the superclass.
        Logger.write(LogLevel.Assert, "onDetachedFromWindow");
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);

        Logger.write(LogLevel.Assert, "onScreenStateChanged");
    }

    /**
     * A click listener set here is not triggered by taps, because clicks are raised from
     * View.onTouchEvent and the override above never calls it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);

        Logger.write(LogLevel.Assert, "setOnClickListener");
    }

    /**
     * Final, so subclasses cannot replace it. A touch listener is still called from
     * dispatchTouchEvent before onTouchEvent, so it sees events the view otherwise swallows.
     */
    @Override
    public final void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);

        Logger.write(LogLevel.Assert, "setOnTouchListener");
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        super.setOnLongClickListener(l);

        Logger.write(LogLevel.Assert, "setOnLongClickListener");
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        Logger.write(LogLevel.Assert, "onSizeChanged");
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        Logger.write(LogLevel.Assert, "onHoverEvent");
        return super.onHoverEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Logger.write(LogLevel.Assert, "onGenericMotionEvent");
        return super.onGenericMotionEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
