/*
 * Checks a portal for a newer build of the app and offers it to the user. checkUpdate runs
 * checkVersion on a new background thread. checkVersion reads two lines from the version address,
 * a versionCode and an APK address, and compares the first with the installed versionCode. Only
 * when the published code is larger does it post showNoticeDialog to the main looper, where the
 * dialog is built. The confirm button opens the APK address with a view intent. Network, parsing
 * and package-lookup failures are printed, and no dialog is shown.
 */
package cn.calderio.calderio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    private Context mContext;

    public UpdateManager(Context context) {
        this.mContext = context;
    }

    public void checkUpdate() {
        Runnable getVersion = new Runnable() {
            @Override
            public void run() {
                checkVersion();
            }
        };
        new Thread(getVersion).start();
    }

    private void checkVersion() {
        HttpURLConnection urlConn = null;
        try {
            urlConn = (HttpURLConnection) new URL("http://portal.example/app/version").openConnection();
            urlConn.setConnectTimeout(10000);
            BufferedReader buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // The reply is read as two lines: the newest versionCode, then the APK address. A
            // missing line gives null, and the check below then treats the reply as offering no
            // update.
            String versionCode = buffer.readLine();
            final String apkUrl = buffer.readLine();
            buffer.close();
            int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
            // The comparison is strict: with 2 published and 1 installed the dialog is offered,
            // but with 1 and 1 it is not. A first line that is not a number throws
            // NumberFormatException, which the catch below prints.
            if (versionCode != null && apkUrl != null && Integer.parseInt(versionCode.trim()) > installed) {
                // This code runs on the background thread from checkUpdate, so the dialog is
                // handed to the main looper rather than built here.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showNoticeDialog(apkUrl.trim());
                    }
                });
            }
        } catch (IOException | NumberFormatException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } finally {
            // The connection is dropped after both success and failure; urlConn is still null if
            // the URL could not be opened.
            if (urlConn != null) urlConn.disconnect();
        }
    }

    private void showNoticeDialog(final String apkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件更新");
        builder.setMessage("发现新版本，是否更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
            }
        });
        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
