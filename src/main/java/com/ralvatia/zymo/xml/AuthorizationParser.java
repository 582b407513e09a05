/*
 * Collects an authorization reply as a SAX handler: attributes of the authorization element become
 * token, uid and related strings, the text of each capability element becomes a Capability, and,
 * inside config, it gathers absence templates, categories, activity templates and config flags.
 * Boolean flags track which section is open, and sb buffers text from the start tag that creates
 * it until the next end tag, which sets it back to null. Results are read through the getters once
 * parsing is done; the lists are returned directly.
 */
package com.ralvatia.zymo.xml;

import android.util.Log;

import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.Config;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;
import com.ralvatia.zymo.calendar.data.Status;
import com.ralvatia.zymo.calendar.user.activity.ActivityForwardType;
import com.ralvatia.zymo.calendar.user.activity.ActivityTemplate;
import com.ralvatia.zymo.data.KeyVal;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthorizationParser extends DefaultHandler {

    private String token;
    private String uid = null;
    private String logoMd5;
    private String clientKey;
    private String updatePath;
    private String ussdTransferCode;
    /**
     * Non-null only while collecting the text of a capability or category element; characters
     * appends to it and every endElement clears it.
     */
    private StringBuilder sb;
    /**
     * Attributes of the open capability element, saved at its start tag because they are used only
     * when its end tag gives its text.
     */
    private String currentUssdCode;
    private String currentDefaultPhoneType;
    /**
     * Stays 0 when no defaultPhoneType capability is seen.
     */
    private int defaultPhoneType;
    private String currentCategoryDescription;

    private final List<AbsenceTemplate> absenceTemplates = new ArrayList<AbsenceTemplate>();
    private final List<KeyVal<String>> categories = new ArrayList<KeyVal<String>>();
    private final List<ActivityTemplate> activityTemplates = new ArrayList<>();
    /**
     * Section flags: set by a section's start tag and cleared by some of the matching end tags in
     * endElement.
     */
    private boolean inConfig = false;
    private boolean inAbsenceTemplates = false;
    private boolean inCategories = false;
    private boolean inActivityTemplates = false;

    private final List<Capability> capabilities = new ArrayList<Capability>();
	private final List<Config> configs = new ArrayList<Config>();

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public String getLogoMd5() {
        return logoMd5;
    }

    public String getClientKey() {
        return clientKey;
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }

    public List<KeyVal<String>> getCategories() {
        return categories;
    }

    public String getUssdTransferCode() {
        return ussdTransferCode;
    }

    public int getDefaultPhoneType() {
        return defaultPhoneType;
    }

    public List<AbsenceTemplate> getAbsenceTemplates() {
        return absenceTemplates;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String tag,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, tag, attributes);
        // Matching is on localName, which SAX fills only when the parser is namespace aware, and
        // ignores case.
        if (localName.equalsIgnoreCase("authorization")) {
            token = attributes.getValue("token");
            clientKey = attributes.getValue("client_key");
            uid = attributes.getValue("uid");
            updatePath = attributes.getValue("update");
            logoMd5 = attributes.getValue("logo-md5");
        } else if (localName.equalsIgnoreCase("capability")) {
            // A fresh buffer per capability, so no text from an earlier element carries over.
            sb = new StringBuilder();
            currentUssdCode = attributes.getValue("ussdcode");
            currentDefaultPhoneType = attributes.getValue("default_phone_type");
        } else if (localName.equalsIgnoreCase("config")) {
            inConfig = true;
        } else if (inConfig) {
            parseConfig(localName, attributes);
        }
    }

    private void parseConfig(String localName, Attributes attributes) {
        // Section start tags are checked before the flags, so a new section is recognised even
        // while another section's flag is still set.
        if ("absence_templates".equalsIgnoreCase(localName)) {
            inAbsenceTemplates = true;
        } else if ("categories".equalsIgnoreCase(localName)) {
            inCategories = true;
        } else if ("activity_templates".equalsIgnoreCase(localName)) {
            inActivityTemplates = true;
        } else if (inAbsenceTemplates) {
            if (localName.equalsIgnoreCase("template")) {
                String description = attributes.getValue("description");
                String subject = attributes.getValue("subject");
                String forward = attributes.getValue("forward");
                String language = attributes.getValue("language");
                String _startTime = attributes.getValue("start_time");
                String _durationMinutes = attributes.getValue("duration_minutes");
                String category = attributes.getValue("category");
                // parseInt throws NumberFormatException for a missing or non-numeric start_time,
                // which ends the whole parse.
                int startTimeMinutes = Integer.parseInt(_startTime);
                // Minutes after midnight become hours and minutes without zero padding: 545 gives
                // "9:5" and 600 gives "10:0", while -1 keeps the raw "-1".
                String timeString = startTimeMinutes != -1 ? startTimeMinutes / 60 + ":" + startTimeMinutes % 60 : _startTime;
                int durationMinutes = Integer.parseInt(_durationMinutes);

                // Same conversion for the duration: 90 gives "1:30".
                String durationString = durationMinutes != -1 ? durationMinutes / 60 + ":" + durationMinutes % 60 : _durationMinutes;
                absenceTemplates.add(new AbsenceTemplate(description, subject, timeString, durationString, category, language, forward, 10));
            }
        } else if (inCategories) {
            if (localName.equalsIgnoreCase("category")) {
                currentCategoryDescription = attributes.getValue("description");
                // Opens the buffer that collects the category's text, stored with this description
                // when the category ends.
                sb = new StringBuilder();
            }
        } else if (inActivityTemplates) {
            if (localName.equalsIgnoreCase("template")) {
                // template_id and duration_minutes must be integers, or parseInt throws and the
                // parse ends.
                int templateId = Integer.parseInt(attributes.getValue("template_id"));
                String description =attributes.getValue("description");
                String icon = attributes.getValue("icon");
                String statusStr = attributes.getValue("status");
                String forwardStr = attributes.getValue("forward_type");
                int durationMinutes = Integer.parseInt(attributes.getValue("duration_minutes"));
                String phoneNumber = attributes.getValue("phone_number");
                String displayName = attributes.getValue("display_name");
                ActivityForwardType forwardType = ActivityForwardType.parse(forwardStr);
                Status status = Status.parse(statusStr);
                ActivityTemplate template = new ActivityTemplate(templateId, description, icon, status, forwardType, phoneNumber,durationMinutes, displayName);
                activityTemplates.add(template);
            }
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        // Text outside a capability or category element is dropped; SAX may deliver one text node
        // in several chunks, so each chunk is appended.
        if (sb != null) {
            sb.append(ch, start, length);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        super.endElement(uri, localName, name);
        // An empty capability element skips this branch.
        if (localName.equalsIgnoreCase("capability") && sb != null && sb.length() > 0) {
            try {
                // valueOf needs the exact constant name, so surrounding whitespace such as "
                // USSDTransfer " throws and the capability is logged and skipped.
                Capability c = Capability.valueOf(sb.toString());
                capabilities.add(c);
                // The attribute saved at this element's start tag is applied only when its text
                // names the matching capability.
                if (c == Capability.USSDTransfer) {
                    ussdTransferCode = currentUssdCode;
                } else if (c == Capability.defaultPhoneType) {
                    defaultPhoneType = parsePhoneType(currentDefaultPhoneType);
                }
            } catch (Exception e) {
                Log.w("Ralvatia", "Unknown capability encountered: " + sb.toString());
                Log.e("ERR", e.getStackTrace().toString());
            }
        } else if (inConfig) {
            if (inCategories) {
                if (localName.equalsIgnoreCase("category") && sb != null) {
                    // The category text is the key and the description attribute the value.
                    categories.add(new KeyVal<String>(sb.toString(), currentCategoryDescription));
                } else if (localName.equalsIgnoreCase("categories")) {
                    inCategories = false;
                }
            }
			// Each of these end tags adds its flag, so a tag that appears twice adds it twice.
			if (localName.equalsIgnoreCase("huntgroup_hide_general_logout")) {
				configs.add(Config.huntgroup_hide_general_logout);
			} else if (localName.equalsIgnoreCase("huntgroup_only_own_groups")) {
				configs.add(Config.huntgroup_only_own_groups);
			} else if (localName.equalsIgnoreCase("hide_groups_section")) {
				configs.add(Config.hide_groups_section);
			} else if (localName.equalsIgnoreCase("config")) {
                inConfig = false;
            } else if (localName.equalsIgnoreCase("absence_templates")) {
				inAbsenceTemplates = false;
			}
        }
        // Cleared on every end tag, so a buffered element's text ends at the first closing tag
        // inside it.
        sb = null;
    }

    /**
     * Exact, case-sensitive match: office 1, mobile 2, short_number 3, lync_number 4; null or any
     * other value gives 0.
     */
    private int parsePhoneType(String currentDefaultPhoneType) {
        if (currentDefaultPhoneType == null) {
            return 0;
        }

        if ("office".equals(currentDefaultPhoneType)) {
            return 1;
        } else if ("mobile".equals(currentDefaultPhoneType)) {
            return 2;
        } else if ("short_number".equals(currentDefaultPhoneType)) {
            return 3;
        } else if ("lync_number".equals(currentDefaultPhoneType)) {
            return 4;
        }
        return 0;
    }

    public List<Config> getConfigs() {
        return configs;
    }

    public List<ActivityTemplate> getActivityTemplates() {
        return activityTemplates;
    }


}
