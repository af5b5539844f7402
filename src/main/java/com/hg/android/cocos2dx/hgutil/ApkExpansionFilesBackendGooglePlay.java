/*
 * Manages one main APK expansion file for a module by checking for it, downloading it through the
 * expansion downloader library, and reporting its path once it is valid. init reads the version,
 * size and public key from the property map, builds the XAPKFile descriptor, passes the key to
 * ApkDownloaderService and registers for lifecycle and back-key events. init must run before
 * checkForExpansionFiles, because that method and every file check read expansionFile.
 * checkForExpansionFiles either reports an existing file at once, or builds a full-screen overlay
 * on the UI thread, connects a downloader client stub and starts the service. The service then
 * calls back through onServiceConnected, onDownloadStateChanged and onDownloadProgress, which
 * update the overlay until a validated completion removes it and notifies ApkExpansionFiles.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.hg.android.cocos2dx.Application;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

//<editor-fold defaultstate="collapsed" desc="ApkExpansionFilesBackendGooglePlay">
public class ApkExpansionFilesBackendGooglePlay
                                implements IDownloaderClient, ApkExpansionBackend, IActivityLifecycleListener, IBackkeyListener {
	
	//<editor-fold defaultstate="collapsed" desc="Constants">

	public static final String BACKEND_KEY_OBB_VERSION = "apkexpansionfiles.obb.version";
	/**
	 * init looks each key up with the module identifier and a dot in front, so for a module "main"
	 * this key becomes "main.apkexpansionfiles.obb.filesize".
	 */
	public static final String BACKEND_KEY_OBB_FILESIZE = "apkexpansionfiles.obb.filesize";
	public static final String BACKEND_KEY_DEVELOPER_KEY = "apkexpansionfiles.public.key";
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Members">

	private String mModuleIdentifier;
	/**
	 * Read in init with defaults 1 and 0, then copied into expansionFile, where the size is
	 * widened to long.
	 */
	private int mObbVersion, mObbFileSize;
	/**
	 * Also written to the static ApkDownloaderService.sPublicKey, so the instance that ran init
	 * last sets the key the service sees.
	 */
	private String mPublicKey;
	
	/**
	 * Overlay placed over the game's R.id.layout while a download is needed; it stays null until
	 * initializeDownloadUI first runs and is set back to null by dispose.
	 */
	private RelativeLayout downloaderLayout;
	private ProgressBar mDownloadProgressBar;
	private TextView mStatusText;
	/**
	 * Shown for paused states; its click handler either continues the download or first asks for
	 * cellular permission.
	 */
	private Button mResumeButtonButton;
	/**
	 * Shown for failed or invalid downloads; its click handler restarts the whole check from a
	 * deleted file.
	 */
	private Button mRetryButton;
	
	/**
	 * Built in init; the file name, version and expected size used by every check come from here.
	 */
	private XAPKFile expansionFile;
    /**
     * Created anew for each download attempt in checkForExpansionFiles, and set to null by the
     * Retry handler before it starts a new attempt.
     */
    private IStub mDownloaderClientStub = null;
	/**
	 * Proxy to the download service, set in onServiceConnected and used by the Resume handlers.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * The cellular question currently on screen, kept so onPause and the downloading or connecting
	 * states can close it.
	 */
	private Dialog cellularPermissionDialog = null;
	/**
	 * Set by the roaming and cellular-permission states and cleared only when the user accepts
	 * cellular download, so declining makes the next Resume ask again.
	 */
	private boolean requiresCellularPermission = false;
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Private Helpers">
	
    private String getExpansionFileName() {
    	String expansionObbFilePath = "";
    	// Builds <external storage>/Android/obb/<package name>/<library file name>, where the name
    	// depends on the main flag and version. This path is what Retry deletes and what listeners
    	// receive.
    	final String expansionObbFileName = Helpers.getExpansionAPKFileName(Application.getInstance(), expansionFile.mIsMain, expansionFile.mFileVersion);
    	expansionObbFilePath = Environment.getExternalStorageDirectory() +
                               "/Android/obb/"+ Application.getInstance().getPackageName() +
                               "/" + expansionObbFileName;
    	return expansionObbFilePath;
    }

    /**
     * Must run on the UI thread because it creates and attaches views; checkForExpansionFiles
     * calls it from a runOnUiThread block.
     */
    private void initializeDownloadUI() {
    	final Application activity = Application.getInstance();
    	
    	// Removes an overlay left from an earlier attempt, so that Retry does not stack a second
    	// overlay over the first.
    	if (downloaderLayout != null) {
    		RelativeLayout gameLayout = (RelativeLayout) activity.findViewById( R.id.layout );
    		gameLayout.removeView(downloaderLayout);
    	}
    	downloaderLayout = new RelativeLayout(Application.getInstance());
    	downloaderLayout.setBackgroundColor(Color.WHITE);
    	
    	ImageView logo = new ImageView(Application.getInstance());
    	logo.setImageResource(R.drawable.downloader_logo);
    	LayoutParams logoLayout = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    	logoLayout.addRule( RelativeLayout.CENTER_IN_PARENT );
    	downloaderLayout.addView(logo, logoLayout);
    	
    	mStatusText = new TextView(Application.getInstance());
    	// The id lets the progress bar and both buttons be placed ABOVE the status text by
    	// reference.
    	mStatusText.setId(R.id.apkexpansion_status_text);
    	mStatusText.setTextColor(Color.BLACK);
    	mStatusText.setText(Application.getInstance().getResources().getString(R.string.state_connecting));
    	mStatusText.setPadding(10, 10, 10, 10);
    	LayoutParams statusLayout = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    	statusLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
    	statusLayout.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
    	downloaderLayout.addView(mStatusText, statusLayout);
    	
    	mDownloadProgressBar = new ProgressBar(Application.getInstance());
    	LayoutParams progressLayout = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    	progressLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
    	// The progress bar, Resume and Retry share this same position; each state in
    	// onDownloadStateChanged makes at most one of them visible.
    	progressLayout.addRule( RelativeLayout.ABOVE, R.id.apkexpansion_status_text );
    	downloaderLayout.addView(mDownloadProgressBar, progressLayout);
    	
    	mResumeButtonButton = new Button(Application.getInstance());
    	mResumeButtonButton.setText(Application.getInstance().getResources().getString(R.string.text_button_resume));
    	mResumeButtonButton.setVisibility(View.GONE);
    	LayoutParams resumeLayout = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    	resumeLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
    	resumeLayout.addRule( RelativeLayout.ABOVE, R.id.apkexpansion_status_text );
    	downloaderLayout.addView(mResumeButtonButton, resumeLayout);
    	
    	mResumeButtonButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// After a roaming or cellular-permission state, Resume asks first. "Yes" sets the
				// cellular flag on the service before continuing; "No" only closes the dialog.
				if (requiresCellularPermission) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Application.getInstance());
                    builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		requiresCellularPermission = false;
                    		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                    		mRemoteService.requestContinueDownload();
                    		dialog.dismiss();
                    		cellularPermissionDialog = null;
                    	}
                    });
                    builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int which) {
                    		dialog.dismiss();
                    		cellularPermissionDialog = null;
                    	}
                    });
                    builder.setTitle(R.string.dialog_cellular_title);
                    builder.setMessage(R.string.dialog_cellular_text);
                    // Kept in the field so onPause or a later downloading or connecting state can
                    // dismiss it.
                    cellularPermissionDialog = builder.create();
                    cellularPermissionDialog.show();
				} else {
					mRemoteService.requestContinueDownload();
				}
			}
    	});
    	
    	mRetryButton = new Button(Application.getInstance());
    	mRetryButton.setText(Application.getInstance().getResources().getString(R.string.text_button_retry));
    	mRetryButton.setVisibility(View.GONE);
    	LayoutParams retryLayout = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    	retryLayout.addRule( RelativeLayout.CENTER_HORIZONTAL );
    	retryLayout.addRule( RelativeLayout.ABOVE, R.id.apkexpansion_status_text );
    	downloaderLayout.addView(mRetryButton, retryLayout);
    	
    	mRetryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	// Deletes the file at the expected path so a bad or partial file is not found
		    	// again. It drops the current stub, then reruns checkForExpansionFiles, which
		    	// builds a new overlay and stub.
		    	File destinationFile = new File(getExpansionFileName());
		    	if (destinationFile != null) {
		    		destinationFile.delete();
		    	}
		    	if (mDownloaderClientStub != null) {
			    	mDownloaderClientStub.disconnect(Application.getInstance());
			    	mDownloaderClientStub = null;
		    	}
				checkForExpansionFiles();
			}
    	});
    	
    	RelativeLayout gameLayout = (RelativeLayout) activity.findViewById( R.id.layout );
    	// Added last and filling the game layout, so the overlay covers the game until
    	// onDownloadCompleted removes it.
    	gameLayout.addView( downloaderLayout, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );
    }
	
	/**
	 * Posted to the UI thread because checkForExpansionFiles can reach this from its calling
	 * thread. The overlay is removed, the GL view gets a focus-gained call, and then the module id
	 * and full path are passed to ApkExpansionFiles.
	 */
	private void onDownloadCompleted() {
		Application.getInstance().runOnUiThread(new Runnable() {
			public void run() {
		    	if (downloaderLayout != null) {
		    		RelativeLayout gameLayout = (RelativeLayout) Application.getInstance().findViewById( R.id.layout );
		    		gameLayout.removeView(downloaderLayout);
		    	}
				Application.getInstance().getGLView().onWindowFocusChanged(true);
				ApkExpansionFiles.fireOnExpansionFileAvailable(mModuleIdentifier, getExpansionFileName());
			}
		});
	}
	
	private boolean validateExpansionFile() {
		final Application context = Application.getInstance();
		
		// Uses the expected size from expansionFile, so a file with the right name but another
		// length fails the check.
		return Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(
				context, expansionFile.mIsMain, expansionFile.mFileVersion), expansionFile.mFileSize, false);
	}
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="ApkExpansionBackend implementation">
	
	public void checkForExpansionFiles() {
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): checkForExpansionFiles()");
		
		final Application activity = Application.getInstance();
		
		String fileName = Helpers.getExpansionAPKFileName(activity, expansionFile.mIsMain, expansionFile.mFileVersion);
		// Fast path: a file that already has the expected name and size is reported straight away,
		// with no overlay and no download service.
		if (Helpers.doesFileExist(activity, fileName, expansionFile.mFileSize, false) && validateExpansionFile()) {
			if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Expansion File: " + fileName);
			if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): File is valid");
			onDownloadCompleted();
		} else {
			if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Expansion File: " + fileName);
			if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): Request Expansion File");
			
			// The overlay, the stub and the service start all run on the UI thread, one after
			// another.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					initializeDownloadUI();
					
					// Create the downloader client stub and connect it to the download service.
					mDownloaderClientStub = 
							DownloaderClientMarshaller.CreateStub(ApkExpansionFilesBackendGooglePlay.this, ApkDownloaderService.class);
					// Binding is asynchronous; the service proxy arrives later in
					// onServiceConnected.
					mDownloaderClientStub.connect(Application.getInstance());
					
					// Build an Intent to start this activity from the download notification.
					Intent notifierIntent = new Intent(Intent.ACTION_MAIN);
					notifierIntent.setComponent(Application.getInstance().getComponentName());
					notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifierIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Handed to the service so that tapping its notification brings this activity
					// back. FLAG_UPDATE_CURRENT updates any existing pending intent with request
					// code 0 rather than creating another.
					PendingIntent pendingIntent = PendingIntent.getActivity(Application.getInstance(), 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// When the library reports no download is needed, the file is validated here.
					// Otherwise the service runs and all further UI changes come through the
					// IDownloaderClient callbacks.
					try {
						// Try to start the download service.
						if( DownloaderClientMarshaller.startDownloadServiceIfRequired(Application.getInstance(), pendingIntent, ApkDownloaderService.class) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ) {
							// the APK expansion file is already downloaded
							if (validateExpansionFile()) {
								onDownloadCompleted();
							} else {
								// A file the library treats as downloaded but that fails the size
								// check leaves only Retry visible.
								mStatusText.setText(Application.getInstance().getResources().getString(R.string.text_validation_failed));
								if (mDownloadProgressBar != null) mDownloadProgressBar.setVisibility(View.GONE);
								if (mResumeButtonButton != null) mResumeButtonButton.setVisibility(View.GONE);
								if (mRetryButton != null) mRetryButton.setVisibility(View.VISIBLE);
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						// The library's package lookup failed, so the failure text and Retry are
						// shown instead of starting a download.
						mStatusText.setText(Application.getInstance().getResources().getString(R.string.state_failed));
						if (mDownloadProgressBar != null) mDownloadProgressBar.setVisibility(View.GONE);
						if (mResumeButtonButton != null) mResumeButtonButton.setVisibility(View.GONE);
						if (mRetryButton != null) mRetryButton.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	/**
	 * Unregisters both listeners, drops the view references and disconnects any stub; the
	 * callbacks below check the progress bar and buttons for null because of this.
	 */
	public void dispose() {
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay(" + mModuleIdentifier + "): dispose()");
		
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterBackkeyListener(this);
		
		downloaderLayout = null;
		mStatusText = null;
		mDownloadProgressBar = null;
		mResumeButtonButton = null;
		mRetryButton = null;
		
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(Application.getInstance());
		}
	}
	
	/**
	 * Reads this module's settings with defaults of version 1, size 0 and key null. It then builds
	 * the file descriptor and registers the listeners that drive onPause, onStart, onStop and
	 * onBackPressed.
	 */
	public void init(String moduleIdentifier, HashMap<String, String> backendProperties) {
		mModuleIdentifier = moduleIdentifier;
		
		mObbVersion = Utility.getIntegerProperty(mModuleIdentifier + "." + BACKEND_KEY_OBB_VERSION, backendProperties, true, 1);
		mObbFileSize = Utility.getIntegerProperty(mModuleIdentifier + "." + BACKEND_KEY_OBB_FILESIZE, backendProperties, true, 0);
		mPublicKey = Utility.getStringProperty(mModuleIdentifier + "." + BACKEND_KEY_DEVELOPER_KEY, backendProperties, true, null);
		
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: init(" + mModuleIdentifier + ")");
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: OBB Version: " + mObbVersion);
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: OBB Size: " + mObbFileSize);
		if (ApkExpansionFiles.enableLogs) Log.i("ApkExpansionFiles", "ApkExpansionFilesBackendGooglePlay: Developer Key: " + mPublicKey);

		// Always describes the main expansion file, never a patch file.
		expansionFile = new XAPKFile(true, mObbVersion, mObbFileSize);
		
		ApkDownloaderService.sPublicKey = mPublicKey;
		
		PluginRegistry.registerActivityLifecycleListener(this);
		PluginRegistry.registerBackkeyListener(this);
	}
	
	/**
	 * Fixed description of the expected file (main flag, version, byte size) used for naming and
	 * size checks.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		
		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="IActivityLifecycleListener implementation">
	
	public void onCreate() {
	}
	
	public void onDestroy() {
	}
	
	/**
	 * Closes the cellular question when the activity pauses; requiresCellularPermission stays set,
	 * so Resume will ask again.
	 */
	public void onPause() {
		if( cellularPermissionDialog != null ) {
			cellularPermissionDialog.dismiss();
			cellularPermissionDialog = null;
		}
	}
	
	public void onRestart() {
	}
	
	public void onResume() {
	}
	
	/**
	 * Reconnects an existing download session when the activity comes back; the session is only
	 * disconnected, not dropped, in onStop.
	 */
	public void onStart() {
        if (mDownloaderClientStub != null) {
        	mDownloaderClientStub.connect(Application.getInstance());
        }
	}
	
	public void onStop() {
        // Disconnects the stub while the activity is stopped; onStart reconnects it.
        if (null != mDownloaderClientStub) {
        	mDownloaderClientStub.disconnect(Application.getInstance());
        }
	}
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="IBackkeyListener implementation">
	
	public boolean onBackPressed() {
    	// While this backend is registered, Back disconnects the stub, finishes the activity and
    	// kills the process, and returns true to mark the key as handled.
    	if (mDownloaderClientStub != null) {
	    	mDownloaderClientStub.disconnect(Application.getInstance());
    	}
		Application.getInstance().finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		return true;
	}
	
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="IDownloaderClient implementation">
	
	public void onDownloadProgress(final DownloadProgressInfo progress) {
    	Resources r = Application.getInstance().getResources();
        // Bytes are shown as MB with one decimal in the US locale, so the separator is always '.'.
        // For example, 5242880 of 104857600 gives "<downloading text> (5.0 MB / 100.0 MB)".
        String progressString = String.format(Locale.US, "%.1f", (float)progress.mOverallProgress / 1024f / 1024f);
        String totalString = String.format(Locale.US, "%.1f", (float)progress.mOverallTotal / 1024f / 1024f);

        StringBuilder len = new StringBuilder(r.getString(R.string.state_downloading));
        len.append(" (").append(progressString).append(" MB / ").append(totalString).append(" MB)");
        mStatusText.setText(len.toString());
	}
	
	public void onDownloadStateChanged(final int newState) {
    	// Starts from the progress bar shown and both buttons hidden; each case changes the text
    	// and these flags, and the visibilities are applied once after the switch.
    	Resources r = Application.getInstance().getResources();
    	boolean showProgressBar = true;
    	boolean showResumeButton = false;
    	boolean showRetryButton = false;
        switch (newState) {
        case IDownloaderClient.STATE_DOWNLOADING: {
        	mStatusText.setText(r.getString(R.string.state_downloading));
        	// A download that resumed by other means makes the open cellular question pointless,
        	// so it is closed.
        	if (cellularPermissionDialog != null) {
        		cellularPermissionDialog.dismiss();
        		cellularPermissionDialog = null;
        	}
        	break;
        }
        case IDownloaderClient.STATE_CONNECTING: {
        	mStatusText.setText(r.getString(R.string.state_connecting));
        	if (cellularPermissionDialog != null) {
        		cellularPermissionDialog.dismiss();
        		cellularPermissionDialog = null;
        	}
        	break;
        }
        case IDownloaderClient.STATE_FETCHING_URL: {
        	mStatusText.setText(r.getString(R.string.state_fetching_url));
        	break;
        }
        case IDownloaderClient.STATE_COMPLETED: {
        	showProgressBar = false;
            // Validates the size before treating the download as done. The one-second delay keeps
            // the completed text on screen before onDownloadCompleted removes the overlay.
            if (validateExpansionFile()) {
            	mStatusText.setText(r.getString(R.string.state_completed));
        		Runnable runnable = new Runnable() {
        			public void run() {
        				onDownloadCompleted();
        			}
        		};
        		new Handler().postDelayed(runnable, 1000);
        	} else {
				mStatusText.setText(r.getString(R.string.text_validation_failed));
        		showRetryButton = true;
            }
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_BY_REQUEST: {
        	mStatusText.setText(r.getString(R.string.state_paused_by_request));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_ROAMING: {
        	mStatusText.setText(r.getString(R.string.state_paused_roaming));
        	showProgressBar = false;
        	showResumeButton = true;
        	// Marks Resume to ask for cellular permission before continuing.
        	requiresCellularPermission = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: {
        	mStatusText.setText(r.getString(R.string.state_paused_sdcard_unavailable));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_FAILED_UNLICENSED: {
        	mStatusText.setText(r.getString(R.string.state_failed_unlicensed));
        	showProgressBar = false;
        	// Unlicensed shows Resume rather than Retry, so the same file and session are kept.
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_FAILED_FETCHING_URL: {
        	mStatusText.setText(r.getString(R.string.state_failed_fetching_url));
        	showProgressBar = false;
        	// This and the following failure states offer Retry, which deletes the file and starts
        	// over.
        	showRetryButton = true;
        	break;
        }
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL: {
        	mStatusText.setText(r.getString(R.string.state_failed_sdcard_full));
        	showProgressBar = false;
        	showRetryButton = true;
        	break;
        }
        case IDownloaderClient.STATE_FAILED_CANCELED: {
        	mStatusText.setText(r.getString(R.string.state_failed_cancelled));
        	showProgressBar = false;
        	showRetryButton = true;
        	break;
        }
        case IDownloaderClient.STATE_FAILED: {
        	mStatusText.setText(r.getString(R.string.state_failed));
        	showProgressBar = false;
        	showRetryButton = true;
        	break;
        }
        // Both cellular-permission states share this case.
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: {
        	mStatusText.setText(r.getString(R.string.state_require_cellular_permission));
        	showProgressBar = false;
        	showResumeButton = true;
        	requiresCellularPermission = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED: {
        	mStatusText.setText(r.getString(R.string.state_paused_wifi_disabled));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI: {
        	mStatusText.setText(r.getString(R.string.state_paused_wifi_unavailable));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE: {
        	mStatusText.setText(r.getString(R.string.state_paused_network_setup_failure));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: {
        	mStatusText.setText(r.getString(R.string.state_paused_network_unavailable));
        	showProgressBar = false;
        	showResumeButton = true;
        	break;
        }
        case IDownloaderClient.STATE_IDLE: {
        	mStatusText.setText(r.getString(R.string.state_idle));
        	break;
        }
        default: {
        	// Unknown states keep the progress bar visible and hide both buttons.
        	mStatusText.setText(r.getString(R.string.state_unknown));
        }
        }
        // Null checks guard against calls after dispose has cleared the view references.
        if (mDownloadProgressBar != null) mDownloadProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        if (mResumeButtonButton != null) mResumeButtonButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
        if (mRetryButton != null) mRetryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
	}
	
	public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Sends the stub's messenger to the service so that state and progress updates are
        // delivered to this client.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	//</editor-fold>
}
//</editor-fold>
