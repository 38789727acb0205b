/*
 * Shows one downloaded cubic panorama from a gallery item, and mirrors it into a slave fragment
 * when one is attached. onCreate reads the gallery item and starting index from the arguments, and
 * onContentViewCreated looks up that panorama's download record and passes it to loadPanorama.
 * loadPanorama builds new master and slave cube panoramas and fills them on a background
 * AsyncTask, which parses config.data with Gson into DataHolder, decodes the six face images and
 * the hotspot icons, and normalizes the angles. onPostExecute then sets both cameras, adds
 * hotspots and blends the new panoramas in. onDestroy clears cubicPanorama, which onPostExecute
 * checks so that late results are dropped.
 */
package com.calrotro.airpanopanorama.ui.panorama;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.base.event.PanoramaNotLoadedEvent;
import com.calrotro.airpanopanorama.database.DatabaseHelper;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.utils.SettingsUtils;
import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLICamera;
import com.panoramagl.PLImage;
import com.panoramagl.PLViewFragment;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.transitions.PLTransitionBlend;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.List;

/*
 * Fragment that holds and displays the panorama
 *
 */
public class PanoramaFragment extends PLViewFragment {
 // --------------------------------------------------------------------------------------------
 // Inner classes
 // --------------------------------------------------------------------------------------------

 private class Hotspot {
  /**
   * Gson fills these from the config's hotspot entries by field name. doInBackground wraps ath
   * into -180..180 and flips the sign of atv, the same treatment the camera's hlookat and vlookat
   * get.
   */
  float ath;
  float atv;
  long id;
  String onClick;
 }

 /**
  * Gson target for the whole config.data JSON: a camera object and an optional hotspots list,
  * which stays null when the key is absent and is null-checked before each loop.
  */
 private class DataHolder {

  class Camera {
   /**
    * All three field-of-view values are divided by 3 in onPostExecute before they reach the
    * cameras.
    */
   float fov;
   float fovmax;
   float fovmin;
   /**
    * Start angles in degrees; doInBackground applies the range wrap and the sign flip.
    */
   float hlookat;
   float vlookat;
  }

  Camera camera;
  List<Hotspot> hotspots;
 }

 // --------------------------------------------------------------------------------------------
 // Fields
 // --------------------------------------------------------------------------------------------

 /* Necessary to load different panoramas
  */
 private PLCubicPanorama cubicPanorama;
 /**
  * Built alongside cubicPanorama with the same faces, camera values and hotspots, and shown by the
  * slave fragment when getSlaveFragment returns one. onDestroy leaves it set, and the task reads
  * this field when it runs instead of keeping its own copy.
  */
 private PLCubicPanorama slaveCubicPanorama;

 // --------------------------------------------------------------------------------------------
 // Overrides
 // -------------------------------------------------------------------------------------------
 /* Required variables for creating the fragment
   */
 public GalleryItem gItem;
 /**
  * Starting field of view after the divide by 3, rewritten on each successful load.
  */
 public float initialFov;
 /**
  * Position in the gallery item's panorama collection of the one shown first; getInt yields 0 when
  * the argument is absent.
  */
 private int initialPanoramaIndex = 0;

 @Override
 public void onCreate(Bundle savedInstanceState) {
  // Arguments must be set before creation; both values are read before super.onCreate, so a
  // setGallery call made earlier is overwritten here.
  gItem = (GalleryItem) getArguments().getSerializable(SettingsUtils.DATA_GALLERY_ITEM);
  initialPanoramaIndex = getArguments().getInt(SettingsUtils.DATA_GALLERY_ITEM_INITIAL_INDEX);
  super.onCreate(savedInstanceState);

  // Only left-right accelerometer control is turned off; inertia is enabled and marked valid.
  setAccelerometerLeftRightEnabled(false);
  setAccelerometerInterval(100.0f);
  setAccelerometerSensitivity(100.0f);
  setInertiaEnabled(true);
  setValidForInertia(true);
  setInertiaInterval(10.0f);

 }

 @Override
 protected View onContentViewCreated(View contentView) {
  // The collection is turned into an array to index it, so initialPanoramaIndex must be below its
  // size or this throws; order follows the collection's iterator.
  PanoramaInfo firstPanorama = (PanoramaInfo) gItem.getPanoramas().toArray()[initialPanoramaIndex];
  try {
   // queryForFirst returns the first record with a matching panorama_id, or null when none
   // matches.
   DownloadedPanorama downloadedPanorama =
           DatabaseHelper.getInstance(getActivity()).getDownloadedPanoramaDao().queryBuilder()
                   .where().eq("panorama_id", firstPanorama.getId()).queryForFirst();
   // No record is left when the other view's load has found the config unreadable, dropped the
   // records and is closing the screen.
   if (downloadedPanorama != null) loadPanorama(downloadedPanorama, false);
  } catch (SQLException e) {
   // A database failure only logs; the content view is still returned with no panorama loaded.
   e.printStackTrace();
  }

  // Runs right after the load has only been started, because the cube is filled on a background
  // thread and arrives later.
  stopSensorialRotation();

  return contentView;
 }

 public void loadPanorama(final DownloadedPanorama downloadedPanorama, boolean reload) {
  // Cleared on every call, even when no new load starts below.
  gyroFirstCoords = false;
  // With reload false, an existing panorama is kept and nothing loads; reload true always replaces
  // both cube panoramas.
  if (cubicPanorama == null || reload) {
   cubicPanorama = new PLCubicPanorama();
   slaveCubicPanorama = new PLCubicPanorama();

   // Both views stay locked while loading; only the success branch of onPostExecute unlocks them.
   setLocked(true);
   if (getSlaveFragment() != null) getSlaveFragment().setLocked(true);

   new AsyncTask<Void, Void, DataHolder>() {

    // Edge length in pixels for every face. doInBackground shrinks it, and onPostExecute reuses
    // the result for hotspotWidth.
    int size = 1000;
    // Taken when the task is made, as onDestroy clears cubicPanorama while the loads go on.
    PLCubicPanorama panorama = cubicPanorama;

    @Override
    protected DataHolder doInBackground(Void... params) {
     // Read once and used for deletePanoramas and every face load.
     Context context = getActivity();
     DataHolder dataHolder = null;
     File f = new File(downloadedPanorama.getPanoramaLocalDirectory() + "/config.data");
     FileInputStream stream = null;
     String jsonStr = null;
     try {
      // The whole file is memory-mapped and decoded with the platform default charset; on any
      // IOException jsonStr stays null.
      stream = new FileInputStream(f);
      FileChannel fc = stream.getChannel();
      MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
      jsonStr = Charset.defaultCharset().decode(bb).toString();

     } catch (IOException e) {
      e.printStackTrace();
     } finally {
      if (stream != null) {
       try {
        stream.close();
       } catch (IOException e) {
        e.printStackTrace();
       }
      }
     }

     // Gson returns null for a null or empty string, so both an unreadable config and an empty one
     // delete the gallery item's panoramas and yield a null result.
     dataHolder = new Gson().fromJson(jsonStr, DataHolder.class);
     if (dataHolder == null) gItem.deletePanoramas(context);
     else {

      // getActivity is checked again because the fragment may have detached; with no activity,
      // faces use a fixed 2048 and skip the 1.5 divide.
      Activity activity = getActivity();
      if (activity != null) {
       WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
       Point point = new Point();
       Display display = wm.getDefaultDisplay();
       display.getSize(point);
       int width = point.x;
       int height = point.y;
       // Takes the longer screen side, caps it at 1000, then divides by 1.5: 1920x1080 gives 1000
       // then 666, while 800x480 gives 800 then 533.
       if (height > width) width = height;
       if (width < size) size = width;

       size = (int) (size / 1.5);

      } else size = 2048;

      try {
       // Picasso's get() decodes synchronously on this worker thread; each file goes to the cube
       // face named beside it, resized to size by size.
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_f.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationFront);
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_b.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationBack);
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_l.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_r.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationRight);
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_u.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationUp);
       panorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_d.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationDown);

       // Set the images to slave
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_f.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationFront);
       // Each slave face is loaded with its own get() call, at the same size as its master face.
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_b.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationBack);
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_l.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_r.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationRight);
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_u.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationUp);
       slaveCubicPanorama.setImage(new PLImage(Picasso.with(context)
               .load("file://" + downloadedPanorama.getPanoramaLocalDirectory() +
               "/_d.jpg").resize(size, size).get(), false),
               PLCubeFaceOrientation.PLCubeFaceOrientationDown);

      } catch (IOException e) {
       e.printStackTrace();
       // A failure on any face abandons the load and skips the icon and angle steps below.
       return null;
      }

      try {
       // The icons go into inherited fields; a failure here only logs, and the load still succeeds
       // with whatever those fields already held.
       icon = Picasso.with(getActivity()).load(R.drawable.ic_view_new_location).get();
       icon3 = Picasso.with(getActivity()).load(R.drawable.ic_view_new_location_3).get();
       icon2 = Picasso.with(getActivity()).load(R.drawable.ic_view_new_location_2).get();
       icon1 = Picasso.with(getActivity()).load(R.drawable.ic_view_new_location_1).get();
       icon0 = Picasso.with(getActivity()).load(R.drawable.ic_view_new_location_0).get();
      } catch (IOException e) {
       e.printStackTrace();
      }

      // Wraps hlookat once into -180..180: 270 becomes -90 and -200 becomes 160.
      if (dataHolder.camera.hlookat > 180) dataHolder.camera.hlookat = dataHolder.camera
              .hlookat - 360;
      if (dataHolder.camera.hlookat < -180) dataHolder.camera.hlookat = dataHolder.camera
              .hlookat + 360;
      // The vertical sign is reversed here and for each hotspot's atv, so the camera and hotspots
      // share one convention.
      dataHolder.camera.vlookat *= -1;
      if (dataHolder.hotspots != null) {

       for (Hotspot h : dataHolder.hotspots) {
        // Fix hotspot positions
        if (h.ath > 180) h.ath = h.ath - 360;
        if (h.ath < -180) h.ath = h.ath + 360;
        h.atv *= -1;
       }
      }

     }
     return dataHolder;
    }

    @Override
    protected void onPostExecute(DataHolder data) {
     // cubicPanorama is null after onDestroy, so a task that finishes late applies nothing; a
     // missing or unparsable config or an unreadable face posts PanoramaNotLoadedEvent instead.
     if (cubicPanorama != null && data != null) {
      // When getPanorama is non-null and sensorial rotation is valid, loadingPitch replaces the
      // config's vertical angle; the horizontal angle always comes from the config.
      float vLookAt = data.camera.vlookat;
      if (getPanorama() != null && mIsValidForSensorialRotation) vLookAt = loadingPitch;
      float fovDivisor = 3;
      // Every config field of view is divided by 3: fov 90, fovmax 120 and fovmin 60 become 30, 40
      // and 20.
      initialFov = data.camera.fov / fovDivisor;
      PLICamera camera = cubicPanorama.getCamera();
      // lookAt takes the vertical angle first, then the horizontal one.
      camera.lookAt(vLookAt, data.camera.hlookat);
      camera.setFovMax(data.camera.fovmax / fovDivisor);
      camera.setFovMin(data.camera.fovmin / fovDivisor);
      camera.setFov(initialFov);
      camera.setRotationSensitivity(1000);

      // The slave camera gets identical values, so both views start at the same view.
      PLICamera slaveCamera = slaveCubicPanorama.getCamera();
      slaveCamera.lookAt(vLookAt, data.camera.hlookat);
      slaveCamera.setFovMax(data.camera.fovmax / fovDivisor);
      slaveCamera.setFovMin(data.camera.fovmin / fovDivisor);
      slaveCamera.setFov(initialFov);
      slaveCamera.setRotationSensitivity(1000);

      // Negated and converted: hlookat 90 gives about -1.5708 radians.
      initialGyroscopeRotationX = -data.camera.hlookat * 0.017453292f; // degrees to radians
      setGyroFirstCoords(false);
      // gyroFirstCoords is cleared before the initial rotation is recomputed, first for this view
      // and then for the slave.
      updateInitialSensorialRotation();
      if (getSlaveFragment() != null) {
       getSlaveFragment().initialGyroscopeRotationX = -data.camera.hlookat * 0.017453292f;
       getSlaveFragment().setGyroFirstCoords(false);
       getSlaveFragment().updateInitialSensorialRotation();
      }
      // Uses the shrunken size with integer division: 666 gives 95.
      hotspotWidth = size / 7;
      if (data.hotspots != null) {
       // Master hotspots are numbered from 0. Each slave copy is numbered after i is incremented,
       // so its identifier is one higher than its master's.
       int i = 0;
       for (Hotspot h : data.hotspots) {
        // The constructor receives the vertical angle before the horizontal one.
        AirpanoPLHotspot nH = new AirpanoPLHotspot(h.id, h.atv, h.ath);
        nH.setOnClick(h.onClick);
        nH.setFragment(PanoramaFragment.this);
        nH.setIdentifier(i);
        nH.setAlpha(1.0f);
        nH.setCollisionEnabled(true);
        nH.addImage(new PLImage(icon, false));
        i++;
        cubicPanorama.addHotspot(nH);

        if (getSlaveFragment() != null) {
         AirpanoPLHotspot slavenH = new AirpanoPLHotspot(h.id, h.atv, h.ath);
         slavenH.setOnClick(h.onClick);
         slavenH.setFragment((PanoramaFragment) getSlaveFragment());
         slavenH.setIdentifier(i);
         slavenH.setAlpha(1.0f);
         slavenH.setCollisionEnabled(true);
         slavenH.addImage(new PLImage(icon, false));
         slaveCubicPanorama.addHotspot(slavenH);
        }
       }
      }

      // Starts only after cameras and hotspots are set on both panoramas.
      startTransition(new PLTransitionBlend(1f), cubicPanorama);
      if (getSlaveFragment() != null)
       getSlaveFragment().startTransition(new PLTransitionBlend(1f), slaveCubicPanorama);

      setLocked(false);
      if (getSlaveFragment() != null) getSlaveFragment().setLocked(false);

      super.onPostExecute(data);
     } else if (cubicPanorama != null) EventBus.getDefault().post(new PanoramaNotLoadedEvent());
    }
   }.execute();
  }
 }

 @Override
 public void onDestroy() {
  // Once cubicPanorama is cleared, a still-running task's onPostExecute does nothing, and a later
  // loadPanorama call builds new panoramas.
  super.onDestroy();
  cubicPanorama = null;
 }

 // --------------------------------------------------------------------------------------------
 // Getters and setters
 // --------------------------------------------------------------------------------------------

 public void setGallery(GalleryItem gItem) {
  // onCreate overwrites this from the arguments, so the value only lasts when set after onCreate.
  this.gItem = gItem;
 }
}
