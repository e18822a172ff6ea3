package de.zallarex.video.tv.cast.browser.dlna;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.discovery.CapabilityFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.AsyncProxyServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import de.zallarex.video.tv.cast.browser.dlna.util.KeepAwakeService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.Response;

@SuppressLint("JavascriptInterface")
public class MainActivity extends AppCompatActivity implements MoPubInterstitial.InterstitialAdListener, MoPubView.BannerAdListener {
	   
	public static boolean keepServersAlive;
	boolean adBlockerPurchased;
	boolean adFilterOptionC;
	boolean adFilterOptionD;
	boolean adFilterOptionE;
	boolean allowRedirects;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView actionTextView;
	public boolean seekbarIsTracking;
	
    private static AsyncHttpServer httpServer = null;
    private static AsyncServer asyncServer = null;
    private static AsyncProxyServer proxyServer = null;
    private static boolean isProxyServerStarted = false;
    public static boolean tryHls = false;
	public static Context context;
	boolean isBusy;
	boolean castConnected;
	boolean isDisplayingImage;
	private int sdkVersion;
	public Tracker mTracker;
	private TextView statusText;
	private LinearLayout castLayout;
	private LinearLayout connectingLayout;
	private View.OnClickListener playClickListener;
	private View.OnClickListener backClickListener;
	private View.OnClickListener actionClickListener;
	private ImageButton playPauseButton;
	private String moviePlaying;
	
	private RelativeLayout deviceInfoLayout;
	private TextView currentTimeText, durationText;
	private SeekBar seekBar;
	private boolean autoConnect;
	private boolean playbarEnabled;
	private boolean isLivestream;
    MediaControl.PlayStateStatus playState;
    static LayoutInflater layoutInflater;	

	boolean adCount;
	int errorCount;
	int castPosition;
	boolean isLiveStream;
	String lastUrl;
	boolean isBannerLoaded;
	boolean castPending;
	int adCounter;
	boolean adPopupShown;
	boolean adSnackbarShown;
	
    private DiscoveryManager discoveryManager;
    private DevicePicker devicePicker;
    private boolean isConnecting = false;
    private boolean autoPlayPending = false;
    private boolean dlnaServerRequested = false;
    private ConnectableDevice connectedDevice;
    private String mediaUrl;
    private String altMediaUrl;
    private String mediaPath;
    private String altMediaPath;
    private String currentUrl;
    boolean castRequested = false;
    private final int maxRetries; 
    KeepAwakeService keepAwakeService;
    
	long currentPosition;
	long duration;
	final Handler uiHandler;
    ServiceConnection serviceConnection;	
	private String movieUrlDisplayed;
    private ArrayList<String> adUrlList;
    private MediaPlayer.MediaInfoListener mediaInfoListener;
    private MediaControl.PlayStateListener playStateListener;
    private MediaControl.DurationListener durationListener;
    private MediaControl.PositionListener positionListener;
    private ResponseListener<Object> commandResponseListener;
    private ConnectableDeviceListener deviceListener;
    private DiscoveryManagerListener discoveryListener;
    private MediaPlayer.LaunchListener launchListener2;
    
    class HeartbeatTask extends AsyncTask<String, String, String> {

        boolean running = false;

        // runs on UI Thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            running = true;
        }

        // runs on background thread
        @Override
        protected String doInBackground(String... params) {
            while (running) {
                publishProgress("start");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {

                }
                publishProgress("stop");
            }
            return null;
        }

        // runs on UI Thread
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (values[0].equalsIgnoreCase("start")) {
            } else if (values[0].equalsIgnoreCase("stop")) {
            }
        }

        // runs on UI Thread
        @Override
        protected void onCancelled() {
            super.onCancelled();
            running = false;
        }
    }    

	private void showRetryDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.cast_video_loaded_popup_title));
			builder.setCancelable(true);
			builder.setMessage(getResources().getString(R.string.cast_video_loaded_popup_msg_tryagain));
			builder.setPositiveButton(getResources().getString(R.string.cast_video_loaded_popup_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					recordCastUsage();
				}

			});
			builder.setNegativeButton(getResources().getString(R.string.cast_video_loaded_popup_tryagain), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					toggleProxyCast();
				}
			});		
			
			builder.setOnCancelListener(new AlertDialog.OnCancelListener(){
		        public void onCancel(DialogInterface dialog){
		        	recordBackButtonUsage();
		        }
		    });			

			AlertDialog alert = builder.create();
			alert.show();		
		} catch(WindowManager.BadTokenException e){
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}
	}
	

	private void showLoadingFailedDialog(){
		if (mTracker != null) {
			   mTracker.send(new HitBuilders.EventBuilder()
					 .setCategory("cast_failed")
					 .setAction(currentUrl)
					 .setLabel(moviePlaying)					 
					 .build());
		}		
		
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(getResources().getString(R.string.cast_video_loading_failed_title));
			builder.setMessage(getResources().getString(R.string.cast_video_loading_failed_msg));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cast_video_loading_failed_feedback), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showFeedbackVideoLoadingFailed();						
				}
			});				
			builder.setOnCancelListener(new AlertDialog.OnCancelListener(){
		        public void onCancel(DialogInterface dialog){

		        }
		    });	
			
			AlertDialog alert = builder.create();
			alert.show();		
		} catch(WindowManager.BadTokenException e){
			Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
		}  	
	} 
    
	 
    public static String getIPAddress() {
        WifiManager wifiMgr = (WifiManager) context.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        String ipAddress = String.format("%d.%d.%d.%d",  (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff),  (ip >> 24 & 0xff));
        return ipAddress;
    }   
    
    private void connectToCompatibleDevice() {    
    	
    	if (autoConnect) {
	        if (connectedDevice == null && discoveryManager.getCompatibleDevices().size() > 0) {
	            Iterator<ConnectableDevice> iterator = discoveryManager.getCompatibleDevices().values().iterator();
	
	            while (iterator.hasNext()) {
	                ConnectableDevice device = iterator.next();
	
	                connectedDevice = device;
	
	                if (connectedDevice != null && !connectedDevice.isConnected()) {
	                	connectDevice();
	                }
	
	                break;
	            }
	        }
	        
    	} else {
			supportInvalidateOptionsMenu();			
    	}
        
    }   

    private void connectDevice() {
        connectingLayout.setVisibility(View.VISIBLE);
		statusText.setOnClickListener(null);	
        connectedDevice.addListener(deviceListener);
        connectedDevice.connect();    	
    } 

    private void startDiscovery() {
        mediaUrl = "http://" + getIPAddress() + ":51080/" + mediaPath;
        altMediaUrl = "http://" + getIPAddress() + ":51080/" + altMediaPath;     	
        DiscoveryManager.init(getApplicationContext());
        CapabilityFilter capFilter = new CapabilityFilter("MediaPlayer.Play.Video");
        discoveryManager = DiscoveryManager.getInstance();
        discoveryManager.addListener(discoveryListener);
        discoveryManager.registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);   
        devicePicker = new DevicePicker(this);
        discoveryManager.start();            
    }   

    private void shutdown() {
        if (connectedDevice != null) {
            if (connectedDevice.getMediaPlayer() == null) {
                connectedDevice.removeListener(deviceListener);
                connectedDevice.disconnect();
                connectedDevice = null;
            } else {
                stopPlayback();
                connectedDevice.disconnect();
            }
        }

        DiscoveryManager.destroy();
        
        if (discoveryManager != null) {
        	discoveryManager.stop();
        	discoveryManager = null;
        }

        if (devicePicker != null) {
        	devicePicker = null;
        }

        finish();
    } 
    
    private void setPaused(boolean isPaused) {
        
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        if (isPaused) {
            connectedDevice.getCapability(MediaControl.class).pause(commandResponseListener);
        } else {
            connectedDevice.getCapability(MediaControl.class).play(commandResponseListener);
        }
    }

    private void seekTo(int position) {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;
        

        connectedDevice.getCapability(MediaControl.class).seek(position, commandResponseListener);
    }

    
    private void stopPlayback() {
        if (connectedDevice != null && connectedDevice.getCapability(MediaControl.class) != null) {
            connectedDevice.getCapability(MediaControl.class).stop(commandResponseListener);
        }

		duration = -1;
		currentPosition = -1;    	
		isBusy = false;
		autoPlayPending = false;
		tryHls = false;
		dlnaServerRequested = false;
    } 

   
    
    private void refreshPlaybackState() {
        //get play state, duration, position and media info
        requestPlayState();
        requestDuration();
        requestPosition();
        requestMediaInfo();
    }
    
    private void requestPlayState() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getPlayState(playStateListener);    	
    }

    private void requestDuration() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getDuration(durationListener);
    }

    private void requestPosition() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null)
            return;

        connectedDevice.getCapability(MediaControl.class).getPosition(positionListener); 
    }
    
    private void requestMediaInfo() {
        if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null)
            return;

        connectedDevice.getCapability(DLNAService.class).getMediaInfo(mediaInfoListener);
    }
    
    private boolean isPlayingOrBuffering() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null) {
            return false;
        }
        
    	return ( playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Buffering ); 
    }    
    
    private boolean isActiveSession() {
        if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null || castConnected) {
            return false;
        }
        
    	return ( playState == MediaControl.PlayStateStatus.Playing || playState == MediaControl.PlayStateStatus.Paused || playState == MediaControl.PlayStateStatus.Buffering ); 
    } 
    
    private void updateUi() {

    	if (!isBusy && duration != -1 && currentPosition != -1){
    		
    		if (currentPosition < duration){
	    		if ( isPlayingOrBuffering() ) {
	    			currentPosition += 1000;
	    		}    			
    		}

    		if (!isActiveSession()) {
    			actionTextView.setOnClickListener(actionClickListener);
    	    	
    			if (playbarEnabled) {
    				deviceInfoLayout.setVisibility(View.GONE);
    		    	statusText.setVisibility(View.VISIBLE);
    			}
    	    	
    	    	playPauseButton.setVisibility(View.GONE);

    			if (!TextUtils.isEmpty(movieUrlDisplayed)) {
	    	    	statusText.setText(getResources().getString(R.string.browser_tap_here_to_cast) + " " + movieUrlDisplayed);
	    			statusText.setOnClickListener(backClickListener);	
    			}
    			
    		} 

    		if (isActiveSession() && moviePlaying != null) {
    	    	if (playbarEnabled) {
    	    		actionTextView.setOnClickListener(null);
	    			if (duration == 0){
	    				isLivestream = true;
	    			} else {
	    				isLivestream = false;
	    			}
	    	    	    			
	    	    	if (isLivestream){
	    	    		seekBar.setEnabled(false);
	    	    		currentTimeText.setText("Live");
	    	    		durationText.setText("");
	    	    	} else {
	    	        	seekBar.setEnabled(true);
	    	    	}
	    	    			
	    	    	deviceInfoLayout.setVisibility(View.VISIBLE);
	    	    	statusText.setVisibility(View.GONE);
	    			
	    	    	long currentPositionSeconds = Math.round(currentPosition / 1000.0);	
	    			long durationSeconds = Math.round(duration / 1000.0);
	    			
	    			String currentPositionText = getFormattedTime(currentPosition);
	    			String durationText = getFormattedTime(duration);

	    			if (currentTimeText != null && this.durationText != null && ! isLivestream && ! seekbarIsTracking){
	    				currentTimeText.setText(currentPositionText);
	    				this.durationText.setText(durationText);
	    			}
	
	    			if (isLivestream){
	    				seekBar.setProgress(0);
	    			} else {
	    				if(seekBar != null && ! seekbarIsTracking) {
	    					int progress = (int)(((double)currentPositionSeconds/(double)durationSeconds) * 100);
		    				seekBar.setProgress(progress);
	    				}	    				
	    			}
    			
    	    		if (playButton != null && pauseButton != null){
        	    		if (isPlayingOrBuffering()){
        	    		  	playButton.setVisibility(View.GONE);
        	    		  	pauseButton.setVisibility(View.VISIBLE);
        	    		  }
        	    		  if (! isPlayingOrBuffering()){  
        	    		  	playButton.setVisibility(View.VISIBLE);
        	    		  	pauseButton.setVisibility(View.GONE);							  
        	    		  }
    	    		}
    			
    	    	}

		    	// play/pause button only available for the displayed movie or while an ad list is playing
	    		if (!moviePlaying.equals("")){
					if (moviePlaying.equals(movieUrlDisplayed) || (adUrlList != null && adUrlList.size() > 1)){
						playPauseButton.setVisibility(View.VISIBLE);
						statusText.setText(movieUrlDisplayed);
						statusText.setOnClickListener(playClickListener);
						playPauseButton.setOnClickListener(playClickListener);
						castLayout.setVisibility(View.GONE);
		    		    if (isPlayingOrBuffering()){
		    		  	  playPauseButton.setVisibility(View.VISIBLE);		    		  	  
			    			if (Build.VERSION.SDK_INT >= 16) {
			    				playPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_action_pause));		    				
			    			} else {
			    				playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_pause));	
			    			}		    		  	  
							playPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);
		    		    }  
		    		    if (!isPlayingOrBuffering()){
		    		  	  
			    			if (Build.VERSION.SDK_INT >= 16) {	    				
			    				playPauseButton.setBackground(getResources().getDrawable(R.drawable.ic_action_play));
			    			} else {
			    				playPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_play));
			    			}
    		    			
							playPauseButton.getBackground().setColorFilter(Color.parseColor("#00beff"), PorterDuff.Mode.SRC_ATOP);    			
		    		  	  
		    		    }
	    		    
					} 
					
	    		}	    		

		    	
    		}
    	}    	
    }	
	   
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void syncCookies() {
	    if (sdkVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	        CookieManager.getInstance().flush();
	    } else {
	        CookieSyncManager.getInstance().sync();
	    }
	}	  
	
	
	public void saveCookies(Response res, String url) {
		try {
			CookieManager.getInstance().removeExpiredCookie();
			for (String cookie : res.headers("Set-Cookie")) {
				CookieManager.getInstance().setCookie(url, cookie);
			}	
		} catch (Exception e) {
			return;
		}
	
		syncCookies();
	}	    	
		    
	
	private boolean isStaticResource(String url) {		
		if (!TextUtils.isEmpty(url)) {
			Pattern pattern = Pattern.compile("^.*(\\.css|\\/css|\\.js|\\.jpg|\\.png|\\.gif|\\.xml|\\.vtt|\\.srt|\\.webp|\\.cgi|\\.otf|\\.woff|\\.woff2|\\.ttf|\\.json|\\.ico|\\.svg|like\\.php.*|sion\\.php.*|ents\\.php.*|_box\\.php|\\.dat|\\/ping|s\\.google\\.com.*)(#.*|\\?.*|$)");
			Matcher matcher = pattern.matcher(url.toLowerCase(Locale.getDefault()));

			return matcher.matches();
		} else {
			return false;
		}		
	}	    	
		

	public static void startServer() {
		    		    
		if (! isProxyServerStarted) {
			if (asyncServer == null){
			    asyncServer = new AsyncServer();			
			}
			
		    if (httpServer == null && asyncServer != null) {		    	
		        httpServer = new AsyncHttpServer();
		        
		        httpServer.get("/videoList.xml", new HttpServerRequestCallback() {
		            @Override
		            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
		                response.getHeaders().add("Access-Control-Allow-Origin", "*");
		                response.send("Test: webserver + proxy funktionieren");
		            }
		        });
		        
		        httpServer.listen(asyncServer, 50080);	    
		    }
		    
		    if (proxyServer == null && asyncServer != null) {
		    	proxyServer = new AsyncProxyServer(asyncServer);
			    proxyServer.listen(asyncServer, 51080);			    
		    }
		    
		    isProxyServerStarted = true;
		}
	}
	 
	public static void stopServer() {
		
		Log.d("MainActivity", "stopServer");
		
	  if (! keepServersAlive) {	
		if (proxyServer != null) {
			proxyServer.stop();
			proxyServer = null;
		}	
	
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
	
		if (asyncServer != null) {
			asyncServer.stop();
			asyncServer = null;
		}
		
		isProxyServerStarted = false;
	  }
	}	    	
	
	private void startKeepAwake() {

       if (keepAwakeService == null){
    	   Intent serv = new Intent(context.getApplicationContext(), KeepAwakeService.class);
	       serv.setPackage(context.getApplicationContext().getPackageName());
	       context.getApplicationContext().startService(serv);        	   	        	   
       }
						
	}	

	private void stopKeepAwake() {
		  Intent service = new Intent(context.getApplicationContext(), KeepAwakeService.class);
		  context.getApplicationContext().stopService(service);		
	}	
	

	 
	 private void openIntro(){
	   	  if (sdkVersion >= 9){
	   		  startActivity(new Intent(this, IntroActivity.class));	
	   	  }	    	 
	    }    
	
	
	private void showIdleImage() {
		
		  if (connectedDevice == null || connectedDevice.getCapability(MediaControl.class) == null) {
	            return;
		  }

	      connectedDevice.getCapability(MediaControl.class).getPlayState(new MediaControl.PlayStateListener() {
	        @Override
	        public void onSuccess(MediaControl.PlayStateStatus playStateStatus) {
	        	onPlayStateReceived(playStateStatus);
	        }
	
	
			public void onPlayStateReceived(MediaControl.PlayStateStatus playStateStatus) {
				playState = playStateStatus;
				
				if (!castConnected && !isDisplayingImage && (playState == MediaControl.PlayStateStatus.Idle || playState == MediaControl.PlayStateStatus.Finished )) {
					final MediaInfo mediaInfo = new MediaInfo(mediaUrl, "image/jpeg", "Video & TV Cast", "");
					
					if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
			            return;
					} else {
						connectedDevice.getCapability(DLNAService.class).closeMedia(null, new ResponseListener<Object>(){
								@Override
								public void onSuccess(Object object) {
									//display image						
									if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
							            return;
									} else {
										connectedDevice.getCapability(DLNAService.class).displayImage(mediaInfo, launchListener2);									
									}								
								}	
								@Override
								public void onError(ServiceCommandError error) {
									//display image						
									if (connectedDevice == null || connectedDevice.getCapability(DLNAService.class) == null) {
							            return;
									} else {
										connectedDevice.getCapability(DLNAService.class).displayImage(mediaInfo, launchListener2);
									}								
								}								
						});													
						
						isDisplayingImage = true;
						
						
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
				                runOnUiThread(new Runnable() {								
									@Override
									public void run() {												
										isDisplayingImage = false;									
									}
				                });
				            }
						}, 5000);							
					}
					

				}
								
			}

	        @Override
	        public void onError(ServiceCommandError error) {
	        }
	    });	    		
	}
  
}
