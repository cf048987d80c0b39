/*
 * Lets the user change the password through the auth manager's changePassword call and keeps the
 * locally stored copy in step with it. onCreate wires the back and confirm buttons, reads the
 * intent extras, installs a keyboard-aware scroll listener and asks the server for a
 * password-complexity hint without blocking. Tapping confirm checks that the new and confirm
 * fields match, then runs ChangePwdTask off the main thread. On success the new password is saved
 * encrypted under the same preference keys that VPNLoginActivity reads back when it prefills its
 * form. onDestroy cancels any task still running.
 */
package com.zalmevel.eoffice.vpn;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.ssl.ChangePasswordResult;
import com.garsadex.ssl.GarsadexAuthManager;
import com.zalmevel.eoffice.ActivityUtil;
import com.zalmevel.eoffice.BaseActivity;
import com.zalmevel.eoffice.Constants;
import com.zalmevel.eoffice.EofficeApplication;
import com.zalmevel.eoffice.MainActivity;
import com.zalmevel.eoffice.R;
import com.zalmevel.eoffice.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Holds the most recent task so onDestroy can cancel it; each confirm tap replaces it with a
	 * new task.
	 */
	private ChangePwdTask changePwdTask;
	private String loginid="";
	private String errCode="";
	private boolean isModifyVpnPass;

	private TextView oldPassWordText;
	private TextView newPassWordText;
	private TextView confirmPassWordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password_layout);
		findViewById(R.id.top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.modify_password);
		View sure= findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);
		// getStringExtra returns null for a missing extra, so loginid and errCode can end up null
		// even though their fields start as empty strings.
		if(getIntent()!=null){
			loginid=getIntent().getStringExtra("loginid");
			errCode=getIntent().getStringExtra("errCode");
			isModifyVpnPass=getIntent().getBooleanExtra("isModifyVpnPass", false);
		}
		oldPassWordText=findViewById(R.id.old_password);
		newPassWordText=findViewById(R.id.new_password);
		confirmPassWordText=findViewById(R.id.confirm_password);
		View ll_root=findViewById(R.id.ll_root);
		// The confirm field is passed as the view to keep above the soft keyboard, so the root
		// scrolls far enough to show it.
		addLayoutListener(ll_root, confirmPassWordText);

		try {
			// Drops "/client.do" from the server address to get the base path, then appends the
			// complexity query with the language and country joined by a hyphen.
			String url = Constants.serverAdd.replace("/client.do","")
					+ "/mobile/plugin/hrm/hrminterface.jsp?cmd=getPasswordComplexity&languageid="
					+ getLanguage()+"-"+getCountry();
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();
			Call call = EofficeApplication.eofficeOkHttpClient.newCall(request);
			// Failures are ignored, so the new-password field keeps the hint from its layout.
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {

				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// The body can be read only once, so it is read into a string before it is
					// parsed.
					String loginData = response.body().string();
					try {
						JSONObject rspObj = new JSONObject(loginData);
						final String result = MainActivity.getDataFromJson(rspObj, "result");
						// An empty or missing "result" leaves the existing hint unchanged.
						if (newPassWordText != null && !StringUtil.isEmpty(result)) {
							// 回调在子线程，需切回主线程更新界面
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									newPassWordText.setHint(result);
								}
							});
						}
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
		}

	}
	/**
	 * 给main添加监听事件，当main的可视区域发生变化时触发
	 * @param main
	 * @param scroll 需要在main可视区域变化时显示到main可视区域内的View
	 */
	public void addLayoutListener(final View main, final View scroll){
		main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		    @Override
		    public void onGlobalLayout() {
		        Rect rect = new Rect();
		        // After this call rect.bottom is the lowest visible pixel of the window, so the
		        // root height minus rect.bottom is the height the keyboard covers.
		        main.getWindowVisibleDisplayFrame(rect);
		        // 不可见高度超过屏幕高度的1/4时，判定为键盘弹出
		        int mainInvisibleHeight = main.getRootView().getHeight() - rect.bottom;
		        int screenHeight = main.getRootView().getHeight();// 屏幕高度
		        // Example: with a root height of 1920 and rect.bottom of 1100, the covered height
		        // is 820, which is more than 1920 / 4 = 480, so the keyboard counts as open.
		        if (mainInvisibleHeight > screenHeight / 4) {
		            int[] location = new int[2];
		            scroll.getLocationInWindow(location);// scroll在窗口中的位置
		            // 计算main滚动高度，使scroll显示在软键盘顶部之上
					int srollHeight = (location[1]+ scroll.getHeight() + scroll.getHeight()/4) - rect.bottom;
					if (srollHeight > 0) {
						main.scrollTo(0, srollHeight);
					} else {
						main.scrollTo(0, 0);
					}
				} else {
					main.scrollTo(0, 0);
				}
            }
        });
    }
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_back) {
			finish();
		} else if (v.getId() == R.id.sure) {
			// Only equality is checked, so two empty fields pass and are sent to the server as an
			// empty new password.
			if (!newPassWordText.getText().toString().equals(confirmPassWordText.getText().toString())) {
				DisplayToast(getString(R.string.confirm_password_differs));
				return;
			}
			changePwdTask = new ChangePwdTask(this, oldPassWordText.getText().toString(), newPassWordText.getText().toString());
			changePwdTask.execute();
		}
    }

    @Override
	protected void onDestroy() {
		if(changePwdTask!=null){
			// With cancel(true), AsyncTask delivers onCancelled instead of onPostExecute, so no
			// toast or preference write happens after the screen is gone.
			changePwdTask.cancel(true);
			changePwdTask=null;
		}
		super.onDestroy();
	}

	// 获取数据等耗时操作(改密码)
	private class ChangePwdTask extends
			AsyncTask<Void, Void, ChangePasswordResult> {
		/**
		 * A weak reference, so a pending task does not keep a destroyed activity in memory;
		 * onPostExecute does nothing when it has been cleared.
		 */
		private final WeakReference<ModifyPasswordActivity> activityRef;
		private String myoldPwd="";
		private String mynewPwd="";
		public ChangePwdTask(ModifyPasswordActivity activity,String oldPwd,String newPwd) {
			activityRef = new WeakReference<ModifyPasswordActivity>(
					activity);
			myoldPwd=oldPwd;
			mynewPwd=newPwd;
		}

		@Override
		protected ChangePasswordResult doInBackground(Void... params) {
			// A blocking network call, which is why it runs in doInBackground rather than on the
			// main thread.
			ChangePasswordResult result=   GarsadexAuthManager.getInstance()
					.changePassword(myoldPwd, mynewPwd);
			return result;
		}

		@Override
		protected void onPostExecute(ChangePasswordResult result) {
			ModifyPasswordActivity activity = activityRef
					.get();
			if (activity != null) {
				if(result.isSuccess()){
					Toast.makeText(
							ModifyPasswordActivity.this,
							getResources().getString(R.string.password_successfully),
							Toast.LENGTH_SHORT).show();
					// The password is stored encrypted with getEncString, and the isvpnpassenc
					// flag is set next so that VPNLoginActivity decrypts it with getDesString
					// instead of showing it as it is.
					EofficeApplication.mPref.edit().putString("vpnpassword", ActivityUtil.getEncString(mynewPwd)).commit();
					EofficeApplication.mPref.edit().putBoolean("isvpnpassenc", true).commit();
					ModifyPasswordActivity.this.finish();
				}else{
					Toast.makeText(
							ModifyPasswordActivity.this,
							getResources().getString(R.string.password_failed)+","+result.getResultStr(),
							Toast.LENGTH_SHORT).show();
				}
			}
			super.onPostExecute(result);
		}
	}

}
