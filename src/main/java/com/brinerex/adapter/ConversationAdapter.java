/*
 * Binds a conversation cursor to rows showing the last message, a date, the contact's name or the
 * raw address, a read or unread style and a round photo. Drafts get a coloured prefix in front of
 * the message. Names and photos are looked up through the listener by address on every bind, so
 * the listener must be set before rows are bound. setCursor only swaps the reference and does not
 * close the previous cursor, so closing it stays with the caller. Clicks move the same cursor to
 * the tapped row before handing it over.
 */
package com.brinerex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.R;
import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;

import java.text.DateFormat;
import java.util.Date;

/**
 * Conversation list adapter. Cursor columns are: 0 id, 1 address, 2 last message, 3 date in ms, 4
 * read flag, 5 draft flag.
 */
public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.ConversationViewHolder> {

    /**
     * Used both for click callbacks and for the name and photo lookups during binding.
     */
    private ConversationListener listener;
    private Cursor cursor;

    public ConversationAdapter(ConversationListener listener) {
        this.listener = listener;
        setHasStableIds(true);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new ConversationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int position) {
        if (cursor == null) {
            return;
        }
        cursor.moveToPosition(position);

        Context context = holder.itemView.getContext();

        String address = cursor.getString(1);
        String message = cursor.getString(2);

        // Only the value 1 counts as a draft; any other value shows the plain message.
        boolean isDraft = cursor.getInt(5) == 1;
        // Colour used for the date of unread rows.
        int colorResId = R.color.colorPrimary;
        if (isDraft) {
            String draft = context.getString(R.string.messages_draft_prefix);
            // For a prefix of length n, the span covers characters 0 to n, leaving the space and
            // the message in the default colour. EXCLUSIVE_EXCLUSIVE keeps text inserted at either
            // edge uncoloured.
            SpannableString spannableString = new SpannableString(draft + " " + message);
            ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary));
            spannableString.setSpan(span, 0, draft.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.lastMessage.setText(spannableString);

        } else {
            holder.lastMessage.setText(message);
        }

        Date date = new Date(cursor.getLong(3));
        // Column 3 is milliseconds; getDateInstance shows the date alone, with no time, in the
        // default locale style.
        holder.date.setText(DateFormat.getDateInstance().format(date));

        // Returns null when no contact matches, and the address is shown instead.
        String name = listener.findContactName(address);
        holder.name.setText(name == null ? address : name);

        boolean read = cursor.getInt(4) == 1;
        // Background, name weight and date colour all switch on the read flag, so recycled rows
        // never keep the previous row's style.
        holder.itemView.setBackgroundResource(read ? R.drawable.conversation_bg_selector : R.drawable.conversation_read_bg_selector);
        holder.name.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
        holder.date.setTextColor(ContextCompat.getColor(context, read ? R.color.text_light : colorResId));

        // When no bitmap comes back for this URI, the default image replaces whatever the recycled
        // holder showed.
        String photoUri = listener.findContactPhoto(address);
        Bitmap thumb = ContactsHelper.loadContactPhoto(context, photoUri);
        if (thumb != null) {
            holder.thumb.setImageBitmap(BitmapUtils.toCircularBitmap(thumb));

        } else {
            holder.thumb.setImageResource(R.drawable.ic_contact_default);
        }
    }

    @Override
    public long getItemId(int position) {
        // 0 when there is no cursor or the row is out of range.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(0) : 0;
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public void setCursor(Cursor cursor) {
        // The previous cursor is neither closed nor compared, and every row is refreshed.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public interface ConversationListener {
        void onConversationClick(Cursor cursor);
        void onConversationLongClick(View view, Cursor cursor);
        String findContactName(String address);
        String findContactPhoto(String address);
    }

    public class ConversationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView thumb;
        public TextView name;
        public TextView lastMessage;
        public TextView date;

        public ConversationViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.conversation_thumb);
            name = (TextView) view.findViewById(R.id.conversation_name);
            lastMessage = (TextView) view.findViewById(R.id.conversation_last_message);
            date = (TextView) view.findViewById(R.id.conversation_date);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The shared cursor is moved to the clicked row before the listener receives it; a row
            // with no adapter position is ignored.
            if (listener != null && cursor.moveToPosition(getAdapterPosition())) {
                listener.onConversationClick(cursor);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (listener != null && cursor.moveToPosition(getAdapterPosition())) {
                listener.onConversationLongClick(view, cursor);
            }

            // Always consumes the long press, even when no listener is called.
            return true;
        }
    }
}
