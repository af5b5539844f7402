/*
 * Full-screen activity that shows a more-games web page next to a close button. onCreate reads the
 * url and loadWithUrl extras through readIntentExtras, sizes the button from its drawable's aspect
 * ratio and the requested view size, then either loads the url directly or loads a stub page that
 * redirects to index.html in a local folder exposed through a FileProvider content URI. Links
 * other than file and content URIs are handed to other apps. The button, the back key and gamepad
 * buttons call close, which subclasses may override. System bars are hidden again whenever they
 * reappear or the window regains focus.
 */
package com.hg.framework.moregames;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.hg.framework.core.R;

import java.io.File;

/**
 * The main activity for more games screen.
 */
public class MoreGamesActivity extends Activity {

    /**
     * Defaults to false when the extra is absent, which selects the local-folder path in onCreate.
     */
    private boolean loadWithUrl = false;
    /**
     * Either a page address, or a directory path ending in a separator to which "index.html" is
     * appended.
     */
    private String url;
    private ImageButton moreGamesButton;

    /**
     * Hides the action bar when there is one and applies immersive sticky flags. Called from
     * onCreate, the visibility listener and onWindowFocusChanged.
     */
    private void hideSystemUi() {
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Reads variables from the intent which triggered this activity.
     * @remark In the base implementation com.hg.moregames.extra.url
     * and com.hg.moregames.extra.loadwithUrl are read.
     * @param intent The activity's intent to read variables from
     */
    protected void readIntentExtras(Intent intent) {
        // Subclasses that override this must still set both fields, because onCreate depends on
        // them.
        url = intent.getStringExtra("com.hg.moregames.extra.url");
        loadWithUrl = intent.getBooleanExtra("com.hg.moregames.extra.loadwithUrl", false);
    }

    // Closes the more games view.
    protected void close() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Screen size is the fallback when the intent carries no view size extras.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        Intent intent = getIntent();
        if (intent != null) {
            readIntentExtras(intent);
            width = intent.getIntExtra("com.hg.moregames.extra.view.width", width);
            height = intent.getIntExtra("com.hg.moregames.extra.view.height", height);
        }

        setContentView(R.layout.more_games);
        try {
            // The drawable is looked up by name at run time. If it is missing, getIdentifier
            // returns 0 and getDrawable throws; the exception is printed and the layout's own
            // background remains.
            int resid = getResources().getIdentifier("moregames_button", "drawable", getPackageName());
            ImageButton backButton = (ImageButton)findViewById(R.id.more_games_button);
            backButton.setBackgroundDrawable(getResources().getDrawable(resid));
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideSystemUi();

        // Re-applies the flags as soon as the fullscreen flag is cleared, for example after a
        // swipe reveals the bars.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            hideSystemUi();
                        }
                    }
                });

        moreGamesButton = (ImageButton)findViewById(R.id.more_games_button);

        WebView moreGamesWebView = (WebView)findViewById(R.id.more_games_web_view);

        // Landscape: the button takes the full height at the right edge, with its width scaled by
        // the drawable's aspect ratio. For a 100x400 drawable and height 720, the width is
        // round(100*720/400) = 180. The product is computed in int before the float division.
        if (width > height) {
            int buttonWidth = Math.round((float)(moreGamesButton.getBackground().getIntrinsicWidth() * height)
                    / moreGamesButton.getBackground().getIntrinsicHeight());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, height);

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            moreGamesButton.setLayoutParams(params);

            // The web view's existing params object is modified in place rather than replaced.
            params = (RelativeLayout.LayoutParams)moreGamesWebView.getLayoutParams();
            params.addRule(RelativeLayout.LEFT_OF, R.id.more_games_button);
        } else {
            // Portrait: the button spans the full width at the top, with its height scaled by
            // aspect ratio. For a 400x100 drawable and width 1080, the height is 270; the web view
            // is placed below it.
            int buttonHeight = Math.round((float)(moreGamesButton.getBackground().getIntrinsicHeight() * width)
                    / moreGamesButton.getBackground().getIntrinsicWidth());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, buttonHeight);

            moreGamesButton.setLayoutParams(params);

            params = (RelativeLayout.LayoutParams)moreGamesWebView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.more_games_button);
        }

        moreGamesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                close();
            }
        });

        // Since the event action is not checked, both key down and key up match; the first
        // matching event closes the activity and is consumed.
        moreGamesButton.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_BUTTON_START:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_B:
                case KeyEvent.KEYCODE_BUTTON_C:
                case KeyEvent.KEYCODE_BUTTON_X:
                case KeyEvent.KEYCODE_BUTTON_Y:
                case KeyEvent.KEYCODE_BUTTON_Z:
                    close();
                    return true;
                }
                return false;
            }
        });

        WebSettings settings = moreGamesWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);

        moreGamesWebView.setVerticalScrollbarOverlay(true);
        moreGamesWebView.setHorizontalScrollbarOverlay(true);

        // Error descriptions are shown as a short toast; the page itself is left as the web view
        // renders it.
        moreGamesWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(MoreGamesActivity.this, description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view load file and content URIs itself. Every other
                // URL is offered to other apps through ACTION_VIEW.
                if ((url != null) && (url.startsWith("file://") || url.startsWith("content://"))) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                }
                // If no app handles a market: link, it is retried once as http:. When both
                // attempts fail, false lets the web view try to load the URL.
                if (url != null && url.startsWith("market://")) {
                    String httpUrl = url.replace("market://", "http://");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e1) {
                    }
                }
                return false;
            };
        });

        // Back on the web view closes the activity instead of navigating back in its history.
        moreGamesWebView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    close();
                    return true;
                }
                return false;
            }
        });

        if (loadWithUrl) {
            moreGamesWebView.loadUrl(url);
        } else {
            // Builds a page with a zero-delay meta refresh to index.html?source=<package name>,
            // with back.gif as its background. Both relative references resolve against the base
            // URL.
            String redirect = "index.html?source=" + getPackageName();
            String contentStart = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL=";
            String contentEnd = "\"></head><body style=\"background-image: url('back.gif');\"></body></html>";
            String content;
            File indexFile = new File(this.url + "index.html");
            String authority = this.getResources().getString(R.string.file_provider_authority);
            Uri uri = FileProvider.getUriForFile(this, authority, indexFile);
            content = contentStart + redirect + contentEnd;
            // The base is the content URI of index.html with that name removed, so relative links
            // resolve inside the shared folder. getUriForFile throws IllegalArgumentException for
            // a file outside the provider's configured paths.
            String baseURL = uri.toString().replace("index.html", "");
            moreGamesWebView.loadDataWithBaseURL(baseURL, content, "text/html", "UTF-8", null);
        }

        // Opaque grey, shown where the page draws no background.
        moreGamesWebView.setBackgroundColor(0xFF7B7B7E); // Fill color of the web content

        // D-pad navigation: left from the web view reaches the button, right from the button
        // reaches the web view, and the button starts focused.
        moreGamesWebView.setNextFocusLeftId(R.id.more_games_button);
        moreGamesButton.setNextFocusRightId(R.id.more_games_web_view);
        moreGamesButton.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set focus to the button
        View focusView = moreGamesButton;
        // Focus returns to the button whenever the activity resumes.
        if (focusView != null) {
            focusView.requestFocus();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Windows such as dialogs can reveal the bars, so they are hidden again when focus comes
        // back.
        if (hasFocus) {
            hideSystemUi();
        }
    }
}
