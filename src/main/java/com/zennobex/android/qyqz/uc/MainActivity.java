/*
 * Loads two native libraries when the class initializes, then in onCreate records prompt texts and
 * the UC_CPID and UC_APPID values as mMainApp properties before the parent setup runs. On
 * Honeycomb or later it then stops the GL view from keeping its EGL context while paused.
 */
package com.zennobex.android.qyqz.uc;

import android.os.Build;
import android.os.Bundle;

import com.kong.data.Kong;
import com.zennobex.android.ucplatform.UCActivity;

public class MainActivity extends UCActivity {

	static {
		// Runs once when the class loads, before any onCreate.
		System.loadLibrary("battlelogic_mj");
		System.loadLibrary("extension");
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 资源加载提示语
		mMainApp.setProperty("OK", "确定");
		mMainApp.setProperty("Cancel", "取消");
		mMainApp.setProperty("Preparing", "正在准备文件，请稍候...");
		mMainApp.setProperty("Extracting", "正在展开游戏，请稍候...");
		mMainApp.setProperty("ExtractError", "展开游戏失败，请释放更多的存储空间后重试。");
		mMainApp.setProperty("LoadingGame", "正在载入游戏，请稍候...");
		mMainApp.setProperty("Retry", "重试");
		
		// 断线重连提示
		mMainApp.setProperty("DC_CONNECTING", "正在连接，请稍候...");
		mMainApp.setProperty("DC_NETWORKERROR", "网络错误，请重试");
		// 购买
		mMainApp.setProperty("DC_CANCELCOMFIRM", "您确定要取消购买吗？");
		
		//UC SDK初始化
		mMainApp.setProperty("UC_CPID", "10000");
		mMainApp.setProperty("UC_APPID", "100000");
		
		
		// The properties must be set first, because the parent onCreate reads UC_CPID and UC_APPID
		// from mMainApp to build its platform object.
		super.onCreate(savedInstanceState);
		// 暂停时不保留 EGL 上下文
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB)
			mMainApp.mGLView.setPreserveEGLContextOnPause(false);
	}

	private void KongSDKTest() {
		Kong.setConfigData(getApplicationContext(), "YOUR_KONG_ID", "YOUR_KONG_SID");// 设置SID
		// 全屏推广调用
		Kong.startFullPage(getApplicationContext());
		// 推送通知调用
		Kong.startNotifi(getApplicationContext());
		// banner调用
		Kong.startBanner(getApplicationContext());
		// 推送通知并且全屏推广调用
		Kong.startAnimPage(getApplicationContext(), 10);
		// 今日必玩标签调用
		Kong.setAction(getApplicationContext(), 1);
	}
}
