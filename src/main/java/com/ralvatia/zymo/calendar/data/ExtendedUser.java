/*
 * Extends User with telephony and presence data: a per-StatusType map of status bundles and
 * forwards, group names, the user and work states, an activity and a set of capability flags.
 * There are four constructors: a default one, one from explicit fields, one from a Parcel and a
 * copy constructor. Parceling writes the User part and then nine string fields. The capability
 * flags, states, activity, maps and groups are not written, so an object restored from a Parcel
 * has them at their defaults and empty.
 */
package com.ralvatia.zymo.calendar.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvatia.zymo.calendar.user.activity.ZyActivity;
import com.ralvatia.zymo.contactCenter.data.ClientType;
import com.ralvatia.zymo.contactCenter.data.UserState;
import com.ralvatia.zymo.contactCenter.data.UserWorkState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedUser extends User implements Parcelable {
	private UserState userState = UserState.Unknown;
	private UserWorkState userWorkState = UserWorkState.Unknown;
	private ClientType agentClientType = ClientType.Unknown;
	/**
	 * Holds at most one bundle per StatusType; a later setStatus for the same type replaces the
	 * earlier one.
	 */
	private Map<StatusType, StatusBundle> statusMap;
	private Map<StatusType, Forward> forwardMap;
	private ZyActivity activity;
	private List<String> groups;
	private boolean canDnd;
	private boolean canAbsence;
	private boolean canAbsenceForward;
	private boolean canPick;
	private boolean canForward;
	private boolean canCallControl;

	public ExtendedUser() {
		super();
		statusMap = new HashMap<StatusType, StatusBundle>();
		forwardMap = new HashMap<StatusType, Forward>();
		groups = new ArrayList<String>();
	}

	/**
	 * The arguments reach super in a different order from the one declared here (mobile before
	 * private phone, email after fax), so keep both lists aligned when editing.
	 */
	public ExtendedUser(String name, String uid, String department, String email, boolean hasPicture,
			String busPhone, String callCenterPhone, String privatPhone, String mobilePhone, String shortPhone,
			String lyncPhone, String voicemailPhone, String faxPhone, User.Type type, boolean canDnd) {
		super(name, busPhone, callCenterPhone, mobilePhone, privatPhone, shortPhone, lyncPhone, voicemailPhone,
				faxPhone, email, uid, type, hasPicture);
		groups = new ArrayList<String>();
		statusMap = new HashMap<StatusType, StatusBundle>();
		forwardMap = new HashMap<StatusType, Forward>();
		this.department = department;
		this.canDnd = canDnd;
	}

	/**
	 * super(src) must consume the User part first. The nine strings below are then read in exactly
	 * the order writeToParcel writes them, so any change to one side must be mirrored on the
	 * other.
	 */
	private ExtendedUser(Parcel src) {
		super(src);
		statusMap = new HashMap<StatusType, StatusBundle>();
		forwardMap = new HashMap<StatusType, Forward>();
		groups = new ArrayList<String>();
		department = src.readString();
		title = src.readString();
		officeName = src.readString();
		company = src.readString();
		streetAddress = src.readString();
		city = src.readString();
		stateProvince = src.readString();
		postalCode = src.readString();
		country = src.readString();
	}

	/**
	 * The maps and the group list are fresh containers filled with the other user's entries, so
	 * later puts or adds on one user don't show in the other. The StatusBundle, Forward and
	 * activity objects themselves are shared.
	 */
	public ExtendedUser(ExtendedUser other) {
		super(other.name, other.officeNumberBroadWorks, other.officeNumberCUCM, other.mobileNumber, other.homeNumber,
				other.shortNumber, other.lyncNumber, other.pagerNumber, other.faxNumber, other.email, other.uid,
				other.type, other.hasImage);
		statusMap = new HashMap<StatusType, StatusBundle>();
		forwardMap = new HashMap<StatusType, Forward>();
		groups = new ArrayList<String>();
		department = other.department;
		title = other.title;
		officeName = other.officeName;
		company = other.company;
		streetAddress = other.streetAddress;
		city = other.city;
		stateProvince = other.stateProvince;
		postalCode = other.postalCode;
		country = other.country;
		canDnd = other.canDnd;
		canAbsence = other.canAbsence;
		canAbsenceForward = other.canAbsenceForward;
		canPick = other.canPick;
		canForward = other.canForward;
		canCallControl = other.canCallControl;
		userState = other.userState;
		userWorkState = other.userWorkState;
		agentClientType = other.agentClientType;
		activity = other.activity;
		statusMap.putAll(other.statusMap);
		forwardMap.putAll(other.forwardMap);
		groups.addAll(other.groups);
	}

	public boolean isCanDnd() {
		return canDnd;
	}

	public void setCanDnd(boolean canDnd) {
		this.canDnd = canDnd;
	}

	/**
	 * Falls back to StatusBundle.empty when no bundle is stored for the type, unlike getForward,
	 * which returns null for a missing type.
	 */
	public StatusBundle getStatus(StatusType type) {
		StatusBundle ret = statusMap.get(type);
		if (ret == null)
			ret = StatusBundle.empty;
		return ret;
	}

	public Forward getForward(StatusType type) {
		return forwardMap.get(type);
	}

	public void setStatus(StatusBundle bundle) {
		// A Unified bundle is not stored; its getStatus() value is passed on to setStatus instead.
		// Every other bundle is stored under its own type.
		if (bundle.type == StatusType.Unified) // unified status
			setStatus(bundle.getStatus());
		else
			// normal status
			statusMap.put(bundle.getType(), bundle);
	}

	public UserState getUserState() {
		return userState;
	}

	public void setUserState(UserState userState) {
		this.userState = userState;
	}

	public UserWorkState getUserWorkState() {
		return userWorkState;
	}

	public void setUserWorkState(UserWorkState userWorkState) {
		this.userWorkState = userWorkState;
	}

	public ClientType getAgentClientType() {
		return agentClientType;
	}

	public void setAgentClientType(ClientType agentClientType) {
		this.agentClientType = agentClientType;
	}

	public ZyActivity getActivity() {
		return activity;
	}

	public void setActivity(ZyActivity activity) {
		this.activity = activity;
	}

	public void setForward(StatusType type, Forward fwd) {
		forwardMap.put(type, fwd);
	}

	public void addGroup(String type) {
		groups.add(type);
	}

	/**
	 * Returns the live list, so callers that modify it change this user's groups.
	 */
	public List<String> getGroups() {
		return groups;
	}

	public boolean isCanAbsence() {
		return canAbsence;
	}

	public void setCanAbsence(boolean canAbsence) {
		this.canAbsence = canAbsence;
	}

	public boolean isCanAbsenceForward() {
		return canAbsenceForward;
	}

	public void setCanAbsenceForward(boolean canForward) {
		this.canAbsenceForward = canForward;
	}

	public boolean isCanCallControl() {
		return canCallControl;
	}

	public void setCanCallControl(boolean canCallControl) {
		this.canCallControl = canCallControl;
	}

	public void setCanPick(boolean canPick) {
		this.canPick = canPick;
	}

	public void setCanForward(boolean canForward) {
		this.canForward = canForward;
	}

	public boolean isCanPick() {
		return canPick;
	}

	public boolean isCanForward() {
		return canForward;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dst, int flags) {
		// Must stay in step with the Parcel constructor's read order.
		super.writeToParcel(dst);

		dst.writeString(department);
		dst.writeString(title);
		dst.writeString(officeName);
		dst.writeString(company);
		dst.writeString(streetAddress);
		dst.writeString(city);
		dst.writeString(stateProvince);
		dst.writeString(postalCode);
		dst.writeString(country);
	}

	public static final Parcelable.Creator<ExtendedUser> CREATOR = new Parcelable.Creator<ExtendedUser>() {
		public ExtendedUser createFromParcel(Parcel src) {
			return new ExtendedUser(src);
		}

		public ExtendedUser[] newArray(int size) {
			return new ExtendedUser[size];
		}
	};
}
