/*
 * Lists device contacts that have phone numbers, optionally limited to an id list from App,
 * through a CursorLoader filtered by the text typed into the action bar SearchView. Two tabs
 * switch between the list and an invite panel; the invite tab hides both the add button and the
 * search menu. Row callbacks open contact details, or resolve one of the contact's numbers, asking
 * with a dialog when there are several, and then start a call or open the message screen. Loader 0
 * is created in onActivityCreated and restarted on every query change, with onCreateLoader reading
 * the current searchQuery into the shared queryArgs array.
 */
package com.brinerex.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinerex.App;
import com.brinerex.ContactDetailsActivity;
import com.brinerex.ContactManageActivity;
import com.brinerex.MessagesActivity;
import com.brinerex.R;
import com.brinerex.adapter.ContactAdapter;
import com.brinerex.contacts.ContactColumns;
import com.brinerex.core.CoreManager;
import com.brinerex.util.ContactsHelper;
import com.brinerex.widget.RecyclerViewFastScroller;

public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ContactAdapter.ContactListener {
    private String searchQuery = "";
    /**
     * Element 0 is overwritten by onCreateLoader with the wrapped query before each load, so its
     * initial value is never used.
     */
    private String[] queryArgs = new String[] { searchQuery };
    private View progressView;
    private ContactAdapter adapter;
    /**
     * Read by onCreateOptionsMenu, which skips the search menu while the invite tab is shown.
     */
    private boolean showingInvite = false;
    /**
     * Inserted as-is inside an SQL "in (...)" clause, so it must be a comma-separated id list;
     * null leaves the selection unrestricted.
     */
    private String contactIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(R.string.tab_contacts);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        progressView = rootView.findViewById(R.id.contacts_progress);

        App.trackScreen("07_imenik");
        contactIds = App.getCallableContactsIds();

        RecyclerView recyclerView = rootView.findViewById(R.id.contacts_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        adapter = new ContactAdapter(this);
        recyclerView.setAdapter(adapter);

        final RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.contacts_fast_scroller);

        // Hide the fastScroller if no need of scroll
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                super.onLayoutChildren(recycler, state);

                // When the list starts at the top, the scroller shows only if some rows are off
                // screen: 30 rows with positions 0 to 9 visible give a count of 10, so it shows; 5
                // rows all visible give 5, which is not more than 5, so it hides. Position -1
                // means no rows are laid out.
                int firstItemPosition = findFirstVisibleItemPosition();
                if (firstItemPosition == 0) {
                    int visibleItemCount = findLastVisibleItemPosition() - firstItemPosition + 1;
                    // Reads the adapter field, which is only nulled in onDestroyView.
                    fastScroller.setVisibility(adapter.getItemCount() > visibleItemCount ? View.VISIBLE : View.GONE);
                } else if (firstItemPosition == -1) {
                    fastScroller.setVisibility(View.GONE);
                }
            }
        };
        // Replaces the plain manager set above with the one that adjusts the fast scroller.
        recyclerView.setLayoutManager(layoutManager);

        // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
        fastScroller.setRecyclerView(recyclerView);

        fastScroller.setViews(R.layout.fast_scroller, R.id.fastscroller_bubble, R.id.fastscroller_handle);

        final View listTab = rootView.findViewById(R.id.contacts_list_tab);
        final View inviteTab = rootView.findViewById(R.id.contacts_invite_tab);
        final View inviteContainer = rootView.findViewById(R.id.contacts_invite_container);
        final View addButton = rootView.findViewById(R.id.contacts_add);

        listTab.setSelected(true);
        listTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected changes nothing.
                if (v.isSelected()) return;

                showingInvite = false;
                // Forces onCreateOptionsMenu to run again so the search item appears or disappears
                // with the tab.
                getActivity().supportInvalidateOptionsMenu();

                listTab.setSelected(true);
                inviteTab.setSelected(false);
                inviteContainer.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            }
        });

        inviteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) return;

                showingInvite = true;
                getActivity().supportInvalidateOptionsMenu();

                listTab.setSelected(false);
                inviteTab.setSelected(true);
                inviteContainer.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), ContactManageActivity.class));
            }
        });

        View shareButton = rootView.findViewById(R.id.contacts_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shared when no number is stored; the first character of the stored
                // number is dropped before it goes into the share text.
                String number = App.getPreferences().getString("nomad_number", null);
                if (number != null) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.friend_invite_share_text, number.substring(1)));
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.friend_invite_share_subject));
                    sendIntent.setType("text/plain");

                    startActivity(Intent.createChooser(sendIntent, getString(R.string.friend_invite_share_subject)));
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts only once the activity exists, because onCreateLoader needs
        // requireActivity.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        progressView.setVisibility(View.VISIBLE);
        // A query such as "ana" becomes "%ana%", and the empty default becomes "%%".
        queryArgs[0] = "%" + searchQuery + "%";

        String where = ContactColumns.phoneSelection;
        if (contactIds != null) {
            where = where + " AND _id in (" + contactIds + ")";
        }
        // Rows come back sorted by the display name column.
        return new CursorLoader(requireActivity(), ContactsContract.Contacts.CONTENT_URI, ContactColumns.columns,
                where, queryArgs, ContactColumns.displayNameColumn);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        progressView.setVisibility(View.GONE);
        // The adapter is null after onDestroyView, and the cursor is then not passed on.
        if (adapter != null) adapter.setCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) adapter.setCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item is only added while the contact list tab is shown.
        if (showingInvite) return;

        inflater.inflate(R.menu.contacts, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_contacts_search));
        searchView.setQueryHint(getString(R.string.contacts_menu_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                if (getContext() != null) {
                    // The getContext check skips the restart while the fragment is detached;
                    // returning false leaves the SearchView's own handling in place.
                    getLoaderManager().restartLoader(0, null, ContactsFragment.this);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onContactClick(Cursor cursor) {
        // Columns 0 and 1 of the cursor are used as the contact id and lookup key, as in the call
        // history lookup.
        Uri lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
        Intent intent = new Intent(getContext(), ContactDetailsActivity.class);
        intent.putExtra("contact_uri", lookupUri);
        intent.putExtra("callable_only", true);
        startActivity(intent);
    }

    @Override
    public void onCallClick(Cursor cursor) {
        // Column 0 is passed on as the contact id.
        pickNumberAndRun(cursor.getString(0), new NumberPickListener() {
            @Override
            public void onNumberPicked(String number) {
                if (CoreManager.isInstantiated()) {
                    CoreManager.getInstance().newOutgoingCall(number, true);
                }
            }
        });
    }

    @Override
    public void onMessageClick(Cursor cursor) {
        pickNumberAndRun(cursor.getString(0), new NumberPickListener() {
            @Override
            public void onNumberPicked(String number) {
                Intent intent = new Intent(getContext(), MessagesActivity.class);
                intent.putExtra("phoneNumber", number);
                startActivity(intent);
            }
        });
    }

    private void pickNumberAndRun(String contactId, final NumberPickListener listener) {
        // A null result does nothing and a single number runs the action at once; any other count,
        // including zero, shows a single-choice dialog where picking a row dismisses it and runs
        // the action with that number.
        final String[] numbers = ContactsHelper.getContactPhones(requireContext(), contactId);
        if (numbers == null) {
            return;
        }
        if (numbers.length == 1) {
            listener.onNumberPicked(numbers[0]);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            builder.setTitle(R.string.contacts_choose_number_title);
            builder.setSingleChoiceItems(numbers, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    listener.onNumberPicked(numbers[which]);
                }
            });
            builder.show();
        }
    }

    /**
     * Lets onCallClick and onMessageClick share pickNumberAndRun and differ only in what they do
     * with the chosen number.
     */
    interface NumberPickListener {
        void onNumberPicked(String number);
    }

    @Override
    public void onDestroyView() {
        // Nulling the adapter lets loader callbacks and the layout check skip it after the view is
        // gone.
        adapter = null;
        super.onDestroyView();
    }
}
