/*
 * Parses caller-id style text made of key=value lines into optional fields and renders those
 * fields as a multi-line display string. parseId builds the object and buildIdString joins its
 * non-null fields with newlines. getIDString chains the two and falls back to the no_information
 * string when parsing yields nothing.
 */
package com.ralvatia.zymo;

import android.content.Context;

public class IdParseFormat {
    /**
     * Each field stays null when its key is missing from the parsed text; only parseId sets them.
     */
    String name = null;
    String number = null;
    String company = null;
    String title = null;
    String info = null;
    String city = null;
    String street = null;

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getCompany() {
        return company;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public static String getIDString(final Context context, final String id, final boolean fullAddress,
                                     final StringBuilder builder) {
        final IdParseFormat format = parseId(id);

        if (format == null) {
            return context.getString(R.string.no_information);
        }

        // When a builder is given, the parsed number is appended to it as a second output
        // alongside the returned display text.
        if (builder != null) {
            builder.append(format.number);
        }

        return buildIdString(context, fullAddress, format);
    }

    public static String buildIdString(final Context context, final boolean fullAddress, final IdParseFormat format) {
        if (format == null) {
            return context.getString(R.string.no_information);
        }

        final StringBuilder builder = new StringBuilder();
        // first tracks whether anything has been written yet, so a newline goes only between
        // fields and never before the first one.
        boolean first = true;

        if (format.name != null) {
            builder.append(format.name);
            first = false;
        }
        if (format.number != null) {
            if (!first) {
                builder.append("\n");
            }

            builder.append(format.number);
            first = false;
        }
        // The company is skipped when it repeats the name ignoring case; for example, name=Sales
        // with company=SALES prints one line.
        if (format.company != null && !format.company.equalsIgnoreCase(format.name)) {
            if (!first) {
                builder.append("\n");
            }

            builder.append(format.company);
            first = false;
        }
        if (format.title != null) {
            if (!first) {
                builder.append("\n");
            }
            builder.append(format.title);
            first = false;
        }

        // City and street appear only for full-address output, and info always comes last.
        if (fullAddress) {
            if (format.city != null) {
                if (!first) {
                    builder.append("\n");
                }
                builder.append(format.city);
                first = false;
            }
            if (format.street != null) {
                if (!first) {
                    builder.append("\n");
                }
                builder.append(format.street);
                first = false;
            }
        }

        if (format.info != null) {
            if (!first) {
                builder.append("\n");
            }

            builder.append(format.info);
        }

        return builder.toString();
    }

    public static IdParseFormat parseId(final String id) {
        if (id == null) {
            return null;
        }

        // Carriage returns are removed so that \n and \r\n line endings split the same way.
        final String fixed = id.replace("\r", "");
        final String[] lines = fixed.split("\n");
        final IdParseFormat format = new IdParseFormat();

        for (String line : lines) {
            final String[] entries = line.split("=");

            // Lines without exactly one '=' followed by text are ignored, for example "a=b=c" or
            // "name=".
            if (entries.length != 2) {
                continue;
            }

            final String key = entries[0];
            String value = entries[1];

            if (value.length() == 0) {
                value = null;
            }

            // Keys match ignoring case, and a repeated key keeps its last value.
            if (key.equalsIgnoreCase("name")) {
                format.name = value;
            } else if (key.equalsIgnoreCase("number")) {
                format.number = value;
            } else if (key.equalsIgnoreCase("company")) {
                format.company = value;
            } else if (key.equalsIgnoreCase("title")) {
                format.title = value;
            } else if (key.equalsIgnoreCase("info")) {
                format.info = value;
            } else if (key.equalsIgnoreCase("city")) {
                format.city = value;
            } else if (key.equalsIgnoreCase("StreetAddress")) {
                format.street = value;
            }
        }

        // A number alone is not enough: "number=123" gives null, so getIDString shows the
        // no_information text.
        if (format.name == null && format.company == null && format.title == null && format.info == null
                && format.city == null && format.street == null) {
            return null;
        }

        return format;
    }
}
