/*
 * Shows extended details of one user passed in the launching intent as a Parcelable ExtendedUser
 * under USER, with the window anchored to the left. onCreate sets the layout, then setExtendedInfo
 * either finishes the activity when no user came in, or fills nine key/value rows (title,
 * department, office, company and address fields). Each row is shown with a localized label plus a
 * colon when its value is non-null, and both views are hidden when it is null.
 */
package com.ralvatia.zymo.calendar.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvatia.zymo.R;
import com.ralvatia.zymo.calendar.data.ExtendedUser;

public class UserDetailsExpanded extends Activity
{
   /**
    * Intent extra key; the caller must put a Parcelable ExtendedUser under it.
    */
   public static final String USER = "user";

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.user_details_expanded);
      Intent intent = getIntent();
      // Null when the extra is missing, which setExtendedInfo treats as a reason to close.
      ExtendedUser user = intent.getParcelableExtra(USER);
      setExtendedInfo(user);
      
      WindowManager.LayoutParams params = getWindow().getAttributes();
      // Anchors the window to the left edge instead of the default placement.
      params.gravity = Gravity.LEFT;
      getWindow().setAttributes(params);
   }

   void setExtendedInfo(ExtendedUser user)
   {
      // finish() does not stop this method, so the return is needed to avoid dereferencing null
      // below.
      if (user == null) {
         finish();
         return;
      }
      // Each id must exist in user_details_expanded; a missing one leaves a null view and the
      // visibility calls below would throw.
      TextView titleKey = (TextView)findViewById(R.id.titleKey);
      TextView titleValue = (TextView)findViewById(R.id.titleValue);
      TextView titleDepartment = (TextView)findViewById(R.id.departmentKey);
      TextView titleDepartmentValue = (TextView)
         findViewById(R.id.departmentValue);
      TextView officeNameKey = (TextView)findViewById(R.id.officeNameKey);
      TextView officeNameValue = (TextView)findViewById(R.id.officeNameValue);
      TextView companyKey = (TextView)findViewById(R.id.companyKey);
      TextView companyValue = (TextView)findViewById(R.id.companyValue);

      TextView streetKey = (TextView)findViewById(R.id.streetKey);
      TextView streetValue = (TextView)findViewById(R.id.streetValue);
      TextView cityKey = (TextView)findViewById(R.id.cityKey);
      TextView cityValue = (TextView)findViewById(R.id.cityValue);
      TextView stateKey = (TextView)findViewById(R.id.stateKey);
      TextView stateValue = (TextView)findViewById(R.id.stateValue);
      TextView postalCodeKey = (TextView)findViewById(R.id.postalCodeKey);
      TextView postalCodeValue = (TextView)findViewById(R.id.postalCodeValue);
      TextView countryKey = (TextView)findViewById(R.id.countryKey);
      TextView countryValue = (TextView)findViewById(R.id.countryValue);

      // Only null hides a row; an empty string still shows the label with a blank value.
      if (user.getTitle() == null) {
         titleKey.setVisibility(View.GONE);
         titleValue.setVisibility(View.GONE);
      } else {
         // Visibility is set both ways so the row state depends only on this user, not on what the
         // layout started with.
         titleKey.setVisibility(View.VISIBLE);
         titleValue.setVisibility(View.VISIBLE);
         // The label comes from string resources, so it follows the device language, with a colon
         // added.
         titleKey.setText(getString(R.string.calendar_info_title) + ":");
         titleValue.setText(user.getTitle());
      }

      if (user.getDepartment() == null) {
         titleDepartment.setVisibility(View.GONE);
         titleDepartmentValue.setVisibility(View.GONE);
      } else {
         titleDepartment.setVisibility(View.VISIBLE);
         titleDepartmentValue.setVisibility(View.VISIBLE);
         titleDepartment.setText(
            getString(R.string.calendar_info_department) + ":");
         titleDepartmentValue.setText(user.getDepartment());
      }

      if (user.getOfficeName() == null) {
         officeNameKey.setVisibility(View.GONE);
         officeNameValue.setVisibility(View.GONE);
      } else {
         officeNameKey.setVisibility(View.VISIBLE);
         officeNameValue.setVisibility(View.VISIBLE);
         officeNameKey.setText(
            getString(R.string.calendar_info_office_name) + ":");
         officeNameValue.setText(user.getOfficeName());
      }

      if (user.getCompany() == null) {
         companyKey.setVisibility(View.GONE);
         companyValue.setVisibility(View.GONE);
      } else {
         companyKey.setVisibility(View.VISIBLE);
         companyValue.setVisibility(View.VISIBLE);
         companyKey.setText(
            getString(R.string.calendar_info_company) + ":");
         companyValue.setText(user.getCompany());
      }

      if (user.getStreetAddress() == null) {
         streetKey.setVisibility(View.GONE);
         streetValue.setVisibility(View.GONE);
      } else {
         streetKey.setVisibility(View.VISIBLE);
         streetValue.setVisibility(View.VISIBLE);
         streetKey.setText(
            getString(R.string.calendar_info_street_address) + ":");
         streetValue.setText(user.getStreetAddress());
      }

      if (user.getCity() == null) {
         cityKey.setVisibility(View.GONE);
         cityValue.setVisibility(View.GONE);
      } else {
         cityKey.setVisibility(View.VISIBLE);
         cityValue.setVisibility(View.VISIBLE);
         cityKey.setText(getString(R.string.calendar_info_city) + ":");
         cityValue.setText(user.getCity());
      }

      if (user.getStateProvince() == null) {
         stateKey.setVisibility(View.GONE);
         stateValue.setVisibility(View.GONE);
      } else {
         stateKey.setVisibility(View.VISIBLE);
         stateValue.setVisibility(View.VISIBLE);
         stateKey.setText(
            getString(R.string.calendar_info_state_province) + ":");
         stateValue.setText(user.getStateProvince());
      }

      if (user.getPostalCode() == null) {
         postalCodeKey.setVisibility(View.GONE);
         postalCodeValue.setVisibility(View.GONE);
      } else {
         postalCodeKey.setVisibility(View.VISIBLE);
         postalCodeValue.setVisibility(View.VISIBLE);
         postalCodeKey.setText(
            getString(R.string.calendar_info_postal_code) + ":");
         postalCodeValue.setText(user.getPostalCode());
      }
      // Same rule as the rows above: a null country hides both views, anything else shows the
      // label and value.
      if (user.getCountry() == null) {
         countryKey.setVisibility(View.GONE);
         countryValue.setVisibility(View.GONE);
      } else {
         countryKey.setVisibility(View.VISIBLE);
         countryValue.setVisibility(View.VISIBLE);
         countryKey.setText(getString(R.string.calendar_info_country) + ":");
         countryValue.setText(user.getCountry());
      }
   }
}
