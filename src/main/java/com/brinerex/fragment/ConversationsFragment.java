/*
 * Lists message conversations from the app's messages provider and attaches a contact name and
 * thumbnail to each phone number from the system contacts. A CursorLoader, restarted on every
 * resume and after a delete, queries the conversations that are not deleted. When the load
 * finishes, numbers not yet in the two caches are looked up once, and the cursor is handed to the
 * adapter. The adapter calls back into this fragment for clicks, long clicks and the cached name
 * and photo lookups. A click opens the message thread, a long click offers a delete that marks the
 * messages deleted, and the options menu opens the composer.
 */
package com.brinerex.fragment;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.MessageComposeActivity;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.adapter.ConversationAdapter;
import com.brinerex.content.MessagesContract;
import com.brinerex.contacts.ContactColumns;

import java.util.HashMap;

public class ConversationsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ConversationAdapter.ConversationListener {
    /**
     * Column order matters: index 1 is read as the phone number in onLoadFinished and in both
     * click handlers.
     */
    private static final String[] conversationColumns = {"_id", "number", "message", "date_created", "read", "draft"};

    private ConversationAdapter adapter;
    private NotificationManager notificationManager;

    private View emptyView;
    private View loadingView;

    /**
     * Both caches are keyed by the number exactly as stored in the conversation row and live until
     * onDestroy, so each contact is looked up once per fragment instance rather than once per
     * load; a number whose lookup finds no contact gets no entry and is looked up again on the
     * next load.
     */
    private HashMap<String, String> contactNames = new HashMap<>();
    private HashMap<String, String> contactThumbs = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.tab_messages);

        notificationManager.cancel(0);

        // restartLoader rather than initLoader forces a fresh query every time the fragment comes
        // back, so changes made while it was hidden show up.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_coversations, container, false);

        emptyView = root.findViewById(R.id.conversations_empty);
        loadingView = root.findViewById(R.id.conversation_loader);

        RecyclerView conversationsList = (RecyclerView) root.findViewById(R.id.conversations_list);
        conversationsList.setLayoutManager(new LinearLayoutManager(getContext()));
        conversationsList.setHasFixedSize(true);

        adapter = new ConversationAdapter(this);
        conversationsList.setAdapter(adapter);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sms, menu);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only rows with deleted=0 are shown; drafts sort first, then the newest date, so a
        // week-old draft is listed above a message received today.
        return new CursorLoader(getActivity(), MessagesContract.Conversations.CONTENT_URI, conversationColumns, "deleted=0", null, "draft DESC, date_created DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingView.setVisibility(View.GONE);
        // The empty view is chosen from the row count before the cursor is walked.
        emptyView.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);

        // adapter is null after onDestroyView, so a load that finishes after the view is gone
        // neither queries contacts nor touches the list.
        if(adapter != null) {
            // Cache contact name and photo for each number not looked up yet
            while(data.moveToNext()) {
                String phoneNumber = data.getString(1);
                if(contactNames.containsKey(phoneNumber)) {
                    continue;
                }

                // A "+" is prepended before the lookup, so a stored 12345 is looked up as +12345.
                Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+" + phoneNumber));
                // This contacts query runs on the calling thread, once for each uncached number.
                Cursor contactCursor = getActivity().getContentResolver().query(contactUri, ContactColumns.columns, null, null, null);
                if(contactCursor == null) {
                    continue;
                }

                if(contactCursor.moveToNext()) {
                    // Column 2 of ContactColumns.columns is taken as the name, and only the first
                    // matching contact is used.
                    contactNames.put(phoneNumber, contactCursor.getString(2));
                    // A photoThumbIndex of -1 means the projection has no thumbnail column, so a
                    // null photo is stored for the number.
                    if(ContactColumns.photoThumbIndex != -1) {
                        contactThumbs.put(phoneNumber, contactCursor.getString(ContactColumns.photoThumbIndex));
                    } else {
                        contactThumbs.put(phoneNumber, null);
                    }
                }

                contactCursor.close();
            }

            adapter.setCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(adapter != null) {
            // Clearing the cursor here keeps the adapter from reading a cursor that the loader is
            // releasing.
            adapter.setCursor(null);
        }
    }

    @Override
    public void onConversationClick(Cursor conversation) {
        final String phoneNumber = conversation.getString(1);
        String contactName = contactNames.get(phoneNumber);

        Intent intent = new Intent(getContext(), MessagesActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        // Falls back to the raw number when no contact matched; thumbUri may be null.
        intent.putExtra("contactName", contactName == null ? phoneNumber : contactName);
        intent.putExtra("thumbUri", contactThumbs.get(phoneNumber));
        startActivity(intent);
    }

    @Override
    public void onConversationLongClick(View v, Cursor conversation) {
        final String phoneNumber = conversation.getString(1);

        PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.conversation_item, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.menu_conversation_delete) {
                    ContentValues values = new ContentValues(1);
                    values.put("deleted", 1);

                    // Every non-draft message for this number gets deleted=1, so drafts are kept;
                    // restarting the loader re-runs the deleted=0 query to refresh the list.
                    getActivity().getContentResolver().update(MessagesContract.Messages.CONTENT_URI, values, "number=? AND draft=0", new String[] {phoneNumber});

                    getLoaderManager().restartLoader(0, null, ConversationsFragment.this);
                    return true;
                } else {
                    // Returning false leaves items this listener does not handle to other
                    // handlers.
                    return false;
                }
            }
        });
        popupMenu.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_sms_compose) {
            startActivity(new Intent(getContext(), MessageComposeActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public String findContactName(String phoneNumber) {
        return contactNames.get(phoneNumber);
    }

    @Override
    public String findContactPhoto(String phoneNumber) {
        return contactThumbs.get(phoneNumber);
    }

    @Override
    public void onDestroyView() {
        // Cleared so that loader callbacks arriving after the view is gone skip the adapter work.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The caches belong to the fragment instance, not the view, so they survive the view being
        // recreated.
        contactNames = null;
        contactThumbs = null;
        super.onDestroy();
    }
}
