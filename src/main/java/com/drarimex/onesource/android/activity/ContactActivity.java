/*
 * Shows one contact passed in by the caller and keeps its bookmark state in step with the Bookmark
 * table. onCreate reads the extras, fills the views and scans the stored Contact bookmarks to find
 * bookmarkId. onCreateOptionsMenu draws the star from that id. Each star tap updates the database
 * row, the contact's own flags and bookmarkId together, then sets the result the caller reads.
 */
package com.drarimex.onesource.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.drarimex.onesource.android.MyApplication;
import com.drarimex.onesource.android.R;
import com.drarimex.onesource.android.db.Bookmark;
import com.drarimex.onesource.android.db.BookmarkDao;
import com.drarimex.onesource.android.model.Contact;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * One contact (extras "contact" and "pos"): name, phone (a tap dials it), e-mail, category and BU, with a star that
 * bookmarks or un-bookmarks it. Once the star is used it returns result 1 with "pos", "contact" and "added" (true when
 * the contact is now bookmarked).
 */

public class ContactActivity extends SessionExpiryActivity {

    private Contact contact;
    private int pos;
    /**
     * Row id of this contact's bookmark, or null when it is not bookmarked; the star icon and the
     * "added" extra are both derived from it.
     */
    private Long bookmarkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        setTitle(getResources().getString(R.string.title_contacts));

        // The caller must pass a Contact here, because every view below and the bookmark scan
        // dereference it.
        contact = (Contact) getIntent().getSerializableExtra("contact");
        // Defaults to 0 when absent; it is returned unchanged so the caller can find the row it
        // opened.
        pos = getIntent().getIntExtra("pos", 0);

        ((TextView) findViewById(R.id.contact_fullname)).setText(contact.getFullName());
        TextView phoneView = findViewById(R.id.contact_phone);
        phoneView.setText(contact.getPhoneNumber());
        ((TextView) findViewById(R.id.contact_email)).setText(contact.getEmail());
        ((TextView) findViewById(R.id.contact_category)).setText(contact.getCategory());
        ((TextView) findViewById(R.id.contact_bu)).setText(contact.getBU());

        phoneView.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contact.getPhoneNumber()));
            startActivity(intent);
        });

        // contact bookmarks are matched by full name, as in the contact lists
        QueryBuilder<Bookmark> queryBuilder = MyApplication.getDaoSession().getBookmarkDao().queryBuilder();
        queryBuilder.where(BookmarkDao.Properties.Category.eq("Contact"));
        // Each stored Contact bookmark is deserialized and compared by name; if several share the
        // name, the last one listed sets bookmarkId.
        for (Bookmark bookmark : queryBuilder.list()) {
            if (((Contact) bookmark.getObj()).getFullName().equals(contact.getFullName())) {
                bookmarkId = bookmark.getId();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact, menu);
        // The menu is built after onCreate, so bookmarkId already reflects the scan: a filled star
        // when a matching bookmark exists, an outlined one otherwise.
        menu.findItem(R.id.action_star).setIcon(bookmarkId != null ? R.drawable.ic_star : R.drawable.ic_star_border);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_star) {
            return super.onOptionsItemSelected(item);
        }

        if (bookmarkId != null) {
            item.setIcon(R.drawable.ic_star_border);
            MyApplication.getDaoSession().getBookmarkDao().deleteByKey(bookmarkId);
            bookmarkId = null;
            contact.setBookmarked(false);
        } else {
            item.setIcon(R.drawable.ic_star);
            // The flag is set before insert so the serialized copy stored in the row records the
            // contact as bookmarked; the id only exists after insert, so it is set on the
            // in-memory contact alone.
            contact.setBookmarked(true);
            // insert returns the new row id, which BookmarkDao.updateKeyAfterInsert also writes
            // into the Bookmark.
            bookmarkId = MyApplication.getDaoSession().getBookmarkDao().insert(new Bookmark(contact.getFullName(), "Contact", contact));
            contact.setBookmarkId(bookmarkId);
        }

        Intent result = new Intent();
        result.putExtra("pos", pos);
        result.putExtra("contact", contact);
        result.putExtra("added", bookmarkId != null);
        // Set again on every tap, so the result delivered when the screen closes reflects the last
        // toggle.
        setResult(1, result);
        return true;
    }

}
