/*
 * Wraps the Umeng update agent: the constructor installs a shared result listener, checkUpdate
 * runs a quiet check and forceUpdate runs a user-asked one, and each result becomes a dialog or
 * toast. The silentCheck flag, set by whichever check ran last, decides whether no-update and
 * failure results are shown and whether a forced version may end the app. A chosen update is
 * installed from an existing download or downloaded first. Owners call release when their screen
 * is destroyed, after which update results are ignored.
 */
package com.ld.order.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.ld.order.app.OrderApplication;
import com.ld.order.log.Logger;
import com.ld.order.widget.ToastUtils;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUpdateManager {
	private static final Logger LOG = Logger.forClass(AppUpdateManager.class);

	// version check state: 1 idle, 2 checking, 3 handling the result
	private int updateState = 1;
	/**
	 * Set only by release; once true, update results are dropped, so no dialog is built for a
	 * closed screen.
	 */
	private boolean destroyed;
	
	private String latestVersion;
	private boolean silentCheck;
	
	private Context context;
	
	private UmengUpdateListener updateListener = new UmengUpdateListener() {
		@Override
		public void onUpdateReturned(int updateStatus, UpdateResponse response) {
			if (destroyed)
				return;
			
			updateState = 3;
			
			switch (updateStatus) {
			case 1:
				if (!silentCheck) {
					showLatestVersionDialog();
				}
				break;
			case 0:
				showUpdateDialog(response);
				break;
			case 3:
				if (!silentCheck) {
					ToastUtils.showToast(context, "检查更新失败", Toast.LENGTH_SHORT);
				}
				break;
			default:
				break;
			}
			updateState = 1;
		}
	};
	
	private UmengDownloadListener downloadListener = new UmengDownloadListener() {
		@Override
		public void OnDownloadStart() {
		}
		@Override
		public void OnDownloadUpdate(int progress) {
		}
		@Override
		public void OnDownloadEnd(int result, String file) {
			LOG.debug("OnDownloadEnd. result={}, file={}", result, file);
			switch (result) {
			case 0:
				ToastUtils.showToast(context, "下载升级包失败", Toast.LENGTH_SHORT);
				break;
			case 1:
				// Result 1 leads to the same exit rule as declining or installing; result codes
				// other than 0 and 1 are ignored.
				exitAppIfNeeded();
				break;
			}
		}
	};
	
	public AppUpdateManager(Context context) {
		this.context = context;
		this.silentCheck = true;
		this.destroyed = false;
		
		UmengUpdateAgent.setDefault();
		// Turns off the agent's own popup, so results only reach updateListener and its dialogs.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(updateListener);
	}
	
	public void checkUpdate() {
		this.silentCheck = true;
		UmengUpdateAgent.update(context);
	}
	
	public void forceUpdate() {
		if (this.updateState == 1) {
			this.silentCheck = false;
			UmengUpdateAgent.forceUpdate(context);
			// Set after the request, so repeated taps are ignored until updateListener puts the
			// state back to 1.
			this.updateState = 2;
		}
	}
	
	public void release() {
		this.destroyed = true;
		// The agent keeps the listener statically; dropping it lets the closed screen go.
		UmengUpdateAgent.setUpdateListener(null);
	}
	
	private void showUpdateDialog(final UpdateResponse response) {
		if (response == null)
			return;
		
		latestVersion = response.version;
		
		Dialog dialog = new AlertDialog.Builder(context)
			.setTitle("版本更新")
			.setMessage(response.updateLog)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					File apkFile = UmengUpdateAgent.downloadedFile(context, response);
					if ((apkFile != null) && apkFile.exists()) {
						LOG.debug("apk exists. start install...");
						UmengUpdateAgent.startInstall(context, apkFile);
						exitAppIfNeeded();
					} else {
						LOG.debug("apk not exists. start download...");
						UmengUpdateAgent.setDownloadListener(downloadListener);
						UmengUpdateAgent.startDownload(context, response);
					}
				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitAppIfNeeded();
				}
			})
			.create();

		// A forced version cannot be dismissed with the back key; the user has to press one of the
		// two buttons.
		if (isForcedVersion()) {
			dialog.setCancelable(false);
		}
		
		dialog.show();
	}
	
	private void showLatestVersionDialog() {
		new AlertDialog.Builder(context)
			.setTitle("版本更新")
			.setMessage("当前版本已是最新版本！")
			.setPositiveButton("确定", null)
			.show();
	}
	
	private boolean isForcedVersion() {
		boolean ret = false;
		
		if (!TextUtils.isEmpty(latestVersion)) {
			// The greedy prefix makes the group hold the digits after the last dot: 2.1.10 gives
			// 10 and counts as forced, 2.1.9 does not, and a version without a dot never matches.
			Pattern pattern = Pattern.compile(".+\\.(\\d+)");
			Matcher matcher = pattern.matcher(latestVersion);
			
			if (matcher.matches()) {
				String revision = matcher.group(1);
				if (Integer.valueOf(revision) == 10)
					ret = true;
			}
		}
		
		return ret;
	}
	
	private void exitAppIfNeeded() {
		// A user-asked check clears silentCheck, so only a quiet check on a forced version ends
		// the app.
		if (silentCheck && isForcedVersion()) {
			OrderApplication.instance.onTerminate();
		}
	}
}
