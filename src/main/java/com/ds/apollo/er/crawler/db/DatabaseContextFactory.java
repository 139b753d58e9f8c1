/*
 * Builds connected Context objects in two ways: from user, password and role alone, or from a
 * server URL. The second way, for https URLs ending in the tested suffix, first signs in through a
 * CAS redirect and passes the cookies and JSESSIONID it gets to the session. Both ways store the
 * server hostname as custom data on the context. Every checked failure is rethrown as a
 * RuntimeException with a context-specific message.
 */
package com.ds.apollo.er.crawler.db;

import static java.net.HttpURLConnection.HTTP_MOVED_TEMP;
import static java.net.HttpURLConnection.HTTP_OK;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.util.CASHelper;

import com.ds.apollo.er.crawler.util.URLHelper;
import com.matrixone.jdl.Cookie;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import matrix.db.Context;
import matrix.util.MatrixException;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public final class DatabaseContextFactory {

  /**
   * Static factory only; no instances.
   */
  private DatabaseContextFactory() {
  }

  public static final Context make( final String user, final String password, final String role ) {
    final Context context;
    try {
      context = new Context( "" );
    } catch( MatrixException ex ) {
      throw new RuntimeException( "Failed to create context: " + ex.getMessage(), ex );
    }

    if( user != null ) {
      context.setUser( user + "@@" );
    }
    // Makes the session id unique per call by adding a crawler tag and the current nanosecond
    // clock to the library's own id, for example "<id>:er-crawler:<nanos>".
    context.setSessionId( context.getSession().getSessionId() + ":er-crawler:" + System.nanoTime() );

    final boolean isFilePwd = AuthHelper.isFilePwd( password );

    // Provide code compatibility
    if( isFilePwd && MatrixApiVersionHolder.get().isLowerThan( MatrixApiVersion.R2023X ) ) {
      throw new IllegalStateException( "File based password requires 23x+ release" );
    }

    try {
      if( isFilePwd ) {
        // In case we have a file based password
        // We set user, pwd, and current role
        context.resetContext( context.getUser(), password, ( context.getVault() != null ? context.getVault().getName() : null ) );
        // Role is reset only after resetContext, so it applies to the new login.
        if( role != null ) {
          // only in case role is provided while using file pwd
          context.resetRole( role );
        }
      } else {
        // Legacy authentication
        if( password != null ) {
          context.setPassword( password );
        }
        if( role != null ) {
          context.setRole( role );
        }
        // Only the legacy path calls connect() in this method; the file-password path relies on
        // resetContext.
        context.connect();
      }
    } catch( MatrixException ex ) {
      throw new RuntimeException( "An error happened while connecting context: " + ex.getMessage(), ex );
    }
    setEnoviaServerName( context, URLHelper.getHostname( "" ) );
    return context;
  }

  public static final Context make( final String enoviaServerUrl, final String user, final String password, final String role ) {
    final boolean enoviaServerIsCas = ( enoviaServerUrl.startsWith( "https" ) && enoviaServerUrl.endsWith( "3DSpace" ) );

    final URL serverUrl;
    try {
      serverUrl = new URL( enoviaServerUrl );
    } catch( MalformedURLException ex ) {
      throw new RuntimeException( ex );
    }

    String jsessionId = null;
    final Cookie[] contextCookies;
    // One cookie store collects cookies from both CAS requests below and is read after the client
    // is closed.
    final CookieStore cookieStore = new BasicCookieStore();
    if( enoviaServerIsCas ) {
      try( final CloseableHttpClient httpClient = HttpClientBuilder.create()
          .useSystemProperties()
          .setDefaultRequestConfig( ERCrawlerConstants.REQUEST_CONFIG_ONE_MINUTE_TIMEOUT )

          .disableRedirectHandling()
          .setDefaultCookieStore( cookieStore )
          .build() ) {
        final String ticketUrl;
        try( final CloseableHttpResponse httpResponse = httpClient.execute( new HttpGet( serverUrl.toExternalForm() + "/servlet/MatrixXMLServlet" ) ) ) {
          if( HTTP_MOVED_TEMP == httpResponse.getStatusLine().getStatusCode() ) {
            final Map<String, List<String>> responseHeaders = new HashMap<>();
            for( final Header header : httpResponse.getAllHeaders() ) {
              // Each header keeps one value; when a header name repeats, the last value replaces
              // earlier ones.
              responseHeaders.put( header.getName(), Collections.singletonList( header.getValue() ) );
            }
            ticketUrl = CASHelper.authenticate( HTTP_MOVED_TEMP, responseHeaders, user, password );
          } else {
            throw new RuntimeException( "Unexpected status code returned from CAS request '" + httpResponse.getStatusLine().getStatusCode() + "': " + httpResponse.getStatusLine().getReasonPhrase() );
          }
        }
        // The ticket URL returned by CASHelper must answer 200; any other status aborts the
        // sign-in.
        try( final CloseableHttpResponse httpTicketResponse = httpClient.execute( new HttpGet( ticketUrl ) ) ) {
          if( HTTP_OK != httpTicketResponse.getStatusLine().getStatusCode() ) {
            throw new RuntimeException( "Unexpected status code '" + httpTicketResponse.getStatusLine().getStatusCode() + "': " + httpTicketResponse.getStatusLine().getReasonPhrase() );
          }
        }
      } catch( RuntimeException | IOException ex ) {
        throw new RuntimeException( "An error happened while authenticating to CAS: " + ex.getMessage(), ex );
      }

      // Copies each HTTP client cookie into the library's Cookie type; a JSESSIONID match is
      // case-insensitive, and if several match the last one wins.
      contextCookies = new Cookie[cookieStore.getCookies().size()];
      for( int i = 0; i < contextCookies.length; i++ ) {
        final org.apache.http.cookie.Cookie httpCookie = cookieStore.getCookies().get( i );
        contextCookies[i] = new Cookie( httpCookie.getDomain(), httpCookie.getName(), httpCookie.getValue(), httpCookie.getPath(), httpCookie.getExpiryDate(), httpCookie.isSecure() );
        if( httpCookie.getName().equalsIgnoreCase( "JSESSIONID" ) ) {
          jsessionId = httpCookie.getValue();
        }
      }
    } else {
      // Without CAS no cookies exist, jsessionId stays null and the session block below is
      // skipped.
      contextCookies = null;
    }

    // Context creation from enovia server url
    final Context context;
    try {
      context = new Context( serverUrl.toExternalForm() );
    } catch( MatrixException ex ) {
      throw new RuntimeException( "Failed to create MQL context [enoviaServerURL='" + serverUrl.toExternalForm() + "']" );
    }

    // Session credentials and cookies are set before connect(), and only when CAS produced a
    // JSESSIONID.
    if( jsessionId != null ) {
      context.setSessionId( jsessionId );

      if( user != null ) {
        context.getSession().setUserName( user );
      }
      if( password != null ) {
        context.getSession().setPassword( password );
      }
      if( role != null ) {
        context.getSession().setRole( role );
      }
      try {
        context.getSession().setCookies( contextCookies );
        context.getSession().setCookieManagement( true );
      } catch( Exception ex ) {
        throw new RuntimeException( "An error happened while setting session cookies: " + ex.getMessage(), ex );
      }
    }

    // User, password and role are set on the context in both paths, whether or not CAS ran.
    if( user != null ) {
      context.setUser( user + "@@" );
    }
    if( password != null ) {
      context.setPassword( password );
    }
    if( role != null ) {
      context.setRole( role );
    }

    // The server name is stored before connect() so it is present once the context is connected.
    setEnoviaServerName( context, URLHelper.getHostname( enoviaServerUrl ) );

    try {
      context.connect();
    } catch( MatrixException ex ) {
      throw new RuntimeException( "An error happened while connecting to '" + serverUrl.toExternalForm() + "': " + ex.getMessage(), ex );
    }
    return context;
  }

  /**
   * Stores the name under a fixed custom-data key; a MatrixException becomes a RuntimeException.
   */
  private static void setEnoviaServerName( final Context context, final String enoviaServerName ) {
    try {
      context.setCustomData( "__ER_CRAWLER_ENOVIA_SERVER_NAME__", enoviaServerName );
    } catch( MatrixException ex ) {
      throw new RuntimeException( "An error happened while setting custom data to the context: " + ex.getMessage(), ex );
    }
  }

}
