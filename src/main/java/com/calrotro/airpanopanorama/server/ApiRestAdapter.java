/*
 * Builds and shares one Retrofit RestAdapter that talks to the panorama server through OkHttp,
 * with Jackson converting bodies. Every request passes through an interceptor that adds any
 * configured cookies and a hash query parameter derived from the current userId. Every failure
 * passes through ApiResponseErrorHandler, which turns it into an ApiException carrying an
 * ErrorResponse where it can. Callers normally go through getInstance(userId), which rebuilds the
 * shared instance whenever the user changes, then call getAdapter() to create service interfaces.
 */
package com.calrotro.airpanopanorama.server;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calrotro.airpanopanorama.model.ErrorResponse;
import com.squareup.okhttp.OkHttpClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.converter.JacksonConverter;

public class ApiRestAdapter {

    /**
     * Shared instance, guarded by the synchronized getInstance methods; it is replaced rather than
     * changed when the user differs.
     */
    private static ApiRestAdapter instance;

    private RestAdapter restAdapter;
    private static final String salt = "SALT_VALUE";
    /**
     * Read by generateHash on every request, so it may be set after the adapter is built, as
     * getInstance(userId) does; when it is null the hashed string begins with the text null.
     */
    private String userId;
    public ApiRestAdapter() {

        ObjectMapper jacksonMapper = new ObjectMapper();
        // Responses are unwrapped from a single root wrapper object here, unlike with the mapper
        // built in getInstance(userId).
        jacksonMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        jacksonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        initRestAdapter(jacksonMapper, null);
    }

    public ApiRestAdapter(ObjectMapper jacksonMapper) {
        initRestAdapter(jacksonMapper, null);
    }

    public ApiRestAdapter(Map<String, String> cookies, ObjectMapper jacksonMapper) {
        initRestAdapter(jacksonMapper, cookies);
    }
    /**
     * Returns whatever instance exists, even one built for a user, and builds one without a userId
     * only when none exists yet.
     */
    public static synchronized ApiRestAdapter getInstance() {
        if (instance == null) {
            instance = new ApiRestAdapter();
        }
        return instance;
    }

    public static synchronized ApiRestAdapter getInstance(String userId) {
        // Rebuilds when no instance exists or the user differs; userId must be non-null once an
        // instance exists, because equals is called on it.
        if(instance == null||!userId.equals(instance.userId)){
            // Starts empty and no reference to it is kept here, so the interceptor adds no Cookie
            // headers for this instance.
            final HashMap<String,String> cookies = new HashMap<String, String>();
            ObjectMapper jacksonMapper = new ObjectMapper();
            jacksonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // With this mapper, unknown JSON properties fail deserialization and root unwrapping
            // stays off.
            jacksonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
            instance = new ApiRestAdapter(cookies,jacksonMapper);
            // Set after construction, which works because the interceptor computes the hash only
            // when a request is made.
            instance.userId = userId;
        }
        return instance;
    }

    private void initRestAdapter(ObjectMapper jacksonMapper, final Map<String, String> cookies) {

        OkHttpClient client = new OkHttpClient();
        // A connection attempt gives up after 15 seconds, while a read may wait up to 300 seconds.
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(300, TimeUnit.SECONDS);

        // The endpoint comes from the api.url system property, with a built-in default; request
        // logging is off.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("api.url", "http://panosrv.example/"))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(client))
                .setErrorHandler(new ApiResponseErrorHandler())
                .setConverter(new JacksonConverter(jacksonMapper))
                .setRequestInterceptor(new RequestInterceptor() {

                    @Override
                    public void intercept(RequestFacade request) {
                        if (cookies != null) {
                            Set<Map.Entry<String, String>> s = cookies.entrySet();
                            // Each entry becomes its own Cookie header of the form key=value
                            // rather than one joined header.
                            for (Map.Entry<String, String> cookie : s) {
                                request.addHeader("Cookie", cookie.getKey() + "="
                                        + cookie.getValue());
                            }
                        }
                        // Computed for each request from the current userId, so every call carries
                        // a hash query parameter.
                        String hash = generateHash();
                        request.addQueryParam("hash",hash);

                    }

                }).build();
    }

    // SHA-256 of userId + salt, with the digest's tail overwritten by the salt
    private String generateHash(){
        String hashingString = userId+salt;
        StringBuilder hash = new StringBuilder();
        try {
            hash.append(sha256(hashingString));
            // Example: with the 64-character hex digest and an n-character salt, the first 64
            // minus n characters are kept and the salt follows them, so the result stays 64
            // characters long.
            hash.replace(hash.length()-salt.length(), hash.length(),salt);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable the builder is still empty, so an empty string is returned
            // and sent as the hash.
            e.printStackTrace();
        }
        return hash.toString();
    }

    private String sha256(String hashing) throws NoSuchAlgorithmException{
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // getBytes encodes with the platform default charset.
        md.update(hashing.getBytes());

        byte[] digest = md.digest();
        StringBuilder hexString = new StringBuilder();
        for(byte b:digest){
            // Masking with 0xff turns a signed byte such as -1 into 255, giving ff; a value like
            // 10 gives a and is padded to 0a, so each byte yields exactly two characters.
            String hex = Integer.toHexString(b&0xff);
            if(hex.length()==1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public RestAdapter getAdapter() {
        return restAdapter;
    }

    class ApiResponseErrorHandler implements ErrorHandler {

        @Override
        public Throwable handleError(RetrofitError cause) {
            ObjectMapper jacksonMapper = new ObjectMapper();
            // This mapper ignores unknown properties, so error bodies with extra fields still
            // parse.
            jacksonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            JacksonConverter jsonConverter = new JacksonConverter(jacksonMapper);
            Response response = cause.getResponse();
            if (response != null) {
                // A 404 body is not parsed; a fixed ErrorResponse with success false and name 404
                // is returned instead.
                if (response.getStatus() == 404) {
                    ApiException apiException = new ApiException();
                    ErrorResponse errorJSON = new ErrorResponse();
                    errorJSON.setSuccess(false);
                    ErrorResponse.ErrorData errorData = new ErrorResponse.ErrorData();
                    errorData.message="404 error";
                    errorData.name="404";
                    errorJSON.setData(errorData);
                    apiException.setError(errorJSON);
                    return apiException;
                }
                try {
                    // Any other status is parsed as an ErrorResponse; if the body cannot be
                    // converted, the original RetrofitError is returned unchanged.
                    ErrorResponse errorJSON = (ErrorResponse)jsonConverter.fromBody(response.getBody(), ErrorResponse.class);
                    ApiException apiException = new ApiException();
                    apiException.setError(errorJSON);
                    return apiException;
                } catch (ConversionException ex) {
                    return cause;
                }
            } else{
                // Having no response at all, as with a network failure, is reported as a synthetic
                // 500 error.
                ApiException apiException = new ApiException();
                ErrorResponse errorJSON = new ErrorResponse();
                errorJSON.setSuccess(false);
                ErrorResponse.ErrorData errorData = new ErrorResponse.ErrorData();
                errorData.message="500 error";
                errorData.name="500";
                errorJSON.setData(errorData);
                apiException.setError(errorJSON);
                return apiException;
            }
        }
    }


}
