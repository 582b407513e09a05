/*
 * Feature names held only as enum constants, with no data or behaviour. valueOf needs the exact
 * spelling, and ordinal() follows declaration order, so renaming or reordering constants changes
 * both.
 */
package com.ralvatia.zymo;

public enum Capability {
    absence,
    activity,
    broadworksControl,
    huntgroups,
    phone_control,
    subscription,
    contactCenter,
    contactCenterNumberRequired,
    publishLinestate,
    chat,

    idAlertingCCCalls,

    queueStatistics,
    findAvailableTime,
    createMeeting,
    callAgentQueue,
    storeFavorites,

    customGroups,
    logoutSafety,
    specificReasonCodes,
    subscribeQueuesInFollowMe,
    serversideToggle,
    voiceMail,
    visualVoiceMail,
    mobilePhone,
    doNotDisturb,
    callTransfer,
    callWaiting,
    callForwardingAlways,
    callForwardingBusy,
    callForwardingNoAnswer,
    simultaneousRingPersonal,
    remoteOffice,
    USSDTransfer,
    defaultPhoneType
}
