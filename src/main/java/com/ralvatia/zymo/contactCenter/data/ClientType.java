/*
 * Client kinds, each with an integer code returned by getVal; parse maps prefixed lowercase
 * strings to them.
 */
package com.ralvatia.zymo.contactCenter.data;

public enum  ClientType {
    Unknown(-1),
    Switch(1),
    ContactCenter(2),
    ServiceCenter(3),
    Mobile(4),
    Admin(5);

    int val;

    ClientType(int value) {
        this.val = value;
    }

    public int getVal() { return this.val; }

    /**
     * Unmatched strings return Unknown (-1), no string maps to Admin, and a null value makes the
     * string switch throw NullPointerException.
     */
    public static ClientType parse(String value) {
        switch(value) {
            case "agent_client_type_switch":
                return Switch;
            case "agent_client_type_contact_center":
                return ContactCenter;
            case "agent_client_type_service_center":
                return ServiceCenter;
            case "agent_client_type_mobile":
                return Mobile;
        }
        return Unknown;
    }
}
