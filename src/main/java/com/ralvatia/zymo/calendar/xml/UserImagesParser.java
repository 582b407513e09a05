/*
 * Reads user_image elements and decodes each one's base64 data attribute into a Bitmap, stored
 * with its user_id in the list returned by getData. Other elements are ignored.
 */
package com.ralvatia.zymo.calendar.xml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvatia.contrib.Base64;
import com.ralvatia.zymo.calendar.data.UserData;
import com.ralvatia.zymo.server.GateKeeperNames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserImagesParser extends DefaultHandler implements GateKeeperNames {

	List<UserData<Bitmap>> data = new ArrayList<UserData<Bitmap>>();

	public List<UserData<Bitmap>> getData() {
		return data;
	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if(localName.equalsIgnoreCase("data")) {
			// do nothing
        } else if (localName.equalsIgnoreCase("user_image")) {
            // user_id may be absent; it is stored as read.
            String userId = attributes.getValue("user_id");
            String encodedImage = attributes.getValue("data");
            // An element without a data attribute adds nothing.
            if (encodedImage != null) {
                // If the base64 text cannot be decoded, the IOException is logged, that image is
                // skipped and parsing goes on.
                try {
                // decode base 64
                byte[] raw = Base64.decode(encodedImage);
                // create bitmap from binary data
                Bitmap bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                data.add(new UserData<Bitmap>(bitmap, userId));
                } catch (IOException e) {
                    Log.w("Ralvatia", "Cannot decode image from server", e);
                    Log.e("ERR", e.getStackTrace().toString());
                }
            }
        }
    }
}
