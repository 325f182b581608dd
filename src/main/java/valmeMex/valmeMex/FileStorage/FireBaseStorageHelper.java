package valmeMex.valmeMex.FileStorage;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;

/**
 * Uploads media files to cloud storage and hands out their download URLs. The storage service
 * is reached over HTTP in the shape of the Firebase Storage REST API, at the base URL in the
 * setting valmeMex.storageBaseUrl.
 */
public class FireBaseStorageHelper {

    private static final FireBaseStorageHelper instance = new FireBaseStorageHelper();
    /**
     * One client serves every upload and lookup, so OkHttp pools connections and threads across
     * them.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Set by the web app once the user is signed in to storage; null when there is none. */
    private volatile String authToken;

    public interface GetFileDownloadUrlListener {
        void onSuccess(String url);
        void onFailure(String status);
    }

    private FireBaseStorageHelper() {
    }

    public static FireBaseStorageHelper getInstance() {
        return instance;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void revokeStorageAuth() {
        authToken = null;
    }

    /**
     * Records an upload session for the file and uploads it when storage auth is set; without
     * auth the session and its local path stay, and nothing is uploaded. Blocks: call it on a
     * background thread.
     */
    public void processFile(File file, String mediaToken, String appGuid, boolean automaticUpdates) {
        if (file == null) {
            Logger.logDebug("FireBaseStorageHelper: no file to process for token " + mediaToken);
            return;
        }

        Logger.logDebug("FireBaseStorageHelper: processing " + file.getName() + "\t automaticUpdates: " + automaticUpdates);
        // The object name is appGuid/mediaToken/fileName, for example "g1/t9/photo.jpg".
        // getFileDownloadUrl finds it again through the session rather than rebuilding it.
        String remoteName = appGuid + "/" + mediaToken + "/" + file.getName();
        // The session is written before the upload and whatever its outcome, so getLocalPath
        // answers for the token even when the upload fails or never runs.
        StorageUploadSessionDataBase.createSession(mediaToken, appGuid, file.getAbsolutePath(), remoteName);

        // The token is read once into a local because another thread may revoke it mid-upload. The
        // null check and the header must see the same value.
        String auth = authToken;
        if (auth == null) {
            Logger.logDebug("FireBaseStorageHelper: no storage auth, not uploading " + remoteName);
            return;
        }

        // The type is guessed from the file extension alone. An unknown extension falls back to
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(file.getName());
        Request request = new Request.Builder()
                .url(getBaseUrl() + "?uploadType=media&name=" + encode(remoteName))
                .header("Authorization", "Firebase " + auth)
                .post(RequestBody.create(file, MediaType.parse(contentType != null ? contentType : "application/octet-stream")))
                .build();
        // This is a synchronous call. A non-2xx answer or an exception leaves the session with
        // uploaded = 0.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Logger.logDebug("FireBaseStorageHelper: upload failed with HTTP " + response.code() + " for " + remoteName);
                return;
            }
            StorageUploadSessionDataBase.setUploaded(mediaToken);
            Logger.logDebug("FireBaseStorageHelper: uploaded " + remoteName);
        } catch (Exception e) {
            Logger.logDebugException("FireBaseStorageHelper: upload failed for " + remoteName, e);
        }
    }

    /**
     * Asks the storage service for the download URL of the token's file, in the background.
     * Fails with "missing_auth_token" without storage auth, "not_found" when the token or the file
     * is unknown, and "error" otherwise.
     */
    public void getFileDownloadUrl(final String token, final GetFileDownloadUrlListener listener) {
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // Read once, for the same reason as in processFile.
                String auth = authToken;
                if (auth == null) {
                    listener.onFailure("missing_auth_token");
                    return;
                }

                String remoteName = StorageUploadSessionDataBase.getRemoteName(token);
                if (remoteName == null) {
                    listener.onFailure("not_found");
                    return;
                }

                // The whole object name is one encoded path segment, so "g1/t9/a b.jpg" becomes
                // "g1%2Ft9%2Fa%20b.jpg".
                String objectUrl = getBaseUrl() + "/" + encode(remoteName);
                Request request = new Request.Builder()
                        .url(objectUrl)
                        .header("Authorization", "Firebase " + auth)
                        .build();
                String downloadUrl = null;
                String status = "error";
                try (Response response = client.newCall(request).execute()) {
                    // A 404 is kept apart from other failures so the caller gets "not_found"
                    // rather than "error".
                    if (response.code() == 404) {
                        status = "not_found";
                    } else if (response.isSuccessful()) {
                        JsonElement tokens = JsonParser.parseString(response.body().string())
                                .getAsJsonObject()
                                .get("downloadTokens");
                        // downloadTokens may hold several comma-separated tokens, and only the
                        // first is used: "a1,b2" gives token=a1. A success without tokens ends as
                        // "error".
                        if (tokens != null && !tokens.isJsonNull() && !tokens.getAsString().isEmpty()) {
                            downloadUrl = objectUrl + "?alt=media&token=" + tokens.getAsString().split(",")[0];
                        }
                    }
                } catch (Exception e) {
                    Logger.logDebugException("FireBaseStorageHelper: failed to get the download url for " + remoteName, e);
                }

                // The listener is called exactly once, on the thread that runs this task.
                if (downloadUrl != null) {
                    listener.onSuccess(downloadUrl);
                } else {
                    listener.onFailure(status);
                }
            }
        });
    }

    /** The setting valmeMex.storageBaseUrl, read on every call; the default is the app's bucket. */
    private static String getBaseUrl() {
        // The system property wins when set. Otherwise the bucket is named after the package, so
        // com.example gives .../b/com.example.appspot.com/o. Needs the application created.
        return System.getProperty("valmeMex.storageBaseUrl",
                "https://firebasestorage.googleapis.com/v0/b/" + AppSheetApplication.getContext().getPackageName() + ".appspot.com/o");
    }

    /** Encodes an object name as one URL part, slashes included. */
    private static String encode(String name) {
        try {
            // URLEncoder writes spaces as '+', which is form encoding. They become %20 so the name
            // reads right as a URL path.
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so this is not reached.
            throw new RuntimeException(e);
        }
    }
}
