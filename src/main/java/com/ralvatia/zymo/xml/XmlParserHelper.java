/*
 * Runs a SAX parse of an XML string, sending its events to the given handler, and reports by a
 * boolean whether the parse finished; the parsed data stays in the handler. The reader is
 * namespace aware and resolves every external entity to empty content.
 */
package com.ralvatia.zymo.xml;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserHelper {

    public static boolean parseXml(String xmlData, DefaultHandler handler) {
        // Null or empty input returns false without touching the handler.
        if (xmlData == null || xmlData.length() == 0) {
            return false;
        }

        SAXParser parser;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness is what fills localName, the name the handlers match on.
            factory.setNamespaceAware(true);
            parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            // Never resolve external entities; substitute empty content instead
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            StringReader sr = new StringReader(xmlData);
            InputSource is = new InputSource(sr);
            // The parse runs synchronously, so every handler callback has run by the time this
            // returns.
            reader.parse(is);
        } catch (SAXException e) {
            // The log includes the full input text.
            Log.e("Ralvatia", "Error reading data from Gate Keeper: " + xmlData, e);
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        } catch (IOException e) {
            Log.w("Ralvatia", "Error reading data from Gate Keeper: "
                    + xmlData, e);
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        } catch (ParserConfigurationException e) {
            Log.e("Ralvatia", "Error reading data from Gate Keeper", e);
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        } catch (Exception e) {
            Log.e("Ralvatia", "Error parsing xml: " + xmlData, e);
            Log.e("ERR", e.getStackTrace().toString());
            return false;
        }

        // True only when the whole document was parsed without an exception.
        return true;
    }

}
