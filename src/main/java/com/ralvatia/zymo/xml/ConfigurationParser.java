package com.ralvatia.zymo.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class parses the configuration XML.
 * The XML looks similar to this: <zymo serverUrl="https://example.com:8843/"
 * /> A simple SAX parser is used to parse the XML.
 */
public class ConfigurationParser extends DefaultHandler {

    /**
     * These stay null until their element is seen. A later element overwrites the earlier values.
     */
    String url;
    String newVersion;
    String exponent;
    String modulus;

    public String getUrl() {
        return url;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public String getExponent() {
        return exponent;
    }

    public String getModulus() {
        return modulus;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // The root is matched by its qualified name, the key element by its local name. Modulus
        // and exponent are kept as the raw attribute strings.
        if (qName.equalsIgnoreCase("zymo")) {
            url = attributes.getValue("serverUrl");
            newVersion = attributes.getValue("update_available");
        } else if (localName.equalsIgnoreCase("publickey")) {
            modulus = attributes.getValue("modulus");
            exponent = attributes.getValue("publicExponent");
        }
    }

}
