/*
 * Builds an XML message as a DOM document whose root is an action element and writes it out as
 * text. Callers create elements through createElement so they belong to this document, attach them
 * under the root with addElement, and then call toString to get the serialised XML with a
 * declaration and indentation.
 */
package com.ralvatia.zymo.xml;

import android.util.Log;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is used to build XML messages that have the following format:
 *
 * <action> ... subitems ... </action>
 */
public class GateKeeperRequest {
    /**
     * Both stay null if the document builder could not be configured.
     */
    Document mDoc;
    Element mRoot;

    public GateKeeperRequest() {

        try {
            // If this fails, mDoc and mRoot stay null, and later calls to addElement or
            // createElement throw NullPointerException.
            mDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .newDocument();
            mRoot = mDoc.createElement("action");
            mDoc.appendChild(mRoot);
        } catch (ParserConfigurationException e) {
            Log.e("Ralvatia", "Error initializing gatekeeper request", e);
            Log.e("ERR", e.getStackTrace().toString());
        }

    }

    /**
     * The element must come from this instance's createElement; DOM rejects a node owned by
     * another document.
     */
    public void addElement(Element newElement) {
        mRoot.appendChild(newElement);
    }

    public Element createElement(String name) {
        return mDoc.createElement(name);
    }

    @Override
    public String toString() {
        // A new transformer is built on every call, so toString serialises the document as it
        // stands at that moment.
        TransformerFactory transfac = TransformerFactory.newInstance();
        Transformer trans;
        try {
            trans = transfac.newTransformer();
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            // These properties shape the declaration and indentation of the output.
            trans.setOutputProperty(OutputKeys.VERSION, "1.1");
            trans.setOutputProperty(OutputKeys.ENCODING, "UTF8");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(mDoc);
            trans.transform(source, result);
            // The writer holds characters, so the encoding setting only changes the text of the
            // declaration.
            String xmlString = sw.toString();

            return xmlString;
        } catch (TransformerConfigurationException e) {
            Log.e("Ralvatia", "Error creating XML", e);
            Log.e("ERR", e.getStackTrace().toString());
        } catch (TransformerException e) {
            Log.e("Ralvatia", "Error creating XML", e);
            Log.e("ERR", e.getStackTrace().toString());
        } catch (NullPointerException e) {
            Log.e("Ralvatia", "Error creating XML", e);
            Log.e("ERR", e.getStackTrace().toString());
        }
        // Reached only after a caught error, so callers must handle a null result.
        return null;
    }
}
