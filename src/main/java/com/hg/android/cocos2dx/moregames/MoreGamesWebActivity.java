/*
 * Shows a more-games page in a full-screen WebView beside a button that leads back to the game
 * activity. onCreate requests an orientation, lays out the button and the WebView, and creates an
 * optional MoreGamesActivityListener from a class named in resources. If the listener does not
 * load content itself, onCreate either loads the configured URL directly or, for a URL ending in
 * .zip, shows the cached unpacked page and starts MoreGamesCacheUpdater. The updater compares a
 * downloaded .md5 file with the stored hash and, only on a difference, downloads the zip, verifies
 * it and unpacks it into the cache directory. The page already shown is never reloaded by the
 * updater, so new content appears on a later onCreate.
 */
package com.hg.android.cocos2dx.moregames;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.hg.android.cocos2dx.hgutil.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MoreGamesWebActivity extends Activity {
  public static final String TAG = "MoreGames";

  public static final String CACHE_SUBDIR = "moregames";

  /**
   * Stays null when the resource names none or creating the listener failed; every call site
   * checks for null, and onDestroy clears it after dispose.
   */
  private MoreGamesActivityListener mgListener;

  private boolean mJustStarted = true;

  /**
   * Created in onCreate; onKeyDown checks for null because key events are not tied to that setup.
   */
  private WebView webView;

  /**
   * Runs at minimum priority so downloading and unpacking do not compete with the UI; it shares
   * the cache directory with isCacheAvailable and loadWebViewWithCache on the UI thread.
   */
  private class MoreGamesCacheUpdater extends Thread {
    public MoreGamesCacheUpdater( String pUrl ) {
      super();

      setPriority( MIN_PRIORITY );
      url = pUrl;
    }

    @Override
    public void run() {
      Log.i( TAG, "start downloading " + url );
      // Swaps the last four characters for the hash suffix, e.g. ".../games.zip" becomes
      // ".../games.md5"; onCreate only starts the updater for URLs ending in .zip in any letter
      // case.
      byte[] md5download = download( url.substring( 0, url.length() - ".zip".length() ) + ".md5" );
      if( md5download == null ) {
        Log.e( TAG, "failed to load moregames md5 hash." );
        return;
      }
      // getCachedHash normalizes the stored file the same way, so a server file with upper-case
      // digits or a trailing newline still matches an earlier download.
      String newHash = new String( md5download ).toLowerCase().trim();
      String curHash = getCachedHash();
      if( newHash.equals( curHash ) ) {
        Log.i( TAG, "moregames hash is up to date." );
        return;
      }

      byte[] zipData = download( url );
      if( zipData == null ) {
        Log.e( TAG, "failed to load moregames cache." );
        return;
      }

      // Checked before the old cache is touched, so a truncated or mismatched download keeps the
      // previous cache intact; computeMd5 already yields lower-case hex.
      String computedHash = computeMd5( zipData ).toLowerCase().trim();
      if( !newHash.equals( computedHash ) ) {
        Log.e( TAG, "md5 hash failed. Has " + computedHash + ", expected: " + newHash );
        return;
      }

      {
        // The old cache, including its md5 file, is removed before unpacking; because the new md5
        // is written only after every entry is stored, an aborted extraction leaves no hash and
        // the next start downloads again.
        File cacheFolder = getMoreGamesCacheDir();
        if( cacheFolder.exists() ) {
          File[] files = cacheFolder.listFiles();
          for( File file: files ) {
            file.delete();
          }
          cacheFolder.delete();
        }
        cacheFolder.mkdirs();

        ZipInputStream zin;
        try {
          zin = new ZipInputStream( new ByteArrayInputStream( zipData ) );
          byte[] buffer = new byte[1024];
          ZipEntry entry = null;
          while( ( entry = zin.getNextEntry() ) != null ) {
            if( entry.isDirectory() ) {
              // we ignore directories
            } else {
                try {
                // Entry names resolve against the cache folder; the canonical check compares
                // against the folder path plus a separator, so "../x" or a sibling path such as
                // "moregames2/x" fails it.
                File entryFile = new File( cacheFolder, entry.getName() );
                // refuse entries that would be written outside of the cache folder
                if( !entryFile.getCanonicalPath().startsWith( cacheFolder.getCanonicalPath() + File.separator ) ) {
                  throw new IOException( "entry outside of cache folder" );
                }
                FileOutputStream fos = new FileOutputStream( entryFile );
                try {
                  int count = 0;
                  // read on a ZipInputStream stops at the end of the current entry, so each loop
                  // writes exactly one entry's bytes.
                  while( ( count = zin.read( buffer ) ) > 0 ) {
                    fos.write( buffer, 0, count );
                  }
                } finally {
                  fos.close();
                }
              } catch( IllegalArgumentException e ) {
                // Any failure on one entry ends the whole update without writing the md5 file, so
                // the next run will not treat the partial cache as up to date.
                Log.e( TAG, "store moregames zip #" + entry.getName(), e );
                return;
              } catch( IOException e ) {
                Log.e( TAG, "store moregames zip #" + entry.getName(), e );
                return;
              }
            }
            // Closes the current entry, including a skipped directory entry, before advancing to
            // the next one.
            zin.closeEntry();
          }
        } catch( IOException e ) {
          Log.e( TAG, "store moregames zip", e );
          return;
        }

        try {
          // Stores the raw downloaded bytes; normalization happens when getCachedHash reads them
          // back.
          FileOutputStream fos = new FileOutputStream( new File( cacheFolder, "md5" ) );
          try {
            fos.write( md5download );
          } finally {
            fos.close();
          }
        } catch( IOException e ) {
          Log.e( TAG, "store moregames md5", e );
          return;
        }
        Log.i( TAG, "stored moregames cache. hash=" + computedHash + ", size=" + zipData.length );
      }
    }

    private final String url;
  }

  /**
   * Formats each of the 16 digest bytes as two lower-case hex digits, giving 32 characters; a
   * negative byte prints unsigned, e.g. -1 becomes "ff" and 10 becomes "0a". If MD5 is unavailable
   * it logs and returns an empty string.
   */
  private String computeMd5( byte[] pData ) {
    try {
      MessageDigest digest = MessageDigest.getInstance( "MD5" );
      digest.update( pData );
      StringBuilder builder = new StringBuilder();
      for( byte oneByte: digest.digest() ) {
        builder.append( String.format( "%02x", oneByte ) );
      }
      return builder.toString();
    } catch( NoSuchAlgorithmException e ) {
      Log.e( TAG, "compute MD5 Hash", e );
    }
    return "";
  }

  /**
   * Returns the whole response body, or null after any IOException;
   * HttpURLConnection.getInputStream throws for HTTP error statuses, so error responses also yield
   * null. The connection is disconnected in every case.
   */
  private byte[] download( String pUrl ) {
    byte[] result = null;
    HttpURLConnection urlConnection = null;
    try {
      URL url = new URL( pUrl );
      urlConnection = (HttpURLConnection)url.openConnection();
      urlConnection.setRequestMethod( "GET" );
      urlConnection.connect();
      InputStream inputStream = urlConnection.getInputStream();
      try {
        result = readFromStream( inputStream );
      } finally {
        inputStream.close();
      }
    } catch( IOException e ) {
      Log.e( TAG, "MoreGames WebActivity: download " + pUrl, e );
    } finally {
      if( urlConnection != null ) {
        urlConnection.disconnect();
      }
    }
    return result;
  }

  private File getMoreGamesCacheDir() {
    return new File( getCacheDir(), CACHE_SUBDIR );
  }

  /**
   * The page counts as available once index.html exists, whether or not the md5 file was written.
   */
  private boolean isCacheAvailable() {
    File cacheDir = getMoreGamesCacheDir();
    return cacheDir.exists() && new File( cacheDir, "index.html" ).exists();
  }

  /**
   * Returns whether the device is a Sony Ericsson Xperia Play.
   */
  public static boolean is_SonyEricsson_XPeriaPlay() {
    // Any exception while reading the Build fields is swallowed, giving false.
    boolean result = false;
    try {
      result = Build.DEVICE.startsWith( "R800" ) && Build.MANUFACTURER.equals( "Sony Ericsson" );
    } catch( Exception e ) {
      // fine: we do nothing
    }

    return result;
  }

  private boolean loadWebViewWithCache() {
    if( !isCacheAvailable() ) {
      return false;
    }
    // The query parameter passes this package name to the cached page.
    String indexfile = "index.html?source=" + getPackageName();
    // loadDataWithBaseURL renders this string, not a file, so a zero-second meta refresh navigates
    // on to the real index.html with its query; the background image shows while that happens.
    String html = "<html>" + "<head><meta http-equiv=\"refresh\" content=\"0 ; URL=" + indexfile + "\"></head>"
        + "<body style=\"background-image: url('back.gif');\">" + "</body>" + "</html>";

    webView.loadDataWithBaseURL( "file://" + getMoreGamesCacheDir() + "/", html, "text/html", "UTF-8", null );
    return true;
  }

  private boolean loadWebViewWithUrl( String pUrl ) {
    webView.loadUrl( pUrl );
    return true;
  }

  /**
   * Asks the listener first and treats an exception as not handled. The default path requests the
   * game orientation, starts the class named in resources and finishes this activity. onCreate
   * also calls it with a null view when no cached page exists.
   */
  private void onWebviewButton( View button ) {
    // Button was clicked => go back to the activity resumption
    boolean handled = false;
    if( mgListener != null ) {
      try {
        handled = mgListener.onWebviewButton( this );
      } catch( Exception e ) {
        handled = false; // continue default behaviour if the user did something bad
        Log.e( TAG, "Error in MoreGamesActivityListener:onWebviewButton(), continue normal processing", e );
      }
    }
    if( !handled ) {
      String gameActivityClassName = getResources().getString( R.string.moregames_webview_game_activity_class );
      try {
        String xperiaOrientation = getString( R.string.xperiaplay_moregames_webview_activity_orientation );
        // Uses the same device and resource test as onCreate, so that device keeps landscape for
        // the next activity.
        if( is_SonyEricsson_XPeriaPlay() && "landscape".equals( xperiaOrientation ) ) {
          setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        } else {
          // we set the orientation for the next activity
          String gameOrientation = getString( R.string.moregames_webview_game_orientation );
          if( "portrait".equals( gameOrientation ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
          } else if( "landscape".equals( gameOrientation ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
          } else {
            // something different was set. We just assume portrait as default
            Log.w( TAG, "Unknown orientation: " + gameOrientation );
            // Any orientation value other than portrait or landscape falls back to portrait.
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
          }
        }
        // If the class cannot be found, the error is logged and this activity stays open, though
        // the orientation request has already been made.
        Class< ? > gameActivityClass = Class.forName( gameActivityClassName );
        Intent intent = new Intent( this, gameActivityClass );
        startActivity( intent );
        finish();
      } catch( ClassNotFoundException e ) {
        Log.e( TAG, "Cannot find game activity class: " + gameActivityClassName, e );
      }
    }
  }

  /**
   * Copies until read returns zero or less, so an empty stream yields an empty array.
   */
  private byte[] readFromStream( InputStream inputStream ) throws IOException {
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int count;
    while( ( count = inputStream.read( buf ) ) > 0 ) {
      byteBuffer.write( buf, 0, count );
    }
    byte[] result = byteBuffer.toByteArray();
    byteBuffer.close();
    return result;
  }

  /**
   * Returns an empty string when the cache directory is missing or the md5 file cannot be read;
   * called from the updater thread.
   */
  public String getCachedHash() {
    File cacheDir = getMoreGamesCacheDir();
    if( !cacheDir.exists() ) {
      return "";
    }
    try {
      FileInputStream inputStream = new FileInputStream( new File( cacheDir, "md5" ) );
      byte[] hashBytes = readFromStream( inputStream );
      inputStream.close();
      String hash = new String( hashBytes ).toLowerCase().trim();
      return hash;
    } catch( IOException e ) {
      Log.e( TAG, "get cached hash", e );
      return "";
    }
  }

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    // Set only when a cached page exists and the source orientation is portrait or unrecognized;
    // it chooses the button geometry and where the WebView sits. Without a cache, and off the
    // special device, no orientation is requested and the landscape layout is used.
    boolean forcePortrait = false;
    String xperiaOrientation = getString( R.string.xperiaplay_moregames_webview_activity_orientation );
    if( is_SonyEricsson_XPeriaPlay() && "landscape".equals( xperiaOrientation ) ) {
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
    } else if( isCacheAvailable() ) {
      String orientation = getString( R.string.moregames_webview_source_orientation );
      if( "portrait".equals( orientation ) ) {
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        forcePortrait = true;
      } else if( "landscape".equals( orientation ) ) {
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
      } else {
        // something different was set. We just assume portrait as default
        Log.w( TAG, "Unknown orientation: " + orientation );
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        forcePortrait = true;
      }
    }
    // Makes the volume keys adjust the music stream while this page is shown.
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    // The value none disables the listener; otherwise the class needs an accessible no-argument
    // constructor. Each failure is logged and leaves mgListener null.
    String listenerClassName = getResources().getString( R.string.moregames_webview_activity_listener );
    mgListener = null;
    if( !"none".equals( listenerClassName ) ) {
      try {
        mgListener = (MoreGamesActivityListener)Class.forName( listenerClassName ).newInstance();
      } catch( ClassCastException e ) {
        Log.e( TAG, "The listener defined by moregames_webview_activity_listener must implement "
            + "MoreGamesActivityListener" + " or set to none", e );
      } catch( ClassNotFoundException e ) {
        Log.e( TAG, "Cannot find listener class: " + listenerClassName, e );
      } catch( IllegalAccessException e ) {
        Log.e( TAG, "Cannot access listener class: " + listenerClassName, e );
      } catch( InstantiationException e ) {
        Log.e( TAG, "Cannot create listener class instance (Classname: " + listenerClassName + ")", e );
      }
    }

    RelativeLayout layout = new RelativeLayout( this );
    layout.setLayoutParams( new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT ) );

    final ImageButton controlButton = new ImageButton( this );
    Drawable btnDrawable;
    if( is_SonyEricsson_XPeriaPlay() && "landscape".equals( xperiaOrientation ) ) {
      btnDrawable = getResources().getDrawable( R.drawable.land_moregames_button );
    } else {
      btnDrawable = getResources().getDrawable( R.drawable.moregames_button );
    }

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int w;
    int h;
    // Sides are assigned by the requested orientation rather than the current metrics, which may
    // still reflect the previous orientation: in portrait w is the shorter side, otherwise h is.
    if( forcePortrait ) {
      w = Math.min( metrics.widthPixels, metrics.heightPixels );
      h = Math.max( metrics.widthPixels, metrics.heightPixels );
    } else {
      h = Math.min( metrics.widthPixels, metrics.heightPixels );
      w = Math.max( metrics.widthPixels, metrics.heightPixels );
    }

    // Calculate size + position of control button (ImageButton) depending on screen size
    LayoutParams lp;
    // Keeps the drawable's aspect ratio: in portrait the button spans the width, e.g. a 480x120
    // drawable with w=720 gets height 180; in landscape it spans the height and sits at the right,
    // e.g. 120x480 with h=720 gets width 180.
    if( forcePortrait ) {
      lp = new LayoutParams( w, Math.round( (float)( btnDrawable.getIntrinsicHeight() * w )
          / btnDrawable.getIntrinsicWidth() ) );
    } else {
      lp = new LayoutParams( Math.round( (float)( btnDrawable.getIntrinsicWidth() * h )
          / btnDrawable.getIntrinsicHeight() ), h );
      lp.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
    }
    // The ids let the WebView's layout rules refer to the button.
    if( is_SonyEricsson_XPeriaPlay() && "landscape".equals( xperiaOrientation ) ) {
      controlButton.setId( R.id.land_moregames_button );
    } else {
      controlButton.setId( R.id.moregames_button );
    }
    controlButton.setLayoutParams( lp );
    controlButton.setBackgroundDrawable( btnDrawable );
    controlButton.setOnClickListener( new OnClickListener() {
      @Override
      public void onClick( View view ) {
        onWebviewButton( view );
      }
    } );

    layout.addView( controlButton );
    webView = new WebView( this );
    lp = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
    // The WebView fills the remaining space: left of the button in landscape, below it in
    // portrait.
    if( is_SonyEricsson_XPeriaPlay() && "landscape".equals( xperiaOrientation ) ) {
      lp.addRule( RelativeLayout.LEFT_OF, R.id.land_moregames_button );
    } else if( forcePortrait ) {
      lp.addRule( RelativeLayout.BELOW, R.id.moregames_button );
    } else {
      lp.addRule( RelativeLayout.LEFT_OF, R.id.moregames_button );
    }
    webView.setLayoutParams( lp );
    webView.getSettings().setJavaScriptEnabled( true );
    webView.setVerticalScrollbarOverlay( true );
    webView.setHorizontalScrollbarOverlay( true );
    webView.setWebViewClient( new WebViewClient() {
      @Override
      public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
        // Load errors are shown briefly as a toast with the WebView's description.
        Toast.makeText( MoreGamesWebActivity.this, description, Toast.LENGTH_SHORT ).show();
      }

      @Override
      public boolean shouldOverrideUrlLoading( WebView view, String url ) {
        boolean handled = false;
        // only file urls are opened with the webview, other we forward to another app
        if( url == null || !url.startsWith( "file://" ) ) {
          Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
          intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
          try {
            startActivity( intent );
            handled = true;
          } catch( ActivityNotFoundException anfe ) {
            // market not available
            if( url != null && url.startsWith( "market://" ) ) {
              String httpUrl = url.replace( "market://", "http://" );
              Intent httpintent = new Intent( Intent.ACTION_VIEW, Uri.parse( httpUrl ) );
              httpintent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
              try {
                startActivity( httpintent );
                handled = true;
              } catch( ActivityNotFoundException anfe2 ) {
                // Everything fails. Nothing we can do here
              }
            }
          }
        }
        return handled;
      }
    } );
    layout.addView( webView );

    setContentView( layout );

    // A listener returning true has loaded its own content, so the default URL handling is
    // skipped.
    boolean handled = false;
    if( mgListener != null ) {
      try {
        handled = mgListener.onCreate( webView );
      } catch( Exception e ) {
        handled = false; // continue default behaviour if the user did something bad
        Log.e( TAG, "Error in MoreGamesActivityListener:onCreate(), continue normal processing", e );
      }
    }
    if( !handled ) {
      String url;
      if( false ) {
        url = String.format( Locale.US, null, getPackageName() );
      } else {
        // The URL resource is a format string receiving the package name as its argument.
        url = getResources().getString( R.string.moregames_webview_url_prefix, getPackageName() );
      }
      // A zip URL means cache mode: show the cached page or leave for the game at once, and start
      // the updater in both cases so a later visit has content. The updater, as an inner class,
      // keeps this activity referenced until it finishes.
      if( url.toLowerCase().endsWith( ".zip" ) ) {
        if( !loadWebViewWithCache() ) {
          // no cached page available => go back to the game
          onWebviewButton( null );
        }
        // load the moregames in a separate thread
        new MoreGamesCacheUpdater( url ).start();
      } else {
        loadWebViewWithUrl( url );
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if( mgListener != null ) {
      // Gives the listener its cleanup call once, then drops it so no later callback reaches a
      // disposed listener.
      mgListener.dispose();
      mgListener = null;
    }
  }

  /**
   * override the default key processing and forward as webview history back request
   */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event ) {
    boolean result;
    // The back key steps back through the WebView history while there is any; otherwise the
    // default key handling applies.
    if( webView != null && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack() ) {
      webView.goBack();
      result = true;
    } else {
      result = super.onKeyDown( keyCode, event );
    }
    return result;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if( mJustStarted ) {
      mJustStarted = false;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Marks a fresh start; the following onResume clears it.
    mJustStarted = true;
  }

}
