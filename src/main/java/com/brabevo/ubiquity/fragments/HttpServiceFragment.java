/*
 * Shows whether a local HTTP service is running and lets the user start or stop it by binding to
 * or unbinding from it. Button taps, service-connection callbacks and connectivity broadcasts all
 * go through the integer state field, which decides whether a request is acted on and which layout
 * onCreateView inflates. Each state change swaps the fragment's content between a started layout,
 * showing the Wi-Fi name and the server address, and a stopped layout, showing the Wi-Fi name and
 * a start button. The connectivity receiver is live only between onStart and onStop, and any
 * binding still held is released in onDestroy.
 */
package com.brabevo.ubiquity.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brabevo.service.HttpService;
import com.brabevo.ubiquity.R;
import com.brabevo.ui.DiagnosticApplication;
import com.brabevo.vfs.util.AddressUtils;

public class HttpServiceFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = HttpServiceFragment.class.getSimpleName();

    /**
     * Application context, set in onCreate; binding and unbinding both use it so that the same
     * context is used for both calls.
     */
    private Context context;

    private ServiceConnection serviceConnection;
    private BroadcastReceiver connectivityReceiver;

    private HttpService.LocalBinder serviceBinder;

    // 1:  binding to the service in progress
    // 2:  service bound
    // 3:  unbinding from the service
    // 4:  service stopped (unbound)
    private int state = 4;

    public static HttpServiceFragment newInstance() {
        HttpServiceFragment f = new HttpServiceFragment();
        return f;
    }

    /**
     * Called from onServiceConnected. The binder is stored before bindStartedView runs because
     * that method reads the port from it.
     */
    private void onServiceBound(IBinder service) {
        serviceBinder = (HttpService.LocalBinder)service;

        View v = showStartedView();

        bindStartedView(v);

        state = 2;
    }

    private void bindStoppedView(View v) {
        TextView accessPoint = (TextView)v.findViewById(R.id.access_point);

        if (isWifiEnabled()) {
            accessPoint.setText(getString(R.string.connected_to, getWifiSsid()));
        }
        else {
            accessPoint.setText(R.string.no_connection);
        }

        ((Button)v.findViewById(R.id.start_service)).setOnClickListener(this);
    }

    /**
     * Replaces every child of the fragment's root view with a fresh stopped layout; returns null
     * when the fragment has no view yet.
     */
    private View showStoppedView() {
        View v = null;
        ViewGroup root = (ViewGroup)getView();

        if (root != null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.http_service_stopped_view, root, false);
            root.removeAllViews();
            root.addView(v);
        }

        return v;
    }

    private void bindStartedView(View v) {
        TextView accessPoint = (TextView)v.findViewById(R.id.access_point);

        if (isWifiEnabled()) {
            accessPoint.setText(getString(R.string.connected_to, getWifiSsid()));
        } else {
            accessPoint.setText(R.string.no_connection);
        }

        String hostAddress = AddressUtils.getLocalIpAddress(getContext());
        int port = serviceBinder.getPort();
        String address = String.format("http://%s:%s/", hostAddress, port);

        TextView addressText = (TextView)v.findViewById(R.id.address);
        addressText.setText(address);

        ((Button)v.findViewById(R.id.stop_service)).setOnClickListener(this);
    }

    /**
     * The state check means a second tap while a bind is pending or already done does nothing.
     */
    private void onStartClicked() {
        if (state == 4) {
            bindToService();
        }
    }

    private View showStartedView() {
        View v = null;
        ViewGroup root = (ViewGroup)getView();

        if (root != null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.http_service_started_view, root, false);
            root.removeAllViews();
            root.addView(v);
        }

        return v;
    }

    /**
     * Acts only when the service is bound.
     */
    private void onStopClicked() {
        if (state == 2) {
            unbindFromService();
        }
    }

    private void onServiceUnbound() {
        serviceBinder = null;

        View v = showStoppedView();

        bindStoppedView(v);

        state = 4;
    }

    private void bindToService() {
        Intent intent = new Intent(context, HttpService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The result says only whether
        // the bind request was accepted; the binder arrives later in onServiceConnected.
        boolean result = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        if (!result) {
            Toast.makeText(getContext(), "Unable to bind to service", Toast.LENGTH_LONG).show();
        }

        // The state stays 4 on failure, so the start button can be tried again.
        if (result) {
            state = 1;
        }
    }

    /**
     * onServiceDisconnected is not called for a deliberate unbind, so the stopped view is restored
     * here directly.
     */
    private void unbindFromService() {
        context.unbindService(serviceConnection);

        state = 3;

        onServiceUnbound();
    }

    private void onWifiConnected() {
        View v = getView();
        if (v != null) {
            TextView text = (TextView)v.findViewById(R.id.access_point);
            text.setText(getString(R.string.connected_to, getWifiSsid()));

            // The started layout may lack this view and the start button, hence the null checks.
            TextView secondary = (TextView)v.findViewById(android.R.id.text2);
            if (secondary != null) {
                secondary.setVisibility(View.INVISIBLE);
            }

            Button btn = (Button)v.findViewById(R.id.start_service);
            if (btn != null) {
                btn.setEnabled(true);
            }
        }
    }

    private void onWifiDisconnected() {
        View v = getView();
        if (v != null) {
            TextView text = (TextView)v.findViewById(R.id.access_point);
            text.setText(R.string.no_connection);

            TextView secondary = (TextView)v.findViewById(android.R.id.text2);
            if (secondary != null) {
                secondary.setVisibility(View.VISIBLE);
            }

            Button btn = (Button)v.findViewById(R.id.start_service);
            if (btn != null) {
                btn.setEnabled(false);
            }
        }

        // Losing Wi-Fi also stops a bound service.
        if (state == 2) {
            unbindFromService();
        }
    }

    /**
     * Checks only that the Wi-Fi radio is on, not that it has joined a network.
     */
    private boolean isWifiEnabled() {
        WifiManager wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    private String getWifiSsid() {
        WifiManager wifiMan = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stop_service:
                onStopClicked();
                break;

            case R.id.start_service:
                onStartClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = DiagnosticApplication.getAppContext();

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                onServiceBound(iBinder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                onServiceUnbound();
            }
        };

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityMan.getActiveNetworkInfo();
                // No active network, or an active network that is not Wi-Fi, counts as
                // disconnected.
                if ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
                    onWifiConnected();
                }
                else {
                    onWifiDisconnected();
                }
            }
        };

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        // A pending bind (1) still shows the stopped layout until onServiceConnected swaps in the
        // started one. State 3 shows the started layout.
        switch (state) {
            case 2:
            case 3:
                v = inflater.inflate(R.layout.http_service_started_view, container, false);
                bindStartedView(v);

                break;

            case 1:
            case 4:
                v = inflater.inflate(R.layout.http_service_stopped_view, container, false);
                bindStoppedView(v);
                break;
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A binding that is held or pending is released. In states 3 and 4 nothing is bound.
        if (state == 2 || state == 1) {
            context.unbindService(serviceConnection);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter wifi = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getContext().registerReceiver(connectivityReceiver, wifi);
    }

    @Override
    public void onStop() {
        super.onStop();

        getContext().unregisterReceiver(connectivityReceiver);
    }
}
