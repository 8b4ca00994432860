/*
 * A helper activity that the static request methods launch to run one Android system request:
 * turning the adapter on, making the device discoverable, or asking for coarse location
 * permission. Each request method stores the pending request in the static task field, then starts
 * this activity. onCreate reads task, not the intent extra, to choose which system request to
 * start. onActivityResult or onRequestPermissionsResult then reports the outcome to Unity, resets
 * task to -1 and finishes. Discoverability is tracked in static fields: gameIsPublic, plus a
 * main-looper handler that sets it back to false when the granted duration ends.
 */
package com.quasaza.androidbluetoothplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.quasaza.logging.Logger;
import com.quasaza.unitycommunication.UnityEventsSender;
import com.unity3d.player.UnityPlayer;

// *******************************************************************
// BluetoothManagerActivity class
// Description : Sub activity used to run the bluetooth manager activities. 
// ******************************************************************* 
public class BluetoothManagerActivity extends Activity
{
    static String LOG_FILTER = "BT_ACTIVITY";
	/**
	 * Extra key put on each launch intent; onCreate selects its branch from task instead of
	 * reading this extra.
	 */
	static final String ACTIVITY_SUB_ACTION = "ActivityAction";	
    /**
     * These codes serve both as task values and as request codes for the system activities, so
     * onActivityResult compares requestCode against them.
     */
    public static final int ENABLE_BLUETOOTH_REQUEST = 101;
    public static final int LAUNCH_BLUETOOTH_ACTIVITY_REQUEST = 100;
    public static final int REQUEST_DISCOVERABILITY = 102;
    public static final int REQUEST_LOCATION_PERMISSION = 103;
    /**
     * Seconds requested through EXTRA_DISCOVERABLE_DURATION; the system returns the duration it
     * actually granted as the result code.
     */
    private static int discoverabilityDuration = 180;
    /**
     * Holds only the latest request, since a new request overwrites it; -1 means nothing is
     * pending, and onCreate then finishes at once.
     */
    private static int task = -1;
    /**
     * True while a location permission request is in flight, so RequestLocationPermission does not
     * launch a second one; cleared in onRequestPermissionsResult.
     */
    private static boolean requestingPermission;
    /**
     * Holds the pending callback that ends the public period; it is replaced on each granted
     * discoverability result.
     */
    private static Handler gameWentPrivatehandler;
    /**
     * Set by a granted discoverability result and cleared when that duration elapses; while it is
     * true, RequestDiscoverability starts nothing.
     */
    private static boolean gameIsPublic=false;
    
    private static final String ERROR_PERMISSION_NOT_GRANTED = "Bluetooth permissions has been denied.";
    private static final String ERROR_BLUETOOTH_UNSUPPORTED = "Bluetooth is unsupported on this device.";

    public static void SetDiscoverabilityDuration(int duration)
    {
       discoverabilityDuration = duration;
    }

    /**
     * Builds the dialog on UnityPlayer.currentActivity and reports the button choice through
     * OnAlertDialogCompleted.
     */
    public static void ShowAlertMessage(final String title, final String message)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityEventsSender.OnAlertDialogCompleted(true);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UnityEventsSender.OnAlertDialogCompleted(false);
                    }
                }).create();

        alertDialog.show();
        // Neither the back button nor a touch outside dismisses the dialog, so Ok reports true and
        // Cancel reports false.
        alertDialog.setCanceledOnTouchOutside(false);
    }
	/**
	*	Check if location and bluetooth permission has been granted by the user.
	**/
	public static boolean CheckPermission()
	{
		// Starts true and only ever turns false; all three checks run even after a failure, so
		// each permission's state gets logged.
		boolean result=true;
		// API 23 and later check runtime permissions on the activity; older versions go through
		// PermissionChecker instead.
		if (Build.VERSION.SDK_INT >= 23) 
		{
			if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "Location permission not granted.");
				result= false;
			}
			else 
			{
				Logger.v(LOG_FILTER,"Location permission granted.");
			}
			
			if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "Bluetooth permission not granted.");
				result= false;
			}
			else 
			{
				Logger.v(LOG_FILTER,"Bluetooth permission granted.");
			}
			if (UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "BluetoothAdmin permission not granted.");
				result= false;
			}
			else 
			{
				Logger.v(LOG_FILTER,"BluetoothAdmin permission granted.");
			}
			Logger.v(LOG_FILTER, "Permissions granted ? " + result);
		}
		else 
		{
			if (PermissionChecker.checkCallingOrSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "Location permission not granted.");
				result= false;
			}
			if (PermissionChecker.checkCallingOrSelfPermission(UnityPlayer.currentActivity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "BluetoothAdmin permission not granted.");
				result= false;
			}
			if (PermissionChecker.checkCallingOrSelfPermission(UnityPlayer.currentActivity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			{
				Logger.v(LOG_FILTER, "Bluetooth permission not granted.");
				result= false;
			}
		}
        return result;
    }

	/**
	*	Request the user to enable bluetooth. in order to do this, we start an activity.
	**/
    public static void RequestEnableBluetooth(Activity activity)
    {
		// On missing permissions, Unity gets AdapterEnableFailed with the permission message and
		// no activity starts.
		if(CheckPermission())
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// A null default adapter means the device has no Bluetooth, so both the failure and
			// the unsupported events are sent.
			if (mBluetoothAdapter != null)
			{
				if (!mBluetoothAdapter.isEnabled()) 
				{
				 	// task must be set before the start call, because onCreate reads it to pick
				 	// the system request.
				 	task = ENABLE_BLUETOOTH_REQUEST;
					Intent intent = new Intent(activity, BluetoothManagerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra(BluetoothManagerActivity.ACTIVITY_SUB_ACTION, ENABLE_BLUETOOTH_REQUEST);	  
					activity.startActivityForResult(intent, LAUNCH_BLUETOOTH_ACTIVITY_REQUEST);
				}
				else 
				{
					// No event reaches Unity in this branch; only the warning is logged.
					Logger.w(LOG_FILTER, "Bluetooth is already enabled.");
				}
			}
			else 
			{
				Logger.e(LOG_FILTER, "Cannot enable bluetooth, bluetooth is unsupported on this device.");
				UnityEventsSender.AdapterEnableFailed(ERROR_BLUETOOTH_UNSUPPORTED);
				UnityEventsSender.BluetoothUnsupported();
			}
		}
		else
			UnityEventsSender.AdapterEnableFailed(ERROR_PERMISSION_NOT_GRANTED);
    }
	
	/**
	*	Request the user to enable discoverability. in order to do this, we start an activity.
	**/
	public static void RequestDiscoverability()
	{
	    // While already discoverable, Unity is told the game is public with -1 in place of a
	    // duration, and no new request is made.
	    if(!gameIsPublic) {
		task = REQUEST_DISCOVERABILITY;
		Intent intent = new Intent(UnityPlayer.currentActivity, BluetoothManagerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra(BluetoothManagerActivity.ACTIVITY_SUB_ACTION, REQUEST_DISCOVERABILITY);	  
		UnityPlayer.currentActivity.startActivityForResult(intent, LAUNCH_BLUETOOTH_ACTIVITY_REQUEST);
	    }
	    else{
		UnityEventsSender.OnGameBecamePublic(-1);
		}
		
	}
	
	/**
	*	Request the user to accept the location permission request. 
	**/
	public static void RequestLocationPermission()
	{
		// Below API 23 this method does nothing and sends no event.
		if (Build.VERSION.SDK_INT >= 23) 
		{
			// Launches only when the permission is missing and no other location request is
			// already pending.
			if(ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED&&!requestingPermission)
			{
				requestingPermission=true;
				task =REQUEST_LOCATION_PERMISSION;
				Intent intent = new Intent(UnityPlayer.currentActivity, BluetoothManagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra(BluetoothManagerActivity.ACTIVITY_SUB_ACTION, REQUEST_LOCATION_PERMISSION);	  
				UnityPlayer.currentActivity.startActivityForResult(intent, LAUNCH_BLUETOOTH_ACTIVITY_REQUEST);
			}
		}
	}
	
	
	/**
	 * Called from onRequestPermissionsResult. After a denial, a rationale that may still be shown
	 * means the user can be asked again. No rationale on API 23 or later means the user chose not
	 * to be asked again, which is reported as a permanent refusal.
	 */
	void OnLocationPermissionResult(boolean result)
	{
		if(result)
		{
			Logger.v(LOG_FILTER,"Location permission has been granted.");
			UnityEventsSender.LocationPermissionGranted();
		}
		else
		{
			Logger.e(LOG_FILTER,"Location permission has been denied.");
			if (Build.VERSION.SDK_INT < 23 || UnityPlayer.currentActivity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION) )
				UnityEventsSender.LocationPermissionDenied();
			else
				UnityEventsSender.LocationPermissionsPermanentlyRefused();
		}
	}
	/**
	*	Process the result of the subactivity launched to request permission or user action. 
	**/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{		Logger.v(LOG_FILTER,"Received a result for bluetooth sub activity : " + requestCode + ", " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored here; the adapter state itself decides the value, with 0
        // meaning enabled and -1 meaning not.
        if (requestCode == ENABLE_BLUETOOTH_REQUEST) 
		{
			Logger.v(LOG_FILTER, "Activity result : Enable bluetooth result.");
			BluetoothManager.OnEnableBluetoothResult(BluetoothAdapter.getDefaultAdapter().isEnabled() ? 0: -1);
			task = -1;
		}
		else if(requestCode == REQUEST_DISCOVERABILITY) 
		{
			Logger.v(LOG_FILTER, "Received discoverability result.");
			// For discoverability, the result code is the granted duration in seconds, or
			// RESULT_CANCELED if the user refused.
			if (resultCode != RESULT_CANCELED) 
			{
				Logger.v(LOG_FILTER, "Activity result : Discoverability enabled for  : " + resultCode + " seconds");
				gameIsPublic=true;
				UnityEventsSender.OnGameBecamePublic(resultCode);
                // Dropping the earlier callback stops an older timer from marking the game private
                // before the new period ends.
                if (gameWentPrivatehandler != null)
                    gameWentPrivatehandler.removeCallbacksAndMessages(null);
                // Uses the main looper, so the private callback runs on the UI thread.
                gameWentPrivatehandler=new Handler(UnityPlayer.currentActivity.getMainLooper());

                final Runnable runnable = new Runnable() 
                {
                    public void run() 
                    {
                        UnityEventsSender.OnGameBecamePrivate();
                        gameIsPublic=false;
                    }
                };
                // Example: a result code of 180 posts the callback 180000 ms later, which then
                // sends OnGameBecamePrivate and clears gameIsPublic.
                gameWentPrivatehandler.postDelayed(runnable, resultCode * 1000);
            } 
			else
			{
				Logger.v(LOG_FILTER, "Activity result : Canceled.");
				UnityEventsSender.OnMakeGamePublicFailed("MakeGamePublic failed : The user refused to enable discoverability.");
			}
			task = -1;
		}
		// Finishes for every request code, including ones not handled above.
		finish();
    }
	/**
	*	Handle launching the appropriate subactivity according to the task requested by the plugin.
	**/
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Keeps a touch outside the window from ending the activity before a result arrives.
        setFinishOnTouchOutside(false);
		Logger.v(LOG_FILTER, "Activity created.");
        // An unknown value or -1, such as when the activity is recreated after task was reset,
        // hits default and finishes.
        switch(task) 
		{
            default:
                finish();
                break;

            case ENABLE_BLUETOOTH_REQUEST:
			    Logger.v(LOG_FILTER, "Launching enable bluetooth activity.");
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, ENABLE_BLUETOOTH_REQUEST);
                break;
				
            case REQUEST_DISCOVERABILITY:
                Logger.v(LOG_FILTER, "Launching enable discoverability activity.");
                Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverabilityDuration);
                startActivityForResult(discoverableIntent, REQUEST_DISCOVERABILITY);
                break;
				
            case REQUEST_LOCATION_PERMISSION:
				Logger.v(LOG_FILTER, "Launching Request location permission activity.");
                // The answer comes back through onRequestPermissionsResult with request code 103.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
		Logger.v(LOG_FILTER, "Request permissions result.");
        switch(requestCode)
        {
            case REQUEST_LOCATION_PERMISSION:
                // An empty grantResults means the request was cancelled, so nothing was granted.
                // Any single denial makes it false.
                boolean result = grantResults.length > 0;
                for(int i =0; i < grantResults.length; i++)
                {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        result = false;
                }
                // Reporting comes first, then the in-flight flag and task are cleared, so a new
                // location request can be made.
                OnLocationPermissionResult(result);
                requestingPermission=false;
                task = -1;
                finish();
                break;
        }
    }


}
