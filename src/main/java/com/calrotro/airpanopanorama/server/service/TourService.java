/*
 * Wraps the Retrofit TourWeb interface for one user and fills in the language from the app's
 * string resources and the user id it was built with. Construction goes through
 * ApiRestAdapter.getInstance(userId), so it replaces the shared adapter when this user differs
 * from the last one.
 */
package com.calrotro.airpanopanorama.server.service;

import android.content.Context;

import com.calrotro.airpanopanorama.R;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.server.ApiRestAdapter;

import java.util.Collection;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public class TourService {
    private TourWeb service;
    private final Context context;
    public final String userId;

    public TourService(String userId, Context context) {
        this.service = ApiRestAdapter.getInstance(userId).getAdapter().create(TourWeb.class);
        this.context = context;
        this.userId = userId;
    }

    public interface TourWeb {
        @GET("/v1/tour")
        Observable<ServerSuccessResponse<Collection<GalleryItem>>> loadTours(@Query("timestamp") String timestamp,
                                                                             @Query("lang_id") String langId);
        @GET("/v1/tour_user")
        Observable<ServerSuccessResponse<Collection<GalleryItem>>> loadUserTours(@Query("timestamp") String timestamp,
                                                                             @Query("lang_id") String langId, @Query("id") String userId);
        /**
         * Fetches a panorama archive by file name as a raw Response, with the body left
         * unconverted.
         */
        @GET("/admin/zip/{filename}")
        Observable<Response> loadFile(@Path("filename") String filename, @Query("panorama_id") Long panoramaId);
    }

    public Observable<ServerSuccessResponse<Collection<GalleryItem>>> loadTours(){
        // The timestamp is always sent as 1, and lang_id comes from the lang_id string resource.
        return service.loadTours("1",context.getString(R.string.lang_id));
    }

    public Observable<ServerSuccessResponse<Collection<GalleryItem>>> loadUserTours(){
        // Same query as loadTours, plus the stored user id sent as id.
        return service.loadUserTours("1",context.getString(R.string.lang_id),userId);
    }

    public Observable<Response> loadPanoramaArchive(String filename, Long panoramaId){
            return service.loadFile(filename,panoramaId);
    }
}
