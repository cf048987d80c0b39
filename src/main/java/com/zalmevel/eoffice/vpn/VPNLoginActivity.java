/*
 * Runs the password login to the VPN and shows either the login form or the logged-in panel. The
 * choice between them depends on the "vpnstatus" preference. On confirm, onClick trims and checks
 * the three fields, getValueFromView turns the address into an https URL, and startVPNInitAndLogin
 * registers a status listener and starts the login. The auth manager then calls back
 * onLoginProcess, onLoginSuccess or onLoginFailed. A process step asks for a graphic code through
 * a second dialog, and success stores the address, the user name and the encrypted password before
 * the screen closes. The loading dialog field, together with the vpnIP, vpnusername and
 * vpnpassword fields set in onClick, is shared across these callbacks.
 */
package com.zalmevel.eoffice.vpn;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.BaseMessage;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.LoginResultListener;
import com.garsadex.ssl.OnStatusChangedListener;
import com.garsadex.ssl.RandCodeListener;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.StatusChangedReason;
import com.garsadex.ssl.common.ErrorCode;
import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.BaseActivity;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.R;
import com.zalmevel.eoffice.dialog.GarsadexAuthDialog;
import com.zalmevel.eoffice.util.LanguageUtil;
import com.zalmevel.eoffice.util.StringUtil;

import java.net.URL;

public class VPNLoginActivity extends BaseActivity implements View.OnClickListener,
		LoginResultListener, IConstants, RandCodeListener {

	private LinearLayout layout_vpn_login;
	private LinearLayout layout_vpn_logout;

	private EditText vpn_ip;
	private EditText vpn_name;
	private EditText vpn_password;
	private Button vpn_login;
	private Button vpn_logout;
	private TextView logined_vpnname;
	private ImageView mRandCodeView;
    private RelativeLayout ll_title;
	/**
	 * The graphic-code dialog, kept apart from the loading dialog so that its buttons can close it
	 * without touching the loading state.
	 */
	private AlertDialog mDialog = null;
	public int VPN_PORT = 443;
	public String vpnIP;
	/**
	 * Built by getValueFromView and passed to startPasswordAuthLogin; it is only valid after a
	 * successful validation.
	 */
	private URL VpnIpUrl;
	public String vpnusername;
	public String vpnpassword;

	public String TAG = "VPNTAG";

	/**
	 * The loading dialog. It is null whenever it is not shown, and each path that dismisses it
	 * also clears it, so the null checks elsewhere stay accurate.
	 */
	private Dialog dialog;
	private TextView vpnVersion;
	private GarsadexAuthManager mSFManager = null;
	private TextView modifyVpnPassWord;
	private TextView title_vpnlogin;
	private TextView sanfor_tel;
	private TextView sanfor_url;
	private TextView sanfor_version;
	TextView tv_vpn_address;
	TextView tv_vpn_account;
	TextView tv_vpn_password;
	TextView tv_vpn_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode with the keyboard hidden at start, so the form is not pushed around and no
		// field grabs the keyboard when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_vpn_login);
		initLoginParms();
		initView();
		// The view is already built at this point; if hasPermission reports the phone-state
		// permission as missing, the screen closes right away.
		if (!ActivityUtil.hasPermission(this,
				Manifest.permission.READ_PHONE_STATE, "请开启访问手机权限以打开VPN")) {
			finish();
		}
	}

	/**
	 * Registers this activity as the login result listener and sets a connect timeout of 10. It is
	 * called again before each login attempt, so the listener always points at this activity.
	 */
	private void initLoginParms() {
		mSFManager = GarsadexAuthManager.getInstance();
		try {
			mSFManager.setLoginResultListener(this);
		} catch (Exception e) {
		}
		mSFManager.setAuthConnectTimeOut(10);
	}

	private void initView() {
		tv_vpn_account= findViewById(R.id.tv_vpn_account);
		tv_vpn_account.setText(LanguageUtil.getValue("vpn_account", "VPN账号"));
		tv_vpn_address= findViewById(R.id.tv_vpn_address);
		tv_vpn_address.setText(LanguageUtil.getValue("vpn_address", "VPN地址"));
		tv_vpn_password= findViewById(R.id.tv_vpn_password);
		tv_vpn_password.setText(LanguageUtil.getValue("vpn_password", "VPN密码"));
		tv_vpn_title= findViewById(R.id.tv_vpn_title);
		tv_vpn_title.setText(LanguageUtil.getValue("vpn_title", "VPN登录"));
		modifyVpnPassWord = findViewById(R.id.modify_vpn_password);
		title_vpnlogin = findViewById(R.id.title_vpnlogin);
		title_vpnlogin.setText(LanguageUtil.getValue("goback","返回"));
		sanfor_tel = findViewById(R.id.sanfor_tel);
		sanfor_tel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dial intent is started only when some app can handle it, which avoids an
				// ActivityNotFoundException.
				Uri uri = Uri.parse("tel:"+sanfor_tel.getText().toString().trim());
				Intent itent = new Intent(Intent.ACTION_DIAL, uri);
				if(ActivityUtil.isExistIntentCanResponse(itent,VPNLoginActivity.this)){
					startActivity(itent);
				}
			}
		});

		sanfor_url = findViewById(R.id.sanfor_url);
		sanfor_url.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent= new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(sanfor_url.getText().toString().trim());
				intent.setData(content_url);
				intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				// Without the stock browser, the link opens in whichever app views it.
				if (!ActivityUtil.isExistIntentCanResponse(intent, VPNLoginActivity.this)) {
					intent.setComponent(null);
				}
				// Checked a second time because clearing the component only widens the match, and
				// there may still be no viewer at all.
				if (ActivityUtil.isExistIntentCanResponse(intent, VPNLoginActivity.this)) {
					startActivity(intent);
				}
			}
		});
		sanfor_version= findViewById(R.id.sanfor_version);
		sanfor_version.setText(getString(R.string.garsadex)+getString(R.string.version_)+" "+"7.6.2.80224");
		layout_vpn_login = findViewById(R.id.layout_vpn_login);
		layout_vpn_logout = findViewById(R.id.layout_vpn_logout);

		vpn_ip = findViewById(R.id.vpn_ip);
		// Prefills the address and user name saved by afterVPNSuccess; logout clears only the
		// password, so these survive it.
		if (StringUtil.isNotEmpty(EofficeApplication.mPref.getString("vpnIP",
				""))) {
			vpn_ip.setText(EofficeApplication.mPref.getString("vpnIP", ""));
		}

		vpn_name = findViewById(R.id.vpn_name);
		if (StringUtil.isNotEmpty(EofficeApplication.mPref.getString("vpnusername",
				""))) {
			vpn_name.setText(EofficeApplication.mPref.getString("vpnusername", ""));
		}

		vpn_password = findViewById(R.id.vpn_password);
		if (StringUtil.isNotEmpty(EofficeApplication.mPref.getString("vpnpassword",
				""))) {
			// The isvpnpassenc flag tells whether the stored value went through getEncString. If
			// decryption throws, the password field stays empty and the user types the password
			// again.
			if (EofficeApplication.mPref.getBoolean("isvpnpassenc", false)) {
				try {
					vpn_password.setText(ActivityUtil.getDesString(EofficeApplication.mPref.getString("vpnpassword", "")));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				vpn_password.setText(EofficeApplication.mPref.getString("vpnpassword", ""));
			}
		}

		vpn_login = findViewById(R.id.vpn_login);
		vpn_login.setText(LanguageUtil.getValue("confirm","确定"));
		logined_vpnname = findViewById(R.id.logined_vpnname);
		vpn_logout = findViewById(R.id.vpn_logout);
      ll_title=findViewById(R.id.divider_vpn);
		// One color is used for both the divider and the status bar, so the two stay matched.
		int color=Color.parseColor("#017afd");
      ll_title.setBackgroundColor(color);

		// The saved status picks the panel, and the status listener and logout later switch the
		// panels the same way.
		if (EofficeApplication.mPref.getBoolean("vpnstatus", false)) {
			layout_vpn_login.setVisibility(View.GONE);
			layout_vpn_logout.setVisibility(View.VISIBLE);
			logined_vpnname.setText(EofficeApplication.mPref.getString("vpnusername", ""));
		} else {
			layout_vpn_login.setVisibility(View.VISIBLE);
			layout_vpn_logout.setVisibility(View.GONE);
		}

		setStatusBarColorBg(color);

		initViewAction();
	}

	private void initViewAction() {
		vpn_logout.setOnClickListener(this);
		title_vpnlogin.setOnClickListener(this);
		vpn_login.setOnClickListener(this);
		modifyVpnPassWord.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.modify_vpn_password:
				Intent intent = new Intent();
				// Read by ModifyPasswordActivity into its isModifyVpnPass field.
				intent.putExtra("isModifyVpnPass", true);
				intent.setClass(VPNLoginActivity.this, ModifyPasswordActivity.class);
				VPNLoginActivity.this.startActivity(intent);
				break;
			case R.id.title_vpnlogin:
				finish();
				break;
			case R.id.vpn_login: {
				// The trimmed values are kept in fields, because afterVPNSuccess saves these exact
				// values once the asynchronous login succeeds.
				vpnIP = vpn_ip.getText().toString().trim();
				vpnusername = vpn_name.getText().toString().trim();
				vpnpassword = vpn_password.getText().toString().trim();
				if (StringUtil.isEmpty(vpnIP)) {
					DisplayToast(getString(R.string.please_input_vpn_serverAdd));
					return;
				}

				if (StringUtil.isEmpty(vpnusername)) {
					DisplayToast(getString(R.string.please_input_vpn_username));
					return;
				}

				if (StringUtil.isEmpty(vpnpassword)) {
					DisplayToast(getString(R.string.please_input_vpn_password));
					return;
				}

				// The dialog is created before the address is checked but shown only after the
				// check passes, so a bad address returns with the dialog built but never
				// displayed.
				dialog = ActivityUtil.createLoadingDialog(this,
						getString(R.string.vpn_login_loading));

				if (!getValueFromView()) {
					return;
				}
				dialog.show();
				startVPNInitAndLogin();
			}
			break;
			case R.id.vpn_logout: {
				// Clears the status, the use flag and the stored password but keeps the address
				// and user name, so the form prefills those next time.
				mSFManager.vpnLogout();
				layout_vpn_login.setVisibility(View.VISIBLE);
				layout_vpn_logout.setVisibility(View.GONE);
				EofficeApplication.mPref.edit().putBoolean("vpnstatus", false).commit();
				EofficeApplication.mPref.edit().putBoolean("isusevpn", false).commit();
				EofficeApplication.mPref.edit().putString("vpnpassword", "").commit();
				DisplayToast(getString(R.string.logout_success));
			}
			break;
			default:
				break;
		}

	}

	@Override
	public void onShowRandCode(Drawable drawable) {
		// mRandCodeView is assigned in onLoginProcess before this activity is registered as the
		// code listener, so the image has a view to land in.
		mRandCodeView.setImageDrawable(drawable);
	}

	private void startVPNInitAndLogin() {
		// Skips the login when the screen is already closing, for example after the permission
		// check called finish.
		if (isFinishing()) {
			return;
		}

		// Re-registers the result listener and timeout before each attempt.
		initLoginParms();
		try {
			addStatusChangedListener();
			// Starts an L3VPN password login with the validated URL; the outcome arrives through
			// the LoginResultListener callbacks, not as a return value.
			mSFManager.startPasswordAuthLogin(getApplication(), this,
					VPNMode.L3VPN, VpnIpUrl, vpnusername, vpnpassword);
		} catch (SFException e) {
			// An SFException closes the loading dialog and shows its message.
			dialog.dismiss();
			dialog = null;
			DisplayToast(e.getMessage());
		}
	}

	/***
	 * 校验VPN地址并补全https前缀，生成VPN地址URL
	 *
	 * */

	private boolean getValueFromView() {
		try {
			if (!vpnIP.startsWith("https://")) {
				if (vpnIP.indexOf("//") != -1) {
					Toast.makeText(VPNLoginActivity.this, getResources().getString(R.string.the_address_is_wrong),
							Toast.LENGTH_SHORT).show();
					return false;
				}
				vpnIP = "https://" + vpnIP;
			}

			// The URL constructor throws for a string it cannot parse, and the catch below turns
			// that into the same toast and a false result.
			VpnIpUrl = new URL(vpnIP);
		} catch (Exception e) {
			Toast.makeText(VPNLoginActivity.this, getResources().getString(R.string.the_address_is_wrong),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/*
	 * Step2 注册VPN状态变更监听
	 *
	 */
	private void addStatusChangedListener() throws SFException {
		// Each call adds a new listener. Online sets the status true and shows the logout panel
		// with the saved user name; any other status sets it false and shows the login form again.
		mSFManager.addStatusChangedListener(new OnStatusChangedListener() {
			@Override
			public void onStatusCallback(VPNStatus vpnStatus,
										 StatusChangedReason reason) {
				if (vpnStatus == VPNStatus.VPNONLINE) {
					EofficeApplication.mPref.edit().putBoolean("vpnstatus", true).commit();
					layout_vpn_login.setVisibility(View.GONE);
					layout_vpn_logout.setVisibility(View.VISIBLE);
					logined_vpnname.setText(EofficeApplication.mPref.getString("vpnusername", ""));
				} else {
					EofficeApplication.mPref.edit().putBoolean("vpnstatus", false).commit();
					layout_vpn_login.setVisibility(View.VISIBLE);
					layout_vpn_logout.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onLoginFailed(ErrorCode errorCode, String message) {
		afterVPNFailed(message);
	}

	@Override
	public void onLoginProcess(int step, BaseMessage mLoginMessage) {
		// Whatever the step, the loading dialog is closed first, so the user can interact with the
		// code dialog or read the toast.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// 22: 需要图形验证码认证
		if (step == 22) {
			View dialogView = View.inflate(VPNLoginActivity.this,
					R.layout.dialog_graph_check, null);

			mRandCodeView = (ImageView) dialogView
					.findViewById(R.id.iv_graphCode);
			try {
				// Registering the code listener routes the image to onShowRandCode, and
				// reacquireRandCode asks for the first image. Tapping the image asks for a new
				// one.
				mSFManager.setRandCodeListener(VPNLoginActivity.this);
			} catch (SFException e) {
				Log.info(TAG, "SFException:%s", e);
			}
			mSFManager.reacquireRandCode();
			mRandCodeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mSFManager.reacquireRandCode();
				}
			});

			GarsadexAuthDialog sfaDialog = new GarsadexAuthDialog(this);
			sfaDialog.createDialog(
					getResources().getString(
							R.string.please_enter_the_graphics_verification_code), dialogView);
			sfaDialog.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							EditText etGraphCode = (EditText) dialogView
									.findViewById(R.id.et_graphCode);
							String graphCodeStr = etGraphCode.getText()
									.toString();

							try {
								// Sends the typed code. If it throws, the failure path shows the
								// message and the code dialog stays open.
								mSFManager.doRandCodeAuth(graphCodeStr);
							} catch (SFException e) {
								e.printStackTrace();
								afterVPNFailed(e.getMessage());
								return;
							}
							// Closes the code dialog and shows a fresh loading dialog until
							// onLoginSuccess or onLoginFailed arrives.
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
								mDialog = null;
							}
							dialog = ActivityUtil.createLoadingDialog(
									VPNLoginActivity.this,
									getString(R.string.vpn_login_loading));
							dialog.show();
						}
					});
			sfaDialog.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mDialog != null && mDialog.isShowing()) {
								mDialog.dismiss();
								mDialog = null;
							}
						}
					});
			// Kept in mDialog so that both buttons can dismiss it.
			mDialog = sfaDialog.create();
			mDialog.show();
		}else{
			// Any step other than 22 ends here with the loading dialog already closed and no
			// further login request made.
			Toast.makeText(VPNLoginActivity.this, getResources().getString(R.string.does_not_support_this_authentication_method),Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onLoginSuccess() {
		afterVPNSuccess();
	}

	public void afterVPNSuccess() {
		// Saves the trimmed values from onClick. The password is encrypted and flagged with
		// isvpnpassenc, matching how initView and ModifyPasswordActivity read it and write it.
		EofficeApplication.mPref.edit().putBoolean("isusevpn", true).commit();

		EofficeApplication.mPref.edit().putString("vpnIP", vpnIP).commit();
		EofficeApplication.mPref.edit().putString("vpnusername", vpnusername).commit();
		EofficeApplication.mPref.edit().putString("vpnpassword", ActivityUtil.getEncString(vpnpassword))
				.commit();
		EofficeApplication.mPref.edit().putBoolean("isvpnpassenc", true)
				.commit();
		EofficeApplication.mPref.edit().putBoolean("vpnstatus", true).commit();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
		finish();
	}

	public void afterVPNFailed(String error) {
		// Marks the VPN as offline, shows the message from the auth manager and closes any loading
		// dialog, leaving the form open for another try.
		EofficeApplication.mPref.edit().putBoolean("vpnstatus", false).commit();
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0x01 is passed on to the auth manager; every result still reaches the
		// base class.
		if (requestCode == 0x01) {
			mSFManager.onActivityResult(requestCode, resultCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
