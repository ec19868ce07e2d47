/*
 * Binds a cursor of contact phone numbers to rows with a name, a number and a round photo, and
 * reports taps through a single listener callback. The layout follows the contact columns: column
 * 0 is the id, column 2 the name, the photo column comes from ContactColumns, and the number sits
 * in the column just after them. setCursor takes ownership and closes the cursor it replaces.
 * Binding, id lookup and clicks all reposition one shared cursor, so the listener must read it
 * during the callback.
 */
package com.brinerex.adapter;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.R;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;

public class ContactNumberAdapter extends RecyclerView.Adapter<ContactNumberAdapter.ContactNumberViewHolder> {

    private ContactNumberListener listener;
    /**
     * Null until setCursor; counts as empty.
     */
    private Cursor cursor;

    public ContactNumberAdapter(ContactNumberListener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public ContactNumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_number, parent, false);
        return new ContactNumberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContactNumberViewHolder holder, int position) {
        if (cursor == null) {
            return;
        }

        cursor.moveToPosition(position);
        holder.name.setText(cursor.getString(2));
        // The number is read from index columnCount, the first column after the contact columns:
        // with N contact columns it is column N.
        holder.number.setText(cursor.getString(ContactColumns.columnCount));

        String photoUri = null;
        // -1 means there is no photo column, so the default image is used.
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
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }
        // 0 when there is no cursor or the row cannot be reached.
        return 0;
    }

    public void setCursor(Cursor cursor) {
        // Giving the same cursor again is a no-op. Otherwise the previous cursor is closed, if
        // still open, before the swap and a full refresh.
        if (cursor == null || !cursor.equals(this.cursor)) {
            if (this.cursor != null && !this.cursor.isClosed()) {
                this.cursor.close();
            }
            this.cursor = cursor;
            notifyDataSetChanged();
        }
    }

    public interface ContactNumberListener {
        void onContactNumberClick(Cursor contact);
    }

    public class ContactNumberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumb;
        public TextView name;
        public TextView number;

        public ContactNumberViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.contact_thumb);
            name = (TextView) view.findViewById(R.id.contact_name);
            number = (TextView) view.findViewById(R.id.contact_number);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                // NO_POSITION means the row is being laid out again, and taps made then are
                // dropped. Otherwise the cursor is moved to the row and handed over.
                if (position != RecyclerView.NO_POSITION) {
                    cursor.moveToPosition(position);
                    listener.onContactNumberClick(cursor);
                }
            }
        }
    }
}
