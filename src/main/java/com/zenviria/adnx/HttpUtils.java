/*
 * Downloads a URL to a file with one shared OkHttp client, reporting progress, success or failure
 * through a listener. The call is enqueued, so every listener method runs on an OkHttp worker
 * thread, not the caller's.
 */
package com.zenviria.adnx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

//下载文件。
public class HttpUtils {
	private static HttpUtils instance = null;
	private final OkHttpClient client = new OkHttpClient();

	public interface OnDownloadListener {
		void onDownloadSuccess(File file);

		//进度，百分比。
		void onDownloading(int progress);

		void onDownloadFailed(Exception e);
	}

	/**
	 * Synchronized, so concurrent first calls still create a single instance and client.
	 */
	public static synchronized HttpUtils getInstance() {
		if (instance == null) {
			instance = new HttpUtils();
		}
		return instance;
	}

	//下载 url 到 destDir/fileName。
	public void download(String url, final String destDir, final String fileName, final OnDownloadListener listener) {
		Request request = new Request.Builder().url(url).build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				listener.onDownloadFailed(e);
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// A non-2xx answer such as 404 becomes an IOException and reaches
					// onDownloadFailed like a network error.
					if (!response.isSuccessful()) {
						throw new IOException("HTTP " + response.code() + " " + call.request().url());
					}
					File dir = new File(destDir);
					dir.mkdirs();
					File file = new File(dir, fileName);
					// contentLength is -1 when the length is unknown, and then no progress is
					// reported.
					long total = response.body().contentLength();
					long sum = 0;
					byte[] buffer = new byte[8192];
					try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
						for (int n; (n = in.read(buffer)) != -1; ) {
							out.write(buffer, 0, n);
							sum += n;
							if (total > 0) {
								// sum * 100 stays in long before dividing; e.g. 4096 of 8192 bytes
								// gives 50.
								listener.onDownloading((int) (sum * 100 / total));
							}
						}
					}
					listener.onDownloadSuccess(file);
				} catch (IOException e) {
					listener.onDownloadFailed(e);
				} finally {
					// Runs on success and on failure, releasing the response either way.
					response.close();
				}
			}
		});
	}
}
