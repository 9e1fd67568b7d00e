/*
 * Repeats the HttpReader request flow over HttpsURLConnection so that a caller-supplied
 * SSLSocketFactory can be applied to each connection and to multipart uploads. setSSLSocketFactory
 * stores the factory, and getInputStream, openConnection and open pass it on when it is set. The
 * overridden open and openJSON route through the HTTPS-typed openConnection and createResponse
 * defined here. IgnoreSSL is static and changes the HttpsURLConnection defaults for the whole JVM,
 * so it affects HTTPS connections created after it runs.
 */
package tw.com.valnevel.util.net;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsReader extends HttpReader
{
	/**
	 * Stays null until setSSLSocketFactory is called, and then connections keep the
	 * HttpsURLConnection default factory.
	 */
	private SSLSocketFactory mSSLSocketFactory;

	public HttpsReader()
	{
		HttpsReaderInit();
	}

	public void HttpsReaderInit()
	{

	}

	public void setSSLSocketFactory(SSLSocketFactory factory)
	{
		mSSLSocketFactory = factory;
	}

	/**
	 * The cast means an http: URL throws ClassCastException here. Without a custom factory, the
	 * hostname verifier is set to the current JVM default, which IgnoreSSL may have replaced.
	 */
	public InputStream getInputStream(String urlPath, String cookie, boolean isRedirect) throws IOException
	{
		URL url = new URL(urlPath);
		mURLConnection = url.openConnection();
		HttpsURLConnection connection = (HttpsURLConnection) mURLConnection;
		if (mSSLSocketFactory != null)
		{
			connection.setSSLSocketFactory(mSSLSocketFactory);
		}
		else
		{
			connection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}

		// 設定Request property
		putAllRequestProperty(connection);
		if(cookie != null){
			connection.setRequestProperty("Cookie", cookie);
		}

		connection.setInstanceFollowRedirects(isRedirect);
		// 設定timeout
		if (readtimeout>0) { connection.setReadTimeout(readtimeout); }
		if (connectTimeout>0) { connection.setConnectTimeout(connectTimeout); }
		
		// 連接
		connection.connect();

		headerFields.clear();
		if(connection.getHeaderFields() != null) {

			headerFields.putAll(connection.getHeaderFields());
		}

		return getInputStream(connection);

	}
	public InputStream openURL(String url, String data,String cookie,String referer,boolean post,boolean isRedirect) throws IOException
	{

		HttpsURLConnection connection = openConnection(url,data,cookie,referer,post,isRedirect);
		return getInputStream(connection);

	}
	/**
	 * Same branching as HttpReader.open, but the multipart utility receives the stored SSL
	 * factory, which may be null.
	 */
	public Response open(String url, boolean post,String newline) throws IOException {
		if( mFileList.size() == 0 ) {
			String data = getQueryString(post);
			HttpsURLConnection connection = openConnection( url,data, null, null, post,false);// TODO cookie, referer
			return createResponse( connection, newline );
		} else {

			mMultipartUtility = new MultipartUtility(url, charSet,mSSLSocketFactory);
			mMultipartUtility.setUploadProgressListener(this);
			return uploadFile( mMultipartUtility, mFileList );

		}
	}
	public HttpsURLConnection openConnection(String url, String data,String cookie,String referer,boolean post,boolean isRedirect) throws IOException
	{
		if (!post && data != null && data.length() > 0)
		{
			url += data;
		}
		mURLConnection = new URL(url).openConnection();

		HttpsURLConnection connection = (HttpsURLConnection)mURLConnection;
		// Unlike getInputStream, no hostname verifier is set here when the factory is null.
		if (mSSLSocketFactory != null)
		{
			connection.setSSLSocketFactory(mSSLSocketFactory);
		}
		// 設定timeout
		if (readtimeout>0) { connection.setReadTimeout(readtimeout); }
		if (connectTimeout>0) { connection.setConnectTimeout(connectTimeout); }
		connection.setDoInput(true);
		if (post)
		{
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
		}
		// GET method
		else{
			connection.setRequestMethod("GET");
		}

		connection.setUseCaches(false);
		connection.setAllowUserInteraction(true);
		connection.setInstanceFollowRedirects(isRedirect);
		//cookie
		if (cookie != null) {
			connection.setRequestProperty("Cookie",cookie);
		}
		if (referer!=null) { connection.setRequestProperty("Referer", referer); }
		connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");


		putAllRequestProperty(connection);

		// POST data
		if (post) {
			BufferedOutputStream dos = new BufferedOutputStream(new DataOutputStream(connection.getOutputStream()));
			dos.write(data.getBytes(charSet));
			dos.flush();
			dos.close();
		}

		headerFields.clear();
		if(connection.getHeaderFields() != null) {
			headerFields.putAll(connection.getHeaderFields());
		}
		return connection;

	}
	/**
	 * An overload rather than an override; open and openJSON here select it because their
	 * connection variable has the static type HttpsURLConnection.
	 */
	public  Response createResponse(HttpsURLConnection connection,String newline) throws IOException
 	{
		InputStream stream = null;
		String body = null;
		int code = connection.getResponseCode();
		try
		{
			stream = getInputStream(connection);
			body = readerString(stream, newline, charSet);


		}
		catch(IOException e){
			e.printStackTrace();
			stream = getErrorStream(connection);
			body = readerString(stream, newline, charSet);
		}

		return new Response(code, body, headerFields);
	}

	/**
	 * Needed here because the parent's helper is private and cannot be reached from this class.
	 */
	private InputStream getErrorStream(HttpsURLConnection connection) throws IOException
	{
		if( "gzip".equalsIgnoreCase( connection.getContentEncoding() ) ) {
			// 處理 gzip 編碼
			return new GZIPInputStream( connection.getErrorStream() );
		} else if( "deflate".equalsIgnoreCase( connection.getContentEncoding() ) ) {
			// 處理 deflate 編碼
			return new InflaterInputStream( connection.getErrorStream(), new Inflater( true ) );
		} else {
			return connection.getErrorStream();
		}
	}

	/**
	 * Accepts every hostname and session by returning true.
	 */
	private static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return true;
		}
	};



	/**
	 * Installs, as JVM-wide defaults, a hostname verifier that accepts any host and a TLS socket
	 * factory whose trust manager accepts any certificate chain. The verifier is set before the
	 * SSLContext is built, so if building it fails, the exception is printed and only the verifier
	 * change stays in place.
	 */
	public static void IgnoreSSL()
	{
		class NullHostNameVerifier implements HostnameVerifier
		{
			public boolean verify(String hostname, SSLSession session)
			{
				return true ;
			}
		}

		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager()
			{
				public X509Certificate[] getAcceptedIssuers()
				{
					return null ;
				}
				public void checkClientTrusted(
						X509Certificate[] certs, String authType)
				{
				}
				public void checkServerTrusted(
						X509Certificate[] certs, String authType)
				{
				}
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());
		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	/**
	 * The cast to HttpURLConnection also holds for HTTPS connections, since HttpsURLConnection
	 * extends it.
	 */
	public void disconnect()
	{
		if ( mURLConnection != null )
		{
			((HttpURLConnection) mURLConnection).disconnect();
		}
		if ( mMultipartUtility != null )
		{
			mMultipartUtility.disconnect();
		}
	}

	/**
	 * Mirrors HttpReader.openJSON, but the request goes through the HTTPS openConnection and so
	 * uses the stored factory.
	 */
	public Response openJSON(String url, String json, boolean isPost) throws IOException
	{

		HttpsURLConnection connection = openConnection( url, json, null, null, isPost, false );// TODO cookie, referer

		return createResponse( connection, "" );

	}
}
