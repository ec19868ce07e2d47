/*
 * Shows the call history list and lets the user open, redial or delete entries. Each resume starts
 * a background AsyncTask that reads the core's call logs, matches every peer number to a device
 * contact with a phone lookup (cached per number), and hands the result to the adapter, switching
 * the loader and empty views. Resume also resets the core's missed-call count and refreshes the
 * launcher badge. Adapter callbacks open the details screen, delete one log through a popup menu,
 * or dial back, and the options menu clears all logs after a confirmation dialog. onDestroyView
 * nulls the adapter and cancels the task, so every later callback checks the adapter for null
 * first.
 */
package com.brinerex.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.CallLogDetailsActivity;
import com.brinerex.R;
import com.brinerex.adapter.CallLogAdapter;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.core.CoreManager;
import com.brinerex.call.CallRecord;
import com.brinerex.util.MessageStore;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;

public class CallHistoryFragment extends Fragment implements CallLogAdapter.CallLogListener {
    /**
     * Holds the most recently started load so that onDestroyView can cancel it; each resume
     * overwrites it with a new task.
     */
    private AsyncTask loadTask;
    private View emptyView;
    private View loaderView;
    private CallLogAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the delete-all item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_history, container, false);

        emptyView = rootView.findViewById(R.id.call_history_empty);
        loaderView = rootView.findViewById(R.id.call_history_loader);

        RecyclerView recyclerView = rootView.findViewById(R.id.call_history_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        adapter = new CallLogAdapter(this);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.tab_calls);

        // Runs on every resume rather than once in onCreateView, so the list is rebuilt from the
        // core each time the tab comes back into view.
        loadCallLogs();

        // Kad se otvori tab sa pozivima smatra se da je pročitao propuštene pozive.
        if (CoreManager.isInstantiated() && CoreManager.getCore().getMissedCallsCount() > 0) {
            // The badge is then set to the unread message count from MessageStore alone, read
            // after the missed-call count has been reset.
            CoreManager.getCore().resetMissedCallsCount();

            // Refresh launcher icon badge
            ShortcutBadger.applyCount(getContext(), MessageStore.getUnreadCount(getContext()));
        }
    }

    /**
     * The result list keeps the order of the core's log array. A missing core or an empty array
     * both yield null, which onPostExecute turns into the empty view.
     */
    private void loadCallLogs() {
        loadTask = new AsyncTask<Void,Void,List<CallRecord>>() {
            @Override
            protected List<CallRecord> doInBackground(Void... params) {
                if (!CoreManager.isInstantiated()) return null;
                CallLog[] logs = CoreManager.getCore().getCallLogs();
                if (logs != null && logs.length > 0) {
                    List<CallRecord> calls = new ArrayList<>(logs.length);

                    // Cache the matched contact data so that the lookup is done only once
                    // for each number.
                    ArrayMap<String,Uri> uriMap = new ArrayMap<>();
                    // nameMap is also the "already looked up" marker: a key mapped to null means
                    // no contact matched, and containsKey still sees it.
                    ArrayMap<String,String> nameMap = new ArrayMap<>();
                    ArrayMap<String,String> photoUriMap = new ArrayMap<>();

                    for (CallLog log : logs) {
                        // The peer is the caller for incoming calls and the callee for any other
                        // direction; only its username part is kept as the number.
                        Address from = (log.getDir() == Call.Dir.Incoming ? log.getFromAddress() : log.getToAddress());
                        CallRecord call = new CallRecord(log);
                        String peerNumber = from.getUsername();
                        call.setNumber(peerNumber);

                        // Only the first call from a number queries the contacts provider; later
                        // calls take the else branch. For example, five calls from the same number
                        // cost one query.
                        if (!nameMap.containsKey(peerNumber)) {
                            // Try to match this call to a Contact
                            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + peerNumber));
                            // The lookup URI is built from the number with a leading '+' added,
                            // and the query runs on the background thread.
                            Cursor res = getActivity().getContentResolver().query(uri, ContactColumns.columns, null, null, null);
                            if (res != null) {
                                // Only the first matching row is used, so when several contacts
                                // share a number the first one the provider returns wins.
                                if (res.moveToNext()) {
                                    // Columns 0 and 1 are used as the contact id and lookup key,
                                    // column 2 as the contact's name.
                                    uri = ContactsContract.Contacts.getLookupUri(res.getLong(0), res.getString(1));
                                    call.setUri(uri);
                                    uriMap.put(peerNumber, uri);

                                    String contactName = res.getString(2);
                                    call.setName(contactName);
                                    nameMap.put(peerNumber, call.getName());

                                    // An index of -1 means the thumbnail column is absent; the
                                    // photo uri is then left unset.
                                    if (ContactColumns.photoThumbIndex != -1) {
                                        call.setPhotoUri(res.getString(ContactColumns.photoThumbIndex));
                                    }

                                    // Stored even when the photo uri was left unset, so the cached
                                    // entry is null and the else branch restores the same null.
                                    photoUriMap.put(peerNumber, call.getPhotoUri());
                                }

                                res.close();
                            }

                            // If the number has not been found in contacts, mark it
                            // as null. Otherwise it will be looked up again for the
                            // next call with the same number.
                            if (call.getName() == null) {
                                nameMap.put(peerNumber, null);
                            }
                        } else {
                            // If it's the same number as before, just reuse the info again
                            call.setUri(uriMap.get(peerNumber));
                            call.setName(nameMap.get(peerNumber));
                            call.setPhotoUri(photoUriMap.get(peerNumber));
                        }

                        // Every log produces one record, whether or not a contact matched.
                        calls.add(call);
                    }

                    return calls;
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<CallRecord> calls) {
                // The loader is hidden for both a result and null.
                loaderView.setVisibility(View.GONE);
                // The adapter is null once onDestroyView has run; the loaded list is then dropped
                // and only the empty view is switched on.
                if (calls != null && adapter != null) {
                    adapter.setCalls(calls);
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    @Override
    public void onCallLogClick(CallRecord call) {
        // The contact uri extra is null for numbers that matched no contact.
        Intent intent = new Intent(getContext(), CallLogDetailsActivity.class);
        intent.putExtra("contact_uri", call.getUri());
        intent.putExtra("name", call.getName());
        intent.putExtra("phone_number", call.getNumber());
        startActivity(intent);
    }

    @Override
    public void onCallLogLongClick(View view, final CallRecord call) {
        // The popup is anchored on the long-pressed row view.
        PopupMenu popup = new PopupMenu(requireContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.call_history_delete, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_call_history_delete) {
                    if (CoreManager.isInstantiated()) {
                        // The log is removed from the core first and then from the adapter; the
                        // empty view appears only when that removal left the adapter with no rows.
                        CoreManager.getCore().removeCallLog(call.getCallLog());
                        if (adapter != null) {
                            adapter.removeCall(call);
                            // Prikaži "nema poziva" ako je adapter sada prazan
                            if (adapter.getItemCount() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // The delete item counts as handled even when the core is not instantiated and
                    // nothing was removed.
                    return true;
                }
                return false;
            }
        });

        popup.show();
    }

    @Override
    public void onDialClick(CallRecord call) {
        Address address;
        // Chooses the peer the same way loadCallLogs does: the caller for incoming calls, the
        // callee otherwise.
        if (call.getDirection() == Call.Dir.Incoming) {
            address = call.getFromAddress();
        } else {
            address = call.getToAddress();
        }

        if (CoreManager.isInstantiated()) {
            // Dials the username part of the peer address.
            CoreManager.getInstance().newOutgoingCall(address.getUsername(), false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.call_history, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_call_history_delete_all) {
            confirmDeleteAll();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.call_history_delete_all_title);
        builder.setMessage(R.string.call_history_delete_all_message);
        builder.setNegativeButton(R.string.action_cancel, null);
        builder.setPositiveButton(R.string.call_history_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CoreManager.isInstantiated()) {
                    CoreManager.getCore().clearCallLogs();
                    if (adapter != null) {
                        // Runs only after the user confirms; the core's logs are cleared before
                        // the adapter is handed null.
                        adapter.setCalls(null);
                    }
                    // Prikaži "nema poziva"
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter lets onPostExecute and the menu callbacks skip it after the view is
        // gone; cancel(true) also interrupts the background load if it is still running.
        adapter = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyView();
    }
}
