/*
 * Streams a multipart/form-data POST body into an HttpURLConnection. The constructor sets every
 * header and opens the request body, so calls must run in this order: the constructor, then
 * addFile once per file, then execute once, which writes the closing boundary and returns the
 * response lines. Part headers go through a PrintWriter while file bytes go straight to the stream
 * it wraps, so each must be flushed before the other writes.
 */
package abbi.io.abbisdk;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {
    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    public MultipartUploader(String requestURL, String charset, String projectKey, String authorization) throws
            IOException {
        this.charset = charset;

        // The current millisecond time framed by ===; the same value appears in the Content-Type
        // header and in every delimiter.
        boundary = "===" + System.currentTimeMillis() + "===";

        String proxyUrl = EventTracker.getInstance().getApiClient().getProxyGatewayUrl();
        // When a proxy gateway URL is available the request is sent there, and the real target
        // travels in the WM-Origin-Url header.
        URL url = new URL(proxyUrl != null ? proxyUrl : requestURL);
        connection = (HttpURLConnection) HttpInstrumentation.openConnection(url.openConnection());
        if (proxyUrl != null) {
            connection.setRequestProperty("WM-Origin-Url", requestURL);
        }

        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "Sample SDK Agent");
        connection.setRequestProperty("auth", authorization);
        if (projectKey != null) {
            connection.setRequestProperty("X-ABBI-KEY", projectKey);
        }

        // Opening the output stream commits the request, so all request properties must be set
        // before this call.
        outputStream = connection.getOutputStream();
        // autoFlush only fires on println, printf and format, not on append, so each method
        // flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset),
                true);
    }

    public List<String> execute() throws IOException {
        List<String> response = new ArrayList<>();

        writer.append("\r\n").flush();
        // The closing delimiter is the boundary with two trailing dashes; closing the writer also
        // closes the wrapped stream, which ends the body.
        writer.append("--").append(boundary).append("--").append("\r\n");
        writer.close();

        // checks server's status code first
        int status = connection.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            connection.disconnect();
        } else {
            // Any status other than 200 throws, with the numeric code as the message.
            throw new IOException("" + status);
        }

        return response;
    }

    public void addFile(String uploadFileFieldName, File uploadFile, String name)
            throws IOException {

        String fileName = name;
        writer.append("--").append(boundary).append("\r\n");
        writer.append(
                "Content-Disposition: form-data; name=\""
                        + uploadFileFieldName + "\"; filename=\"" + fileName
                        + "\"").append("\r\n");
        writer.append(
                "Content-Type: "
                        + URLConnection.guessContentTypeFromName(fileName))
                .append("\r\n");
        writer.append("Content-Transfer-Encoding: binary").append("\r\n");
        writer.append("\r\n");
        // Flush before writing raw bytes, otherwise buffered header text would land after the file
        // data.
        writer.flush();

        // Open a stream to write the binary data
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        FileInputStream inputStream = new FileInputStream(uploadFile);
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        writer.append("\r\n");
        writer.flush();
    }


}
