/*
 * Holds the server base URLs as static fields shared by every instance and runs HTTP requests and
 * multipart uploads against them. The environment setters (setEnvironment, applyServerUrls,
 * startSelfHosted, startProxyGateway) rewrite those fields, and the instance getters read them
 * back, so they should run before any request is built from a getter. JSON requests hand a
 * RequestTask to a new thread and forward its callbacks. The upload methods each start their own
 * thread, except integrateApp, which blocks the caller.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AbbiApi {
    //communication
    private static String environment="PRODUCTION";
    /**
     * These defaults hold until a setter replaces them, and a replacement applies to all instances
     * at once.
     */
    private static String statsUrl = "https://stats.nova.example/api/";
    private static String apiUrl = "https://rtapi.nova.example/api/";
    private static String appUrl = "https://dtapi.nova.example/api/";
    private static String assetsUrl = "https://assets.nova.example/sdk/";
    private static String sdkAssetsUrl = "https://assets.nova.example/sdk/";
    /**
     * A null value here means not self-hosted; getApiUrl and isSelfHosted both depend on it.
     */
    private static String selfHostedApiUrl=null;
    private static String proxyGatewayUrl=null;


    /**
     * Only "STAGING" and "QA" rewrite the hosts, using the lower-cased name as a host prefix, so
     * "QA" turns each host into "qa-" plus the host. Any other value only changes the reported
     * environment name and keeps the URLs already set.
     */
    public static void setEnvironment(String env){
        environment=env;
        Log.d("NOVASDK", "*** WORKING WITH " + env + " !! ***");
        switch (env){
            case "STAGING":
            case "QA":
                statsUrl = "https://ENV-stats.nova.example/api/".replace("ENV",env.toLowerCase());
                apiUrl = "https://ENV-rtapi.nova.example/api/".replace("ENV",env.toLowerCase());
                appUrl = "https://ENV-dtapi.nova.example/api/".replace("ENV",env.toLowerCase());
                assetsUrl="https://ENV-assets.nova.example/sdk/".replace("ENV",env.toLowerCase());
                sdkAssetsUrl="https://ENV-assets.nova.example/sdk/".replace("ENV",env.toLowerCase());
                break;
        }
    }

    public static void applyServerUrls(JSONObject servers){
        String statsServer = servers.optString("stats_server");
        String apiServer = servers.optString("api_server");
        String appServer = servers.optString("app_server");
        String appAssets = servers.optString("assets");

        if (!TextUtils.isEmpty(statsServer)){
            statsUrl = "https://".concat(statsServer).concat("/api/");
        }
        if (!TextUtils.isEmpty(apiServer)){
            apiUrl = "https://".concat(apiServer).concat("/api/");
        }
        if (!TextUtils.isEmpty(appServer)){
            appUrl = "https://".concat(appServer).concat("/api/");
        }
        if (!TextUtils.isEmpty(appAssets)){
            assetsUrl = "https://".concat(appAssets).concat("/sdk/");
            sdkAssetsUrl = "https://".concat(appAssets).concat("/sdk/");
        }
    }

    /**
     * A null argument throws NullPointerException at endsWith. Only the API and assets URLs
     * change; sdkAssetsUrl, statsUrl and appUrl keep their earlier values.
     */
    public static void startSelfHosted(String selfHostedUrl) {
        environment = "SELF-HOSTED";
        // Adds a trailing slash so that "api/" and "sdk/" join as path segments.
        if(!selfHostedUrl.endsWith("/")){
            selfHostedUrl += "/";
        }
        selfHostedApiUrl = selfHostedUrl + "api/";

        assetsUrl = selfHostedUrl + "sdk/";
        AbbiLog.debug("Started with SELF-HOSTED url: " + selfHostedApiUrl + " and Assets url: " + assetsUrl);
    }


    public static String getAssetsUrl(){
        return assetsUrl;
    }

    /**
     * Every later request passes the stored URL to RequestTask; setting it to null passes null.
     */
    public static void startProxyGateway(String proxyUrl){
        proxyGatewayUrl=proxyUrl;
        AbbiLog.debug("Started with PROXY-GATEWAY url: " + proxyGatewayUrl);
    }

    public static String getSdkAssetsUrl(){
        return sdkAssetsUrl;
    }

    public static String getEnvironment() {
        return environment;
    }
    public String getProxyGatewayUrl(){
        return proxyGatewayUrl;
    }


    public void postAsync(final Object toSend, final String url, final JsonCallback callback) {
        this.post2(toSend, url,false,callback);
    }

    /**
     * Runs the request on a new thread and returns at once. A malformed urlString is caught here
     * and only logged, so the callback is never called. The wrapper forwards both callback methods
     * from the RequestTask.
     */
    public void post2(final Object toSend, final String urlString, final boolean addDeviceData, final JsonCallback callback) {
        try {
            URL url = new URL(urlString);
            new Thread(new RequestTask(url, proxyGatewayUrl, toSend, RequestTask.HttpMethod.POST, addDeviceData, new JsonCallback() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    callback.onResponse(responseObject);
                }

                @Override
                public void onResponseWithHeaders(JSONObject responseObject, Map<String, List<String>> headers) {
                    callback.onResponseWithHeaders(responseObject, headers);
                }
            })).start();
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }



    public void postToUrl(final String url, final JsonCallback callback){
        this.post2(null, url,false, callback);
    }

    /**
     * Runs on its own thread and has no callback; any failure is only logged. The bitmap is
     * written as JPEG at quality 40 to a temp file in the app cache directory, and that file is
     * sent as the "userfile" part named clientId plus ".jpg".
     */
    public void uploadScreenshot(final String url, final Bitmap bitmap, final String clientId, final String headerFieldName, final String headerFieldValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream out = null;
                FileOutputStream oos = null;
                Application app = ABBI.getApp();
                try {
                    File f = File.createTempFile("screenshot_" + clientId + ".jpg", null, app.getApplicationContext().getCacheDir());
                    oos = new FileOutputStream(f);

                    out = new BufferedOutputStream(oos);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 40, out);

                    // appendDeviceIds adds its parameters with "?", so the url passed in should
                    // have no query string yet.
                    String uploadUrl = appendDeviceIds(url);
                    MultipartUploader multipartUploader = new MultipartUploader(uploadUrl, "UTF-8", headerFieldName, headerFieldValue);
                    multipartUploader.addFile("userfile", f, clientId + ".jpg");
                    multipartUploader.execute();
                    AbbiLog.info("Screenshot sent!");

                } catch (Exception e) {
                    AbbiLog.error("Failed to upload image! " + e.getMessage());
                } finally {
                    try {
                        if (oos != null)
                            oos.close();
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        AbbiLog.error("Failed to close OutPutStream or FileOutputStream!");
                    }
                }
            }
        }).start();
    }

    /**
     * The log file is deleted in finally, so it is removed whether or not the upload succeeds.
     */
    public void uploadLogs(final String url, final File logFile, final String headerFieldName, final String headerFieldValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AbbiLog.debug("=== NOVA SEND LOGS " + url);
                    MultipartUploader multipartUploader = new MultipartUploader(url, "UTF-8", headerFieldName, headerFieldValue);
                    multipartUploader.addFile("userfile", logFile, "logs.txt");
                    multipartUploader.execute();

                    // The success toast is posted to the main looper because this code runs on a
                    // worker thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ABBI.getContext(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                        }
                    });

                } catch (Exception e) {
                    AbbiLog.error("Failed to upload log file: " + e.getLocalizedMessage());
                } finally {
                    logFile.delete();
                }
            }
        }).start();
    }

    /**
     * Matches post2 but uses PUT and never adds device data; a URL parse failure is logged at
     * debug level only.
     */
    public void putAsync(final JSONObject toSend, final String urlString, final JsonCallback callback) {

        try {
            URL url = new URL(urlString);
            new Thread(new RequestTask(url, proxyGatewayUrl, toSend, RequestTask.HttpMethod.PUT, false, new JsonCallback() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    callback.onResponse(responseObject);
                }

                @Override
                public void onResponseWithHeaders(JSONObject responseObject, Map<String, List<String>> headers) {
                    callback.onResponseWithHeaders(responseObject, headers);
                }
            })).start();
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.debug("==ERR Failed do post http" + e.getLocalizedMessage());
        }
    }

    /**
     * A GET still passes toSend to RequestTask, and addDeviceData decides whether device data is
     * attached.
     */
    public void getAsync(JSONObject toSend, String url, boolean addDeviceData, JsonCallback callback) {
        try {
            URL u = new URL(url);
            new Thread(new RequestTask(u, proxyGatewayUrl, toSend, RequestTask.HttpMethod.GET, addDeviceData, new JsonCallback() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    callback.onResponse(responseObject);
                }

                @Override
                public void onResponseWithHeaders(JSONObject responseObject, Map<String, List<String>> headers) {
                    callback.onResponseWithHeaders(responseObject, headers);
                }
            })).start();
        } catch (Exception e) {
            AbbiLog.logException(e);
            AbbiLog.error("==ERR Failed do get http" + e.getLocalizedMessage());

        }
    }

    /**
     * Runs synchronously on the calling thread, including the upload, so it should not be called
     * on the main thread. Returns true on success. On a failed upload it returns true only when
     * the exception message is exactly "400".
     */
    public boolean integrateApp(String url, final String headerFieldName, final String headerFieldValue) {
        boolean status = true;

        OutputStream out = null;
        FileOutputStream oos = null;

        Application app = ABBI.getApp();

        try {
            // A failure while collecting fonts is logged, and the icon upload still goes ahead
            // with the url unchanged.
            EventFilter fontCache = EventFilter.getInstance();

            JSONObject fontsCollection = new JSONObject();
            fontsCollection.put("app", fontCache.getFontNames(app));

            // Builds {"app": fontNames}, encodes it as UTF-8 Base64 without line breaks, and
            // appends it with "&", so url must already carry a query string.
            String fontsParam = Base64.encodeToString(fontsCollection.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            url += "&fonts=" + fontsParam;

        } catch (Exception e) {
            AbbiLog.error("Err doIntegrateSDK :" + e.getLocalizedMessage());
        }

        Drawable drawable = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());
        Bitmap b = ViewUtils.drawableToBitmap(drawable);
        try {
            AbbiLog.debug("=== NOVA App Integrating START");
            AbbiLog.debug("=== NOVA UPLOAD ICON " + url);
            File f = File.createTempFile("icon" + ".jpg", null, app.getApplicationContext().getCacheDir());
            oos = new FileOutputStream(f);

            out = new BufferedOutputStream(oos);
            // If the icon cannot be turned into a bitmap, the temp file stays empty and the empty
            // file is still uploaded.
            if (b != null)
                b.compress(Bitmap.CompressFormat.JPEG, 50, out);

            MultipartUploader multipartUploader = new MultipartUploader(url, "UTF-8", headerFieldName, headerFieldValue);
            multipartUploader.addFile("userfile", f, "screenshot.png");
            multipartUploader.execute();
            AbbiLog.debug("=== NOVA App Integrating Done");


        } catch (Exception e) {
            AbbiLog.error("Failed to integrate: " + e.getLocalizedMessage());
            status = "400".equals(e.getMessage());
        } finally {
            try {
                if (oos != null)
                    oos.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                AbbiLog.error("Failed to close OutPutStream or FileOutputStream: " + e.getLocalizedMessage());
            }
        }
        return status;
    }


    public String getStatsUrl() {
        return statsUrl;
    }

    /**
     * If UserData throws, the exception happens before the assignment, so the url comes back
     * unchanged.
     */
    String appendDeviceIds(String url) {
        try {
            url += "?did=" + UserData.getInstance().getDeviceModel()  + "&osid=" + UserData.getInstance().getOsVersion();
        } catch (Exception e) {
            AbbiLog.error("failed to add data " + e.getMessage());
        }
        return url;
    }

    public String getAppUrl() {
        return appUrl;
    }

    /**
     * A self-hosted URL, once set, takes priority over apiUrl, while getRtApiUrl always returns
     * apiUrl.
     */
    public String getApiUrl() {
        return selfHostedApiUrl == null ? apiUrl : selfHostedApiUrl;
    }

    public String getRtApiUrl() {
        return apiUrl;
    }

    /**
     * Checks the self-hosted URL, not the environment name, so the result depends only on
     * startSelfHosted having run.
     */
    public boolean isSelfHosted() {
        return selfHostedApiUrl != null;
    }

    public void sendRequest(Object toSend, String url, JsonCallback callback) { postAsync(toSend, url, callback); }

    /**
     * mfaRequest becomes post2's addDeviceData flag.
     */
    public void sendRequest(Object toSend, String url, boolean mfaRequest, JsonCallback callback) { post2(toSend, url, mfaRequest, callback); }

    // a GET without query data goes through the mfa path, as getAppLanguages does
    public void get(String url, JsonCallback callback) { getAsync(null, url, true, callback); }

    /**
     * Both this and getProtectedBaseUrl return appUrl.
     */
    public String getPrivateBaseUrl() { return getAppUrl(); }

    public String getProtectedBaseUrl() { return getAppUrl(); }

    /**
     * projectKey becomes the header field name and auth becomes its value.
     */
    public void uploadFile(String url, File file, String projectKey, String auth) { uploadLogs(url, file, projectKey, auth); }

    /**
     * The arguments are reordered so that projectKey is the header name and auth the header value,
     * matching uploadFile; assetId is used for the file name.
     */
    public void uploadBytes(String url, Bitmap bitmap, String assetId, String auth, String projectKey) { uploadScreenshot(url, bitmap, assetId, projectKey, auth); }
}
