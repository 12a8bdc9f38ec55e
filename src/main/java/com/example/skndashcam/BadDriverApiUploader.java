/*
 * Uploads a recorded incident video and then a generated plain-text GPS summary to one HTTPS
 * endpoint, each as a separate multipart POST. uploadIncident drives the sequence. It checks the
 * video and sends it through uploadFile. Only after the server accepts the video does it build a
 * text file in the app cache with createGpsFile, which uses calculateDuration, and send that too.
 * uploadFile reports each result as a boolean after reading the server's JSON reply, while every
 * step reports to the log and to the user through toasts posted to the main thread. The network
 * work blocks whichever thread calls uploadIncident.
 */
package com.example.skndashcam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class BadDriverApiUploader {
    private static final String TAG = "BadDriverAPI";
    /**
     * Endpoint for both the video and the GPS uploads; uploadFile posts each file to it unchanged.
     */
    private static final String UPLOAD_API = "https://incident-upload.example/php/api-uploadfile.php";
    
    // Off: uploads keep the platform's certificate and hostname checks. True bypasses them for
    // the whole process before each upload, for testing only.
    private static final boolean BYPASS_SSL_FOR_TESTING = false;
    
    /**
     * Used both to build toasts and to find the cache directory where createGpsFile writes the GPS
     * text file.
     */
    private final Context context;
    /**
     * Bound to the main looper so toasts requested from the thread doing the upload are shown on
     * the UI thread.
     */
    private final Handler mainHandler;

    public BadDriverApiUploader(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    // Show toast message safely from any thread
    private void showToast(String message) {
        // Posting returns at once and the toast appears later, so the upload never waits for a
        // message to be shown.
        mainHandler.post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
    
    // ⚠️ SSL Bypass for testing: accepts any certificate and any hostname
    private void bypassSSLCertificateCheck() {
        // Installs process-wide defaults, so HttpsURLConnections opened later anywhere in the
        // process use this factory and verifier; it is only reached from uploadFile when the flag
        // is true.
        try {
            // Create a TrustManager that accepts all certificates
            TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[]{}; }
                public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            }};
            
            // Install the trust manager
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            // Disable hostname verification
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
            
            Log.d(TAG, "⚠️ SSL BYPASS ENABLED - FOR TESTING ONLY");
            showToast("⚠️ SSL verification disabled (testing mode)");
            
        } catch (Exception e) {
            // A failure in getInstance or init is only logged, and the upload goes on with
            // whatever defaults were already in place.
            Log.e(TAG, "Failed to bypass SSL", e);
        }
    }

    // Upload incident video and GPS data to the server
    public void uploadIncident(String startTime, String stopTime,
                              String startLocation, String stopLocation,
                              File videoFile) {
        // Shown before any check, so even a missing file produces two toasts: this one and the
        // failure message.
        showToast("📤 Starting upload to incident-upload.example...");
        
        try {
            // Check if video file exists
            if (!videoFile.exists()) {
                Log.e(TAG, "Video file does not exist: " + videoFile.getPath());
                showToast("❌ Upload failed: Video file not found");
                return;
            }

            Log.d(TAG, "Uploading video: " + videoFile.getName());
            // Integer division rounds down, so 5,500,000 bytes logs as 5 MB and anything under 1
            // MiB logs as 0 MB.
            Log.d(TAG, "File size: " + (videoFile.length() / 1024 / 1024) + " MB");

            // Upload video file
            boolean videoUploaded = uploadFile(videoFile, "video");
            
            // The GPS file is only built after the server has accepted the video; a failed video
            // upload ends the method with no GPS work done.
            if (!videoUploaded) {
                Log.e(TAG, "Video upload failed");
                showToast("❌ Video upload failed");
                return;
            }
            
            Log.d(TAG, "Video uploaded successfully");
            showToast("✅ Video uploaded! Now uploading GPS...");

            // Create GPS data file and upload it
            File gpsFile = createGpsFile(startTime, stopTime, startLocation, stopLocation,
                                        videoFile.getName());
            
            // createGpsFile returns null on any write error; the video already sent stays on the
            // server, so this is reported as a partial success.
            if (gpsFile == null) {
                Log.e(TAG, "Failed to create GPS file");
                showToast("⚠️ Video uploaded but GPS file creation failed");
                return;
            }
            
            Log.d(TAG, "Uploading GPS file: " + gpsFile.getName());
            // The label gps only changes logging; the request format comes from the file's .txt
            // extension.
            boolean gpsUploaded = uploadFile(gpsFile, "gps");
            
            // Delete GPS file after upload attempt
            gpsFile.delete();
            
            // The cached GPS file is already deleted whichever way the upload went, so sending it
            // again would need a new createGpsFile call.
            if (!gpsUploaded) {
                Log.w(TAG, "GPS upload failed");
                showToast("⚠️ Video uploaded but GPS upload failed");
                return;
            }

            Log.d(TAG, "GPS data uploaded");
            Log.d(TAG, "✓ Complete upload for: " + videoFile.getName());
            showToast("✅ UPLOAD COMPLETE! Video + GPS on incident-upload.example");
            
        } catch (Exception e) {
            // Catches what the steps above throw, such as a NullPointerException for a null
            // videoFile; uploadFile catches its own exceptions and returns false, so most network
            // errors arrive here as a false result instead.
            Log.e(TAG, "Upload failed", e);
            showToast("❌ Upload exception: " + e.getClass().getSimpleName());
        }
    }

    // Upload a file to the API
    private boolean uploadFile(File file, String type) {
        // Returns true only when the server answers HTTP 200 with JSON whose success is true and
        // whose file object holds saved_name and file_path strings; every other path shows a toast
        // and returns false.
        Log.d(TAG, "========== UPLOAD START: " + type + " ==========");
        Log.d(TAG, "File: " + file.getAbsolutePath());
        Log.d(TAG, "File exists: " + file.exists());
        Log.d(TAG, "File size: " + file.length() + " bytes");
        Log.d(TAG, "File readable: " + file.canRead());
        Log.d(TAG, "Target URL: " + UPLOAD_API);
        
        try {
            // Checked again here because this method also serves the GPS file and does not rely on
            // the caller's check.
            if (!file.exists()) {
                Log.e(TAG, "ERROR: File does not exist!");
                showToast("❌ File not found: " + file.getName());
                return false;
            }
            
            if (!file.canRead()) {
                Log.e(TAG, "ERROR: File is not readable!");
                showToast("❌ Cannot read file: " + file.getName());
                return false;
            }
            
            // ⚠️ Bypass SSL for testing
            if (BYPASS_SSL_FOR_TESTING) {
                bypassSSLCertificateCheck();
            }
            
            URL url = new URL(UPLOAD_API);
            Log.d(TAG, "URL created successfully");
            
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Log.d(TAG, "Connection opened");
            
            // Built from the current time, for example ===1234===; the same string goes into the
            // Content-Type header, the opening delimiter and the closing delimiter, so all three
            // must match.
            String boundary = "===" + System.currentTimeMillis() + "===";
            Log.d(TAG, "Boundary: " + boundary);
            
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // Streams the body in chunks instead of buffering the whole video in memory.
            conn.setChunkedStreamingMode(4096);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Cache-Control", "no-cache");
            
            // Set connect and read timeouts to 120 seconds
            conn.setConnectTimeout(120000);
            conn.setReadTimeout(120000);
            
            Log.d(TAG, "Request properties set");

            Log.d(TAG, "Getting output stream...");
            // getOutputStream connects implicitly, so DNS, connect and TLS handshake errors
            // surface here and fall through to the outer catch.
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            Log.d(TAG, "Output stream obtained");
            
            // Write multipart form data
            dos.writeBytes("--" + boundary + "\r\n");
            // The single part is named file and carries the local file name, for example clip.mp4
            // or clip_gps.txt.
            dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + 
                          file.getName() + "\"\r\n");
            
            // Set content type based on file extension
            if (file.getName().endsWith(".mp4")) {
                dos.writeBytes("Content-Type: video/mp4\r\n");
            } else if (file.getName().endsWith(".txt")) {
                dos.writeBytes("Content-Type: text/plain\r\n");
            } else {
                dos.writeBytes("Content-Type: application/octet-stream\r\n");
            }
            
            // The blank line ends the part headers, and the file bytes follow directly after it.
            dos.writeBytes("\r\n");
            Log.d(TAG, "Multipart headers written");

            // Read and write file data with progress logging
            Log.d(TAG, "Starting file data write...");
            FileInputStream fis = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytesWritten = 0;
            long fileSize = file.length();
            int lastProgressPercent = 0;
            
            while ((bytesRead = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, bytesRead);
                totalBytesWritten += bytesRead;
                
                // Log progress every 10%
                if (type.equals("video")) {
                    // Integer percent of bytes sent, computed in long so large videos do not
                    // overflow. For example, 4,096,000 of 40,960,000 bytes gives 10. Because
                    // lastProgressPercent takes the value actually logged, a log at 13% makes the
                    // next one wait for 23% or more.
                    int progressPercent = (int) ((totalBytesWritten * 100) / fileSize);
                    if (progressPercent >= lastProgressPercent + 10) {
                        lastProgressPercent = progressPercent;
                        Log.d(TAG, "Upload progress: " + progressPercent + "% (" + 
                              totalBytesWritten + " / " + fileSize + " bytes)");
                    }
                }
            }
            fis.close();
            Log.d(TAG, "File data written: " + totalBytesWritten + " bytes");

            // Write closing boundary
            dos.writeBytes("\r\n--" + boundary + "--\r\n");
            // The CRLF before the closing --boundary-- ends the file data; flushing and closing
            // before getResponseCode sends the last chunk so the server can reply.
            dos.flush();
            Log.d(TAG, "Multipart footer written and flushed");
            dos.close();
            Log.d(TAG, "Output stream closed");

            // Get response code
            Log.d(TAG, "Getting response code...");
            // Blocks until the server's status line arrives, bounded by the 120-second read
            // timeout.
            int responseCode = conn.getResponseCode();
            Log.d(TAG, type + " upload response code: " + responseCode);
            Log.d(TAG, "Response message: " + conn.getResponseMessage());

            // Only exactly 200 counts; other 2xx codes such as 201 take the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Successful upload - read response
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();

                String responseStr = response.toString();
                Log.d(TAG, type + " upload response: " + responseStr);

                // Parse JSON response
                JSONObject jsonResponse = new JSONObject(responseStr);
                // getBoolean throws JSONException if the reply is not JSON or lacks success; the
                // outer catch then shows an Upload error toast and returns false.
                boolean success = jsonResponse.getBoolean("success");
                
                if (success) {
                    // saved_name and file_path are only logged, but if either is missing the
                    // JSONException makes the upload count as failed even though the server
                    // reported success.
                    JSONObject fileInfo = jsonResponse.getJSONObject("file");
                    String savedAs = fileInfo.getString("saved_name");
                    String filePath = fileInfo.getString("file_path");
                    
                    Log.d(TAG, "File saved as: " + savedAs);
                    Log.d(TAG, "Web path: " + filePath);
                    Log.d(TAG, "========== UPLOAD SUCCESS ==========");
                    return true;
                } else {
                    Log.e(TAG, "Upload failed: success=false in JSON response");
                    showToast("❌ Server error: Upload failed");
                }
            } else {
                // Upload failed - read error
                Log.e(TAG, "Non-200 response code: " + responseCode);
                showToast("❌ Server returned error " + responseCode);
                try {
                    // getErrorStream returns null when the server sent no error body; the
                    // resulting exception is caught just below, so the method still ends with a
                    // false return.
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    StringBuilder error = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        error.append(line);
                    }
                    br.close();
                    Log.e(TAG, type + " upload error " + responseCode + ": " + error.toString());
                } catch (Exception errEx) {
                    Log.e(TAG, "Could not read error stream", errEx);
                }
            }
            
            Log.d(TAG, "========== UPLOAD FAILED ==========");
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "========== UPLOAD EXCEPTION ==========");
            Log.e(TAG, type + " upload exception: " + e.getClass().getName());
            Log.e(TAG, "Message: " + e.getMessage());
            Log.e(TAG, "Stack trace:", e);
            
            // Show user-friendly error message
            String errorMsg = e.getMessage();
            // SSLException, UnknownHostException and SocketTimeoutException are all IOExceptions,
            // so they are tested before the general IOException branch; reordering would hide
            // their specific messages.
            if (e instanceof SSLException) {
                showToast("❌ SSL Error: " + errorMsg);
            } else if (e instanceof UnknownHostException) {
                showToast("❌ Cannot reach incident-upload.example");
            } else if (e instanceof SocketTimeoutException) {
                showToast("❌ Upload timeout - server not responding");
            } else if (e instanceof IOException) {
                showToast("❌ Network error: " + e.getClass().getSimpleName());
            } else {
                showToast("❌ Upload error: " + e.getClass().getSimpleName());
            }
            
            return false;
        }
    }

    // Create GPS data file with location information
    private File createGpsFile(String startTime, String stopTime, 
                              String startLocation, String stopLocation, 
                              String videoFilename) {
        try {
            // Create a temporary file with the same base name as the video
            String baseFilename = videoFilename.replace(".mp4", "");
            String gpsFilename = baseFilename + "_gps.txt";
            
            // An existing file of the same name in the cache directory is overwritten, because
            // FileWriter truncates it.
            File gpsFile = new File(context.getCacheDir(), gpsFilename);
            // Adds cleanup only at VM exit; uploadIncident deletes the file itself right after the
            // upload attempt.
            gpsFile.deleteOnExit();
            
            FileWriter writer = new FileWriter(gpsFile);
            
            // Write GPS data
            writer.write("Bad Driving Incident - GPS Data\n");
            writer.write("================================\n\n");
            writer.write("Video File: " + videoFilename + "\n");
            writer.write("Incident Start: " + startTime + "\n");
            writer.write("Start Location: " + startLocation + "\n\n");
            writer.write("Incident Stop: " + stopTime + "\n");
            writer.write("Stop Location: " + stopLocation + "\n\n");
            // Badly formatted times print as unknown here instead of failing the whole file.
            writer.write("Duration: " + calculateDuration(startTime, stopTime) + "\n\n");
            writer.write("Submitted via Bad Driver Dash Cam App\n");
            // The current device-local time, in the same pattern the start and stop times are
            // parsed with.
            writer.write("Upload Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()) + "\n");
            
            writer.close();
            
            Log.d(TAG, "GPS file created: " + gpsFile.getPath() + " (" + gpsFile.length() + " bytes)");
            return gpsFile;
        } catch (Exception e) {
            Log.e(TAG, "Failed to create GPS file", e);
            return null;
        }
    }

    // Calculate duration between start and stop times
    private String calculateDuration(String startTime, String stopTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // Each time must begin with text matching yyyy-MM-dd HH:mm:ss; null or any other
            // format throws, and the method returns unknown.
            long start = sdf.parse(startTime).getTime();
            long stop = sdf.parse(stopTime).getTime();
            long durationMs = stop - start;
            
            // Integer division drops leftover milliseconds. For example, 10:00:00 to 10:02:05 on
            // the same day gives 125000 ms, then 125 s, then 2 min 5 sec. A stop 90 seconds before
            // the start keeps the sign in both parts, giving -1 min -30 sec. Hours are not split
            // out, so 90 minutes prints as 90 min 0 sec.
            long seconds = durationMs / 1000;
            long minutes = seconds / 60;
            seconds = seconds % 60;
            
            return minutes + " min " + seconds + " sec";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
