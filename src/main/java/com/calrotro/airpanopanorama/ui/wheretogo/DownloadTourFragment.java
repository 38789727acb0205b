/*
 * Shows a download screen for one tour. It links the tour to the stored user on the server, saves
 * the tour as bought, reloads the user's tours, and then downloads and unzips every panorama
 * archive of the matching tour while a percentage label and a bar grow. Control moves through
 * three chained Rx subscribers into one AsyncTask per archive. Those tasks share
 * currentProgressValue, percentCountForFile, urls and fileSaveError. A Handler polls every 250 ms
 * until urls holds one entry per panorama, then posts PanoramaDownloadedEvent. onResume starts the
 * chain, so every resume starts it again.
 */
package com.calrotro.airpanopanorama.ui.wheretogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.dao.Dao;
import com.calrotro.airpanopanorama.MainActivity;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.BaseFragment;
import com.calrotro.airpanopanorama.base.event.BackPressedEvent;
import com.calrotro.airpanopanorama.base.event.ChangeGalleryBackgroundEvent;
import com.calrotro.airpanopanorama.base.event.GalleryItemSelected;
import com.calrotro.airpanopanorama.base.event.PanoramaDownloadedEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.ApiException;
import com.calrotro.airpanopanorama.server.service.TourService;
import com.calrotro.airpanopanorama.server.service.UserService;
import com.calrotro.airpanopanorama.utils.AnalyticsHelper;
import com.calrotro.airpanopanorama.utils.InternetUtils;
import com.calrotro.airpanopanorama.utils.PersistInfoHelper;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.calrotro.airpanopanorama.utils.ZipDecompresser;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DownloadTourFragment extends BaseFragment {

	@InjectView(R.id.download_progress_bar)
	protected View progressBar;

	/**
	 * Static flag read and cleared in onResume; while set, the next resume pops one back-stack
	 * entry and closes the gallery item first.
	 */
	public static boolean needDropLastFragment = false;

	@InjectView(R.id.download_percentage)
	protected TextView progress;

	@InjectView(R.id.download_logo)
	protected ImageView logo;

	/**
	 * Tour taken from the fragment arguments; its id selects the matching entry in the reloaded
	 * tour list.
	 */
	private GalleryItem tour;
	/**
	 * Stored user, read from the database in buyAndDownloadTour; its id drives the user and tour
	 * service calls and owns each DownloadedPanorama row.
	 */
	private User user;
	/**
	 * Keys are the URLs returned by finished download tasks. Only the key count matters: the
	 * poller opens the panorama once it equals panoramasSize.
	 */
	private HashMap<String, Boolean> urls = new HashMap<String, Boolean>();
	/**
	 * Set by any task whose write fails and never reset. Every task that checks it afterwards also
	 * reports "fileSaveError".
	 */
	private boolean fileSaveError = false;

	/**
	 * Every started download task, kept so a back press can cancel all of them.
	 */
	private ArrayList<AsyncTask> downloadFileAsyncTask;

	/**
	 * Gate for work that touches views or the activity. It turns false once the fragment is
	 * removed or detached, which stops the poller and drops late URLs.
	 */
	public boolean isFragmentUIActive() {
		return isAdded() && !isRemoving() && !isDetached();
	}

	/**
	 * OK dismisses the dialog and leaves the screen through the activity's back handling.
	 */
	private void showTicketError(){
		final AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setMessage(R.string.ticket_error)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().onBackPressed();
					}
				}).create();
		dlg.show();
	}

	private void showNetworkError(){
		final AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.error)
				.setMessage(R.string.network_error)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().onBackPressed();
					}
				}).create();
		dlg.show();
	}

	/**
	 * The Activity is captured before onBackPressed, so the dialog still has a context after this
	 * fragment leaves the screen.
	 */
	private void showFileSaveError() {
		Activity activity = getActivity();
		activity.onBackPressed();
		final AlertDialog dlg = new AlertDialog.Builder(activity)
				.setTitle(R.string.error)
				.setMessage(R.string.file_save_error)
				.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dlg.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		downloadFileAsyncTask = new ArrayList<AsyncTask>();
		// Requires arguments holding a GalleryItem under SettingsUtils.DATA_GALLERY_ITEM; without
		// them the next lines fail.
		tour = (GalleryItem) getArguments().getSerializable(SettingsUtils.DATA_GALLERY_ITEM);
		// Progress starts at 1 percent. buyAndDownloadTour and its subscribers later raise it to 2
		// and then 3 before file downloads begin.
		currentProgressValue = 1;

		AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Tour")
				.setAction("download_tour")
				.setValue(tour.getId())
				.build());
	}

	/**
	 * Cancels every download task with interrupt. A cancelled task never reaches onPostExecute, so
	 * it never adds to urls. The event also hides the gallery background.
	 */
	public void onEvent(BackPressedEvent event) {
		for (AsyncTask task : downloadFileAsyncTask) {
			task.cancel(true);
		}
		ChangeGalleryBackgroundEvent changeGalleryBackgroundEvent = new ChangeGalleryBackgroundEvent();
		changeGalleryBackgroundEvent.setShow(false);
		EventBus.getDefault().post(changeGalleryBackgroundEvent);

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_download, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		// The flag is cleared right after the pop so that this cleanup runs once; the download
		// chain below still starts.
		if (needDropLastFragment) {
			getFragmentManager().popBackStack();
			needDropLastFragment = false;
			GalleryItemSelected galleryItemSelected = new GalleryItemSelected();
			galleryItemSelected.setClose(true);
			EventBus.getDefault().post(galleryItemSelected);
			ChangeGalleryBackgroundEvent changeGalleryBackgroundEvent = new ChangeGalleryBackgroundEvent();
			changeGalleryBackgroundEvent.setShow(false);
			EventBus.getDefault().post(changeGalleryBackgroundEvent);
		}
		super.onResume();
		// Starts the whole chain on every resume, including a return from another screen.
		buyAndDownloadTour();
		MainActivity activity = (MainActivity) getActivity();
		activity.getActionBarHolder().ticketBlock.setVisibility(View.INVISIBLE);
		// The screen stays on while this fragment is resumed; onPause clears the flag and shows
		// the ticket block again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		super.onPause();

		MainActivity activity = (MainActivity) getActivity();
		activity.getActionBarHolder().ticketBlock.setVisibility(View.VISIBLE);
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Share of the 95 points above the base of 3 that one archive contributes. Example: 5
	 * panoramas give 95 / 5 = 19 points each.
	 */
	private float percentCountForFile;
	/**
	 * Progress already earned by finished archives. Live per-file progress is added on top of it
	 * without being stored.
	 */
	private float currentProgressValue;
	/**
	 * Number of panoramas expected; the completion poller compares urls against it.
	 */
	private int panoramasSize;

	private void buyAndDownloadTour() {
		user = null;
		try {
			// If the user lookup throws, user stays null and no request is made below.
			user = DatabaseHelper.getInstance(getActivity()).getUser();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if ("".equals("KAMCHATKA")) {
			currentProgressValue = 3;
			updateProgress(currentProgressValue);
			percentCountForFile = (95f / tour.getPanoramas().size());
			startDownloadPanoramaFilesProcess(tour.getPanoramas());
		} else {
			// With no stored user nothing happens, and the screen stays at its starting progress.
			if (user != null) {
				InternetUtils.isNetworkAvailableObservable(getActivity()).subscribeOn(Schedulers.newThread())
						.flatMap(new Func1<Boolean, Observable<ServerSuccessResponse<User>>>() {
							@Override
							public Observable<ServerSuccessResponse<User>> call(Boolean aBoolean) {
								// When the network is down, an empty response with null data is
								// emitted. userUpdateSubscriber then shows the ticket error
								// instead of the network error.
								if (!aBoolean) {
									return Observable.just(new ServerSuccessResponse<User>());
								}
								User user = new User();
								user.setTourId(tour.getId());

								// The request is built from the tour id and the stored user's id;
								// the new User object only carries the tour id into the
								// parameters.
								final UserService userService = new UserService(DownloadTourFragment.this.user.getId());
								final HashMap<String, String> params = new HashMap<String, String>();
								params.put("tour_id", user.getTourId().toString());
								return userService.updateUser(params);
							}
						}).doOnNext(new Action1<ServerSuccessResponse<User>>() {
							@Override
							public void call(ServerSuccessResponse<User> collectionServerSuccessResponse) {
							}
						}).onErrorResumeNext(new Func1<Throwable, Observable<? extends ServerSuccessResponse<User>>>() {
							@Override
							public Observable<? extends ServerSuccessResponse<User>> call(Throwable throwable) {
								// Only an ApiException whose message says the tour is already
								// added counts as success. In that case the locally stored user
								// becomes the response data, so the download goes ahead.
								if (throwable instanceof ApiException) {
									ApiException apiException = (ApiException) throwable;
									if (apiException.getError().getData().message.contains("The tour has been already added")) {
										ServerSuccessResponse<User> successResponse = new ServerSuccessResponse<User>();

										try {
											successResponse.setData(DatabaseHelper.getInstance(getActivity()).getUser());
										} catch (SQLException e) {
											e.printStackTrace();
										}

										return Observable.just(successResponse);
									}
								}
								// Every other failure becomes a null item, which
								// userUpdateSubscriber shows as a network error.
								return Observable.just(null);
							}
						}).observeOn(AndroidSchedulers.mainThread()).subscribe(userUpdateSubscriber);

			}
		}
	}

	/**
	 * Runs on the main thread. It tells apart three outcomes: a null item, a response with data,
	 * and a response without data.
	 */
	private Subscriber<? super ServerSuccessResponse<User>> userUpdateSubscriber = new Subscriber<ServerSuccessResponse<User>>() {
		@Override
		public void onCompleted() {
			Log.i("we are here", "");
		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
		}

		@Override
		public void onNext(ServerSuccessResponse<User> user) {

			if (user==null){
				showNetworkError();
				return;
			}

			// Data present means the server accepted the tour. The returned ticket count is copied
			// onto the stored user row, and then the tour is marked bought in the database and in
			// PersistInfoHelper.
			if (user.getData()!=null) {

				try {
					User user1 = DatabaseHelper.getInstance(getActivity()).getUser();
					user1.setTicket(user.getData().getTicket());
					DatabaseHelper.getInstance(getActivity()).getUserDao().createOrUpdate(user1);
					// Resets the static DatabaseHelper.user after the updated user row is written.
					DatabaseHelper.user = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}

				// The label uses the unlimited flag and ticket count of the user read in
				// buyAndDownloadTour: an unlimited value of 1 shows infinity, any other value
				// shows the count.
				if (DownloadTourFragment.this.user.getUnlimited().intValue() == 1) {
					((MainActivity) DownloadTourFragment.this.getActivity()).getActionBarHolder().setTicketCountInfinity();
				} else {
					((MainActivity) DownloadTourFragment.this.getActivity()).getActionBarHolder().setTicketCountText("" + DownloadTourFragment
							.this.user.getTicket());
				}
				tour.setBought(true);
				// The id is added and persisted only once, so a repeated purchase adds no
				// duplicate.
				if (!PersistInfoHelper.boughtIds.contains(tour.getId())) {
					PersistInfoHelper.boughtIds.add(tour.getId());
					PersistInfoHelper.updatePersistInfo(getActivity());
				}
				try {
					DatabaseHelper.getInstance(getActivity()).getToursDao().update(tour);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Shows 2 percent (1 + 1) while leaving currentProgressValue at 1;
				// downloadPanoramas then shows 3.
				updateProgress(currentProgressValue + 1);

				downloadPanoramas();
			} else {
				showTicketError();
			}
		}
	};

	private void downloadPanoramas() {
		updateProgress(3);
		TourService tourService = new TourService(user.getId(), getActivity());

		// The tour list is stored to the database on the background thread before
		// toursLoadedSubscriber handles it on the main thread.
		tourService.loadUserTours().subscribeOn(Schedulers.newThread()).doOnNext(new Action1<ServerSuccessResponse<Collection<GalleryItem>>>() {
			@Override
			public void call(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {
				DatabaseHelper.getInstance(getActivity()).saveGalleryItems(collectionServerSuccessResponse.getData());
			}
		}).observeOn(AndroidSchedulers.mainThread()).subscribe(toursLoadedSubscriber);
	}

	private Subscriber<? super ServerSuccessResponse<Collection<GalleryItem>>> toursLoadedSubscriber = new Subscriber<ServerSuccessResponse<Collection<GalleryItem>>>() {
		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
		}

		@Override
		public void onNext(ServerSuccessResponse<Collection<GalleryItem>> collectionServerSuccessResponse) {
			currentProgressValue = 3;
			updateProgress(currentProgressValue);
			// Each entry whose id equals the tour's id starts a download run. The share per file
			// comes from that entry's own panorama count, for example 4 panoramas give 23.75
			// points.
			for (GalleryItem item : collectionServerSuccessResponse.getData()) {
				if (item.getId().intValue() == tour.getId().longValue()) {
					percentCountForFile = (95f / item.getPanoramas().size());
					startDownloadPanoramaFilesProcess(item.getPanoramas());
				}
			}
		}
	};

	/**
	 * For each panorama this prepares a fresh local directory and a database row, then emits the
	 * archive URL to downloadUrlGeneratedSubscriber on the main thread.
	 */
	private void startDownloadPanoramaFilesProcess(Collection<PanoramaInfo> panoramas) {
		panoramasSize = panoramas.size();
		Observable.from(panoramas).subscribeOn(Schedulers.newThread()).flatMap(new Func1<PanoramaInfo, Observable<String>>() {
			@Override
			public Observable<String> call(PanoramaInfo panoramaInfo) {
				String url = panoramaInfo.getArchiveUrl();

				try {
					// createTempFile, delete and mkdirs together reserve a unique path and turn it
					// into an empty directory.
					File panoramaDir = File.createTempFile("panorama_", "");
					panoramaDir.delete();
					panoramaDir.mkdirs();

					DownloadedPanorama dwnPanorama = new DownloadedPanorama();
					dwnPanorama.setPanoramaLocalDirectory(panoramaDir.getAbsolutePath());
					dwnPanorama.setPanoramaInfo(panoramaInfo);
					dwnPanorama.setUser(user);
					Dao<DownloadedPanorama, Long> dao = DatabaseHelper.getInstance(getActivity()).getDownloadedPanoramaDao();

					// Rows for the same panorama id are deleted first, so each panorama keeps only
					// the row for this download.
					List<DownloadedPanorama> list = dao.queryForAll();
					for (DownloadedPanorama downloadedPanorama : list) {
						Long first = downloadedPanorama.getPanoramaInfo().getId();
						Long second = dwnPanorama.getPanoramaInfo().getId();
						if (first.equals(second))
							dao.delete(downloadedPanorama);
					}
					// After createOrUpdate the row has an id. That id is appended to the URL as
					// panorama_id, and the download task uses it to find the row again.
					dao.createOrUpdate(dwnPanorama);
					if (!"".equals("KAMCHATKA"))
						url+= "?panorama_id=" + dwnPanorama.getId();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// If directory or database work throws, the URL is still emitted as it is and its
				// download still starts.
				return Observable.just(url);
			}
		}).onErrorResumeNext(Observable.<String>empty()).observeOn(AndroidSchedulers.mainThread()).subscribe(downloadUrlGeneratedSubscriber);
	}

	private Handler downloadCompleteHandler;

	/**
	 * Checks every 250 ms until as many URLs have finished as there are panoramas, then opens the
	 * tour. Once the fragment is no longer active, it stops rescheduling itself.
	 */
	private Runnable downloadCompleteRunnable = new Runnable() {
		@Override
		public void run() {
			if (isFragmentUIActive()) {
				if (urls.keySet().size() == panoramasSize) {
					openPanoramaView();
				} else
					downloadCompleteHandler.postDelayed(this, 250);
			} else
				Log.d("TAG", "HUI");
		}
	};

	private Subscriber<? super String> downloadUrlGeneratedSubscriber =new Subscriber<String>() {
		@Override
		public void onCompleted() {

		}

		@Override
		public void onError(Throwable e) {
			e.printStackTrace();
			// A failed URL stream still adds one file's share to the base progress.
			currentProgressValue += percentCountForFile;
		}

		@Override
		public void onNext(String url) {
			// URLs that arrive after the fragment leaves are dropped without starting a download.
			if (isFragmentUIActive()) {
				downloadFile(url);
			}
		}
	};

	private void downloadFile(final String httpVal) {
		// The poller starts with the first file only; later files reuse the running handler.
		if (downloadCompleteHandler == null) {
			downloadCompleteHandler = new Handler();
			downloadCompleteHandler.postDelayed(downloadCompleteRunnable, 250);
		}
		// Runs one download per URL. It reports live progress, saves the archive to a temp file,
		// unzips it into the panorama's directory and hands the URL back to the main thread.
		AsyncTask<String, Float, String> downloadTask = new AsyncTask<String, Float, String>() {
			@Override
			protected void onProgressUpdate(Float... values) {
				super.onProgressUpdate(values);
				// Scales the file's 0–100 percent into its share. Example: a 23.75 share at 40
				// percent adds 9.5, so a base of 3 shows 12 percent.
				float localProgress = ((percentCountForFile * values[0]) / 100f);
				updateProgress(currentProgressValue + localProgress);
			}

			@Override
			protected String doInBackground(String... params) {
				String url = params[0];
				publishProgress(0f);
				int count;
				InputStream input = null;
				FileOutputStream output = null;
				Response httpResponse = null;
				File file = null;

				Request request = new Request("GET", url, null, null);
				OkHttpClient httpClient = new OkHttpClient();
				// Allows 20 seconds to connect and 300 seconds between reads of the archive.
				httpClient.setConnectTimeout(20, TimeUnit.SECONDS);
				httpClient.setReadTimeout(300L, TimeUnit.SECONDS);
				OkClient client = new OkClient(httpClient);
				try {
					httpResponse = client.execute(request);
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The response URL's last path segment gives the archive name, and its panorama_id
				// parameter gives the id of the DownloadedPanorama row.
				Uri res = Uri.parse(httpResponse.getUrl());
				String id = res.getQueryParameter("panorama_id");
				String remoteFileName = res.getLastPathSegment();

				if ("".equals("KAMCHATKA")) {
					Uri uri = Uri.parse(url);
					remoteFileName = uri.getLastPathSegment();
					id = remoteFileName.replace(".zip", "").replaceAll(".*?-", "");
				}

				int resourceId = -1;
				String filenameWithoutZip = remoteFileName.replace(".zip", "");
				// a bundled raw resource named "local<file>" replaces the download
				Field[] fields = R.raw.class.getFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getName().equals("local" + filenameWithoutZip)) {
						try {
							resourceId = fields[i].getInt(fields[i]);
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					}
				}

				// A negative id means no bundled raw resource matched, so the archive is read from
				// the HTTP response. Only status 200 writes a file.
				if (resourceId < 0) {
					try {
						long fileLength;
						if (httpResponse.getStatus() == 200) {
							input = new BufferedInputStream(httpResponse.getBody().in());
							fileLength = httpResponse.getBody().length();
							// The temp file name starts with the remote name and ends in .zip;
							// output opens it in append mode.
							file = File.createTempFile(remoteFileName, ".zip");
							file.setWritable(true);
							if (!file.canWrite())
								Log.e("error", file.getAbsolutePath() + " only readable");
							output = new FileOutputStream(file, true);
							byte data[] = new byte[1024];
							long total = 0;
							while ((count = input.read(data)) != -1) {
								// percent is computed in long arithmetic before becoming a float.
								// Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
								total += count;
								// publishing the progress....
								float percent = (100l * total) / fileLength;

								output.write(data, 0, count);
								publishProgress(percent);
								// Cancellation is checked after each 1024-byte chunk. Returning
								// null leaves the partial file in place and adds nothing to urls.
								if (isCancelled()) {
									Log.d("DOWNLOAD","CANCELLED");
									return null;
								}
							}
							output.flush();
							output.close();
							input.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						fileSaveError = true;
					} finally {
						if (input != null)
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

						if (output != null)
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				} else {
					// Copies the bundled raw resource into a temp .zip in 1024-byte chunks, the
					// same as a download, without any progress updates.
					try {
						file = File.createTempFile(remoteFileName, ".zip");
						file.setWritable(true);
						if (!file.canWrite())
							Log.e("error", file.getAbsolutePath() + " only readable");
						InputStream inputStream = getActivity().getResources().openRawResource(resourceId);
						FileOutputStream outputStream = new FileOutputStream(file);
						int len = 0;
						byte[] buf = new byte[1024];
						while ((len = inputStream.read(buf)) > 0) {
							outputStream.write(buf, 0, len);
						}
						outputStream.close();
						inputStream.close();

					} catch (IOException e) {
						e.printStackTrace();
						fileSaveError = true;
					} finally {
						if (input != null)
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						if (output != null)
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}

				// A failed write skips the unzip, and the string "fileSaveError" tells
				// onPostExecute to leave the screen with an error dialog.
				if (fileSaveError)
					return "fileSaveError";

				// The row is looked up by the panorama_id parsed as a long. Any failure here,
				// including a missing row, is only printed, and the URL is still returned as
				// finished.
				Dao<DownloadedPanorama, Long> dao = DatabaseHelper.getInstance(getActivity()).getDownloadedPanoramaDao();
				try {
					DownloadedPanorama downloadedPanorama;
					if ("".equals("KAMCHATKA")) {
						downloadedPanorama = dao.queryBuilder().where().eq("panorama_id", id).queryForFirst();
					} else
						downloadedPanorama = dao.queryForId(Long.parseLong(id));
					unzipFile(downloadedPanorama.getPanoramaLocalDirectory(), file);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return url;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Otherwise the file's share is added once to the base, capped at 100, and the URL
				// is recorded for the poller. Example: with 4 files, 3 + 4 × 23.75 = 98.
				if (result.equals("fileSaveError")) {
					showFileSaveError();
				} else {
					currentProgressValue += percentCountForFile;
					if (currentProgressValue >= 100)
						currentProgressValue = 100;
					urls.put(result, true);
				}
			}

			// Extracts the archive into the directory reserved for the panorama, with no progress
			// reporting.
			private void unzipFile(String panoramaLocalDirectory, File file) {
				ZipDecompresser decompresser = new ZipDecompresser(panoramaLocalDirectory, file.getAbsolutePath());
				decompresser.unzip(new ZipDecompresser.ZipDecompresserProgress() {
					@Override
					public void onUpdateProgress(int percentage) {
					}
				});
			}
		};
		downloadTask.execute(httpVal);
		// Tasks are tracked only after they start, so a back press can cancel any running one.
		downloadFileAsyncTask.add(downloadTask);
	}

	private void openPanoramaView() {
		AnalyticsHelper.tracker.send(new HitBuilders.EventBuilder()
				.setCategory("Tour")
				.setAction("open_tour")
				.build());
		// Hands the tour to whichever subscriber shows the downloaded panorama.
		PanoramaDownloadedEvent panoramaDownloadedEvent = new PanoramaDownloadedEvent();
		panoramaDownloadedEvent.setTour(tour);
		EventBus.getDefault().post(panoramaDownloadedEvent);
	}

	/**
	 * Touches views, so it must run on the main thread, and only after the views are injected.
	 */
	public void updateProgress(float percentageValue) {
		// The value is truncated for the label, so 42.9 shows "42%".
		this.progress.setText(String.format("%d%%", (int) percentageValue));

		float progressLevel = percentageValue / 100f;

		ViewGroup.LayoutParams params = progressBar.getLayoutParams();
		// The bar spans the label width minus the logo width. Example: 600 − 100 = 500 px at 0.5
		// gives 250 px.
		int width = (int) ((progress.getWidth() - logo.getWidth()) * progressLevel);
		params.width = width;

		// Needed so the new width in the existing layout params takes effect.
		progressBar.requestLayout();
	}

}
