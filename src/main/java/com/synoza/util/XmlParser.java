/*
 * Turns XML streams into the two configuration objects with Android's pull parser, reading UTF-8
 * and walking events until the end of the document. parseServerInfo builds a list with one
 * ServerInfo per element named by keyword, while parseSyncState pours matching tags into an
 * existing SyncState. Both map element names to setters by exact, case-sensitive comparison and
 * read each value with nextText, so a recognized element must contain only text. Parse and I/O
 * failures propagate as the declared exceptions.
 */
package com.synoza.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser 
{
	
   /**
    * Returns the list created at the START_DOCUMENT event. Fields are collected only between a
    * keyword start tag and its end tag, so tags outside such an element are ignored and a null
    * keyword adds nothing. Example:
    * <root><info><uuid>a</uuid></info><info><uuid>b</uuid></info></root> with keyword info gives
    * two entries, with uuids a and b.
    */
   public static List<ServerInfo> parseServerInfo(InputStream inXML, String keyword) throws IOException, XmlPullParserException
   {
       List<ServerInfo> serverInfos = null;
       XmlPullParser xpp = Xml.newPullParser();
       xpp.setInput(inXML, "UTF-8");
       int eventType = xpp.getEventType();
       ServerInfo current = null;
       while (eventType != XmlPullParser.END_DOCUMENT) {
           switch (eventType) {
               case XmlPullParser.START_DOCUMENT:
                    serverInfos = new ArrayList<ServerInfo>();
                    break;

               case XmlPullParser.START_TAG:
                    String name = xpp.getName();
                    // Each keyword start tag begins a fresh object, so values from one element
                    // never carry into the next.
                    if (keyword != null && keyword.equals(name)) {
                         current = new ServerInfo();
                    }
                    // nextText leaves the parser on the element's END_TAG, so the following next
                    // call skips it before the END_TAG case can see it. An empty element such as
                    // <uuid/> gives an empty string. Unknown names are skipped, but known tags
                    // nested inside them are still applied.
                    if (current != null) {
                        if ("path".equals(name)) {
                            current.setPath(xpp.nextText());
                        } else if ("uuid".equals(name)) {
                            current.setUuid(xpp.nextText());
                        } else if ("date".equals(name)) {
                            current.setDate(xpp.nextText());
                        } else if ("type".equals(name)) {
                            current.setType(xpp.nextText());
                        } else if ("full".equals(name)) {
                            current.setFull(xpp.nextText());
                        } else if ("app".equals(name)) {
                            current.setApp(xpp.nextText());
                        } else if ("url".equals(name)) {
                            current.setUrl(xpp.nextText());
                        } else if ("gcm".equals(name)) {
                            current.setGcm(xpp.nextText());
                        } else if ("askumts".equals(name)) {
                            current.setAskUmts(xpp.nextText());
                        } else if ("askwifi".equals(name)) {
                            current.setAskWifi(xpp.nextText());
                        } else if ("autorefresh".equals(name)) {
                            current.setAutoRefresh(xpp.nextText());
                        } else if ("autorefreshsilent".equals(name)) {
                            current.setAutoRefreshSilent(xpp.nextText());
                        } else if ("wakeuprefresh".equals(name)) {
                            current.setWakeupRefresh(xpp.nextText());
                        } else if ("lazyload".equals(name)) {
                            current.setLazyLoad(xpp.nextText());
                        } else if ("serverprotocol".equals(name)) {
                             current.setServerProtocol(xpp.nextText());
                        } else if ("servername".equals(name)) {
                             current.setServerName(xpp.nextText());
                        } else if ("serverpath".equals(name)) {
                             current.setServerPath(xpp.nextText());
                        } else if ("serverfile".equals(name)) {
                             current.setServerFile(xpp.nextText());
                        } else if ("socketserverurl".equals(name)) {
                             current.setSocketServerUrl(xpp.nextText());
                        } else if ("socketserverpath".equals(name)) {
                             current.setSocketServerPath(xpp.nextText());
                        } else if ("user".equals(name)) {
                             current.setUser(xpp.nextText());
                        } else if ("offlineretention".equals(name)) {
                             current.setOfflineRetention(xpp.nextText());
                        } else if ("otpkey".equals(name)) {
                            current.setOtpKey(xpp.nextText());
                        } else if ("hidesoftbuttons".equals(name)) {
                       	 // This value goes through the flag setter, which turns the text into a
                       	 // boolean rather than storing it.
                       	 current.setHideSoftButtons(xpp.nextText());
                         }
                    }
                    break;
               case XmlPullParser.END_TAG:
                    name = xpp.getName();

                    // Closing the keyword element appends the finished object and clears current,
                    // so field tags are ignored until the next keyword element opens.
                    if (keyword != null && keyword.equals(name)) {
                         serverInfos.add(current);
                         current = null;
                    }
                    break;
           }
           eventType = xpp.next();
       }
       return serverInfos;
   }

   /**
    * Applies recognized tags at any depth in the document, and a repeated tag leaves its last
    * value. Nothing is created or returned: results live only in syncState's fields, and a null
    * syncState just walks the document. Only START_TAG events are acted on.
    */
   public static void parseSyncState(SyncState syncState, InputStream inXML, String keyword) throws IOException, XmlPullParserException
   {
       
       XmlPullParser xpp = Xml.newPullParser();
       xpp.setInput(inXML, "UTF-8");
       int eventType = xpp.getEventType();
       while (eventType != XmlPullParser.END_DOCUMENT) {
           switch (eventType) {
               case XmlPullParser.START_TAG:
                    String name = xpp.getName();
                    if (syncState != null) {
                        if ("size".equals(name)) {
                            // Example: <response><type>full</type><size>2048</size></response>
                            // leaves type full and size 2048, which SyncTask reads as a pending
                            // sync.
                            syncState.setSize(xpp.nextText());
                        } else if ("path".equals(name)) {
                             syncState.setPath(xpp.nextText());
                        } else if ("uuid".equals(name)) {
                             syncState.setUuid(xpp.nextText());
                        } else if ("date".equals(name)) {
                             syncState.setDate(xpp.nextText());
                        } else if ("sha1".equals(name)) {
                             syncState.setSha1(xpp.nextText());
                        } else if ("type".equals(name)) {
                             syncState.setType(xpp.nextText());
                        } else if ("full".equals(name)) {
                             syncState.setFull(xpp.nextText());
                        } else if ("app".equals(name)) {
                             syncState.setApp(xpp.nextText());
                        } else if ("url".equals(name)) {
                             syncState.setUrl(xpp.nextText());
                        } else if ("expandsize".equals(name)) {
                             syncState.setExpandSize(xpp.nextText());
                        } else if ("landingpage".equals(name)) {
                             syncState.setLandingPage(xpp.nextText());
                        } else if ("script".equals(name)) {
                             syncState.setScript(xpp.nextText());
                        } else if ("force".equals(name)) {
                             syncState.setForce(xpp.nextText());
                        } else if ("error".equals(name)) {
                            // The error field is checked first after parsing, ahead of type and
                            // size, so an error tag alone ends the run in STATE_ERROR.
                            syncState.setError(xpp.nextText());
                        } else if ("secret".equals(name)) {
                             syncState.setSecret(xpp.nextText());
                        }
                   }
                   
                   break;
           }
           eventType = xpp.next();
       }
       
   }
}
