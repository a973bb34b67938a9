/*
 * Keeps a JSON config of anycast IP lists, with keys "mainland" and "oversea", both in memory and
 * in a text file in the app's external cache directory. start() does its work once per process. It
 * reads the file if it exists, or writes and uses a built-in default if not, then launches one
 * background update. The update thread GETs the config from a fixed host and, on HTTP 200 with a
 * non-empty body, writes the body to the same file. It does not touch the in-memory copy, so
 * fetched content is seen by a later process's start(). getConfigContent() serves the cached
 * string, falling back to the default when it is empty.
 */
package com.netease.ntunisdk.httpdns.anycast;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.net.NetProxy;
import com.netease.ntunisdk.httpdns.net.NetRequest;
import com.netease.ntunisdk.httpdns.net.NetResponseHandler;
import com.netease.ntunisdk.httpdns.net.NetStringRequest;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * host写死，请求成功后写入相对应路径
 */
public class AnyCastProxy {
	private static final String TAG = "AnyCastProxy";
	private static AnyCastProxy sAnyCastProxy = null;	
	/**
	 * Makes start() launch exec() at most once; later requests come only from the retry path in
	 * the response handler.
	 */
	private boolean mHasUpdate = false;//防止重复发起更新请求
	/**
	 * Set before the context check, so if the first call returns early for lack of a context,
	 * later calls still skip all loading.
	 */
	private boolean mHasStart = false;//应用周期内第一次触发处理
	private String mConfigContent = null;
	/**
	 * Shared by every retry and never reset. Starting at 3, one process sends at most four
	 * requests: the first plus three retries.
	 */
	private int reStartCount = 3;//请求失败重试次数

	private AnyCastProxy(){}

	public static AnyCastProxy getInstance() {
		if (sAnyCastProxy == null) {
			sAnyCastProxy = new AnyCastProxy();
		}
		return sAnyCastProxy;
	}

	public void start() {
		LogUtil.i(TAG + " [start] start");
		LogUtil.i(TAG + " [start] hasStart=" + mHasStart);
		if (!mHasStart) {
			mHasStart = true;
		} else {
			// 配置文件已经获取可以直接使用不必重复进行分析
			LogUtil.w(TAG + " [Thread] 配置文件已经获取，无需再次获取，直接跳过AnyCast ip流程");
			LogUtil.i(TAG + " [start] mConfigContent=" + mConfigContent);
			return;
		}

		//读取文件，拿到解析内容
		Context context = HttpDNSProxy.getInstance().getmContext();
		if (context == null) {
			LogUtil.i(TAG + " [start] context error");
			return;
		}

		File configFile = null;
		try {
			// getExternalCacheDir() can return null, for example when external storage is
			// unavailable. configFile then stays null.
			File extFile = context.getExternalCacheDir();
			if (null != extFile && extFile.exists()) {
				configFile = new File(extFile.getAbsolutePath() + File.separator + "netease_httpdns_config_file.txt");
				LogUtil.i(TAG + " [start]  configFile path=" + configFile.getAbsolutePath());
			}
		} catch (Exception e) {
			LogUtil.w(TAG + " [start] Exception=" + e.toString());
		}
		
		// With no usable directory, the default is kept only in memory: no file is written and no
		// network update starts.
		if (null == configFile) {
			mConfigContent = getDefaultConfigContent().toString();
			LogUtil.w(TAG + " [start] configFile is null");
			return;
		}

		if (configFile.exists()) {
			LogUtil.i(TAG + " [start] 读取配置文件内容");
			// If reading yields an empty string, getConfigContent() later falls back to the
			// default.
			mConfigContent = Utils.file2Info(configFile.getAbsolutePath());
		}

		//文件不存在，采用默认数据生成文件
		if (!configFile.exists()) {
			LogUtil.i(TAG + " [start] 文件不存在，使用默认数据落地文件");
			JSONObject defaultObj = getDefaultConfigContent();
			if (!TextUtils.isEmpty(defaultObj.toString())) {
				mConfigContent = defaultObj.toString();
			}
			// Writes the default to disk so the next start() finds a file even if the network
			// update never succeeds.
			Utils.info2File(defaultObj.toString(), configFile.getAbsolutePath(), false);
		}

		//触发更新 防止重复发起
		if (!mHasUpdate) {
			mHasUpdate = true;
			exec();
		}

		LogUtil.i(TAG + " [start] mConfigContent=" + mConfigContent);
	}

	/**
	 * Each call starts a new thread with its own request and handler; retries call this again from
	 * inside the handler.
	 */
	private void exec() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				LogUtil.w(TAG + " [Thread] 发起网络请求，请求配置，并更新到本地");

				String anycastDns = "https://dns.update.example/hdserver2";

				NetRequest request = new NetStringRequest(anycastDns, "", "GET", null);

				NetResponseHandler handler = new NetResponseHandler() {
					@Override
					public void onHandle(int code, String info) {
						LogUtil.i(TAG + " [handler] [onHandle] code=" + code + ", info=" + info);

						LogUtil.saveClientLog("func", "httpdns",
								"step", "httpdns_anycast_done",
								"httpdns_version", "1.4.4",
								"httpdns_code", String.valueOf(code),
								"raw_info", TextUtils.isEmpty(info) ? "{}" : info);

						// Only a 200 with a non-empty body is saved; other codes, including
						// non-200 success codes, go to the retry branch.
						if (200 == code) {
							if (!TextUtils.isEmpty(info)) {
								File configFile = null;
								Context context = HttpDNSProxy.getInstance().getmContext();
								File extFile = context.getExternalCacheDir();
								if (null != extFile && extFile.exists()) {
									configFile = new File(extFile.getAbsolutePath() + File.separator + "netease_httpdns_config_file.txt");
									LogUtil.i(TAG + " [handler] [onHandle] 落地配置文件");
									Utils.info2File(info, configFile.getAbsolutePath(), true);
								}

							}
						} else { //请求失败时重试
							// Trace: the first failure sees 3, retries, and leaves 2; after the
							// third retry the count is 0, so the fourth failure sends nothing
							// more.
							if (reStartCount > 0) {
								exec();
								reStartCount--;
							}
							LogUtil.i(TAG + " [handler] [onHandle] 落地配置文件");
						}
					}
				};
				request.setmNetResponseHandler(handler);
				NetProxy netProxy = NetProxy.getInstance();

				LogUtil.i(TAG + " [Thread] request=" + request.toString());
				LogUtil.saveClientLog("func", "httpdns",
						"step", "httpdns_anycast_start",
						"httpdns_version", "1.4.4",
						"raw_info", request.toJSONString());

				netProxy.sendRequest(request);
			}
		});
		thread.setName("AnyCastProxy");
		thread.start();
	}

	/**
	 * Builds a two-key object, each key holding a one-element IP array. Returns null if JSON
	 * construction throws.
	 */
	private JSONObject getDefaultConfigContent() {
		JSONObject obj = new JSONObject();
		try {
			JSONArray ipList1 = new JSONArray();
			ipList1.put("203.0.113.4");
			obj.put("mainland", ipList1);

			JSONArray ipList2 = new JSONArray();
			ipList2.put("203.0.113.14");
			obj.put("oversea", ipList2);
		} catch (JSONException e) {
			LogUtil.w(TAG + " [getDefaultConfigContent] JSONException=" + e.toString());
			return null;
		}
		return obj;
	}

	/**
	 * Safe to call before start(); it returns the freshly built default string in that case.
	 */
	public String getConfigContent() {
		LogUtil.w(TAG + " [getConfigContent]");
		if (TextUtils.isEmpty(mConfigContent)) {
			LogUtil.w(TAG + " [getConfigContent] 结果为空，直接采用默认配置数据");
			return getDefaultConfigContent().toString();
		}
		return mConfigContent;
	}
}
