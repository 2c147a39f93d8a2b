/*
 * Reads an XML stream of recommended apps into a version code and a list of apps, returned
 * together in a ParsingResult. parse walks the pull-parser events once. The recommended-apps start
 * tag supplies versionCode, and each app start tag's attributes become one RecommendedApp. Text,
 * end tags and all other elements are skipped. A missing or non-integer versionCode raises
 * RecommendedAppsParseException, while XML or I/O errors return null.
 */
package com.brilevan.recommendedappslib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RecommendedAppsXmlFileParser {

    /**
     * Only static members are used, so instances are not created.
     */
    private RecommendedAppsXmlFileParser() {
    }

    public static ParsingResult parse(InputStream is) throws RecommendedAppsParseException {
        if (is == null) {
            throw new IllegalArgumentException("input stream argument is null");
        }

        XmlPullParser parser;
        // appList stays null until the first app tag, so a document with no app elements yields a
        // null list rather than an empty one. versionCode stays 0 if no recommended-apps element
        // appears.
        List<RecommendedApp> appList = null;
        int versionCode = 0;
        try {

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            parser = xmlFactoryObject.newPullParser();

            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(is, null);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // do nothing for now
                        break;

                    case XmlPullParser.START_TAG:
                        String thisNodeName = parser.getName();
                        if (thisNodeName.equals("recommended-apps")) {
                            String versionCodeStr = parser.getAttributeValue(null, "versionCode");
                            if (versionCodeStr == null) {
                                throw new RecommendedAppsParseException("no versionCode specified");
                            }
                            try {
                                // For example, versionCode="12" gives 12, while "1.2" or "abc"
                                // throws. If the element appears more than once, the last value
                                // wins.
                                versionCode = Integer.parseInt(versionCodeStr);
                            } catch (NumberFormatException ex) {
                                throw new RecommendedAppsParseException("Failed to convert version code to integer");
                            }
                        } else if (thisNodeName.equals("app")) {

                            if (appList == null) {
                                appList = new ArrayList<>();
                            }

                            // extract all attributes
                            String iconFile = parser.getAttributeValue(null, "iconFile");
                            // Absent attributes come back as null and are passed on unchanged.
                            // Note that create takes iconResName before iconFile.
                            String iconResName = parser.getAttributeValue(null, "iconResource");
                            String name = parser.getAttributeValue(null, "name");
                            String description = parser.getAttributeValue(null, "description");
                            String linkToIt = parser.getAttributeValue(null, "link");
                            appList.add(RecommendedApp.create(iconResName, iconFile, name, description, linkToIt));

                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    default:
                        break;
                }

                // This advances to the next event, so START_DOCUMENT is only seen on the first
                // pass.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Parser and stream failures are reported only through a null return, so callers must
            // check for null as well as catch the checked exception.
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        ParsingResult result = new ParsingResult();
        result.appList = appList;
        result.versionCode = versionCode;

        return result;
    }

    public static class RecommendedAppsParseException extends Exception {
        public RecommendedAppsParseException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A plain field holder whose appList may be null, as described above.
     */
    public static class ParsingResult {
        public List<RecommendedApp> appList;
        public int versionCode;
    }
}
