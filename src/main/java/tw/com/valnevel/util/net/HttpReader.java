/*
 * Builds and sends HTTP requests on top of the inherited reader state, and returns either a stream
 * or a Response holding the status, body and headers. Query pairs gathered with putQueryString
 * become a form string in getQueryString. openConnection appends that string to the URL for GET or
 * writes it as the body for POST. When files have been queued with putFile, open switches to a
 * multipart path through MultipartUtility. Each connection opened here is stored in mURLConnection
 * for disconnect, and each one clears and refills headerFields.
 */
package tw.com.valnevel.util.net;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.SSLSocketFactory;

public class HttpReader extends HtmlReader
{


	public String root; //URL root

	/**
	 * Joined directly after root in readyBuffer; the empty default leaves root as the whole URL.
	 */
	public String subUrl; //script URL

	/**
	 * Source of the query string; HashMap iteration order is unspecified, so the pair order in the
	 * sent string may vary.
	 */
	public HashMap queryHash;

	/**
	 * A non-empty list makes open send a multipart request; clearAll does not empty it.
	 */
	protected ArrayList<KeyFile> mFileList;

	public String referer;

	protected MultipartUtility mMultipartUtility = null;

	public HttpReader()
	{
		HttpReaderInit();
	}

	/**
	 * Called from the constructor; assigns new collections, so any earlier query pairs and queued
	 * files are dropped.
	 */
	public void HttpReaderInit()
	{
		subUrl = "";
		referer = null;
		queryHash = new HashMap();
		mFileList = new ArrayList<KeyFile>();
	}



	/**
	 * No request method is set, so the HttpURLConnection default GET is used; the cookie is set
	 * after putAllRequestProperty and so replaces any Cookie property placed there.
	 */
	public InputStream getInputStream(String urlPath, String cookie, boolean isRedirect) throws IOException
	{
		URL url = new URL(urlPath);
		mURLConnection = url.openConnection();
		HttpURLConnection connection = (HttpURLConnection) mURLConnection;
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

		// Copies the headers before the stream is taken, replacing those of the previous request.
		headerFields.clear();
		if(connection.getHeaderFields() != null) {

			headerFields.putAll(connection.getHeaderFields());
		}

		return getInputStream(connection);


	}



	public InputStream openURL(String url, String data,String cookie,String referer,boolean post,boolean isRedirect) throws IOException
	{

		HttpURLConnection connection = openConnection(url,data,cookie,referer,post,isRedirect);
		return getInputStream(connection);
	}

	public HttpURLConnection openConnection(String url, String data,String cookie,String referer,boolean post,boolean isRedirect) throws IOException
	{
		if (!post && data != null && data.length() > 0)
		{
			url += data;
		}
		mURLConnection = new URL(url).openConnection();

		HttpURLConnection connection = (HttpURLConnection)mURLConnection;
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


		// Runs after Cookie, Referer and Content-Type are set, so a request property with the same
		// name replaces those values.
		putAllRequestProperty(connection);

		// POST data
		if (post) {
			// Writing requires doOutput, which is set above only for POST; a null data here makes
			// getBytes throw.
			BufferedOutputStream dos = new BufferedOutputStream(new DataOutputStream(connection.getOutputStream()));
			dos.write(data.getBytes(charSet));
			dos.flush();
			dos.close();
		}

		// Reading the header fields makes the connection send the request and read the response
		// headers, so this comes after the body is written.
		headerFields.clear();
		if(connection.getHeaderFields() != null) {
			headerFields.putAll(connection.getHeaderFields());
		}
		return connection;

	}


	public void putQueryString(String name,String value) {
		queryHash.put(name,value);
	}


	public void putFile(String key,File file)
	{
		mFileList.add(new KeyFile(key,file));
	}

	public String getQueryField(String name)
	{
		return (String) queryHash.get(name);
	}


	/**
	 * Joins each pair as key=value with '&', without URL-encoding, over a clone of the map. E.g.
	 * {a=1,b=2} gives ?a=1&b=2 for GET and a=1&b=2 for POST (order may vary); an empty map gives
	 * an empty string in both cases.
	 */
	public String getQueryString(boolean post)
	{
		StringBuffer data = new StringBuffer();
		HashMap postData = (HashMap)queryHash.clone();
		Set set = postData.entrySet();
		Iterator t = set.iterator();
		while (t.hasNext()) {
			Map.Entry m = (Map.Entry) t.next();
			if (data.length() > 0) {
				data.append("&" + m.getKey() + "=" + m.getValue());
			} else {
				data.append(m.getKey() + "=" + m.getValue());
			}
		}
		if (!post && data.length() > 0 ) {
			data.insert(0, "?");
		}
		return data.toString();

	}


	// 讀取 URL content
	public BufferedReader readyBuffer(String cookie, boolean post)
	{
		BufferedReader rd = null;
		try
		{
			// Redirects are not followed here; any exception is printed and swallowed.
			InputStream inputstream = openURL(root + subUrl, getQueryString(post), cookie, referer, post, false);

			substringHeader();

			rd = new BufferedReader(new InputStreamReader(inputstream, charSet));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return rd;// 這裡有可能是null
	}



	public void clearPostData()
	{
		queryHash.clear();
	}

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


	// 取代readyBuffer
	public Response open(String url, boolean post,String newline) throws IOException {
		// Without queued files the query string is sent with no cookie or referer. Otherwise a new
		// MultipartUtility replaces the stored one so disconnect reaches it, and this object
		// becomes its upload progress listener.
		if( mFileList.size() == 0 ) {
			String data = getQueryString(post);
			HttpURLConnection connection = openConnection( url,data, null, null, post,false);// TODO cookie, referer
			return createResponse( connection, newline );
		} else {

			mMultipartUtility = new MultipartUtility(url, charSet);
			mMultipartUtility.setUploadProgressListener(this);
			return uploadFile( mMultipartUtility,mFileList );

		}
	}

	public HashMap getQueryStringHashMap() {
		return queryHash;
	}

	/**
	 * The order is kept: headers first, then ready, then form fields and file parts, and connect
	 * last before the response is read. Null keys are skipped; a null value would throw in
	 * toString.
	 */
	protected Response uploadFile(MultipartUtility request,ArrayList<KeyFile> fileList) throws IOException {

		HashMap<String,String> header = (HashMap<String,String>) requestProperty.clone();
		Set<Map.Entry<String, String>> set = header.entrySet();
		Iterator<Map.Entry<String, String>> t = set.iterator();
		while (t.hasNext()) {
			Map.Entry<String, String> m = t.next();
			String key = m.getKey();
			String value = m.getValue().toString();
			if ( key != null ) {
				request.setRequestProperty(key, value);
			}
		}


		request.ready();
		// 取得post data
		HashMap<String, String> queryString = (HashMap<String, String>) queryHash.clone();
		Set<Map.Entry<String, String>> qsSet = queryString.entrySet();
		Iterator<Map.Entry<String, String>> qsIter = qsSet.iterator();
		while (qsIter.hasNext()) {
			Map.Entry<String, String> qsM = qsIter.next();
			String key = qsM.getKey();
			String value = qsM.getValue().toString();
			if ( key != null ) {
				request.addFormField( key, value );
			}
		}

		for( int i=0; i<fileList.size(); i++ )
		{
			KeyFile kf = fileList.get(i);
			String fieldName = kf.key;
			// A null or empty field name falls back to the file's base name, e.g. report.tar.gz
			// gives report.tar.
			if(fieldName == null || fieldName.length() == 0)
			{
				fieldName =	getFileBaseName(kf.file);
			}
			request.addFilePart(fieldName, kf.file);
		}


		request.connect();

		return request.getResponseObject();



	}
	public String getFileBaseName(File file)
	{
		String name = file.getName();
		// Only the last dot counts; a name with no dot, e.g. README, is returned unchanged, and
		// .bashrc gives an empty string.
		int pos = name.lastIndexOf(".");
		if(pos != -1)
		{
			name = name.substring(0,pos);
		}
		return name;
	}

	/**
	 * The status code is read first. If reading the normal stream throws an IOException, the body
	 * comes from the error stream instead, and the headerFields map filled by openConnection goes
	 * into the Response.
	 */
	public Response createResponse(HttpURLConnection connection,String newline) throws IOException {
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
	 * Leaves the queued files, root, subUrl and referer as they are.
	 */
	public void clearAll()
	{
		if ( queryHash != null )
		{
			queryHash.clear();
		}
		if (requestProperty !=null )
		{
			requestProperty.clear();
		}
	}



	/**
	 * Does nothing for plain HTTP; HttpsReader overrides it to store the factory.
	 */
	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
	{

	}

	/**
	 * The JSON text is passed as data: for POST it becomes the body under the form-urlencoded
	 * Content-Type unless a request property replaces it, and for GET it is appended to the URL.
	 */
	public Response openJSON(String url, String json, boolean isPost) throws IOException {

		HttpURLConnection connection = openConnection( url,json, null, null, isPost,false);// TODO cookie, referer

		return createResponse( connection, "" );

	}

	/**
	 * Picks a decoder by Content-Encoding: GZIPInputStream for gzip, a raw-deflate Inflater
	 * (nowrap true, no zlib header) for deflate, and otherwise the stream unchanged.
	 */
	private InputStream getErrorStream(HttpURLConnection connection) throws IOException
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
	 * Pairs a form field name with a file; a null or empty key makes uploadFile use the file's
	 * base name.
	 */
	static class KeyFile
	{
		String key;
		File file;
		KeyFile(String key,File file)
		{
			this.key = key;
			this.file = file;
		}
	}
}
