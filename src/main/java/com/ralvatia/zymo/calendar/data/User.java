/*
 * Models a person, resource or room with contact details, presence and an optional list of
 * calendar entries, and renders itself as a list row. Instances come from a database cursor via
 * fromCursor, from the full constructor, or from a Parcel via the protected constructor paired
 * with writeToParcel. Whether entries is null drives the row layout, the busy line and the
 * appointment list. showEntries and showEarlierEntries, set through showExtended and showEarlier,
 * control what the appointment views show. setImage fills the profile picture separately from
 * toView, so a caller renders the row first and then supplies the image.
 */
package com.ralvatia.zymo.calendar.data;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvatia.zymo.AnimatedProfilePicture;
import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.AppointmentsView;
import com.ralvatia.zymo.calendar.BusyLineView;
import com.ralvatia.zymo.dataprovider.UserPictureProvider;
import com.ralvatia.zymo.listAdapters.Viewable;

import java.util.Date;
import java.util.List;

/**
 * Natural ordering is by name only (see compareTo), so two users with the same name compare as
 * equal even when their uid differs.
 */
public class User implements Comparable<User>, Viewable {

    // By which users can be identified uniquely
    String uid;
    // The memorable name of a user
    String name = "";
    /**
     * Filled only through their setters; fromCursor and the constructors leave them empty.
     */
    String forename = "";
    String surname = "";
    // The e-mail address
    String email = "";

    /**
     * After the full constructor, the phone fields below, together with name and email, are never
     * null, because null arguments become empty strings. The setters store whatever they are
     * given.
     */
    String officeNumberBroadWorks = "";
    String officeNumberCUCM = "";
    String mobileNumber = "";
    String homeNumber = "";
    String shortNumber = "";
    String lyncNumber = "";
    String pagerNumber = "";
    String faxNumber = "";
    String department = "";
    String title="";
    String alias = "";
    String initials = "";
    String officeName = "";
    String company = "";
    String streetAddress = "";
    String city = "";
    String stateProvince = "";
    String postalCode = "";
    String country = "";
    String managerDn = "";
    String alternativeDn = "";
    String note = "";
    String description = "";
    String info = "";
    String keywords = "";
    String systemKeywords = "";

    /**
     * Set from the has_image column in fromCursor, where only the value 1 counts as true.
     */
    boolean hasImage;
    boolean isFavorite;
    boolean isSyncronized;

    public void setShowEntries(boolean showEntries) {
        this.showEntries = showEntries;
    }

    @Override
    public void showEarlier(boolean state) {
        this.showEarlierEntries = state;
    }

    /**
     * When false, toView calls showFromNow(true) on the busy line. The flag is also passed
     * unchanged to AppointmentsView.setEntries.
     */
    boolean showEarlierEntries;
    /**
     * Appointments become visible only when this is true and entries is non-empty. showExtended is
     * the Viewable entry point that sets it.
     */
    boolean showEntries;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Stays null until setStatus is called. writeToParcel calls status.toString(), so status must
     * be set before parceling.
     */
    Status status;

    public User () {}

    /**
     * Passing null returns the user to the plain row layout and hides both calendar views on the
     * next toView.
     */
    public void setEntries(List<CalendarEntry> entries) {
        this.entries = entries;
    }

    /**
     * Each type has a fixed integer code used when parceling; getType maps the code back.
     */
    public enum Type {
        Person(0),
        Resource(1),
        Room(2);

        int val = 0;
        private Type(int val) {
            this.val = val;
        }
        public int getVal() {
            return val;
        }

        /**
         * Any code other than 1 or 2 yields Person, so getType(7) gives Person.
         */
        public static Type getType(int t) {
            switch(t) {
                case 0: return Person;
                case 1: return Resource;
                case 2: return Room;
            }
            return Person;
        }
    }

    /**
     * Defaults to Person; the full constructor replaces it with its argument as given.
     */
    Type type = Type.Person;

    public boolean isSyncronized() {
        return isSyncronized;
    }

    public void setSyncronized(boolean syncronized) {
        isSyncronized = syncronized;
    }

    /**
     * A null list means no calendar data was loaded and selects the plain layout. An empty list
     * still counts as loaded: the busy line gets its data and the appointments stay hidden.
     */
    List<CalendarEntry> entries;
    Date entryDate;

    /**
     * Expects the cursor to be positioned on a row. Column lookups use getColumnIndex, which
     * returns -1 for a missing column. Name, email and phone columns read as null become empty
     * strings in the constructor. The type is always Person, and has_image counts as true only
     * when it equals 1.
     */
    public static User fromCursor(Cursor cursor) {
        int idx_name = cursor.getColumnIndex("name");
        int  idx_officeBW = cursor.getColumnIndex("office_broadworks");
        int  idx_officeCUCM = cursor.getColumnIndex("office_cucm");
        int  idx_mobile = cursor.getColumnIndex("mobile");
        int  idx_home = cursor.getColumnIndex("home");
        int  idx_short = cursor.getColumnIndex("shortNumber");
        int  idx_lync = cursor.getColumnIndex("lyncNumber");
        int  idx_pager = cursor.getColumnIndex("pagerNumber");
        int  idx_fax = cursor.getColumnIndex("faxNumber");
        int  idx_email = cursor.getColumnIndex("email");
        int  idx_id = cursor.getColumnIndex("_id");
        int  idx_hasImage = cursor.getColumnIndex("has_image");

        User user = new User(
                cursor.getString(idx_name),
                cursor.getString(idx_officeBW),
                cursor.getString(idx_officeCUCM),
                cursor.getString(idx_mobile),
                cursor.getString(idx_home),
                cursor.getString(idx_short),
                cursor.getString(idx_lync),
                cursor.getString(idx_pager),
                cursor.getString(idx_fax),
                cursor.getString(idx_email),
                cursor.getString(idx_id),
                Type.Person,
                cursor.getInt(idx_hasImage) == 1);

        return user;
    }

    /**
     * uid and type are stored as given, without the null-to-empty handling applied to the other
     * string arguments. Fields outside the parameter list keep their empty-string defaults.
     */
    public User(String name, String officeNumberBroadWorks,
                String officeNumberCUCM, String mobileNumber,
                String homeNumber, String shortNumber, String lyncNumber,
                String pagerNumber, String faxNumber, String email, String uid, Type type, boolean hasImage) {
        super();
        this.name = name;
        if (this.name == null)
            this.name  = "";
        this.uid = uid;
        this.officeNumberBroadWorks = officeNumberBroadWorks;
        if (this.officeNumberBroadWorks == null)
            this.officeNumberBroadWorks = "";
        this.officeNumberCUCM = officeNumberCUCM;
        if (this.officeNumberCUCM == null)
            this.officeNumberCUCM = "";
        this.mobileNumber = mobileNumber;
        if (this.mobileNumber == null)
            this.mobileNumber = "";
        this.homeNumber = homeNumber;
        if (this.homeNumber == null)
            this.homeNumber = "";
        this.shortNumber = shortNumber;
        if (this.shortNumber == null)
            this.shortNumber = "";
        this.lyncNumber = lyncNumber;
        if (this.lyncNumber == null)
            this.lyncNumber = "";
        this.pagerNumber = pagerNumber;
        if (this.pagerNumber == null)
            this.pagerNumber = "";
        this.faxNumber = faxNumber;
        if (this.faxNumber == null)
            this.faxNumber = "";
        this.email = email;
        if (this.email == null)
            this.email = "";
        this.type = type;

        this.hasImage = hasImage;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getOfficeNumberBroadWorks() {
        return officeNumberBroadWorks;
    }
    public void setOfficeNumberBroadWorks(String officeNumberBroadWorks) {
        this.officeNumberBroadWorks = officeNumberBroadWorks;
    }
    public String getOfficeNumberCUCM() {
        return officeNumberCUCM;
    }
    public void setOfficeNumberCUCM(String officeNumberCUCM) {
        this.officeNumberCUCM = officeNumberCUCM;
    }
    public String getMobileNumber() {
        return mobileNumber;
    }
    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }
    public String getHomeNumber() {
        return homeNumber;
    }
    public void setHomeNumber(String homeNumber) {
        this.homeNumber = homeNumber;
    }
    public String getShortNumber() {
        return shortNumber;
    }
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }
    public String getLyncNumber() {
        return lyncNumber;
    }

    public String getPagerNumber() {return pagerNumber; }
    public void setPagerNumber(String pagerNumber) {
        this.pagerNumber = pagerNumber;
    }

    public String getFaxNumber() {
        return faxNumber;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getForename() { return forename; }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setLyncNumber(String lyncNumber) {
        this.lyncNumber = lyncNumber;
    }
    public String getUid() {
        return uid;
    }
    public void setUid(String uid) {
        this.uid = uid;
    }
    public String getDepartment() {
        return department;
    }
    public void setDepartment(String department) {
        this.department = department;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getInitials() {
        return initials;
    }
    public void setInitials(String initials) {
        this.initials = initials;
    }
    public String getOfficeName() {
        return officeName;
    }
    public void setOfficeName(String officeName) {
        this.officeName = officeName;
    }
    public String getCompany() { return company; }
    public void setCompany(String company) {
        this.company = company;
    }
    public String getStreetAddress() {
        return streetAddress;
    }
    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getStateProvince() {
        return stateProvince;
    }
    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }
    public String getPostalCode() {
        return postalCode;
    }
    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }

    public Type getType() {
        return type;
    }

    /**
     * Returns managerDn, which is set through setManagerDn; the getter and setter names differ.
     */
    public String getManagerID() { return managerDn; }
    public void setManagerDn(String manager){
        this.managerDn = manager;
    }
    public String getAlternativeID() { return alternativeDn; }
    public void setAlternativeDn(String assistant){
        this.alternativeDn = assistant;
    }
    public String getNote() { return note; }
    public void setNote(String note){
        this.note = note;
    }
    public String getDescription() { return description; }
    public void setDescription(String purpose){
        this.description = purpose;
    }
    public String getInfo() { return info; }
    public void setInfo(String info){
        this.info = info;
    }
    public String getKeywords() { return keywords; }
    public void setKeywords(String keywords){
        this.keywords = keywords;
    }
    public String getSystemKeywords() { return systemKeywords; }
    public void setSystemKeywords(String systemKeywords) {
        this.systemKeywords = systemKeywords;
    }

    public boolean hasImage() {
        return hasImage;
    }

    public void setHasImage(boolean hasImage) {
        this.hasImage = hasImage;
    }

    /**
     * Uses String.compareTo, which is case-sensitive by UTF-16 code unit. "Zoe" therefore sorts
     * before "adam", because 'Z' (90) is below 'a' (97).
     */
    @Override
    public int compareTo(@NonNull User other) {
        return name.compareTo(other.name);
    }

    /**
     * True once setEntries has supplied a non-null list, even an empty one.
     */
    public boolean calendarEntriesAvailable() {
        return entries != null;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The layout resource doubles as the view type, so rows with and without calendar data are
     * inflated from different layouts.
     */
    @Override
    public int getViewType() {
        if(entries == null) {
            return R.layout.person_item;
        } else {
            return R.layout.person_item_favorite;
        }
    }

    /**
     * Fills a row for this user: name and uid go into text views, then the calendar views are
     * filled from entries, with entryDate passed to both the busy line and the appointments.
     */
    @Override
    public View toView(View v, ViewGroup container, LayoutInflater inflater, Resources resources, Date entryDate) {
        // A non-null v is reused as it is, so it must come from a layout that contains name, id,
        // busyline and appointments. The findViewById results are cast and used without null
        // checks.
        if (v == null) {
            // Create view according to the requested view type
            v = inflater.inflate(getViewType(), container, false);
        }

        // Set basic information
        TextView nameTextView = (TextView) v.findViewById(R.id.name);
        nameTextView.setText(name);

        TextView idView = (TextView) v.findViewById(R.id.id);
        idView.setText(uid);

        // Busyline and appointments are only valid or available, if the calender entries are available
        BusyLineView busyLineView = (BusyLineView) v.findViewById(R.id.busyline);
        AppointmentsView appointmentsView = (AppointmentsView) v.findViewById(R.id.appointments);

        if (entries == null) {
            busyLineView.setVisibility(View.GONE);
            appointmentsView.setVisibility(View.GONE);
        } else {
            busyLineView.setData(entries, 1, entryDate);
            busyLineView.showFromNow(!showEarlierEntries);

            // The appointments view always receives the entries, even when it stays hidden. For
            // example, showEntries true with an empty list still leaves it GONE.
            boolean visible = showEntries && !entries.isEmpty();
            appointmentsView.setEntries(entries, entryDate, showEarlierEntries);
            appointmentsView.setVisibility(
                    visible ?
                    View.VISIBLE :
                    View.GONE
            );
        }

        return v;
    }

    /**
     * Only changes appointment visibility on the next toView call; the view is not refreshed here.
     */
    @Override
    public void showExtended(boolean show) {
        setShowEntries(show);
    }

    /**
     * Only layouts containing personIcon get a picture. The view found there is cast to
     * AnimatedProfilePicture, and its bitmap comes from provider.getNoFetch for this user's uid.
     */
    @Override
    public void setImage(UserPictureProvider provider, View v) {
        View imageView = v.findViewById(R.id.personIcon);

        if (imageView != null) {
            ((AnimatedProfilePicture) imageView).setBitmap(provider.getNoFetch(uid));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, because a Parcel is a
     * positional stream with no field names. Adding or reordering a field requires the same change
     * in both methods.
     */
    protected User(Parcel in) {
        uid = in.readString();
        name = in.readString();
        email = in.readString();
        officeNumberBroadWorks = in.readString();
        officeNumberCUCM = in.readString();
        mobileNumber = in.readString();
        homeNumber = in.readString();
        shortNumber = in.readString();
        lyncNumber = in.readString();
        department = in.readString();
        title = in.readString();
        initials = in.readString();
        alias = in.readString();
        officeName = in.readString();
        company = in.readString();
        streetAddress = in.readString();
        city = in.readString();
        stateProvince = in.readString();
        postalCode = in.readString();
        country = in.readString();
        managerDn = in.readString();
        alternativeDn = in.readString();
        description = in.readString();
        note = in.readString();
        keywords = in.readString();
        systemKeywords = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false.
        hasImage = in.readInt() == 1;
        isFavorite = in.readInt() == 1;
        showEntries = in.readInt() == 1;
        // Status is sent as its enum constant name. For example, do_not_disturb becomes
        // "do_not_disturb", which parse maps back to the same constant.
        status = Status.parse(in.readString());
        // Type is sent as its getVal code, for example Room as 2, and decoded by getType.
        type = Type.getType(in.readInt());
    }


    /**
     * Mirror of User(Parcel): the write order here defines the read order there.
     */
    protected void writeToParcel(Parcel dest) {
        dest.writeString(uid);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(officeNumberBroadWorks);
        dest.writeString(officeNumberCUCM);
        dest.writeString(mobileNumber);
        dest.writeString(homeNumber);
        dest.writeString(shortNumber);
        dest.writeString(lyncNumber);
        dest.writeString(department);
        dest.writeString(title);
        dest.writeString(initials);
        dest.writeString(alias);
        dest.writeString(officeName);
        dest.writeString(company);
        dest.writeString(streetAddress);
        dest.writeString(city);
        dest.writeString(stateProvince);
        dest.writeString(postalCode);
        dest.writeString(country);
        dest.writeString(managerDn);
        dest.writeString(alternativeDn);
        dest.writeString(description);
        dest.writeString(note);
        dest.writeString(keywords);
        dest.writeString(systemKeywords);
        dest.writeInt(hasImage ? 1 : 0);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(showEntries ? 1 : 0);
        dest.writeString(status.toString());
        dest.writeInt(type.getVal());
    }
}
