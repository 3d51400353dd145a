/*
 * Shows one Contact's name, phone, email, category and BU in the landscape detail pane, and opens
 * the dialer when the phone number is tapped. onCreateView inflates a view only outside portrait.
 * It reads an initial contact from the arguments under the key "contact", then binds the views,
 * fills them and wires the phone click. loadContact later replaces the contact from a Bundle with
 * the same key and refills the views. It relies on onCreateView having already set rootView and
 * the bound views.
 */
package com.drarimex.onesource.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.model.Contact;

public class ContactDetailFragment extends BaseFragment{
    private View rootView;
    private Contact contact;
    private TextView fullNameView;
    private TextView phoneView;
    private TextView emailView;
    private TextView categoryView;
    private TextView buView;
    private TextView emptyTextView;
    private LinearLayout topLayout;
    private LinearLayout bottomLayout;
    private Activity activity;

    /**
     * Must run after rootView is inflated and activity is set, because every lookup goes through
     * rootView and the typeface is read from the activity's assets.
     */
    private void bindViews() {
        topLayout = rootView.findViewById(R.id.contact_top);
        bottomLayout = rootView.findViewById(R.id.contact_bot);
        emptyTextView = rootView.findViewById(R.id.contact_empty);
        fullNameView = rootView.findViewById(R.id.contact_fullname);
        phoneView = rootView.findViewById(R.id.contact_phone);
        emailView = rootView.findViewById(R.id.contact_email);
        categoryView = rootView.findViewById(R.id.contact_category);
        buView = rootView.findViewById(R.id.contact_bu);
        // Icon labels drawn with the FontAwesome font
        final TextView iconPhone = rootView.findViewById(R.id.contact_phone_icon);
        TextView iconEmail = rootView.findViewById(R.id.contact_email_icon);
        TextView iconCategory = rootView.findViewById(R.id.contact_category_icon);
        TextView iconBu = rootView.findViewById(R.id.contact_bu_icon);

        // The font is loaded from assets on each call, and the four icon labels share one Typeface
        // and the size 30, which setTextSize(float) treats as scaled pixels.
        Typeface typeface = Typeface.createFromAsset(this.activity.getAssets(), "fontawesome-webfont.ttf");
        iconPhone.setTypeface(typeface);
        iconPhone.setTextSize(30);
        iconEmail.setTypeface(typeface);
        iconEmail.setTextSize(30);
        iconCategory.setTypeface(typeface);
        iconCategory.setTextSize(30);
        iconBu.setTypeface(typeface);
        iconBu.setTextSize(30);
    }

    /**
     * phoneLine is looked up once and captured by the listener. ACTION_DIAL only puts the number
     * into the dialer, so the user still places the call.
     */
    private void setupPhoneClick() {
        final LinearLayout phoneLine = rootView.findViewById(R.id.phone_line);
        phoneView.setOnClickListener(v -> {
            if (phoneLine != null && contact != null) {
                phoneLine.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.atos_service_grey_clicked, null));
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + contact.getPhoneNumber()));
                startActivity(intent);
            }
        });
    }

    /**
     * With a null contact nothing changes, so the empty-text view and the two layouts keep the
     * visibility the layout file gives them.
     */
    private void showContact() {
        if (contact != null) {
            emptyTextView.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            fullNameView.setText(contact.getFullName());
            phoneView.setText(contact.getPhoneNumber());
            emailView.setText(contact.getEmail());
            categoryView.setText(contact.getCategory());
            buView.setText(contact.getBU());
        }
    }

    /**
     * The Bundle must carry a Serializable Contact under "contact". When the key is absent,
     * getSerializable gives null and the shown values stay as they were.
     */
    public void loadContact(Bundle data) {
        contact = (Contact) data.getSerializable("contact");
        showContact();
        rootView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // In portrait no view is returned, so rootView and every bound view stay null for this
        // instance.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        if (getArguments() != null) {
            contact = (Contact) getArguments().getSerializable("contact");
        }

        // Set before bindViews, because the typeface lookup there reads assets through this field.
        activity = getActivity();
        this.bindViews();
        this.showContact();
        this.setupPhoneClick();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
