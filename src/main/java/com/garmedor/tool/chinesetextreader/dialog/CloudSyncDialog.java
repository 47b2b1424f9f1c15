/*
 * Shows cloud sync status in a dialog fragment and lets the user connect an account or disconnect
 * the stored one. onCreateView reads the stored account once and uses it to pick the connect or
 * disconnect action for the button. It then shows the service's current status and subscribes to
 * the service's status subject, so updateStatus keeps the text current until onDestroyView
 * disposes the observer. setPremiumManager must be called before the connect button is tapped,
 * because connectAccount uses the manager without a null check.
 */
package com.garmedor.tool.chinesetextreader.dialog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.app.base.PremiumManager;
import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.cloudsync.CloudSyncPrefs;
import com.garmedor.tool.chinesetextreader.cloudsync.CloudSyncService;

import io.reactivex.observers.DisposableObserver;

public class CloudSyncDialog extends DialogFragment
{

    /**
     * Supplied through setPremiumManager and used only by connectAccount to gate connecting behind
     * premium.
     */
    private PremiumManager premiumManager;

    /**
     * Maps a numeric sync status to a label: 2, 4, 5 and 6 have text, and any other code, such as
     * 0, leaves the label blank. With no stored account it shows "Not Connected" whatever the
     * code. The text is posted with runOnUiThread, so callers on any thread can use it.
     */
    public void updateStatus(int status)
    {
        String s = "";
        // connectionState is assigned in onCreateView before the first updateStatus call there,
        // and this check depends on that order.
        if (connectionState.equals(""))
            s = "Not Connected";
        else
        {
            switch (status)
            {
                case 2:
                    s = "Account Selected";
                    break;
                case 4:
                    s = "Account Authorized";
                    break;
                case 5:
                    s = "Sync Started";
                    break;
                case 6:
                    s = "Sync Done";
                    break;
            }
        }

        // Once the fragment is detached or the view has not been bound, the update is dropped.
        if (getActivity() != null)
        {
            if (statusView != null)
            {
                final String message = s;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        statusView.setText(message);
                    }
                });
            }
        }
    }

    /**
     * The premium check runs first. On API 23 and above without GET_ACCOUNTS, it requests the
     * permission and returns; onRequestPermissionsResult calls this method again on a grant, which
     * repeats both checks before sign-in.
     */
    private void connectAccount()
    {
        if (!premiumManager.requirePremium())
            return;

        // request permission for GET_ACCOUNTS
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        3285);
                return;
            }
        }

        // The dialog closes right after starting sign-in, so progress appears through the status
        // subject the next time the dialog is opened.
        CloudSyncService.getInstance().signIn(getActivity());
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is inspected, and a denial does nothing, so the dialog stays open.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.v("CTR_RATING_DIALOG",
                    "Permission: " + permissions[0] + "was " + grantResults[0]);

            connectAccount();
        }
    }

    /**
     * Returns this so it can be chained onto construction, as in new
     * CloudSyncDialog().setPremiumManager(pm).
     */
    public CloudSyncDialog setPremiumManager(PremiumManager premiumManager)
    {
        this.premiumManager = premiumManager;
        return this;
    }

    /**
     * Stored account name, where an empty string means no account. It is read once per view
     * creation and does not refresh while the view lives.
     */
    private String connectionState;
    private TextView statusView;
    private DisposableObserver<Integer> statusObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.cloudsync, container);
        getDialog().setTitle(getString(R.string.MsgCloudSync));

        statusView = view.findViewById(R.id.CloudSyncStatus);
        statusView.setText("");

        view.findViewById(R.id.bCloudSync).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                CloudSyncService.getInstance().resumeSync();
            }
        });

        // The check button is hidden, so its listener below cannot be reached while the button is
        // gone.
        view.findViewById(R.id.bCloudCheck).setVisibility(View.GONE);
        view.findViewById(R.id.bCloudCheck).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                statusView.setText(CloudSyncService.getInstance().getDefaultName());
            }
        });

        connectionState = CloudSyncPrefs.getAccount(getActivity());

        Button connectDisconnectButton = view.findViewById(R.id.bCloudSyncConnectDisconnect);
        int label;
        // No stored account means the button connects; otherwise it clears the account and closes
        // the dialog.
        if (connectionState.equals(""))
        {
            connectDisconnectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    connectAccount();
                }
            });
            label = R.string.CloudSyncConnect;
        }
        else
        {
            connectDisconnectButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CloudSyncService.getInstance().clearAccount();
                    dismiss();
                }
            });
            label = R.string.CloudSyncDisconnect;
        }

        connectDisconnectButton.setText(label);

        // The current status is shown before subscribing, so the label is not blank until the
        // subject next emits.
        updateStatus(CloudSyncService.getInstance().getStatus());
        statusObserver = new DisposableObserver<Integer>()
        {
            @Override
            public void onError(Throwable e)
            {
            }

            @Override
            public void onNext(Integer status)
            {
                updateStatus(status);
            }

            @Override
            public void onComplete()
            {
            }
        };
        // The observer captures this fragment, which is why onDestroyView must dispose it.
        CloudSyncService.getInstance().getStatusSubject().subscribe(statusObserver);

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The view's status observer leaves with the view.
        statusObserver.dispose();
        super.onDestroyView();
    }

}
