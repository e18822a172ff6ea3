package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.iab.IABStoreActivity;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity
		implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {

	public static Context context;
	public static EditText urlEditText = null;

	public Tracker mTracker;
	static LayoutInflater layoutInflater;

	/** SDK Version **/
	private int sdkVersion;

	/** Menu **/
	private Menu menu;
	private SharedPreferences.Editor prefsEditor;
	private String lastVisitedUrl;

	/** Browser Window **/
	private WebView webView;
	private FrameLayout contentFrame;
	private FrameLayout customViewContainer;
	private VideoView fullscreenVideoView;
	private boolean customViewShowing;
	private ProgressBar loadingProgressBar;

	/** Remember URLs **/
	private String currentUrl;
	private String currentPageUrl;
	private String detectedVideoUrl;

	/** For Video Playback **/
	private WebChromeClient.CustomViewCallback customViewCallback;

	/** Title of the current page **/
	private String castDeviceLabel;

	KeepAwakeService keepAwakeService;

	/** Ad Blocker **/
	boolean adBlockerPurchased;
	private boolean adBlockerEnabled;
	private boolean adBlockOverride;
	boolean adFilterOptionA;
	boolean adFilterOptionC;
	boolean adFilterOptionD;
	boolean adFilterOptionE;
	boolean adCount;
	boolean isBackPressed;

	int adCounter;
	long timestamp;
	private final int requestCode;

	class VideoChromeClient extends WebChromeClient implements
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener {

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
										 boolean isUserGesture, Message resultMsg) {
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String sTitle) {
			super.onReceivedTitle(view, sTitle);

			if (sTitle != null && sTitle.length() > 0) {
			 castDeviceLabel = sTitle;
			} else {
			castDeviceLabel = "Web Page";
			}
		}

		/**
		 * JavaScript dialogs of the page are suppressed; unless the ad blocker
		 * is enabled, an ad blocker message is shown instead.
		 */
		@Override
		public boolean onJsBeforeUnload(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
			try {
			showJsDialog(message, "message");
			} catch (Exception e) {
				Log.e("MainActivity", "[ckr] Exception in onJsBeforeUnload: " + e.toString());
			}
		}

			result.confirm();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsAlert(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "alert");
				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsAlert: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsConfirm(final WebView view, String url,
										  final String message, final JsResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "confirmation");
				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsConfirm: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

		}

		@Override
		public boolean onJsPrompt(final WebView view, String url,
										   final String message, final String defaultValue, final JsPromptResult result) {

			if (!adBlockerEnabled) {
				try {
					showJsDialog(message, "prompt");

				} catch (Exception e) {
					Log.e("MainActivity", "[ckr] Exception in onJsPrompt: " + e.toString());
				}
			}

			result.cancel();
			return true; //I am handling it. No need to show. You may show your own alert here.

	}

		/** Ad Blocker Ad Message and Purchase Button **/
		private void showJsDialog(final String message, final String dialogType) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.context);

					builder.setTitle(getResources().getString(R.string.browser_adblocker_info_title));

					builder.setCancelable(true);

					if (adFilterOptionA || adBlockerPurchased || adFilterOptionC || adFilterOptionD || adFilterOptionE || isBackPressed) {
						builder.setMessage(
								String.format(
										getResources().getString(R.string.browser_adblocker_disabled_js_message),
										message));

							// Open the settings to enable the ad blocker
							builder.setPositiveButton(getResources().getString(R.string.browser_adblocker_enable_adblocker),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Intent settingsIntent = new Intent(context, SettingsActivity.class);
									settingsIntent
											.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(settingsIntent);
								}
							})
								.setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
									}
								}
								)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {

								}
							});

					} else {
							builder.setMessage(
									String.format(
									getResources().getString(R.string.browser_adblocker_js_message),
										message));

						// Or open IAB purchase interface
						builder.setPositiveButton(
									getResources().getString(R.string.browser_adblocker_get_adblocker),
									new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										/** Tracker **/
											if (mTracker != null) {
												mTracker.send(new HitBuilders.EventBuilder()
														.setCategory("js_popup")
														.setAction("go_to_shop")
														.build());
									    }


										Intent purchaseIntent = new Intent(MainActivity.context,
												IABStoreActivity.class);
										purchaseIntent
												.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
										startActivity(purchaseIntent);
									}
								})
								.setNegativeButton(getResources().getString(R.string.browser_adblocker_close_popup_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog, int id) {
												/** Tracker **/
												if (mTracker != null) {
													mTracker.send(new HitBuilders.EventBuilder()
															.setCategory("js_popup")
															.setAction("later")
															.build());
												}
											}
										}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {

									}
								});
						}

					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}

		/*
		 * Return a progress bar for the chrome client, to is display when videos
		 * are loading in full screen in the custom content view.
		 */
		@Override
		public View getVideoLoadingProgressView() {
			ProgressBar progressBar = new ProgressBar(context);
			progressBar.setIndeterminate(true);
			return progressBar;
		}

		/**
		 * Handle storage quota reached events by allocating more space.
		 */
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier,
											long quota, long estimatedDatabaseSize, long totalQuota,
											WebStorage.QuotaUpdater quotaUpdater) {

			// Increase to current total quota + estimated size.
			long newQuota = totalQuota + estimatedDatabaseSize;
			quotaUpdater.updateQuota(newQuota);

		}

		/**
		 * Handle application cache quota reached events by allocating more space.
		 *
		 * @param spaceNeeded
		 *            The amount of cache needed.
		 * @param totalUsedQuota
		 *            The total storage used by this cache.
		 * @param quotaUpdater
		 *            The callback used to set the new quota.
		 */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
											 WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(totalUsedQuota + spaceNeeded);
		}

		/**
		 * Show the page loading progress in the progress bar
		 *
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress < 100
					&& loadingProgressBar.getVisibility() == ProgressBar.GONE) {
				loadingProgressBar.setVisibility(ProgressBar.VISIBLE);
			}
			loadingProgressBar.setProgress(newProgress);
			if (newProgress == 100) {
				loadingProgressBar.setVisibility(ProgressBar.GONE);
			}
		}

		/**
		 * Called when the page shows a view in fullscreen, e.g. a playing video
		 *
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
			((Activity) context)
					.setVolumeControlStream(AudioManager.STREAM_MUSIC);

			customViewShowing = true;
			customViewCallback = callback;

			// Read the playing video's url via reflection on older WebViews
			if (view instanceof FrameLayout) {
				FrameLayout frame = (FrameLayout) view;
				if (sdkVersion < Build.VERSION_CODES.KITKAT) {
					// Detect video Url if system version is lower than KITKAT
					if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
						try {
							Class<?> htmlVideoFullScreen = Class
									.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
							Field field = htmlVideoFullScreen
									.getDeclaredField("this$0");
							field.setAccessible(true);
							Object obj = field.get(((FrameLayout) view)
									.getFocusedChild());
							field = field.getType().getSuperclass()
									.getDeclaredField("mUri");
							field.setAccessible(true);
							Uri uri = (Uri) field.get(obj);
							detectedVideoUrl = uri.toString();

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
						if (frame.getFocusedChild() instanceof VideoView) {
							VideoView videoView = (VideoView) frame
									.getFocusedChild();
							Field field;
							try {
								field = VideoView.class.getDeclaredField("mUri");
								field.setAccessible(true);
								Uri uri = (Uri) field.get(videoView);
								detectedVideoUrl = uri.toString();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}

				if (frame.getFocusedChild() instanceof VideoView) {
					VideoView videoView = (VideoView) frame.getFocusedChild();
					frame.removeView(videoView);
					wrapInFullscreenFrame(videoView);

					fullscreenVideoView = videoView;
					fullscreenVideoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									exitFullscreenVideo();
								}
							});
					fullscreenVideoView
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								@Override
								public boolean onError(MediaPlayer mp, int what,
													   int extra) {
									return false;
								}
							});
				} else {
					wrapInFullscreenFrame(view);
				}
			}
		}

		/**
		 * Ignores the requested orientation and shows the view like
		 * onShowCustomView(View, CustomViewCallback).
		 */
		@Override
		public void onShowCustomView(View view, int requestedOrientation,
									CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			exitFullscreenVideo();
		}

		@Override
		public void onPrepared(MediaPlayer mp) {

		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			onHideCustomView();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return false;
		}

		public void exitFullscreenVideo() {
			if (isCustomViewShowing()) {
				if (fullscreenVideoView != null) {
					fullscreenVideoView.stopPlayback();
				}
				contentFrame.removeView(customViewContainer);
				customViewCallback.onCustomViewHidden();
				((Activity) context)
						.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
				customViewShowing = false;
			}
		}

		/**
		 * Show the given view in fullscreen. To accomplish this, we wrap the
		 * given view in a black layout that closes on the back key, and add it
		 * in the center of the content frame.
		 */
		private void wrapInFullscreenFrame(View view) {
			customViewContainer = new FrameLayout(context) {
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						exitFullscreenVideo();
						return true;
					}

					return super.dispatchKeyEvent(event);
				}
			};
			customViewContainer.setBackgroundResource(R.color.black);
			customViewContainer.addView(view);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			contentFrame.addView(customViewContainer, layoutParams);

			customViewShowing = true;
		}

		public boolean isCustomViewShowing() {
			return customViewShowing;
		}
	}

	class BrowserWebViewClient extends WebViewClient {

		private AdBlocker adBlocker = new AdBlocker(MainActivity.context);


		/**
		 * Remember the new URL, update the URL bar and menu, and inject the
		 * video type override, every time a new page starts loading.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			// Reset the ad blocker override when leaving the last visited domain
			try {
				if (!url.contains(AdBlocker.getDomainNew(lastVisitedUrl))) {
					adBlockOverride = false;
				}
			} catch (MalformedURLException e) {
			}

			lastVisitedUrl = url;
			prefsEditor.putString("homepageUrlLastVisited", lastVisitedUrl);
			prefsEditor.commit();

			if (menu != null) {
				MenuItem refreshItem = menu.findItem(R.id.refresh_menu_item);
				refreshItem.setVisible(false);

				MenuItem cancelItem = menu.findItem(R.id.cancel_loading_menu_item);
				cancelItem.setVisible(true);
			}

			adCount = true;

			urlEditText.setText(url);

			showBannerAd();

			// JavaScript injection into HTML5 video element
			if (webView != null && url.startsWith("http")) {
				webView.loadUrl("javascript:" +
						"if (injected_types != 1) {" +
						"\tvar injected_types=1;" +
						"   window.HTMLVideoElement.prototype.canPlayType = function(type) {" +
						"      return type.indexOf('video/mp4') > -1 ? 'probably' : type.indexOf('application/x-mpegURL') > -1 ? 'probably' : '';" +
						"   };" +
						"}else {}");
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		/**
		 * Update interface when page finishes loading
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			currentPageUrl = url;

			// JavaScript injection: page HTML parsing and HTML5 video element
			if (webView != null && url != null && url.startsWith("http")) {
				webView.loadUrl("javascript:" +
						"if (injected != 1){" +
						"\tvar injected=1;" +
						"\twindow.HtmlViewer.parseHTML(document.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');" +
						"\twindow.setInterval(function(){" +
						"\t\twindow.HtmlViewer.parseHTML(" +
						"\t\t\tdocument.documentURI,'<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'" +
						"\t\t);" +
						"\t}, 3000);" +
						"}else {}");

				webView.loadUrl("javascript:" +
						"if (injected_video != 1) {" +
						"\tvar injected_video=1;" +
						"   window._origVideoPlayProto = window.HTMLVideoElement.prototype.play;" +
						"   window.HTMLVideoElement.prototype.play = function() {" +
						"      var v = this;" +
						"      window.HtmlViewer.videoSrc(v.src);" +
						"      window._origVideoPlayProto.apply(v, arguments);" +
						"   };" +
						"}else {}");
			}

			currentUrl = url;

			if (view != null && view.getTitle() != null && view.getTitle().length() > 0) {
				castDeviceLabel = view.getTitle();
			} else {
				castDeviceLabel = "Web Page";
			}


			if (menu != null) {
				MenuItem refreshItem = menu.findItem(R.id.refresh_menu_item);
				refreshItem.setVisible(true);

				MenuItem cancelItem = menu.findItem(R.id.cancel_loading_menu_item);
				cancelItem.setVisible(false);
			}

			adCount = false;
			syncCookies();

			showBannerAd();
		}

		/**
		 * Handle error
		 */
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request,
									WebResourceError error) {
			super.onReceivedError(view, request, error);

			if (sdkVersion >= Build.VERSION_CODES.M) {
			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

		}

		/**
		 * SSL Handling Error Associated With Invalid Certificate & Browser
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
									   SslError error) {
			int errorCode = error.getPrimaryError();

			showSslErrorDialog(view, handler, error, errorCode);
		}

		@SuppressLint("NewApi")
		private void showSslErrorDialog(WebView view,
										final SslErrorHandler handler, SslError error, int errorCode)
				throws Resources.NotFoundException {

			String errorMessage = "";
			String errorTitle = getResources().getString(R.string.sslErrorTitle);
			String failingUrl;

			if (android.os.Build.VERSION.SDK_INT >= 14) {
				failingUrl = error.getUrl();
			} else {
				failingUrl = error.toString();
				failingUrl = failingUrl.substring(failingUrl.lastIndexOf(" on URL: ") + 9);
			}

			String websiteWarning = getResources().getString(
					R.string.sslWebsiteWarning);
			String proceedQuestion = getResources().getString(
					R.string.sslProceedQuestion);

			if (errorCode == SslError.SSL_UNTRUSTED) {
				// The certificate authority is not trusted
				errorMessage = String
						.format(getResources().getString(R.string.sslUntrustedMessage),
								failingUrl);
				errorTitle = getResources().getString(R.string.sslUntrustedTitle);
			} else if (errorCode == SslError.SSL_IDMISMATCH) {
				// Hostname mismatch
				String hostname = error.getCertificate().getIssuedTo().getCName();
				errorMessage = String.format(getResources().getString(
						R.string.sslIdMismatchMessage), failingUrl, hostname);

				errorTitle = getResources().getString(R.string.sslIdMismatchTitle);
			} else if (errorCode == SslError.SSL_DATE_INVALID) {
				Date now = Calendar.getInstance().getTime();
				Date expires = error.getCertificate().getValidNotAfterDate();

				// The certificate has expired for the current device date
				if (now.after(expires)) {
					errorMessage = String.format(getResources().getString(
							R.string.sslExpiredMessage), failingUrl, expires.toString());

					errorTitle = getResources().getString(R.string.sslExpiredTitle);
				} else {
					Date issued = error.getCertificate().getValidNotBeforeDate();

					errorMessage = String.format(getResources().getString(
							R.string.sslNotYetValidMessage), failingUrl, issued.toString());


					errorTitle = getResources().getString(R.string.sslNotYetValidTitle);
				}
			}

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.context);

				builder.setMessage(errorMessage + " " + websiteWarning + "\n\n" + proceedQuestion)
						.setTitle(errorTitle);

				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								handler.proceed();
							}
						});

				builder.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								handler.cancel();
							}
						});

				AlertDialog dialog = builder.create();
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
			}
		}
	}
}
