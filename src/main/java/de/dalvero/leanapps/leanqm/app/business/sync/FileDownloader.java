/*
 * Fetches files from the data service into folders below the app's external files dir plus
 * "/downloads". One download overload serves task templates: it skips files already recorded in
 * the Fileupload table and records each new file after writing it. The other writes a file with no
 * record and then rescales it as a PNG to fit a 256 by 256 box. Both enqueue Retrofit calls,
 * stream the body to disk in 4 KB chunks while logging progress, and report failures as toasts
 * posted to the main thread instead of returning errors to the caller.
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Fileupload;
import de.dalvero.leanapps.leanqm.app.data.local.domain.Tasktemplate;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmTasktemplateFileupload;
import de.dalvero.leanapps.leanqm.app.ui.activities.InitActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Downloads files from the server
 */
class FileDownloader {

	private final static String TAG = FileDownloader.class.getCanonicalName();
	/**
	 * Appended to getExternalFilesDir(null); every saved file must resolve below this folder, as
	 * checked in fileInDownloadFolder.
	 */
	private final static String downloadFolderPath = "/downloads";

	private final Context context;

	private FileDownloader(Context context) {
		this.context = context;
	}

	public static FileDownloader with(Context context) {
		return new FileDownloader(context);
	}

	void download(final LeanQmTasktemplateFileupload fileupload, final String savePath, final Tasktemplate tasktemplate) {
		try {
			final Dao<Fileupload, Long> fileuploadDoa = DaoManager.createDao(InitActivity.getConnectionSource(), Fileupload.class);
			// An existing database row counts as downloaded; the file on disk is not checked, and
			// a known id sends no request at all.
			if (fileAlreadyDownloaded(fileuploadDoa.queryForId(fileupload.getId()))) return;

			Call<ResponseBody> call = RestServiceFactory.with(context).createDataservice().downloadFileFrom(fileupload.getUrl());
			call.enqueue(new Callback<ResponseBody>() {

				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					if (!response.isSuccessful()) {
						// A non-2xx status is routed through onFailure so both failure kinds show
						// the same toast.
						onFailure(call, new IOException(response.message()));
						return;
					}
					Log.d(TAG, "Sync success");
					saveFileOnExternalStorage(response.body(), fileupload, savePath, tasktemplate, fileuploadDoa);
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {
					Log.e(TAG, "Sync failure");
					errorToast(context, context.getString(R.string.error_fileupload));
				}
			});
		} catch (SQLException | RuntimeException e) {
			// Reached when creating the DAO, querying or building the call fails; failures after
			// enqueue are reported asynchronously instead.
			errorToast(context, context.getString(R.string.error_db_save));
			Log.e(TAG, "----------------- SQL ERROR -----------------", e);
		}
	}

	/**
	 * Untracked variant: there is no database check or record, and after writing, the file is
	 * decoded as an image and resized.
	 */
	void download(final String name, final String savePath, String fileUri) {
		Call<ResponseBody> call = RestServiceFactory.with(context).createDataservice().downloadFileFrom(fileUri);
		call.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (!response.isSuccessful()) {
					onFailure(call, new IOException(response.message()));
					return;
				}
				Log.d(TAG, "Sync success");
				saveFileOnExternalStorage(response.body(), name, savePath);
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Log.e(TAG, "Sync failure");
				errorToast(context, context.getString(R.string.error_fileupload));
			}
		});
	}

	public void saveToDatabase(LeanQmTasktemplateFileupload fileupload, String savePath, Tasktemplate tasktemplate, Dao<Fileupload, Long> fileuploadDoa) throws SQLException {
		Fileupload newFileupload = new Fileupload();
		newFileupload.setId(fileupload.getId());
		newFileupload.setName(fileupload.getName());
		// Stores the absolute path built the same way the file was written, so the record points
		// at the saved file.
		newFileupload.setSavePath(getSavePath(savePath, fileupload.getName(), getContext()));
		newFileupload.setTasktemplate(tasktemplate);
		// createIfNotExists leaves an existing row with the same id unchanged, so name, path and
		// template are not overwritten.
		fileuploadDoa.createIfNotExists(newFileupload);
	}

	private boolean saveFileOnExternalStorage(ResponseBody body, LeanQmTasktemplateFileupload fileupload, String savePath, Tasktemplate tasktemplate, Dao<Fileupload, Long> fileuploadDoa) {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			// The containment check runs before any folder is created, so a rejected name or path
			// creates no directories; its IOException makes the method return false.
			File filePath = fileInDownloadFolder(savePath, fileupload.getName());
			createDirectoryForFileSavePathIfNecessary(savePath);
			// FileOutputStream truncates an existing file, so a download replaces the old content.
			if (filePath.exists()) {
				Log.d(TAG, "Override " + fileupload.getName());
			}
			byte[] chunkBuffer = new byte[4096];
			long chunkCounter = 0L;
			// contentLength() is -1 when the server sends no length; the progress fraction then
			// stays negative and no progress is logged.
			long fileSize = body.contentLength();
			double lastPartPercentage = 0d;
			inputStream = body.byteStream();
			outputStream = new FileOutputStream(filePath);

			while (true) {
				int read = inputStream.read(chunkBuffer);
				if (read == -1) {
					break;
				}
				outputStream.write(chunkBuffer, 0, read);
				chunkCounter += read;
				// Log the download progress.
				lastPartPercentage = displayDownloadProgress(fileupload.getName(), chunkCounter, fileSize, lastPartPercentage);
			}
			outputStream.flush();
			// The record is written only after the whole body is on disk; a database error is
			// toasted, but the method still returns true.
			try {
				saveToDatabase(fileupload, savePath, tasktemplate, fileuploadDoa);
			} catch (SQLException e) {
				errorToast(context, context.getString(R.string.error_db_save));
				Log.e(TAG, "----------------- SQL ERROR -----------------", e);
			}
			return true;
		} catch (IOException e) {
			// Read, write or path errors return false without a toast; only errors while closing
			// streams are toasted.
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				errorToast(context, context.getString(R.string.error_save_local));
				Log.e(TAG, "Error while trying to close input or output stream");
			}
		}
	}

	private boolean saveFileOnExternalStorage(ResponseBody body, String name, String savePath) {
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			File filePath = fileInDownloadFolder(savePath, name);
			createDirectoryForFileSavePathIfNecessary(savePath);
			if (filePath.exists()) {
				Log.d(TAG, "Override " + name);
			}
			byte[] chunkBuffer = new byte[4096];
			long totalLength = 0L;
			long fileSize = body.contentLength();
			double lastPartPercentage = 0d;
			inputStream = body.byteStream();
			outputStream = new FileOutputStream(filePath);

			while (true) {
				int read = inputStream.read(chunkBuffer);
				if (read == -1) {
					break;
				}
				outputStream.write(chunkBuffer, 0, read);
				totalLength += read;

				// Log the download progress.
				lastPartPercentage = displayDownloadProgress(name, totalLength, fileSize, lastPartPercentage);
			}
			outputStream.flush();
			// Resizing needs the complete file, hence after flush; a body that is not a decodable
			// image makes decodeFile return null, and the resulting NullPointerException is caught
			// below and returns false.
			resizeControlpointImage(filePath);
			return true;
		} catch (IOException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				errorToast(context, context.getString(R.string.error_save_local));
				Log.e(TAG, "Error while trying to close input or output stream");
			}
		}
	}

	/**
	 * Returns the fraction at which progress was last logged, which the caller passes back, so a
	 * line appears only after more than 2.5 percent more has arrived. Example: 500 of 1000 bytes
	 * after a last log at 0.47 gives 0.5, logs 20 '#' and 20 '-' with 50%, and returns 0.5.
	 */
	private double displayDownloadProgress(String name, long totalLength, long fileSize, double lastPartPercentage) {
		double currentPartPercentage = ((double) totalLength / (double) fileSize);
		double progressStep = 0.025d;
		if ((currentPartPercentage - lastPartPercentage) > progressStep) {
			lastPartPercentage = currentPartPercentage;

			String completedBlocks = "";
			double totalBlocks = 40d;
			// Rounds up: a fraction of 0.51 gives a limit of 20.4 and so 21 '#' characters.
			for (int i = 0; i < (totalBlocks * currentPartPercentage); i++) {
				completedBlocks += "#";
			}
			while (completedBlocks.length() < totalBlocks) {
				completedBlocks += "-";
			}
			Log.d(TAG, "downloading " + name + ": [" + completedBlocks + "] " + (int) (currentPartPercentage * 100) + "%");
		}
		return lastPartPercentage;
	}

	private void resizeControlpointImage(File absolutePath) {
		Bitmap source = BitmapFactory.decodeFile(absolutePath.getAbsolutePath());
		Matrix matrix = new Matrix();
		// Scales the whole image to fit a 256 by 256 box, keeping its aspect ratio, and enlarges
		// smaller images too; a 1024 by 512 source gives a 256 by 128 bitmap.
		matrix.setRectToRect(new RectF(0, 0, source.getWidth(), source.getHeight()), new RectF(0, 0, 256, 256), Matrix.ScaleToFit.CENTER);
		Bitmap resize = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		// Writes back to the same path, replacing the downloaded bytes with the PNG whatever the
		// file's extension.
		File destination = new File(absolutePath.getAbsolutePath());
		try {
			FileOutputStream fos = new FileOutputStream(destination);
			resize.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			source.recycle();
			resize.recycle();
		} catch (Exception e) {
			// Write errors only log a warning; the caller still reports success.
			Log.w(TAG, e);
		}
	}

	private void createDirectoryForFileSavePathIfNecessary(String savePath) {
		// A leading slash is added so "img" and "/img" give the same folder, matching getSavePath.
		savePath = savePath.startsWith("/") ? savePath : "/" + savePath;
		String basePath = getContext().getExternalFilesDir(null) + downloadFolderPath;
		File filePath = new File(basePath, savePath);
		// The mkdirs() result is ignored; if the folder cannot be made, opening the output stream
		// fails and the save returns false.
		if (!filePath.exists()) {
			//noinspection ResultOfMethodCallIgnored
			filePath.mkdirs();
		}
	}

	private File fileInDownloadFolder(String savePath, String name) throws IOException {
		// Both sides are canonical, so ".." segments and symlinks are resolved before comparing:
		// with savePath "img", the name "../../x" resolves to the external files dir plus "x" and
		// is rejected. The added separator stops a sibling such as "downloads2" from passing the
		// prefix test.
		File base = new File(getContext().getExternalFilesDir(null) + downloadFolderPath).getCanonicalFile();
		File file = new File(getSavePath(savePath, name, getContext()));
		if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("File is outside of the download folder: " + name);
		}
		return file;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Joins the external files dir, "/downloads", savePath with a leading slash ensured, "/" and
	 * the name; savePath "img" and name "a.png" give ".../downloads/img/a.png".
	 */
	public static String getSavePath(String savePath, String fileupload, Context context) {
		savePath = savePath.startsWith("/") ? savePath : "/" + savePath;
		String filePath = context.getExternalFilesDir(null) + downloadFolderPath;
		filePath += savePath + "/" + fileupload;
		return filePath;
	}

	/**
	 * Posting through the main looper lets this be called from any thread, since a Toast must be
	 * shown on the main thread; the message is prefixed with the global HTTP error text, and
	 * nothing happens if context or message is null.
	 */
	private static void errorToast(final Context context, final String message) {
		if (context != null && message != null) {
			final String errmsg = context.getResources().getString(R.string.error_http_global) + message;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private boolean fileAlreadyDownloaded(Fileupload fileupload) {
		return fileupload != null;
	}
}
