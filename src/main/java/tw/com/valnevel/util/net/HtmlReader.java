/*
 * Holds the request setup and response decoding that concrete HTTP readers share. Subclasses
 * supply open, openJSON and the query and file setters, and openPost and openGet only call open
 * with "\n" as the line separator. After connecting, a subclass stores its connection in
 * mURLConnection so substringHeader can read the charset, and uses getInputStream and readerString
 * to turn the body into text. The class is its own upload listener and passes each report on to
 * the listener the caller set.
 */
package tw.com.valnevel.util.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocketFactory;

public abstract class HtmlReader implements UploadProgressListener
{
	/**
	 * Must be set before substringHeader runs, because that method reads it without a null check.
	 */
	protected URLConnection mURLConnection;

	protected int readtimeout = 0;

	protected int connectTimeout = 0;

	protected HashMap<String, Object> headerFields = new HashMap<String, Object>();

	protected HashMap<String, String> requestProperty = new HashMap<String, String>();

	public String charSet = "UTF-8";

	protected UploadProgressListener mUploadProgressListener;

	public void putRequestProperty(String key, String value)
	{
		requestProperty.put(key, value);
	}

	public void putAllRequestProperty(URLConnection connection)
	{
		// Call this before connecting; setRequestProperty replaces any value already set for a
		// key.
		for (Map.Entry<String, String> m : requestProperty.entrySet())
		{
			connection.setRequestProperty(m.getKey(), m.getValue());
		}
	}

	public void setTimeOut(double msec)
	{
		// The cast truncates, so 1500.9 ms gives 1500 for both timeouts.
		readtimeout = (int) msec;
		connectTimeout = (int) msec;
	}

	public void setCharset(String charset)
	{
		charSet = charset;
	}

	public void setUploadProgressListener(UploadProgressListener l)
	{
		mUploadProgressListener = l;
	}

	@Override
	public void onUploadProgress(File file, int size, long total)
	{
		if (mUploadProgressListener != null)
		{
			mUploadProgressListener.onUploadProgress(file, size, total);
		}
	}

	public InputStream getInputStream(URLConnection connection) throws IOException
	{
		if( "gzip".equalsIgnoreCase( connection.getContentEncoding() ) ) {
			return new GZIPInputStream( connection.getInputStream() );
		} else if( "deflate".equalsIgnoreCase( connection.getContentEncoding() ) ) {
			// Inflater(true) expects raw deflate data with no zlib header or checksum.
			return new InflaterInputStream( connection.getInputStream(), new Inflater( true ) );
		} else {
			return connection.getInputStream();
		}
	}

	public String readerString(InputStream stream, String newline, String charset) throws IOException
	{
		if (stream == null)
		{
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
		StringBuilder sb = new StringBuilder();
		String line = reader.readLine();
		while (line != null)
		{
			sb.append(line);
			line = reader.readLine();
			// The separator goes only between lines, so "packed" and "body" joined with "|" give
			// "packed|body" with no trailing separator.
			if (line != null)
			{
				sb.append(newline);
			}
		}
		reader.close();
		return sb.toString();
	}

	// 由Content-Type取得charset
	public void substringHeader()
	{
		String type = mURLConnection.getContentType();
		if (type == null)
		{
			return;
		}
		int pos = type.toLowerCase().indexOf("charset=");
		if (pos != -1)
		{
			// Worked through for text/html; charset="Big5"; q: the text after charset= is split at
			// ';', trimmed and stripped of quotes, which gives Big5. The position comes from the
			// lowercased copy, but the value keeps its case.
			charSet = type.substring(pos + "charset=".length()).split(";")[0].trim().replace("\"", "");
		}
	}

	public Response openPost(String url) throws IOException
	{
		return open(url, true, "\n");
	}

	public Response openGet(String url) throws IOException
	{
		return open(url, false, "\n");
	}

	public abstract void putQueryString(String name, String value);

	public abstract void putFile(String key, File file);

	public abstract Response open(String url, boolean post, String newline) throws IOException;

	public abstract Response openJSON(String url, String json, boolean isPost) throws IOException;

	public abstract void disconnect();

	public abstract void clearAll();

	public abstract void setSSLSocketFactory(SSLSocketFactory sslSocketFactory);
}
