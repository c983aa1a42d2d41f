/*
 * Downloads one file from the currently selected device over HTTP and saves it as a new screenshot
 * file. download builds a Retrofit client whose placeholder base URL is overridden by the full URL
 * passed through @Url, formed from the device IP and the part of the given path from its last
 * colon. A missing body or a network error reports onFailure; otherwise the body is copied to disk
 * on the shared thread pool and onSuccess or onFailure follows. The callback is optional and
 * checked before each use.
 */
package cn.synenia.jkf.utils.download;

import session.SessionManager;

import app.utils.AppUtils;
import app.utils.ThreadPoolManager;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class FileDownloader {
	private DownloadCallback callback;
	private Context context;

	private interface DownloadService {
		@GET
		@Streaming
		Call<ResponseBody> fetch(@Url String url);
	}

	private String serverBaseUrl() {
		// Read on each download, so it follows whichever device the session currently holds.
		return "http://" + SessionManager.getInstance().getCurrentDevice().getIp();
	}

	public FileDownloader(Context context) {
		this.context = context;
	}

	public void download(String path) {
		// These timeout values are in seconds.
		OkHttpClient client = new OkHttpClient.Builder()
				.connectTimeout(6000L, TimeUnit.SECONDS)
				.readTimeout(10000L, TimeUnit.SECONDS)
				.writeTimeout(6000L, TimeUnit.SECONDS)
				.build();
		DownloadService service = new Retrofit.Builder()
				.baseUrl("http://empty")
				.client(client)
				.build()
				.create(DownloadService.class);
		String url = serverBaseUrl() + path.substring(path.lastIndexOf(":"));
		service.fetch(url).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
				// Retrofit leaves body null for non-2xx responses, so an HTTP error status ends
				// here.
				if (response.body() == null) {
					if (callback != null) {
						callback.onFailure();
					}
				}
				else {
					// The copy runs on the pool because Retrofit on Android calls onResponse on
					// the main thread, where blocking I/O is not allowed.
					ThreadPoolManager.getInstance().execute(() -> writeResponseToFile(response));
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				if (callback != null) {
					callback.onFailure();
				}
			}

			private void writeResponseToFile(final Response<ResponseBody> response) {
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					// An existing file of the new name is deleted before writing.
					File file = new File(AppUtils.getScreenshotDirectory(context), AppUtils.newScreenshotFileName());
					if (file.exists() && file.isFile()) {
						file.delete();
					}
					byte[] buffer = new byte[4096];
					inputStream = response.body().byteStream();
					outputStream = new FileOutputStream(file);
					// Copies in 4096-byte chunks until read returns -1 at end of stream; writing
					// only the bytes read keeps a short last chunk from adding stale buffer data.
					for (;;) {
						int read = inputStream.read(buffer);
						if (read == -1) {
							break;
						}
						outputStream.write(buffer, 0, read);
					}
					outputStream.flush();
					// Success is reported after the flush but before the streams close in finally;
					// callbacks here run on the pool thread, not the main thread.
					if (callback != null) {
						callback.onSuccess();
					}
				} catch (IOException e) {
					if (callback != null) {
						callback.onFailure();
					}
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public interface DownloadCallback {
		public void onSuccess();
		public void onFailure();
	}

	public void setCallback(DownloadCallback callback) {
		this.callback = callback;
	}
}
