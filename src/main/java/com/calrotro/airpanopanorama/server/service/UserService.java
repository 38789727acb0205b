/*
 * Handles login, token registration and profile updates on the /v1/user endpoint for the user id
 * given at construction, using the shared adapter from ApiRestAdapter.getInstance(userId).
 */
package com.calrotro.airpanopanorama.server.service;

import com.calrotro.airpanopanorama.model.ServerSuccessResponse;
import com.calrotro.airpanopanorama.model.User;
import com.calrotro.airpanopanorama.server.ApiRestAdapter;

import java.util.Map;

import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public class UserService  {
    private UserWeb service;

    private final String userId;

    public UserService(String userId) {
        this.userId = userId;
        service = ApiRestAdapter.getInstance(userId).getAdapter().create(UserWeb.class);
    }

    public interface UserWeb {
        @GET("/v1/user")
        Observable<ServerSuccessResponse<User>> loginUser(@Query("id") String id);
        /**
         * Same GET as the one-argument form with an added token query parameter; setUserToken uses
         * this overload.
         */
        @GET("/v1/user")
        Observable<ServerSuccessResponse<User>> loginUser(@Query("id") String id,@Query("token") String token);
        @POST("/v1/user")
        @FormUrlEncoded
        Observable<ServerSuccessResponse<User>> updateUser(@Query("id") String id, @FieldMap Map<String,String> fields);


    }

    public Observable<ServerSuccessResponse<User>> loginUser(){
    return service.loginUser(userId);
}
public Observable<ServerSuccessResponse<User>> updateUser(Map<String,String> updateData){
    return service.updateUser(userId, updateData);
}
    /**
     * Registers a token by sending the login request again with the token attached.
     */
    public Observable<ServerSuccessResponse<User>> setUserToken(String token){
        return service.loginUser(userId, token);
    }
}
