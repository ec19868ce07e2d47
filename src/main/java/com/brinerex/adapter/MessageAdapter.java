/*
 * Binds a message cursor to chat bubbles, choosing a self or a peer layout from the own flag in
 * column 3. Column 0 is the id, column 1 the text and column 2 the time in milliseconds. Both
 * photos are loaded and made circular once in the constructor and then reused for every row. The
 * listener is also cast to Context to load those photos, so it must be a Context or construction
 * throws ClassCastException. It is held through a weak reference, and the cursor is repositioned
 * by id lookup, view-type lookup, binding and long presses.
 */
package com.brinerex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.R;
import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private static final int ITEM_TYPE_PEER = 1;
    private static final int ITEM_TYPE_OWN  = 2;

    /**
     * Weak, so the adapter does not keep the listener, which is also a Context, reachable; the
     * referent can be cleared once nothing else holds it.
     */
    private WeakReference<MessageListener> listener;
    private Cursor cursor;

    /**
     * Null when no own photo could be loaded; binding then falls back to the default image.
     */
    private Bitmap ownPhoto;
    private Bitmap peerPhoto;

    public MessageAdapter(MessageListener listener, String ownPhotoUri, String peerPhotoUri) {
        Context context = (Context) listener;

        setHasStableIds(true);

        // Photos are loaded only here, so the URIs must be known when the adapter is built; later
        // changes are not picked up.
        Bitmap photo = ContactsHelper.loadContactPhoto(context, ownPhotoUri);
        if (photo != null) {
            ownPhoto = BitmapUtils.toCircularBitmap(photo);
        }

        photo = ContactsHelper.loadContactPhoto(context, peerPhotoUri);
        if (photo != null) {
            peerPhoto = BitmapUtils.toCircularBitmap(photo);
        }

        this.listener = new WeakReference<>(listener);
    }

    @Override
    public long getItemId(int position) {
        if (cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(0);
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Flag 1 marks an own message. Any other value, or a position the cursor cannot reach,
        // gives the peer type.
        if (cursor != null && cursor.moveToPosition(position) && cursor.getInt(3) == 1) {
            return ITEM_TYPE_OWN;
        }
        return ITEM_TYPE_PEER;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView only recycles holders within a view type, so each holder keeps the layout
        // chosen here.
        int itemResId = viewType == ITEM_TYPE_OWN ? R.layout.item_message_self : R.layout.item_message;
        View view = LayoutInflater.from(parent.getContext()).inflate(itemResId, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        if (cursor == null) {
            return;
        }

        cursor.moveToPosition(position);

        holder.text.setText(cursor.getString(1));

        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("CET"));
        calendar.setTimeInMillis(cursor.getLong(2));
        // Date and time use the default locale's date-time style.
        holder.date.setText(DateFormat.getDateTimeInstance().format(calendar.getTime()));

        boolean own = cursor.getInt(3) == 1;
        // Each branch sets an image, so a recycled holder never keeps the other side's photo. A
        // side without a photo gets the default image.
        if (own && ownPhoto != null) {
            holder.thumb.setImageBitmap(ownPhoto);

        } else if (!own && peerPhoto != null) {
            holder.thumb.setImageBitmap(peerPhoto);

        } else {
            holder.thumb.setImageResource(R.drawable.ic_contact_default);
        }
    }

    public void setCursor(Cursor cursor) {
        // The previous cursor is not closed here, and all rows are rebound.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface MessageListener {
        void onMessageLongClick(View view, Cursor cursor);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        public ImageView thumb;
        public TextView text;
        public TextView date;

        public MessageViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.message_thumb);
            text = (TextView) view.findViewById(R.id.message_text);
            date = (TextView) view.findViewById(R.id.message_date);

            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View view) {
            // The cursor is moved to the long-pressed row before being passed to the listener; a
            // row with no adapter position is ignored.
            if (listener != null && cursor.moveToPosition(getAdapterPosition())) {
                listener.get().onMessageLongClick(view, cursor);
            }

            // The long press is always consumed.
            return true;
        }
    }
}
