/*
 * Checks how the plug-in reports the Bluetooth adapter to Unity through UnityEventReceiver's
 * static calls: its support and state, the enable request, the location permission request and
 * alert dialogs. Each test drives the plug-in from UnityHost's test activity and answers any
 * system request inside the BluetoothManagerActivity that the plug-in starts. It then runs the
 * main looper until the matching event line appears. The two answer helpers have to run after the
 * call that starts a request, because they read the request that the created sub-activity has
 * already started.
 */
package com.quasaza.androidbluetoothplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.quasaza.UnityHost;
import com.quasaza.unitycommunication.UnityEventReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public class AdapterTest extends UnityHost
{
    /**
     * answerPermissionRequest compares only the first requested permission with this one.
     */
    static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    @Test
    public void initBluetoothReportsTheAdapter()
    {
        assertTrue(init());
        // OnAdapterEnabled carries no message, so the text awaited between the parentheses is
        // empty; the name is the one startUnity gave the adapter.
        assertEquals("", awaitEvent("OnAdapterEnabled"));
        assertEquals("Host", UnityEventReceiver.GetDeviceName());

        // The manager is closed first, so the second init runs against an adapter that the shadow
        // now calls unsupported; that init returns false and sends OnBluetoothUnsupported.
        UnityEventReceiver.CloseBluetoothManager();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(init());
        awaitEvent("OnBluetoothUnsupported");
    }

    @Test
    public void theStateReceiverFollowsTheAdapter()
    {
        init();
        // Changing the shadow alone goes unseen; the ACTION_STATE_CHANGED broadcast is what the
        // plug-in's state receiver reacts to.
        shadowOf(adapter).setEnabled(false);
        unity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        awaitEvent("OnAdapterDisabled");
        assertFalse(UnityEventReceiver.IsBluetoothEnabled());

        shadowOf(adapter).setEnabled(true);
        unity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // The count is 2 because init already sent one OnAdapterEnabled before the radio went off
        // and came back.
        assertEquals(2, count("Unity.OnAdapterEnabled()"));
        assertTrue(UnityEventReceiver.IsBluetoothEnabled());
    }

    /** The user answers the system's request to turn Bluetooth on. */
    void answerEnableRequest(int resultCode)
    {
        // subActivity creates the BluetoothManagerActivity that RequestEnableBluetooth started;
        // that activity starts the system's enable request, and receiveResult hands it the user's
        // answer.
        Activity asking = subActivity();
        ShadowActivity.IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(asking).receiveResult(request.intent, resultCode, null);
    }

    @Test
    public void requestEnableBluetoothReportsWhatTheUserChose()
    {
        // The radio starts off, so the OnAdapterEnabled awaited below has to come from the
        // answered request.
        shadowOf(adapter).setEnabled(false);
        init();
        UnityEventReceiver.RequestEnableBluetooth();
        // The shadow is switched on before the OK answer, as the system would have done when the
        // user agreed.
        shadowOf(adapter).setEnabled(true);
        answerEnableRequest(Activity.RESULT_OK);
        awaitEvent("OnAdapterEnabled");

        shadowOf(adapter).setEnabled(false);
        UnityEventReceiver.RequestEnableBluetooth();
        answerEnableRequest(Activity.RESULT_CANCELED);
        awaitEvent("OnAdapterEnabledRefused");

        // With BLUETOOTH denied, the request fails at once with this message, and no sub-activity
        // has to be answered.
        shadowOf(unity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH);
        UnityEventReceiver.RequestEnableBluetooth();
        assertEquals("Bluetooth permissions has been denied.", awaitEvent("OnAdapterEnabledFailed"));
    }

    /** The user answers the location permission request that the plug-in started. */
    void answerPermissionRequest(int result)
    {
        Activity asking = subActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(LOCATION, request.requestedPermissions[0]);
        // onRequestPermissionsResult is called directly with one result, for the single permission
        // requested.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void aMissingLocationPermissionIsAskedForAndTheAnswerReported()
    {
        shadowOf(unity.getApplication()).denyPermissions(LOCATION);
        // CheckPermissions is false while location is denied, and the init that follows starts the
        // request answered below without a RequestPermissions call.
        assertFalse(UnityEventReceiver.CheckPermissions());
        init();
        answerPermissionRequest(PackageManager.PERMISSION_GRANTED);
        awaitEvent("OnLocationPermissionGranted");

        // The rationale flag sets the two denials apart: true yields OnLocationPermissionDenied,
        // while false, as after a denial with "don't ask again", yields
        // OnLocationPermissionDeniedPermanent.
        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        UnityEventReceiver.RequestPermissions();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        awaitEvent("OnLocationPermissionDenied");

        shadowOf(unity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        UnityEventReceiver.RequestPermissions();
        answerPermissionRequest(PackageManager.PERMISSION_DENIED);
        awaitEvent("OnLocationPermissionDeniedPermanent");
    }

    @Test
    public void showAlertMessageReportsTheButtonPressed()
    {
        init();
        UnityEventReceiver.ShowAlertMessage("Title", "Join the game?");
        // Each ShowAlertMessage shows a new dialog, so the latest one is the dialog just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEvent("OnDialogAccepted");
        UnityEventReceiver.ShowAlertMessage("Title", "Join the game?");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitEvent("OnDialogRefused");
    }
}
