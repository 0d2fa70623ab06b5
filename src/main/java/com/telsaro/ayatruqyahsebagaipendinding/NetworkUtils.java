/*
 * Static network helpers that keep no state, so they can be called in any order. resolveUrl makes
 * a link absolute against a base URL and returns "" on failure. isWifiOrEthernetConnected checks
 * the active network, which it gets through getActiveNetworkInfo. isUrlReachable probes a URL with
 * an HTTP HEAD request.
 */
package com.telsaro.ayatruqyahsebagaipendinding;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class NetworkUtils {
	public static String resolveUrl ( String urlStr, String baseUrl ) {
		URI uri;
		String resolvedUrlStr;
		uri = null;
		resolvedUrlStr = "";
		if ( urlStr != null ) {
			// Absolute http, https and rtsp URLs are returned unchanged
			if ( (urlStr.length () > 4 && "http:".equalsIgnoreCase ( urlStr.substring ( 0, 5 ) ))
				||
				(urlStr.length () > 5 && "https:".equalsIgnoreCase ( urlStr.substring ( 0, 6 ) ))
				||
				(urlStr.length () > 4 && "rtsp:".equalsIgnoreCase ( urlStr.substring ( 0, 5 ) )) ) {
				resolvedUrlStr = urlStr;
			} else {
				try {
					uri = (new URI ( baseUrl )).resolve ( new URI ( urlStr ) );
					if ( uri != null ) {
						resolvedUrlStr = uri.toString ();
						if ( !(URLUtil.isValidUrl ( resolvedUrlStr )) ) {
							resolvedUrlStr = "";
						}
					}
				} catch ( URISyntaxException e ) {
					e.printStackTrace ();
					resolvedUrlStr = "";
				}
			}
		}
		return resolvedUrlStr;
	}

	// True only when connected over a non-roaming Wi-Fi or Ethernet network
	public static boolean isWifiOrEthernetConnected ( Context context ) {
		boolean result;
		NetworkInfo info;
		result = false;
		info = getActiveNetworkInfo ( context );
		if ( info != null && !info.isRoaming () && (info.getType () == ConnectivityManager.TYPE_ETHERNET || info.getType () == ConnectivityManager.TYPE_WIFI) ) {
			info = getActiveNetworkInfo ( context );
			// isConnected is false while the link is still being set up, so a Wi-Fi network that
			// is only attaching still yields false.
			result = (info != null ? info.isConnected () : false);
		}
		return result;
	}

	/**
	 * Returns null when the device has no active default network, so callers must null-check
	 * before reading the result.
	 */
	private static NetworkInfo getActiveNetworkInfo ( Context context ) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService ( Context.CONNECTIVITY_SERVICE ));
		return connectivityManager.getActiveNetworkInfo ();
	}

	/**
	 * Blocks on network I/O, so by default Android throws NetworkOnMainThreadException on the main
	 * thread. Only status 200 counts; null, empty, malformed or failing URLs return false after
	 * logging.
	 */
	public static boolean isUrlReachable ( String urlStr ) {
		boolean result;
		URI uri;
		URL url;
		HttpURLConnection connection;
		//
		result = false;
		uri = null;
		url = null;
		connection = null;
		//
		if ( (urlStr != null) && (urlStr.length () > 0) ) {
			try {
				uri = new URI ( urlStr );
				url = uri.toURL ();
				connection = (HttpURLConnection) url.openConnection ();
				try {
					connection.setRequestMethod ( "HEAD" );
					int code = connection.getResponseCode ();
					if ( code == HttpURLConnection.HTTP_OK ) {
						result = true;
					}
				} finally {
					// Runs even when getResponseCode throws, so the connection is released before
					// the IOException is caught below.
					connection.disconnect ();
				}
			} catch ( URISyntaxException e ) {
				e.printStackTrace ();
			} catch ( MalformedURLException e ) {
				e.printStackTrace ();
			} catch ( IOException e ) {
				e.printStackTrace ();
			}
		}
		return result;
	}
}
