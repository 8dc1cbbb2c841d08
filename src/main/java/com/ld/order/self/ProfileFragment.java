/*
 * Shows and edits the signed-in user's profile. bindViews fills each row from the inherited user
 * and wires the click and long-click handlers. Each row opens a child screen with a request code,
 * and onActivityResult reloads just the matching row from the UserSession user when that screen
 * returns. The avatar path runs gallery (1) or camera (2) into a system crop (3), saves the crop
 * into photoFile, then UploadAvatarTask sends it and on success caches and shows avatarBitmap.
 * Payment entries are rebuilt by refreshPayInfos and can be shared, edited or deleted, and
 * avatarChanged makes goBack report RESULT_OK to the host activity.
 */
package com.ld.order.self;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ld.order.BaseActivity;
import com.ld.order.R;
import com.ld.order.UserFragment;
import com.ld.order.app.OrderApplication;
import com.ld.order.cache.DataManager;
import com.ld.order.cache.ImageCache;
import com.ld.order.data.ApiClient;
import com.ld.order.data.UserApi;
import com.ld.order.data.UserSession;
import com.ld.order.data.model.PayInfo;
import com.ld.order.data.model.Result;
import com.ld.order.data.model.User;
import com.ld.order.db.Area;
import com.ld.order.db.AreaDao;
import com.ld.order.db.City;
import com.ld.order.db.CityDao;
import com.ld.order.db.Province;
import com.ld.order.db.ProvinceDao;
import com.ld.order.log.Logger;
import com.ld.order.util.BitmapUtils;
import com.ld.order.util.ClipboardUtils;
import com.ld.order.widget.RoundImageView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ProfileFragment extends UserFragment
		implements View.OnClickListener, View.OnLongClickListener, BaseActivity.BackPressListener {

	private static final Logger LOG = Logger.forClass(ProfileFragment.class);

	private RelativeLayout avatarLayout;
	private RelativeLayout nicknameLayout;
	private RelativeLayout pwdLayout;
	private RelativeLayout weixinLayout;
	private RelativeLayout qqLayout;
	private LinearLayout addrLayout;
	private RelativeLayout payAddLayout;
	private LinearLayout payContainer;
	private LinearLayout payInfosLayout;

	private RoundImageView avatarView;
	private TextView nicknameText;
	private TextView phoneText;
	private TextView weixinText;
	private TextView qqText;
	private TextView addrText;

	/**
	 * Shared across the photo flow: set before the camera launch so request code 2 can find the
	 * capture, replaced in handleCropResult by the saved crop, and read by UploadAvatarTask on its
	 * background thread.
	 */
	private File photoFile;
	/**
	 * Decoded from the saved crop; it is shown and cached only after the upload succeeds, and set
	 * back to null when the upload fails.
	 */
	private Bitmap avatarBitmap;

	/**
	 * At most one of each task is kept: startUpload and deletePayInfo cancel the previous task
	 * first, and onDestroy cancels both.
	 */
	private UploadAvatarTask uploadTask;
	private DeletePayInfoTask deleteTask;

	private LayoutInflater inflater;
	private ProvinceDao provinceDao;
	private CityDao cityDao;
	private AreaDao areaDao;

	/**
	 * Set by onLongClick just before showCopyMenu, which copies whatever it holds at the moment
	 * the menu item is tapped.
	 */
	private String copyText = "";

	/**
	 * Becomes true only after a successful avatar upload; goBack then sets RESULT_OK on the host
	 * activity.
	 */
	private boolean avatarChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for refreshPayInfos, which inflates one row per payment entry.
		inflater = LayoutInflater.from(getActivity());
		setTitleRes(R.string.my_info);
		provinceDao = new ProvinceDao(getActivity());
		cityDao = new CityDao(getActivity());
		areaDao = new AreaDao(getActivity());
		((SelfActivity) getActivity()).setBackPressListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_self, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding waits until here, after onCreateView has inflated the layout the views come
		// from.
		bindViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelled tasks skip their result handlers, because onUploadResult and onDeleteResult
		// return early when isCancelled() is true.
		cancelUpload();
		cancelDelete();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each child-screen case reads the edited value back from the session user; resultCode is
		// not checked, so a cancelled edit just redisplays the current value.
		User user = UserSession.getInstance().getUser();
		switch (requestCode) {
		// 相册
		case 1:
			// A gallery pick goes straight to the crop screen with the chosen image URI.
			handleGalleryResult(data);
			break;
		// 拍照
		case 2:
			// The camera wrote into photoFile; a zero-length file means no image was written, so
			// the file is deleted instead of cropped.
			if (photoFile != null) {
				if (photoFile.length() > 0L) {
					cropImage(Uri.fromFile(photoFile));
				} else {
					photoFile.delete();
				}
			}
			break;
		// 裁剪
		case 3:
			handleCropResult(data);
			break;
		// 昵称
		case 4:
			nicknameText.setText(user.nickname);
			break;
		// 微信
		case 5:
			weixinText.setText(user.weixin);
			break;
		// QQ
		case 6:
			qqText.setText(user.qq);
			break;
		// 地址
		case 8:
			// formatAddress joins province, city and area names with no separator and the detail
			// address is appended directly, e.g. names A, B, C and detail D show as ABCD.
			String addr = formatAddress(user.provinceId, user.cityId,
					user.areaId);
			addr += user.detailAddr;
			addrText.setText(addr);
			break;
		// 收款信息
		case 9:
			// Both adding and editing a payment entry return with code 9, so either way the list
			// is rebuilt from user.payInfos.
			refreshPayInfos();
			break;
		}
	}

	@Override
	public boolean onBackPressed() {
		goBack();
		return true;
	}

	@Override
	protected void goBack() {
		// The result is set before super.goBack() so it is in place when the screen closes.
		if (avatarChanged) {
			getActivity().setResult(Activity.RESULT_OK);
		}
		super.goBack();
	}

	private void bindViews() {
		// With no signed-in user the views stay unbound and no listeners are attached.
		if (user == null) {
			return;
		}
		avatarLayout = findView(R.id.rlayout_avatar);
		nicknameLayout = findView(R.id.rlayout_nickname);
		pwdLayout = findView(R.id.rlayout_pwd);
		weixinLayout = findView(R.id.rlayout_weixin);
		qqLayout = findView(R.id.rlayout_qq);
		addrLayout = findView(R.id.layout_addr);
		payAddLayout = findView(R.id.rlayout_pay_add);
		payContainer = findView(R.id.layout_pay_container);
		payInfosLayout = findView(R.id.layout_pay_infos);
		avatarView = findView(R.id.iv_avatar);
		nicknameText = findView(R.id.tv_nickname);
		phoneText = findView(R.id.tv_phone);
		weixinText = findView(R.id.tv_weixin);
		qqText = findView(R.id.tv_qq);
		addrText = findView(R.id.tv_addr);
		nicknameText.setText(user.nickname);
		phoneText.setText(user.phone);
		weixinText.setText(user.weixin);
		qqText.setText(user.qq);
		String addr = formatAddress(user.provinceId, user.cityId, user.areaId);
		// The detail address is appended only when present.
		addrText.setText(TextUtils.isEmpty(user.detailAddr) ? addr : addr + user.detailAddr);
		refreshPayInfos();
		DataManager loader = getDataManager();
		// Fade-in is turned off on the loader from getDataManager before the avatar loads.
		loader.setFadeIn(false);
		// The stored avatarUrl is relative; the fixed site prefix is added here, and
		// onUploadResult builds the same full key when caching the new bitmap, so both must change
		// together.
		if (!TextUtils.isEmpty(user.avatarUrl)) {
			loader.loadImage("http://www.orderbook.example/" + user.avatarUrl, avatarView);
		}
		avatarLayout.setOnClickListener(this);
		nicknameLayout.setOnClickListener(this);
		pwdLayout.setOnClickListener(this);
		weixinLayout.setOnClickListener(this);
		qqLayout.setOnClickListener(this);
		addrLayout.setOnClickListener(this);
		payAddLayout.setOnClickListener(this);
		// Only the nickname, WeChat, QQ and address rows offer copy on long press; the avatar,
		// password and add-payment rows do not.
		nicknameLayout.setOnLongClickListener(this);
		weixinLayout.setOnLongClickListener(this);
		qqLayout.setOnLongClickListener(this);
		addrLayout.setOnLongClickListener(this);
	}

	private void refreshPayInfos() {
		// Uses the inherited user's list; a null list returns early, leaving any earlier rows and
		// the container visibility as they were.
		List<PayInfo> payInfos = user.payInfos;
		if (payInfos == null) {
			return;
		}
		// Rows are rebuilt from scratch on every call, so a deletion or edit shows after the next
		// call.
		payInfosLayout.removeAllViews();
		int len = payInfos.size();
		for (int i = 0; i < len; i++) {
			PayInfo payInfo = payInfos.get(i);
			View v;
			// payType 1 uses the simple account row; any other value is treated as a bank card
			// with bank name and an optional region line.
			if (payInfo.payType == 1) {
				v = inflater.inflate(R.layout.pay_item, null);
				TextView accountNameText = (TextView) v
						.findViewById(R.id.tv_pay_account_name);
				TextView accountNoText = (TextView) v
						.findViewById(R.id.tv_pay_account_no);
				accountNameText.setText(payInfo.accountName);
				accountNoText.setText(payInfo.accountNo);
			} else {
				v = inflater.inflate(R.layout.bank_item, null);
				TextView accountNameText = (TextView) v
						.findViewById(R.id.tv_bank_account_name);
				TextView accountNoText = (TextView) v
						.findViewById(R.id.tv_bank_account_no);
				TextView bankText = (TextView) v.findViewById(R.id.tv_bank_name);
				TextView addrText = (TextView) v.findViewById(R.id.tv_bank_addr);
				accountNameText.setText(payInfo.accountName);
				accountNoText.setText(String.format("账号：%s", payInfo.accountNo));
				bankText.setText(payInfo.bankName);
				if (!TextUtils.isEmpty(payInfo.bankAddr)) {
					// bankAddr holds region ids, which resolveBankAddress turns into names.
					addrText.setText(resolveBankAddress(payInfo.bankAddr));
				}
			}
			// A divider goes before every row except the first, so n rows get n-1 dividers.
			if (i != 0) {
				ImageView divider = new ImageView(getActivity());
				divider.setScaleType(ImageView.ScaleType.FIT_XY);
				divider.setImageResource(R.drawable.divider);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				payInfosLayout.addView(divider, lp);
			}
			// The listener reads the entry back from the view's tag, set below, so the same code
			// serves every row.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PayInfo payInfo = (PayInfo) v.getTag();
					StringBuilder sb = new StringBuilder();
					// Tapping shares the entry as plain text: type 1 gives a one-line account
					// string, while bank entries give multi-line text with the region line only
					// when it resolves to a non-empty name.
					if (payInfo.payType == 1) {
						sb.append("支付宝账号：").append(payInfo.accountNo)
								.append('(').append(payInfo.accountName)
								.append(")【来自记单宝分享：www.orderbook.example】");
					} else {
						sb.append(payInfo.bankName).append("账户：")
								.append(payInfo.accountName).append("\n卡号：")
								.append(payInfo.accountNo);
						if (!TextUtils.isEmpty(payInfo.bankAddr)) {
							String addr = resolveBankAddress(payInfo.bankAddr);
							if (!TextUtils.isEmpty(addr)) {
								sb.append("\n开户地：").append(addr);
							}
						}
						sb.append("\n【来自记单宝分享：www.orderbook.example】");
					}
					shareText(sb.toString());
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					PayInfo payInfo = (PayInfo) v.getTag();
					showPayInfoMenu(payInfo);
					return true;
				}
			});
			v.setTag(payInfo);
			payInfosLayout.addView(v);
		}
		// The whole payment section is hidden when the list is empty.
		if (len > 0) {
			payContainer.setVisibility(View.VISIBLE);
		} else {
			payContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Each id is looked up only when positive, and a missing row is skipped; names are
	 * concatenated without spaces, so an absent level simply drops out.
	 */
	private String formatAddress(long provinceId, long cityId, long areaId) {
		StringBuilder sb = new StringBuilder();
		Province province;
		City city;
		Area area;
		if (provinceId > 0) {
			province = provinceDao.getByProvinceId(provinceId);
			if (province != null) {
				sb.append(province.province);
			}
		}
		if (cityId > 0) {
			city = cityDao.findByCityId(cityId);
			if (city != null) {
				sb.append(city.city);
			}
		}
		if (areaId > 0) {
			area = areaDao.findByAreaId(areaId);
			if (area != null) {
				sb.append(area.area);
			}
		}
		return sb.toString();
	}

	// bankAddr 形如 "省份ID 城市ID"
	private String resolveBankAddress(String bankAddr) {
		String result = "";
		if (TextUtils.isEmpty(bankAddr)) {
			return result;
		}
		// Splits on runs of whitespace, and fewer than two parts gives an empty string. Only the
		// first two parts are used, with area 0 so no area name is added, e.g. "3 45" gives
		// province 3's name followed by city 45's name. A part that is not a number makes
		// Long.parseLong throw NumberFormatException.
		String s[] = bankAddr.split("\\s+");
		if (s == null || s.length <= 1) {
			return result;
		}
		long provinceId = Long.parseLong(s[0]);
		long cityId = Long.parseLong(s[1]);
		result = formatAddress(provinceId, cityId, 0L);
		return result;
	}

	private void shareText(String content) {
		// Sends the text through a chooser, with FLAG_ACTIVITY_NEW_TASK set on the send intent.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	/**
	 * 裁剪
	 */
	private void cropImage(Uri uri) {
		// Uses the camera app's crop action with a 1:1 ratio and output sized from the avatar
		// dimensions; return-data asks for the bitmap in the result extras, which handleCropResult
		// reads under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		int photoWidth = getResources().getDimensionPixelOffset(
				R.dimen.avatar_width);
		int photoHeight = getResources().getDimensionPixelOffset(
				R.dimen.avatar_height);
		intent.putExtra("outputX", photoWidth);
		intent.putExtra("outputY", photoHeight);
		intent.putExtra("return-data", true);
		// The result comes back under request code 3.
		startActivityForResult(intent, 3);
	}

	private void handleGalleryResult(Intent data) {
		// A null intent is logged and ignored.
		if (data == null) {
			LOG.warn("data is null.");
			return;
		}
		Uri selectedPhoto = data.getData();
		cropImage(selectedPhoto);
	}

	private void handleCropResult(Intent data) {
		if (data == null) {
			LOG.warn("data is null.");
			return;
		}
		Bundle extras = data.getExtras();
		if (extras != null) {
			// 获取到裁剪后的图像，写入缓存目录
			Bitmap photo = extras.getParcelable("data");
			if (photo != null) {
				// Falls back to a folder under the external storage root; when storage is mounted
				// and the app's external cache dir exists, an images folder inside it is used
				// instead.
				File dir = new File(Environment.getExternalStorageDirectory(),
						"JiDanBao/cache/photos");
				String state = Environment.getExternalStorageState();
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					dir = getActivity().getApplicationContext()
							.getExternalCacheDir();
					if (dir != null) {
						dir = FileUtils.getFile(dir, "images");
						if (!dir.exists()) {
							dir.mkdirs();
						}
					}
				}

				// The folder is created here too, covering the fallback path and a null cache dir.
				if (!dir.exists()) {
					dir.mkdirs();
				}

				// Named by the current time in milliseconds, so each crop gets a new file;
				// photoFile now points here rather than at any camera capture.
				long name = System.currentTimeMillis();
				photoFile = new File(dir, String.valueOf(name));
				BitmapUtils.saveBitmapToFile(photo, photoFile);
				int width = getResources().getDimensionPixelOffset(
						R.dimen.avatar_width);
				try {
					// The saved file is decoded back with width*width passed as the size argument;
					// on IOException the stack trace is printed and avatarBitmap keeps its
					// previous value.
					avatarBitmap = BitmapUtils.decodeSampledBitmap(photoFile
							.getAbsolutePath(), width * width);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The crop bitmap is recycled once saved and decoded; the avatar shown later is
				// avatarBitmap.
				photo.recycle();
				uploadSavedPhoto();
			}
		}
	}

	private boolean uploadSavedPhoto() {
		boolean success = false;
		// Returns true only when photoFile exists and an upload was started.
		if (photoFile != null && photoFile.exists()) {
			success = true;
			startUpload();
		}
		return success;
	}

	private ImageCache getImageCache() {
		// Returns null if the activity's application is null.
		OrderApplication app = (OrderApplication) getActivity()
				.getApplication();
		if (app != null) {
			return app.getImageCache();
		}
		return null;
	}

	private void startUpload() {
		cancelUpload();
		uploadTask = new UploadAvatarTask();
		// From Honeycomb on, the task runs on the thread pool executor; on older versions
		// execute() is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			uploadTask.execute();
		}
	}

	private void cancelUpload() {
		if (uploadTask != null) {
			// cancel(true) may interrupt the background call; resetting to null lets the next
			// start create a fresh task.
			uploadTask.cancel(true);
			uploadTask = null;
		}
	}

	private void deletePayInfo(PayInfo payInfo) {
		cancelDelete();
		deleteTask = new DeletePayInfoTask(payInfo);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			deleteTask.execute();
		}
	}

	private void cancelDelete() {
		if (deleteTask != null) {
			deleteTask.cancel(true);
			deleteTask = null;
		}
	}

	private void showAvatarPicker() {
		// Item 0 opens the gallery picker (request 1) and item 1 the camera (request 2).
		CharSequence[] items = { "相册", "拍照" };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent gallery = new Intent(Intent.ACTION_PICK, null);
					gallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(gallery, 1);
					break;

				case 1:
					// This uses the same folder choice as handleCropResult. The name is fixed here
					// so that request code 2 can find the file.
					File dir = new File(
							Environment.getExternalStorageDirectory(),
							"JiDanBao/cache/photos");
					String state = Environment.getExternalStorageState();
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						dir = getActivity().getApplicationContext()
								.getExternalCacheDir();
						if (dir != null) {
							dir = FileUtils.getFile(dir, "images");
							if (!dir.exists()) {
								dir.mkdirs();
							}
						}
					}

					if (!dir.exists()) {
						dir.mkdirs();
					}

					// Time-based name; photoFile must keep this value until request code 2
					// returns.
					long name = System.currentTimeMillis();
					photoFile = new File(dir, String.valueOf(name));
					Intent camera = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					camera.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(photoFile));
					startActivityForResult(camera, 2);
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, listener);
		builder.show();
	}

	private void showCopyMenu() {
		CharSequence[] items = { "复制" };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The dialog has one item, so which is ignored.
				ClipboardUtils.copy(getActivity(), copyText);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, listener);
		builder.show();
	}

	private void showPayInfoMenu(final PayInfo payInfo) {
		CharSequence[] items = { "编辑", "删除" };
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// Editing reuses request code 9 so the list is rebuilt on return.
					AddPayInfoActivity.startEdit(ProfileFragment.this,
							9, payInfo);
					break;
				case 1:
					// Deletion runs in DeletePayInfoTask, which updates the list on success.
					deletePayInfo(payInfo);
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(items, listener);
		builder.show();
	}

	@Override
	public void onClick(View v) {
		// Each row opens its screen with the request code that onActivityResult maps back to that
		// row; the password screen starts without expecting a result.
		switch (v.getId()) {
		case R.id.rlayout_avatar:
			showAvatarPicker();
			break;
		case R.id.rlayout_nickname:
			NicknameActivity.startForResult(this, 4);
			break;
		case R.id.rlayout_pwd:
			ModifyPwdActivity.start(this);
			break;
		case R.id.rlayout_weixin:
			WeixinActivity.startForResult(this, 5);
			break;
		case R.id.rlayout_qq:
			QQActivity.startForResult(this, 6);
			break;
		case R.id.layout_addr:
			AddressActivity.startForResult(this, 8);
			break;
		case R.id.rlayout_pay_add:
			AddPayInfoActivity.startForResult(this, 9);
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.rlayout_nickname:
			copyText = nicknameText.getText().toString();
			showCopyMenu();
			break;
		case R.id.rlayout_weixin:
			copyText = weixinText.getText().toString();
			showCopyMenu();
			break;
		case R.id.rlayout_qq:
			copyText = qqText.getText().toString();
			showCopyMenu();
			break;
		case R.id.layout_addr:
			copyText = addrText.getText().toString();
			showCopyMenu();
			break;
		}
		// Returns true for every view, consuming the long press even for ids that match no case.
		return true;
	}

	/**
	 * Shows a loading message, uploads photoFile through ApiClient on a worker thread, then on the
	 * main thread hides the loading message and applies the result.
	 */
	private class UploadAvatarTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected void onPreExecute() {
			showLoading("正在上传头像...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return uploadAvatar(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			onUploadResult(result);
		}

		protected Result uploadAvatar(Void... params) {
			ApiClient client = new ApiClient();
			return client.uploadImage(photoFile);
		}

		protected void onUploadResult(Result result) {
			// A cancelled task returns here without touching the loading message or the views.
			if (isCancelled()) {
				return;
			}
			dismissLoading();
			// Success needs code 200 and a non-empty avatarUrl; the session user's avatarUrl is
			// then updated and avatarBitmap is cached under the same full key bindViews loads.
			if (result != null && result.code == 200
					&& !TextUtils.isEmpty(result.avatarUrl)) {
				showToast("更新头像成功", Toast.LENGTH_SHORT);
				User user = UserSession.getInstance().getUser();
				user.avatarUrl = result.avatarUrl;
				getImageCache().put("http://www.orderbook.example/" + user.avatarUrl,
						avatarBitmap);
				avatarView.setImageBitmap(avatarBitmap);
				avatarChanged = true;
			} else {
				showToast("上传头像失败", Toast.LENGTH_SHORT);
				// On failure the decoded bitmap is dropped and the old avatar stays on screen.
				avatarBitmap = null;
			}
		}
	}

	/**
	 * Deletes one entry on the server by user id and the entry's accountId, then removes it from
	 * the inherited user's list and rebuilds the rows.
	 */
	private class DeletePayInfoTask extends AsyncTask<Void, Void, Result> {

		private PayInfo payInfo;

		public DeletePayInfoTask(PayInfo payInfo) {
			this.payInfo = payInfo;
		}

		@Override
		protected void onPreExecute() {
			showLoading("正在删除...");
		}

		@Override
		protected Result doInBackground(Void... params) {
			return requestDelete(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			onDeleteResult(result);
		}

		protected Result requestDelete(Void... params) {
			UserApi api = UserApi.getInstance();
			return api.deletePayInfo(user.id, payInfo.accountId);
		}

		protected void onDeleteResult(Result result) {
			if (isCancelled()) {
				return;
			}
			dismissLoading();
			if (result != null) {
				if (result.code == 200) {
					List<PayInfo> payInfos = user.payInfos;
					// contains and remove rely on PayInfo.equals; the list changes only if the
					// entry is still present.
					if (payInfos != null && payInfos.contains(payInfo)) {
						payInfos.remove(payInfo);
						refreshPayInfos();
					}
				}
				// The server message is shown for any non-null result, success or not.
				showToast(result.msg, Toast.LENGTH_SHORT);
			} else {
				showToast("删除失败", Toast.LENGTH_SHORT);
			}
		}
	}
}
