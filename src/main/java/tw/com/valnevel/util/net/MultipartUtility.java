/*
 * Builds a multipart/form-data POST body on one URLConnection and reads the server's reply as
 * text. Calls must follow a fixed order: construct, then set headers, chunked mode or a progress
 * listener, then ready() to open the output stream, then any number of addFormField and
 * addFilePart calls, then connect() to write the closing delimiter and fetch the status and body.
 * Part headers go through the PrintWriter, while file bytes go straight to the buffered
 * outputStream beneath it, so the writer is flushed before raw bytes are written to keep them in
 * order. isSSL decides at each step which connection class the URLConnection is cast to.
 */
package tw.com.valnevel.util.net;

import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * 連接導向Multipart/form-data資料上傳
 * 
 */
public class MultipartUtility {

    /**
     * Chunk size used only by the three-argument addFilePart; the two-argument overload reads in
     * fixed 4096-byte chunks.
     */
    protected int bufferSize = 512;

    /**
     * Delimiter between parts, fixed per instance as "===" plus the millisecond clock plus "===";
     * it is sent in the Content-Type header and before every part.
     */
    protected final String boundary;
    protected static final String LINE_FEED = "\r\n";
    /**
     * Created but not connected by the constructors; ready() connects it by asking for its output
     * stream.
     */
    protected URLConnection httpConn;
    protected String charset;
    protected OutputStream outputStream;
    /**
     * Encodes text in charset onto outputStream; its autoflush acts only on println, printf and
     * format, so the append calls below need explicit flush calls.
     */
    protected PrintWriter writer;
    protected boolean isSSL;

    /**
     * Stays -1 until connect() reads the status line.
     */
    protected int responseCode = -1;
    protected String response;
    /**
     * Built by connect() from the status and body, with no headers.
     */
    protected Response mResponse;

    protected UploadProgressListener mUploadProgressListener;

    /**
     * This constructor initializes a new HTTP POST request with content type is
     * set to multipart/form-data
     * 
     * @param requestURL
     * @param charset
     * @throws IOException
     */
    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // True when the URL's scheme is https; every later cast to HttpsURLConnection or
        // HttpURLConnection depends on this flag.
        this.isSSL = requestURL.startsWith("https");
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        // openConnection only prepares the connection object; no network traffic happens until
        // ready().
        URL url = new URL(requestURL);
        httpConn = url.openConnection();
    }

    /**
     * Same setup as the two-argument constructor, plus the given socket factory, which is applied
     * only for https URLs and ignored when null.
     */
    public MultipartUtility(String requestURL, String charset, SSLSocketFactory factory) throws IOException {
        this.charset = charset;
        this.isSSL = requestURL.startsWith("https");
        // creates a unique boundary based on time stamp
        boundary = "===" + System.currentTimeMillis() + "===";

        URL url = new URL(requestURL);
        httpConn = url.openConnection();
        if (isSSL && factory != null) {
            ((HttpsURLConnection) httpConn).setSSLSocketFactory(factory);
        }
    }

    /**
     * Must be called before ready(): a URLConnection rejects new request properties with
     * IllegalStateException once it is connected.
     */
    public void setRequestProperty(String key, String value) {
        httpConn.setRequestProperty(key, value);
    }

    /**
     * Throws ClassCastException unless the URL's protocol gives an HttpURLConnection; an https
     * connection also passes, since HttpsURLConnection extends HttpURLConnection.
     */
    public HttpURLConnection getHttpURLConnection() {
        return (HttpURLConnection) httpConn;
    }

    public HttpsURLConnection getHttpsURLConnection() {
        return (HttpsURLConnection) httpConn;
    }

    public void setUploadProgressListener(UploadProgressListener l) {
        this.mUploadProgressListener = l;
    }

    /**
     * Chunk length 0 asks for the default chunk size, so the body streams out without its total
     * length known up front; like headers, this must precede ready().
     */
    public void setChunkedMode() {
        if (isSSL) {
            getHttpsURLConnection().setChunkedStreamingMode(0);
        } else {
            getHttpURLConnection().setChunkedStreamingMode(0);
        }
        httpConn.setUseCaches(false);
    }

    public void ready() throws IOException {
        httpConn.setDoOutput(true); // indicates POST method
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The Connection: close header is added only when SDK_INT is above HONEYCOMB_MR2, asking
        // the server to close the connection after this response.
        if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            httpConn.setRequestProperty("Connection", "close");
        }
        if (isSSL) {
            // Getting the output stream connects; from here on request properties and streaming
            // mode are fixed.
            outputStream = new BufferedOutputStream(getHttpsURLConnection().getOutputStream());
        } else {
            outputStream = new BufferedOutputStream(getHttpURLConnection().getOutputStream());
        }
        // The writer wraps the same buffered stream that file bytes are later written to directly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds a form field to the request
     * 
     * @param name
     *            field name
     * @param value
     */
    public void addFormField(String name, String value) {
        // Each part is the delimiter line, header lines, a blank line, the value and CR LF; for
        // name "a", value "1" and utf-8 this writes --boundary, Content-Disposition: form-data;
        // name="a", Content-Type: text/plain; charset=utf-8, an empty line and 1, each ended by CR
        // LF.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        // Flushing moves the text into outputStream's buffer so the next part's bytes follow it in
        // order.
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
            .append(LINE_FEED);
        // The type is guessed from the file name's extension; when no match is found,
        // application/octet-stream is sent.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        writer.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream")).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // Headers must reach outputStream before the file bytes that are written directly to it
        // below.
        writer.flush();

        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        long total = 0;
        try {
            // The listener gets each chunk's size and the running total; a 10000-byte file reports
            // 4096/4096, 4096/8192, then 1808/10000.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                total += bytesRead;
                if (mUploadProgressListener != null) {
                    mUploadProgressListener.onUploadProgress(uploadFile, bytesRead, total);
                }
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }

        // CR LF ends the part, so the next delimiter starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            record a file to be uploaded
     * @param is
     *            a file stream to be uploaded
     * @return a length of file
     * @throws Exception
     */
    public long addFilePart(String fieldName, File uploadFile, InputStream is) throws Exception {
        // When is is non-null its bytes go both to the request and into uploadFile, which is
        // overwritten; when null, uploadFile itself is read and sent. Chunks are bufferSize long,
        // no progress is reported, and the returned count is the number of bytes read from the
        // source.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName()
            + "\"")
            .append(LINE_FEED);
        String contentType = URLConnection.guessContentTypeFromName(uploadFile.getName());
        writer.append("Content-Type: " + (contentType != null ? contentType : "application/octet-stream")).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        long fileLength = 0;
        byte buffer[] = new byte[bufferSize];
        int bytesRead = -1;
        if (is != null) {
            // FileOutputStream creates uploadFile or truncates it to zero length before copying.
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(uploadFile));
            while (true) {
                try {
                    // A read failure closes the copy and rethrows, leaving the request part
                    // unfinished.
                    bytesRead = is.read(buffer);
                } catch (IOException e) {
                    fos.close();
                    throw e;
                }
                // End of stream: the copy is flushed and closed and the request bytes are pushed
                // out before the part is ended below.
                if (bytesRead == -1) {
                    fos.flush();
                    fos.close();
                    outputStream.flush();
                    break;
                }
                fileLength += bytesRead;
                // The chunk is saved to the file before it is sent, so a send failure never drops
                // it from the copy.
                fos.write(buffer, 0, bytesRead);
                try {
                    outputStream.write(buffer, 0, bytesRead);
                } catch (IOException e) {
                    // After a send failure the rest of the stream is still copied into the file,
                    // read errors here are only printed, and UploadStreamFailException reports
                    // that the upload stopped while the file holds what could be read.
                    e.printStackTrace();
                    try {
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fileLength += bytesRead;
                            fos.write(buffer, 0, bytesRead);
                        }
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                    fos.flush();
                    fos.close();
                    throw new UploadStreamFailException();
                }
            }
        } else {
            // No stream given: the existing uploadFile is sent as is and closed even if reading or
            // sending fails.
            FileInputStream fis = new FileInputStream(uploadFile);
            try {
                while ((bytesRead = fis.read(buffer)) != -1) {
                    fileLength += bytesRead;
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            } finally {
                fis.close();
            }
        }
        // Ends the part with CR LF, as in the two-argument overload.
        writer.append(LINE_FEED);
        writer.flush();
        return fileLength;
    }

    /**
     * Completes the request and receives response from the server.
     * 
     * @return the response body, read from the error stream when the input
     *         stream cannot be read.
     * @throws IOException
     */
    public String connect() throws IOException {

        // The last part ended with its own CR LF; the closing delimiter with its trailing "--" follows.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer flushes and closes outputStream too, which completes the request
        // body; the status can only be read after this.
        writer.close();

        // checks server's status code first
        if (isSSL) {
            // getResponseCode sends the request if needed and waits for the status line.
            responseCode = getHttpsURLConnection().getResponseCode();
        } else {
            responseCode = getHttpURLConnection().getResponseCode();
        }
        String body = null;
        try {
            // For statuses of 400 and above HttpURLConnection.getInputStream throws, so the body
            // is then taken from the error stream instead.
            body = read(getInputStream(httpConn));
        } catch (IOException e) {
            e.printStackTrace();
            if (isSSL) {
                body = read(getErrorStream(getHttpsURLConnection()));
            } else {
                body = read(getErrorStream(getHttpURLConnection()));
            }

        }

        // The connection is released once the body has been read.
        if (isSSL) {
            getHttpsURLConnection().disconnect();
        } else {
            getHttpURLConnection().disconnect();
        }
        response = body;
        // Headers are not collected here, so this Response carries null headers.
        mResponse = new Response(responseCode, response, null);
        return response;
    }

    public void disconnect() {
        if (isSSL) {
            getHttpsURLConnection().disconnect();
        } else {
            getHttpURLConnection().disconnect();
        }
    }

    /**
     * Reads all lines and joins them without their terminators, so a body of "a", a line break and
     * "b" becomes "ab"; bytes are decoded with the platform default charset, a null stream yields
     * "", and the stream is closed afterward.
     */
    protected String read(InputStream inStream) throws IOException {
        StringBuilder responseBuf = new StringBuilder();
        if (inStream == null) {
            return responseBuf.toString();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
        String line = null;
        while ((line = reader.readLine()) != null) {
            responseBuf.append(line);
        }
        reader.close();
        return responseBuf.toString();
    }

    /**
     * Picks a decompressor from Content-Encoding, ignoring case: gzip uses GZIPInputStream,
     * deflate uses an Inflater in nowrap mode, which expects raw deflate data without a zlib
     * header; any other or absent encoding returns the stream unchanged.
     */
    private InputStream getInputStream(URLConnection connection) throws IOException {
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            return new GZIPInputStream(connection.getInputStream());
        } else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
            return new InflaterInputStream(connection.getInputStream(), new Inflater(true));
        }
        return connection.getInputStream();
    }

    /**
     * Same choice as getInputStream, applied to the error stream.
     */
    private InputStream getErrorStream(HttpURLConnection connection) throws IOException {
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            return new GZIPInputStream(connection.getErrorStream());
        } else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) {
            return new InflaterInputStream(connection.getErrorStream(), new Inflater(true));
        }
        return connection.getErrorStream();
    }

    /**
     * Returns -1 until connect() has run.
     */
    public int getResponstCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public Response getResponseObject() {
        return this.mResponse;
    }

    /**
     * Takes effect for the buffers allocated by later three-argument addFilePart calls.
     */
    public void setBufferSize(int size) {
        bufferSize = size;
    }

    public static void main(String[] args) {
    }
}
