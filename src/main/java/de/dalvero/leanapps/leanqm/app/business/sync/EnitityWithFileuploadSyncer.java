/*
 * Base for syncers that push entities together with image files. start() reports syncStarted and
 * runs the subclass's startSync() inside a separate HeavyLoadHandler's doInBackground. uploadImage
 * gives subclasses a blocking multipart upload that returns the file's public address. Context and
 * SyncCallback are fixed at construction and shared with subclasses through getContext() and
 * getCallback().
 */
package de.dalvero.leanapps.leanqm.app.business.sync;

import android.content.Context;

import de.dalvero.leanapps.leanqm.app.R;
import de.dalvero.leanapps.leanqm.app.data.local.domain.UploadFile;
import de.dalvero.leanapps.leanqm.app.data.rest.RestServiceFactory;
import de.dalvero.leanapps.leanqm.app.data.rest.data.domain.LeanQmFile;
import de.dalvero.leanapps.leanqm.app.helpers.StorageUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;

abstract class EnitityWithFileuploadSyncer extends HeavyLoadHandler {
	private final Context context;
	private final SyncCallback callback;

	EnitityWithFileuploadSyncer(Context context, SyncCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void start() {
		getCallback().syncStarted();
		new HeavyLoadHandler() {

			@Override
			protected String doInBackground(String... params) {
				super.doInBackground(params);
				startSync();
				return "HeavyLoadOperation Done";
			}
		}.execute();
	}

	abstract protected void startSync();

	private static final String MEDIATYPE_MULTIPART_FORM_DATA = "multipart/form-data";
	private static final String MULTIPART_NAME_FILE = "file";

	/**
	 * Reads the file at the relative path under the external files dir and posts it as form part
	 * "file" to url plus "/" plus the last path segment; with url "controls" and relative path
	 * "img/a.png" the target is "controls/a.png", and the result is the FILE_URL preference
	 * followed directly by "controls/a.png".
	 */
	LeanQmFile uploadImage(String url, UploadFile uploadFile) throws IOException, ImageUploadFailedException {
		File file = new File(getContext().getExternalFilesDir(null), uploadFile.getRelativePath());
		RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIATYPE_MULTIPART_FORM_DATA), file); // multipart/form-data
		MultipartBody.Part uploadFileFormData = MultipartBody.Part.createFormData(MULTIPART_NAME_FILE, file.getName(), requestFile);
		Response<ResponseBody> uploadResponse = RestServiceFactory.with(getContext())
			.createFileService()
			.upload(url + "/" + file.getName(), uploadFileFormData)
			.execute();
		// A non-2xx status throws ImageUploadFailedException carrying the HTTP code and message;
		// transport errors surface as IOException from execute().
		if (uploadResponse.isSuccessful()) {
			String baseUrl = StorageUtil.with(getContext()).getUrl(StorageUtil.Preference.FILE_URL);
			return new LeanQmFile(baseUrl + url + "/" + file.getName());
		} else
			throw new ImageUploadFailedException(uploadResponse);
	}

	/**
	 * Inner and non-static, so its constructor can read the localized message template through the
	 * enclosing syncer's context.
	 */
	class ImageUploadFailedException extends Throwable {
		ImageUploadFailedException(Response<?> response) {
			super(getContext().getString(R.string.message_exception_file_upload_failed, response.code(), response.message()));
		}
	}

	protected Context getContext() {
		return context;
	}

	SyncCallback getCallback() {
		return callback;
	}


}
