/*
 * Shows call records in a RecyclerView, one row per record, with its name or number, outcome,
 * direction icon, start time and contact photo. setCalls hands over the list, which the adapter
 * keeps and reads on every bind. The view holders map clicks and long clicks back to the record at
 * their adapter position and pass it to the listener. removeCall edits that same list in place and
 * animates only the removed row. Item ids are the records' start dates, so ids stay distinct only
 * while no two records start in the same second.
 */
package com.brinerex.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinerex.R;
import com.brinerex.call.CallRecord;
import com.brinerex.util.BitmapUtils;
import com.brinerex.util.ContactsHelper;

import java.util.List;

import org.linphone.core.Call;

public class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.CallLogViewHolder> {

    /**
     * May be null: each click handler checks it before calling.
     */
    private CallLogListener listener;
    /**
     * Null until setCalls is called; getItemCount reports 0 for null. The list is kept by
     * reference, so removeCall also changes the caller's list.
     */
    private List<CallRecord> calls;

    public CallLogAdapter(CallLogListener listener) {
        this.listener = listener;
        // Stable ids let RecyclerView match rows to records across notifyDataSetChanged; the ids
        // come from getItemId.
        setHasStableIds(true);
    }

    @Override
    public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_log, parent, false);
        return new CallLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CallLogViewHolder holder, int position) {
        CallRecord call = calls.get(position);
        // Shows the contact's name when there is one and falls back to the number only when the
        // name is null.
        holder.name.setText(call.getName() == null ? call.getNumber() : call.getName());
        // A call with no status shows no status text or icon, so a recycled holder keeps none of
        // another call's.
        if (call.getStatus() != null) {

            // Statuses are compared by their integer values. Missed, Aborted and Declined each get
            // their own label, and Declined reuses the aborted icon. Every other status is shown
            // as a success, with the icon chosen by direction.
            if (Call.Status.Missed.toInt() == call.getStatus().toInt()) {
                holder.status.setText(R.string.call_history_status_missed);
                holder.direction.setImageResource(R.drawable.ic_missed_call);

            } else if (Call.Status.Aborted.toInt() == call.getStatus().toInt()) {
                holder.status.setText(R.string.call_history_status_aborted);
                holder.direction.setImageResource(R.drawable.ic_aborted_call);

            } else if (Call.Status.Declined.toInt() == call.getStatus().toInt()) {
                holder.status.setText(R.string.call_history_status_declined);
                holder.direction.setImageResource(R.drawable.ic_aborted_call);

            } else {
                holder.status.setText(R.string.call_history_status_success);
                // Only Outgoing gets the outgoing icon; any other direction, null included, shows
                // the incoming one.
                holder.direction.setImageResource(
                        Call.Dir.Outgoing == call.getDirection() ? R.drawable.ic_outgoing_call : R.drawable.ic_incoming_call);
            }
        } else {
            holder.status.setText(null);
            holder.direction.setImageDrawable(null);
        }

        // The start date is in seconds and is scaled to milliseconds; 1000L keeps the product in
        // long arithmetic, e.g. 1700000000 becomes 1700000000000. The quoted newline puts the date
        // and the time on two lines.
        holder.date.setText(DateFormat.format("dd/MM/yy'\n'kk:mm:ss", call.getStartDate() * 1000L));

        // The photo is loaded and made circular on every bind. With no photo the default image is
        // set, so a recycled holder never keeps another contact's picture.
        Bitmap thumb = ContactsHelper.loadContactPhoto(holder.itemView.getContext(), call.getPhotoUri());
        if (thumb != null) {
            holder.thumb.setImageBitmap(BitmapUtils.toCircularBitmap(thumb));

        } else {
            holder.thumb.setImageResource(R.drawable.ic_contact_default);
        }
    }

    @Override
    public long getItemId(int position) {
        // The start date doubles as the stable id.
        return calls.get(position).getStartDate();
    }

    @Override
    public int getItemCount() {
        return calls == null ? 0 : calls.size();
    }

    public void setCalls(List<CallRecord> calls) {
        this.calls = calls;
        notifyDataSetChanged();
    }

    public void removeCall(CallRecord call) {
        // indexOf matches with CallRecord.equals. A record that is not in the list gives -1 and is
        // ignored.
        int index = calls.indexOf(call);
        if (index != -1) {
            calls.remove(index);
            notifyItemRemoved(index);
        }
    }

    public interface CallLogListener {
        void onCallLogClick(CallRecord call);
        void onCallLogLongClick(View view, CallRecord call);
        void onDialClick(CallRecord call);
    }

    /**
     * Inner class, so its handlers read the adapter's current listener and list.
     */
    public class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView thumb;
        public ImageView direction;
        public TextView name;
        public TextView status;
        public TextView date;

        public CallLogViewHolder(View view) {
            super(view);

            thumb = (ImageView) view.findViewById(R.id.call_log_thumb);
            direction = (ImageView) view.findViewById(R.id.call_log_direction);
            name = (TextView) view.findViewById(R.id.call_log_name);
            status = (TextView) view.findViewById(R.id.call_log_status);
            date = (TextView) view.findViewById(R.id.call_log_date);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            // The dial button shares onClick with the row; the two are told apart by view id.
            view.findViewById(R.id.call_log_dial).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                int position = getAdapterPosition();
                // getAdapterPosition is NO_POSITION (-1) while an update is pending, and the list
                // may have shrunk, so out-of-range positions are dropped.
                if (position >= 0 && position < calls.size()) {
                    CallRecord callRecord = calls.get(position);
                    if (view.getId() == R.id.call_log_dial) {
                        listener.onDialClick(callRecord);

                    } else {
                        listener.onCallLogClick(callRecord);
                    }
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (position >= 0 && position < calls.size() && listener != null) {
                listener.onCallLogLongClick(view, calls.get(position));
            }
            // Returns true even when nothing was forwarded, so a long press is always consumed.
            return true;
        }
    }
}
