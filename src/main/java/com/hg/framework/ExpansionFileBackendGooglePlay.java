/*
 * Implements the Google Play APK expansion file backend: at construction it reads the debug flag,
 * OBB version, OBB size and public key from the properties. init() then turns them into a
 * main-file descriptor, hands the key to ApkDownloaderService and registers for activity lifecycle
 * calls. checkForExpansionFiles() either reports an existing file at once through
 * ExpansionFileManager, or builds a full-screen download view and starts the downloader service.
 * The service reports back through the IDownloaderClient callbacks, which update the status text
 * and switch between the progress bar and the resume and retry buttons. The lifecycle callbacks
 * connect and disconnect the client stub and dismiss any open cellular permission dialog, and the
 * resume button reads the requiresCellularPermission flag that the state callback sets.
 */
package com.hg.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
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
import com.hg.framework.manager.ExpansionFileBackend;
import com.hg.framework.manager.ExpansionFileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * <strong>ExpansionFileBackend</strong>
 *
 * The {@link ExpansionFileBackend} for <strong>Google Play</strong> (Apk expansion files), see {@link ExpansionFileManager} for further information.<BR>
 * <BR>
 */
public class ExpansionFileBackendGooglePlay implements ExpansionFileBackend, IDownloaderClient, IActivityLifecycleListener {

	/* properties */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";
	/**
	 * Property key for the expansion file version; if it is absent, the app's versionCode is used.
	 */
	public static final String BACKEND_KEY_OBB_VERSION = "googleplay.obb.version";
	/**
	 * Property key for the expected expansion file size in bytes; if it is absent the size is -1.
	 */
	public static final String BACKEND_KEY_OBB_FILESIZE = "googleplay.obb.filesize";
	/**
	 * Property key for the public key that is copied into ApkDownloaderService in init().
	 */
	public static final String BACKEND_KEY_DEVELOPER_KEY = "googleplay.public.key";
	
	/* log tag */
	public static final String LOG_TAG = "ExpansionfileBackend-GooglePlay";
	
	/* fields */
	private final String mModuleIdentifier;
	/**
	 * Version part of the expected file name, for example 12 in main.12.<package>.obb.
	 */
	private final int mObbVersion;
	/**
	 * Stored as an int here but widened to long in XAPKFile, where the file size checks read it.
	 */
	private final int mObbFileSize;
	private final String mPublicKey;
	private final boolean mEnableDebugLogs;
	
	/**
	 * Created in init(), so init() must run before checkForExpansionFiles() or any method that
	 * reads it.
	 */
	private XAPKFile expansionFile;
	/**
	 * Root of the download screen; it is non-null only while a download UI has been built and not
	 * yet removed by dispose().
	 */
	private RelativeLayout downloaderLayout;
	private TextView mStatusText;
	private ProgressBar mDownloadProgressBar;
	private Button mResumeButtonButton;
	private Button mRetryButton;

	/**
	 * Null until onServiceConnected() runs; the resume button and the cellular dialog call it
	 * without checking.
	 */
	private IDownloaderService mRemoteService;
	/**
	 * Created for each download attempt on the UI thread; the retry button disconnects it and sets
	 * it to null before starting again.
	 */
	private IStub mDownloaderClientStub = null;
	/**
	 * Kept so that onPause() and the connecting or downloading states can dismiss the dialog; each
	 * path that closes it also clears this field.
	 */
	private Dialog cellularPermissionDialog = null;
	/**
	 * Set by the paused states that need cellular or roaming consent, and cleared only when the
	 * user accepts the dialog.
	 */
	private boolean requiresCellularPermission = false;
	
	public ExpansionFileBackendGooglePlay(String identifier, HashMap<String, String> inProperties) {
		/* cache input params */
		mModuleIdentifier = identifier;
		
		/* cache properties */
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, inProperties, false);
		// getPackageVersion() needs FrameworkWrapper.getActivity(), so an activity must be
		// available when this backend is constructed.
		mObbVersion = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_OBB_VERSION, inProperties, getPackageVersion());
		// With no property given, the size check compares the file against -1.
		mObbFileSize = FrameworkWrapper.getIntegerProperty(BACKEND_KEY_OBB_FILESIZE, inProperties, -1);
		mPublicKey = FrameworkWrapper.getStringProperty(BACKEND_KEY_DEVELOPER_KEY, inProperties, null);
	}

	@Override
	public void init() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: init("+ mModuleIdentifier +")");
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: OBB Version: " + mObbVersion);
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: OBB Size: " + mObbFileSize);
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay: Developer Key: " + mPublicKey);
		}
		// Only a main expansion file is described; no patch file is ever checked or downloaded.
		expansionFile = new XAPKFile(true, mObbVersion, mObbFileSize); /* We only support main expansion files */
		// Static hand-off: the service reads this key when it starts, so it must be set before any
		// download begins.
		ApkDownloaderService.sPublicKey = mPublicKey; /* provide developer key */
		
		PluginRegistry.registerActivityLifecycleListener(this); /* receive activity lifecycle calls */ 
	}

	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): dispose()");
		}
		// Stops lifecycle callbacks first, so onStart() cannot reconnect the stub while it is
		// being torn down.
		PluginRegistry.unregisterActivityLifecycleListener(this);
		
		downloaderLayout = null;
		mStatusText = null;
		mDownloadProgressBar = null;
		mResumeButtonButton = null;
		mRetryButton = null;

		// Only a stub created by a download attempt needs unbinding; if the file was already
		// present, no stub exists.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void checkForExpansionFiles() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): checkForExpansionFiles()");
		}
		
		// The library builds a name in the form main.<version>.<package>.obb, so version 12 gives
		// main.12.<package>.obb.
		String expansionFileName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(), expansionFile.mIsMain, expansionFile.mFileVersion);
		// Checks that the file exists and that its length matches the configured size; the final
		// false leaves a mismatched file in place.
		if (Helpers.doesFileExist(FrameworkWrapper.getActivity(),  expansionFileName, expansionFile.mFileSize, false)
				&& validateExpansionFile()) {
			
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): Expansion File: " + expansionFileName);
				Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): File is valid");
			}
			
			// Reports completion without building any UI; the callback itself is posted to the UI
			// thread.
			onDownloadCompleted();
			/* -> done */
			
		} else {
			
			if (mEnableDebugLogs) {
				Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): Expansion File: " + expansionFileName);
				Log.i(LOG_TAG, "ApkExpansionFilesBackendGooglePlay("+ mModuleIdentifier +"): Request Expansion File");
			}
			
			// Views, the stub and the notification intent are all created on the UI thread,
			// because the layout is attached to the activity's view tree.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Builds the UI before the stub connects, so mStatusText already exists when
					// the first state callbacks arrive.
					initializeDownloadUI();
					
					/* Build an Intent to start this activity from the Notification */
			        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(ExpansionFileBackendGooglePlay.this, ApkDownloaderService.class);
			        // Binding is asynchronous; the service proxy becomes usable only in
			        // onServiceConnected().
			        mDownloaderClientStub.connect(FrameworkWrapper.getActivity());

			        // This intent relaunches the current activity as its launcher entry, which
			        // lets the download notification return the user here.
			        Intent notifierIntent = new Intent(Intent.ACTION_MAIN);
					notifierIntent.setComponent(FrameworkWrapper.getActivity().getComponentName());
					notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notifierIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        
			        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent
			        // for this activity and updates its extras.
			        PendingIntent pendingIntent = PendingIntent.getActivity(FrameworkWrapper.getActivity(), 0, notifierIntent,PendingIntent.FLAG_UPDATE_CURRENT);

			        try {
			            // If a download is needed, the service starts and further status arrives
			            // only through the IDownloaderClient callbacks; no other result is handled
			            // here.
			            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(FrameworkWrapper.getActivity(), pendingIntent, ApkDownloaderService.class);
			            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			    			// The service's own check found nothing to download, but the local
			    			// size check still decides whether the file is reported.
			    			if (validateExpansionFile()) {
			    				onDownloadCompleted();
			    			} else {
			    				// A failed validation leaves only the retry button visible, which
			    				// deletes the file and restarts this whole check.
			    				mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_validation_failed));
					            if (mDownloadProgressBar != null) {
					                mDownloadProgressBar.setVisibility(View.GONE);
					            }
					            if (mResumeButtonButton != null) {
					            	mResumeButtonButton.setVisibility(View.GONE);
					            }
					            if (mRetryButton != null) {
					            	mRetryButton.setVisibility(View.VISIBLE);
					            }
			    			}
			            }

			        } catch (PackageManager.NameNotFoundException e) {
			        	
			            // Raised when the package lookup inside the marshaller fails; the UI shows
			            // the generic failure state and offers retry.
			            mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_failed));
			            if (mDownloadProgressBar != null) {
			                mDownloadProgressBar.setVisibility(View.GONE);
			            }
			            if (mResumeButtonButton != null) {
			            	mResumeButtonButton.setVisibility(View.GONE);
			            }
			            if (mRetryButton != null) {
			            	mRetryButton.setVisibility(View.VISIBLE);
			            }
			        }
				}
			});
		}
	}
	
	/**
	 * Same check as the first branch of checkForExpansionFiles(): the file name is derived from
	 * the descriptor and compared against the expected size without deleting it.
	 */
	private boolean validateExpansionFile() {	
		Activity activity = FrameworkWrapper.getActivity();
	
		String fileName = Helpers.getExpansionAPKFileName(activity, expansionFile.mIsMain, expansionFile.mFileVersion);
		return Helpers.doesFileExist(activity, fileName, expansionFile.mFileSize, false);
	}
	
	
	/**
	 * Callers can run off the UI thread, so view removal and the manager callback are posted to
	 * it; the listener receives the full path from getExpansionFileName().
	 */
	private void onDownloadCompleted() {
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (downloaderLayout != null) {
					// Removing the download screen before notifying lets the app's own views take
					// over.
					FrameworkWrapper.removeView(downloaderLayout);
				}
				ExpansionFileManager.fireOnExpansionFileAvailable(mModuleIdentifier, getExpansionFileName());
			}
		});
	}
	
	/**
	 * Any previous screen is removed first, so a retry replaces the layout instead of stacking a
	 * second one on top.
	 */
	private void initializeDownloadUI() {
		
		if (downloaderLayout != null) {
			FrameworkWrapper.removeView(downloaderLayout);
		}
		
		// A white full-screen overlay: logo centred, status text at the bottom, and progress bar,
		// resume and retry all placed at the same spot above the text.
		downloaderLayout = new RelativeLayout(FrameworkWrapper.getActivity());
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		downloaderLayout.setBackgroundColor(Color.WHITE);
		downloaderLayout.setLayoutParams(layout);

		ImageView image = new ImageView(FrameworkWrapper.getActivity());
		image.setImageResource(R.drawable.downloader_logo);
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_IN_PARENT);
		downloaderLayout.addView(image, layout);

		mStatusText = new TextView(FrameworkWrapper.getActivity());
		// The ID is required because the other controls use RelativeLayout.ABOVE with this ID to
		// position themselves.
		mStatusText.setId(R.id.apkexpansion_status_text);
		mStatusText.setTextColor(Color.BLACK);
		mStatusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_connecting));
		mStatusText.setPadding(10, 10, 10, 10);
		
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		downloaderLayout.addView(mStatusText, layout);

		mDownloadProgressBar = new ProgressBar(FrameworkWrapper.getActivity());
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mDownloadProgressBar, layout);

		mResumeButtonButton = new Button(FrameworkWrapper.getActivity());
		mResumeButtonButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_resume));
		// Resume and retry start hidden; onDownloadStateChanged() decides which of the three
		// controls is visible.
		mResumeButtonButton.setVisibility(View.GONE);
		
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mResumeButtonButton, layout);
		mResumeButtonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// After a paused state that set the flag, the user must allow cellular data before
				// the download can continue; otherwise the service is asked to resume directly.
				if (requiresCellularPermission) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
					builder.setPositiveButton(R.string.dialog_cellular_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requiresCellularPermission = false;
							// Allowing cellular downloads changes the service flags before the
							// continue request, so the download can resume over mobile data.
							mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							mRemoteService.requestContinueDownload();
							dialog.dismiss();
							// Clearing the field keeps onPause() and the state handler from
							// dismissing a dialog that is already closed.
							cellularPermissionDialog = null;
						}
					});
					builder.setNegativeButton(R.string.dialog_cellular_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Declining leaves the flag set, so a later resume tap asks again.
							cellularPermissionDialog = null;
						}
					});
					builder.setTitle(R.string.dialog_cellular_title);
					builder.setMessage(R.string.dialog_cellular_text);
					cellularPermissionDialog = builder.create();
					cellularPermissionDialog.show();
				} else {
					mRemoteService.requestContinueDownload();
				}
			}
		});

		mRetryButton = new Button(FrameworkWrapper.getActivity());
		mRetryButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_retry));
		mRetryButton.setVisibility(View.GONE);
		layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);
		downloaderLayout.addView(mRetryButton, layout);
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Removes whatever file is at the expected OBB path, so a partial or wrongly sized
				// file does not pass the next check.
				File file = new File(getExpansionFileName());
				if (file != null) {
					file.delete();
				}
				// Drops the old service binding; checkForExpansionFiles() creates and connects a
				// new stub if a download is still required.
				if (mDownloaderClientStub != null) {
					mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
					mDownloaderClientStub = null;
				}
				checkForExpansionFiles();
			}
		});
		
		FrameworkWrapper.addView(downloaderLayout);
	}

	/**
	 * Joins the external storage root, /Android/obb/, the package name and the library file name,
	 * for example <storage>/Android/obb/<package>/main.12.<package>.obb.
	 */
	private String getExpansionFileName() {
		String filename = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(), expansionFile.mIsMain, expansionFile.mFileVersion);
		String obfilename = Environment.getExternalStorageDirectory() + "/Android/obb/" + FrameworkWrapper.getActivity().getPackageName() + "/" + filename;
		return obfilename;
	}
	
	/* IDownloaderClient */

	/**
	 * Receives state information on the download and updates the
	 * download UI accordingly.
	 * 
	 * @param newState -- the DownloaderClientState indicating the current 
	 *   state of the download
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		// Each case sets the status text and chooses one control; the defaults keep only the
		// progress bar visible, and all visibilities are applied together after the switch.
		Resources res = FrameworkWrapper.getActivity().getResources();
		boolean showDownloadProgress = true;
		boolean showResumeButton = false;
		boolean showRetryButton = false;
		
		switch (newState) {
		case IDownloaderClient.STATE_IDLE:
			mStatusText.setText(res.getString(R.string.state_idle));
			break;
		case IDownloaderClient.STATE_FETCHING_URL:
			mStatusText.setText(res.getString(R.string.state_fetching_url));
			break;
		case IDownloaderClient.STATE_CONNECTING:
			mStatusText.setText(res.getString(R.string.state_connecting));
			// Once the service is connecting or downloading again, a pending cellular question no
			// longer applies, so the dialog is closed.
			if (cellularPermissionDialog != null) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;
		case IDownloaderClient.STATE_DOWNLOADING:
			mStatusText.setText(res.getString(R.string.state_downloading));
			if (cellularPermissionDialog != null) {
				cellularPermissionDialog.dismiss();
				cellularPermissionDialog = null;
			}
			break;

		case IDownloaderClient.STATE_COMPLETED:
			showDownloadProgress = false;
			// The completed state is reported only when the local size check passes; otherwise
			// retry is offered.
			if (validateExpansionFile()) { // general completion
				mStatusText.setText(res.getString(R.string.state_completed));
				Runnable runner = new Runnable() {
					@Override
					public void run() {
						onDownloadCompleted();
					}
				};
		        // The Handler uses the looper of the thread that delivers this callback, and the
		        // one-second delay leaves the completed message on screen before the view is
		        // removed.
		        Handler handler = new Handler();
		        handler.postDelayed(runner, 1000); // delegate and exit the runnable
			} else {
				mStatusText.setText(res.getString(R.string.text_validation_failed));
				showRetryButton = true;
			}
			break;
			
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
			mStatusText.setText(res.getString(R.string.state_paused_network_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
			
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			mStatusText.setText(res.getString(R.string.state_paused_by_request));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
			
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			mStatusText.setText(res.getString(R.string.state_require_cellular_permission));
			showDownloadProgress = false;
			showResumeButton = true;
			// Both cellular permission states set the flag, so the next resume tap shows the
			// consent dialog instead of resuming at once.
			requiresCellularPermission = true;
			break;

		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
			mStatusText.setText(res.getString(R.string.state_paused_wifi_disabled));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
			
		case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
			mStatusText.setText(res.getString(R.string.state_paused_wifi_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
			
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			mStatusText.setText(res.getString(R.string.state_paused_roaming));
			showDownloadProgress = false;
			showResumeButton = true;
			// Roaming also needs consent, so it is treated like the cellular permission states.
			requiresCellularPermission = true;
			break;
			
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
			mStatusText.setText(res.getString(R.string.state_paused_sdcard_unavailable));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
		
		case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
			mStatusText.setText(res.getString(R.string.state_paused_network_setup_failure));
			showDownloadProgress = false;
			showResumeButton = true;
			break;

		case IDownloaderClient.STATE_FAILED_UNLICENSED:
			mStatusText.setText(res.getString(R.string.state_failed_unlicensed));
			showDownloadProgress = false;
			showResumeButton = true;
			break;
					
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			mStatusText.setText(res.getString(R.string.state_failed_fetching_url));
			showDownloadProgress = false;
			showRetryButton = true;
			break;
			
		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			mStatusText.setText(res.getString(R.string.state_failed_sdcard_full));
			showDownloadProgress = false;
			showRetryButton = true;
			break;
		case IDownloaderClient.STATE_FAILED_CANCELED:
			mStatusText.setText(res.getString(R.string.state_failed_cancelled));
			showDownloadProgress = false;
			showRetryButton = true;
			break;
		case IDownloaderClient.STATE_FAILED:
			mStatusText.setText(res.getString(R.string.state_failed));
			showDownloadProgress = false;
			showRetryButton = true;
			break;
			
		// Unknown states keep the progress bar visible and hide both buttons.
		default:
			mStatusText.setText(res.getString(R.string.state_unknown));
			break;
		}
		if (mDownloadProgressBar != null) {
			mDownloadProgressBar.setVisibility(showDownloadProgress ? View.VISIBLE : View.GONE);
		}
		if (mResumeButtonButton != null) {
			mResumeButtonButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
		}
		if (mRetryButton != null) {
			mRetryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Called when the download progress changes; shows the downloaded
	 * and total size in MB.
	 * 
	 * @param progress
	 *            the current download progress
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Resources res = FrameworkWrapper.getActivity().getResources();
		// Bytes are shown as megabytes: 15728640 bytes is 15728640 / 1048576 = 15.0, and Locale.US
		// keeps a dot as the decimal mark.
		String currentProgress = String.format(Locale.US, "%.1f", (float)progress.mOverallProgress / (float)(1024*1024));
		String totalProgress = String.format(Locale.US, "%.1f", (float)progress.mOverallTotal / (float)(1024*1024));
	    StringBuilder progressStringBuilder = new StringBuilder(res.getString(R.string.state_downloading));
	    progressStringBuilder.append(" (");
	    progressStringBuilder.append(currentProgress);
	    progressStringBuilder.append(" MB / ");
	    progressStringBuilder.append(totalProgress);
	    progressStringBuilder.append(" MB)");
	    // Progress is shown only as text, for example 'Downloading (15.0 MB / 50.0 MB)' with the
	    // localized label; the progress bar itself is not updated.
	    mStatusText.setText(progressStringBuilder.toString());
	}

	/* IDownloaderClient */
	
	/* IActivityLifecycleListener */

	@Override public void onCreate() { }
	@Override
	public void onStart() {
		// Rebinds a stub that onStop() disconnected; the stub is kept non-null so that the
		// download UI can reconnect after the activity returns.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(FrameworkWrapper.getActivity());
		}
	}
	@Override public void onRestart() { }
	@Override public void onResume() { }
	@Override 
	public void onPause() {
		// Closes the cellular dialog when the activity pauses, so it is not left attached to a
		// window that is going away.
		if (cellularPermissionDialog != null) {
			cellularPermissionDialog.dismiss();
			cellularPermissionDialog = null;
		}
	}
	@Override
	public void onStop() {
		// Unbinds while the activity is stopped; the stub reference stays so that onStart() can
		// reconnect it.
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(FrameworkWrapper.getActivity());
		}
	}
	@Override public void onDestroy() { }

	/* IActivityLifecycleListener */
	
	/**
	 * Creates the proxy to the downloader service and registers this
	 * client's messenger with it.
	 */
    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger, then registers this client's messenger so the service sends
        // state and progress updates here; the stub must already exist, as it is created before
        // connect().
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Returns the app's versionCode, or 1 if the package lookup fails.
     */
    private int getPackageVersion() {
    	/* get the context */
    	Activity activity = FrameworkWrapper.getActivity();
    	int packageVersion = 1;
		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			packageVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			/* ignore */
		}
		return packageVersion;
    }
    
	/**
	 * Immutable description of the expected expansion file: whether it is the main file, the
	 * version used in its name, and its size in bytes for the existence check.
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
	
}
