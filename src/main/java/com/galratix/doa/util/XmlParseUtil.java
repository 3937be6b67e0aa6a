/*
 * Reads and writes a flat list of key/value pairs as XML, using the Android pull parser and
 * serializer. save writes an elements root with one element per pair, each holding a key child and
 * then a value child. getElements reads that same layout back into a map. Both methods fix UTF-8
 * as the encoding.
 */
package com.galratix.doa.util;

import android.util.Xml;

import com.galratix.doa.util.entity.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class XmlParseUtil {

    /**
     * 保存したElementsを取り出す。
     */
    public static Map<String, String> getElements(final InputStream is) throws XmlPullParserException, IOException{
        // Set on START_DOCUMENT, which a fresh pull parser reports first, so the list exists
        // before any tag is handled.
        List<XmlElement> elements = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        XmlElement element = null;

        while(eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType) {
                case XmlPullParser.START_DOCUMENT:
                    elements = new ArrayList<XmlElement>();
                    break;

                case XmlPullParser.END_TAG:
                    if("element".equals(parser.getName())) {
                        // Adds the finished element and clears the reference. Key and value tags
                        // must therefore sit inside an element, since they dereference it.
                        elements.add(element);
                        element = null;
                    }
                    break;

                case XmlPullParser.START_TAG:
                    if("element".equals(parser.getName())) {
                        element = new XmlElement();
                    }

                    if("key".equals(parser.getName())) {
                        // nextText consumes the text and leaves the parser on the key's end tag,
                        // so the next call to next() continues after it. Tags other than element,
                        // key and value are ignored.
                        element.setKey(parser.nextText());
                    }

                    if("value".equals(parser.getName())){
                        element.setValue(parser.nextText());
                    }

                    break;
            }

            eventType = parser.next();
        }
        
        Map<String, String> map = new HashMap<String, String>();
        // A later element with the same key replaces the earlier value, because HashMap.put
        // overwrites it.
        for (XmlElement xmlelement : elements) {
            String key = xmlelement.getKey();
            String value = xmlelement.getValue();
            map.put(key, value);
        }

        return map;
    }

    
    /**
     * XMLファイルを保存する。
     */
    public static void save(final List<XmlElement> elements, final OutputStream os) throws IllegalArgumentException, IllegalStateException, IOException{
        final String enc = "UTF-8";
        // Written as standalone="yes" in the XML declaration.
        final boolean standalone = true;
        
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(os, enc);

        serializer.startDocument(enc, standalone);
        serializer.startTag(null, "elements");

        // Each pair becomes an element holding its key and then its value, the layout that
        // getElements expects.
        for(XmlElement xmlelement : elements){
            serializer.startTag(null, "element");

            serializer.startTag(null, "key");
            serializer.text(xmlelement.getKey());
            serializer.endTag(null, "key");

            serializer.startTag(null, "value");
            serializer.text(xmlelement.getValue());
            serializer.endTag(null, "value");

            serializer.endTag(null, "element");
        }

        serializer.endTag(null, "elements");
        serializer.endDocument();

        // Flushes and closes the caller's stream, so the caller must not write to it afterwards.
        os.flush();
        os.close();
    }
}
