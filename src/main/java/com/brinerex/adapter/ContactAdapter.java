/*
 * Binds a contacts cursor to rows showing a name and a round photo, and gives a fast scroller the
 * first letter of each name as its section title. The adapter owns the cursor: setCursor closes
 * the one it replaces. Column 0 is read as the id and column 2 as the name, and ContactColumns
 * gives the photo column or -1. Binding, id lookup, section titles and clicks all move one shared
 * cursor, so after any call it rests on the row that call last visited. Listeners must therefore
 * read it during the callback.
 */
package com.brinerex.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.R;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;
import com.brinerex.widget.RecyclerViewFastScroller;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>
implements RecyclerViewFastScroller.FastScrollSectionProvider {

    private ContactListener listener;
    /**
     * Null until setCursor is called; every method treats null as an empty list.
     */
    private Cursor cursor;

    public ContactAdapter(ContactListener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        if (cursor == null) {
            return;
        }

        // The position comes from RecyclerView and is below getCount, so the move lands on that
        // row.
        cursor.moveToPosition(position);
        holder.name.setText(cursor.getString(2));

        String photoUri = null;
        // -1 means the cursor has no photo column. photoUri then stays null and the default image
        // is shown when no bitmap comes back.
        if (ContactColumns.photoThumbIndex != -1) {
            photoUri = cursor.getString(ContactColumns.photoThumbIndex);
        }

        Bitmap thumb = ContactsHelper.loadContactPhoto(holder.itemView.getContext(), photoUri);
        if (thumb != null) {
            holder.thumb.setImageBitmap(BitmapUtils.toCircularBitmap(thumb));

        } else {
            holder.thumb.setImageResource(R.drawable.ic_contact_default);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when there is no cursor or the position cannot be reached.
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        return 0;
    }

    @Override
    public String getSectionTitle(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            String name = cursor.getString(2);
            if (!TextUtils.isEmpty(name)) {
                // Only the first character is used, upper-cased in the default locale: "maria"
                // gives "M". A null or empty name gives a null title.
                return name.substring(0, 1).toUpperCase();
            }
        }
        return null;
    }

    public void setCursor(Cursor cursor) {
        // Passing the cursor already held does nothing, so the cursor in use is not closed. A
        // different cursor, or null, closes the old one if it is still open, takes its place and
        // refreshes every row. Passing null therefore releases the data.
        if (cursor == null || !cursor.equals(this.cursor)) {
            if (this.cursor != null && !this.cursor.isClosed()) {
                this.cursor.close();
            }
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    public interface ContactListener {
        void onContactClick(Cursor contact);
        void onCallClick(Cursor contact);
        void onMessageClick(Cursor contact);
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumb;
        public TextView name;

        public ContactViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.contact_thumb);
            name = (TextView) view.findViewById(R.id.contact_name);

            view.setOnClickListener(this);
            // The call and message buttons share this handler. A tap on the row itself reaches
            // onContactClick only if the root view's id is contact_container, because the switch
            // matches ids.
            view.findViewById(R.id.contact_call).setOnClickListener(this);
            view.findViewById(R.id.contact_message).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The cursor is moved to the clicked row and passed on, so listeners see it at that
            // row. A row with no adapter position, while the list updates, is ignored.
            if (listener != null && cursor.moveToPosition(getAdapterPosition())) {
                switch (view.getId()) {
                    case R.id.contact_call:
                        listener.onCallClick(cursor);
                        break;

                    case R.id.contact_container:
                        listener.onContactClick(cursor);
                        break;

                    case R.id.contact_message:
                        listener.onMessageClick(cursor);
                        break;
                }
            }
        }
    }
}
