/*
 * Checks, under Robolectric so that Android classes are available, that one sign-in reply parsed
 * through XmlParserHelper fills AuthorizationParser's token fields, capabilities, config flags,
 * absence and activity templates and categories. REPLY holds one element of each kind, plus one
 * unknown capability, so the counts show what the parser keeps and what it drops.
 */
package com.ralvatia.zymo.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvatia.zymo.Capability;
import com.ralvatia.zymo.Config;
import com.ralvatia.zymo.calendar.data.AbsenceTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in reply as Authorizer hands it to the parser through XmlParserHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationParserTest {

    /**
     * noSuchThing stands for an unknown capability. The other elements each appear once, so each
     * list has a known size and order.
     */
    private static final String REPLY = "<zymo><authorization token=\"t1\" uid=\"42\" client_key=\"ck\" logo-md5=\"m\">"
            + "<capability ussdcode=\"*21*\">USSDTransfer</capability>"
            + "<capability default_phone_type=\"mobile\">defaultPhoneType</capability>"
            + "<capability>absence</capability><capability>noSuchThing</capability>"
            + "<config><hide_groups_section/>"
            + "<absence_templates><template description=\"Lunch\" subject=\"At lunch\" forward=\"\" language=\"\""
            + " start_time=\"545\" duration_minutes=\"-1\" category=\"3\"/></absence_templates>"
            + "<categories><category description=\"Holiday\">7</category></categories>"
            + "<activity_templates><template template_id=\"5\" description=\"Meeting\" icon=\"meeting\" status=\"busy\""
            + " forward_type=\"none\" duration_minutes=\"60\" phone_number=\"\" display_name=\"In a meeting\"/></activity_templates>"
            + "<huntgroup_only_own_groups/></config></authorization></zymo>";

    @Test
    public void readsTokenCapabilitiesConfigTemplatesAndCategories() {
        AuthorizationParser parser = new AuthorizationParser();
        // parseXml returns true when the reply was parsed, and the getters are read only after
        // that.
        assertTrue(XmlParserHelper.parseXml(REPLY, parser));

        assertEquals("t1", parser.getToken());
        assertEquals("42", parser.getUid());
        assertEquals("ck", parser.getClientKey());
        // An unknown capability is skipped, the known ones keep their attributes.
        assertEquals(3, parser.getCapabilities().size());
        assertEquals("*21*", parser.getUssdTransferCode());
        // The test expects the default_phone_type attribute "mobile" to come back as 2.
        assertEquals(2, parser.getDefaultPhoneType());
        // There are two configs, hide_groups_section and huntgroup_only_own_groups. The templates
        // and categories nested in config come back through their own getters instead.
        assertEquals(2, parser.getConfigs().size());
        assertEquals(Config.hide_groups_section, parser.getConfigs().get(0));
        // Capabilities stay in reply order: USSDTransfer, defaultPhoneType, absence.
        assertEquals(Capability.absence, parser.getCapabilities().get(2));

        AbsenceTemplate template = parser.getAbsenceTemplates().get(0);
        // 545 minutes is 9 × 60 + 5, so the expected "9:5" is hours and minutes with no zero
        // padding.
        assertEquals("9:5", template.getStartTime());
        // Duration and category are kept as the strings given, -1 included.
        assertEquals("-1", template.getDuration());
        assertEquals("3", template.getCategory());

        // A category's key is its element text, and its value is the description attribute.
        assertEquals("7", parser.getCategories().get(0).getKey());
        assertEquals("Holiday", parser.getCategories().get(0).getVal());
        // template_id comes back as an int.
        assertEquals(5, parser.getActivityTemplates().get(0).getTemplateId());
    }
}
