/*
 * Reads a logo from XML: the base64 data attribute of a logo element is decoded to bytes and then
 * to an Android Bitmap, which getLogo returns.
 */
package com.ralvatia.zymo.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvatia.contrib.Base64;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetLogoParser extends DefaultHandler {
    /**
     * Null until a logo decodes; a later logo element that decodes replaces it.
     */
    Bitmap logo;

    public Bitmap getLogo() {
        return logo;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        if (localName.equalsIgnoreCase("logo")) {
            String data = attributes.getValue("data");
            if (null != data) {
                try {
                    byte[] imageByte = Base64.decode(data);
                    Bitmap image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
                    // decodeByteArray returns null instead of throwing when the bytes are not an
                    // image it can read.
                    if (image == null) {
                        Log.w("Ralvatia", "Cannot decode image from server, no error");
                    } else {
                        logo = image;
                    }
                } catch (IOException e) {
                    Log.w("Ralvatia", "Cannot decode image from server", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            }
        }
    }

}
