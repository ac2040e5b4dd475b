package com.dravetra.upp;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads a web page as text; uCloudSystem reads the uCloud messages through it.
 */
public class retrieveWebData {

	public String getData(String url) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		// The body is decoded as UTF-8 so that accented French text arrives intact.
		return EntityUtils.toString(httpclient.execute(new HttpGet(url)).getEntity(), "UTF-8");
	}
}
