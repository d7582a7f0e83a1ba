/*
 * Shows a list that merges toss friends from the server with phone-number contacts on the device.
 * reloadFriends runs on a single background thread: it fills the adapter from the friends cache
 * and the contacts query, then requests toss friends in pages of 20. TossFriendCallback collects
 * pages until the total is reached, then keeps the existing friends, sorts, caches and shows them,
 * and posts LOAD_COMPLETE. A contacts ContentObserver only raises a flag, and onResume then
 * reloads local contacts. Item clicks update the checked state and post FRIENDS_ALL_REFRESH, which
 * processEvent answers with notifyDataSetChanged; RELOAD_FRIENDS restarts the whole load.
 */
package com.linecorp.toss.ui.share;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossFriendResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.contact.ContactDAO;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.core.share.FriendsCacheRepository;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.common.CheckedContactManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhncorp.nstatlog.ace.Ace;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.android.MainThreadExecutor;
import retrofit.client.Response;

public class ContactFragment extends FriendsBaseFragment {

	private ContactsFriendsAdapter adapter;
    private ContactDAO contactDAO;
    private ContentObserver contentObserver;

    /**
     * Set on the main thread by the content observer and cleared by onResume, so contact changes
     * are applied only when the fragment resumes.
     */
    private boolean isChangedLocalContacts;
	private List<Contact> localContacts;
	private List<Contact> tossFriends;
	/**
	 * Each reload assigns a new list here; a TossFriendCallback compares its own list with this
	 * field to tell whether it still belongs to the latest reload.
	 */
	private volatile List<TossFriendResponse.TossFriend> serverTossFriends;

	private ExecutorService threadPool;
	private MainThreadExecutor mainThreadExecutor;
	private TossHttpsApiClient apiClient;
	
	/**
	 * The page size used for every toss friends request; the next offset is the number of friends
	 * already received.
	 */
	private static final int PER_PAGE_TOSS_FRIENDS = 20;

	private FriendsCacheRepository friendsCacheRepository;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A single-thread executor runs reloads one at a time in the order they are submitted.
		this.threadPool      = Executors.newSingleThreadExecutor();
		this.mainThreadExecutor = new MainThreadExecutor();
		
		this.contactDAO      = new ContactDAO(TossApplication.getInstance().getApplicationContext());
		this.apiClient       = TossApplication.getInstance().getApiClient();
        this.friendsCacheRepository = new FriendsCacheRepository(TossApplication.getInstance().getApplicationContext());
	}

	@Override
    public void onResume() {
        super.onResume();

        if (isChangedLocalContacts) {
            // The flag is cleared before the query, and the contacts query here runs on the
            // calling thread.
            isChangedLocalContacts = false;
            localContacts = contactDAO.findAllPhoneNumberContacts();
            adapter.changeLocalContacts(localContacts);
            checkEmptyAndChangeVisibility();
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_share_contact, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.adapter = new ContactsFriendsAdapter(getActivity());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = adapter.getItem(position);
                
                CheckedContactManager contactManager = CheckedContactManager.getInstance();
                // The click is logged only when the contact is not checked before checkContact
                // runs, and only for the TOSS or CONTACTS type; other types log nothing.
                if (contactManager.isItemChecked(contact) == false) {
                	
                	ContactType contactType = contact.getContactType();
                	
                	if (ContactType.TOSS == contactType) {
                		Ace.client().nClick("Select friends", "sel", "sel.tfriends", "");
                	} else if (ContactType.CONTACTS == contactType) {
                		Ace.client().nClick("Select friends", "sel", "sel.cfriends", "");
                	}
                }
                
                checkContact(contact);
                // processEvent in this class handles FRIENDS_ALL_REFRESH by calling
                // notifyDataSetChanged, which redraws the checked state.
                EventBusProvider.getInstance()
                        .post(new ShareFriendsEvent(ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH, null));
            }
        });
        
        registerContentObserver();
		reloadFriends();
	}

    private void registerContentObserver() {
        // new Handler() binds to the looper of the thread running onActivityCreated, and onChange
        // only sets the flag; the actual query waits for onResume.
        contentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                mainThreadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        isChangedLocalContacts = true;
                    }
                });
            }
        };
        // With notifyForDescendants true, changes under any URI below Contacts.CONTENT_URI also
        // trigger the observer.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contentObserver);
    }

    private void reloadFriends() {
        threadPool.submit(new Callable<Object>() {

            @Override
            public Object call() throws Exception {
            	// Fresh list objects are assigned on each reload, which makes pages from an
            	// earlier reload fail the identity check in TossFriendCallback.
            	serverTossFriends = new ArrayList<TossFriendResponse.TossFriend>();
                tossFriends = new ArrayList<Contact>();
                localContacts = new ArrayList<Contact>();
                
            	// The cache read and the contacts query run on the executor thread, while the
            	// adapter is changed only inside the runnable posted to the main thread.
            	final List<Contact> tossFriendsFromCache = friendsCacheRepository.getTossFriends();
                localContacts = contactDAO.findAllPhoneNumberContacts();

                mainThreadExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						adapter.changeTossFriends(tossFriendsFromCache);
						adapter.changeLocalContacts(localContacts);
					}
				});
                
                // The first page starts at offset 0, and this callback gets the lists created for
                // this reload.
                apiClient.requestTossFriends(0, PER_PAGE_TOSS_FRIENDS, new TossFriendCallback(serverTossFriends, tossFriends));
                return null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow discards any queued reload and interrupts a running one, so no new load
        // starts after destroy.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        threadPool.shutdownNow();
    }

    @Override
    public List<Contact> getSearchTargetFriends() {
        // A new list is returned, with toss friends first and then local contacts, so callers can
        // change it without touching the fields.
        List<Contact> result = new ArrayList<Contact>(tossFriends);
        result.addAll(localContacts);
        return result;
    }

    @Override
    public int findNoFriendsTitleId() {
        return R.string.no_contact_list;
    }

    /**
     * Returns the field itself, which after a reload is the list that the reload's callbacks fill.
     */
    public List<Contact> findTossFriends() {
        return tossFriends;
    }

    @Subscribe
    public void processEvent(ShareFriendsEvent event) {
        ShareFriendsEvent.EventType eventType = event.getEventType();
        if (ShareFriendsEvent.EventType.FRIENDS_ALL_REFRESH == eventType) {
            adapter.notifyDataSetChanged();
        } else if (ShareFriendsEvent.EventType.RELOAD_FRIENDS == eventType) {
            reloadFriends();
        }
    }

    private void completeFriendsLoading() {
        checkEmptyAndChangeVisibility();
        EventBusProvider.getInstance().post(new ShareFriendsEvent(
                ShareFriendsEvent.EventType.LOAD_COMPLETE,
                ShareFriendsEvent.FriendFragmentType.CONTACTS));
    }

    private void checkEmptyAndChangeVisibility() {
        // The empty view is shown only when both the local contacts and the toss friends are
        // empty.
        if (CollectionUtils.isEmpty(localContacts) && CollectionUtils.isEmpty(tossFriends)) {
            showEmptyView();
        } else {
            hideEmptyView();
        }
    }
	
    private class TossFriendCallback implements Callback<TossFriendResponse> {

		private final List<TossFriendResponse.TossFriend> serverFriends;
		private final List<Contact> friends;

		TossFriendCallback(List<TossFriendResponse.TossFriend> serverFriends, List<Contact> friends) {
			this.serverFriends = serverFriends;
			this.friends = friends;
		}
		
		@Override
		public void success(TossFriendResponse tossFriendResponse, Response response) {
			// A page of an earlier reload is ignored.
			if (serverFriends != serverTossFriends) {
				return;
			}
			// A null response or a null result ends the chain here, without refreshing the list or
			// posting LOAD_COMPLETE.
			if (tossFriendResponse != null) {
				TossFriendResponse.TossFriendItem result = tossFriendResponse.getResult();
				if (result != null) {
					int total = result.getTotalCnt();
					List<TossFriendResponse.TossFriend> list = result.getList();
					// An empty page stops paging even below the total; for example, with total 45
					// and an empty page at offset 40, the 40 friends received are used.
					if (CollectionUtils.isEmpty(list)) {
						refreshTossFriends();
					} else {
						serverFriends.addAll(list);
						// With total 45 the lists grow 20, 40, 45. After 20 friends the next
						// request starts at 20.
						if (serverFriends.size() < total) {
							// request the next page
							apiClient.requestTossFriends(serverFriends.size(), PER_PAGE_TOSS_FRIENDS, new TossFriendCallback(serverFriends, friends));
						} else {
							refreshTossFriends();
						}
					}
				}
			}
		}

		private void refreshTossFriends() {
			// Only friends whose isExist() is true become contacts, so the shown count can be
			// lower than the total.
			for (TossFriendResponse.TossFriend each : serverFriends) {
				if (each.isExist()) {
					friends.add(Contact.valueOfTossFriend(each));
				}
			}
			
			// The list is sorted by display name before it is cached, so the cache holds it in
			// display order.
			Collections.sort(friends, ContactComparator.CONTACT_COMPARATOR);
			//save cache
			friendsCacheRepository.putTossFriends(friends);
			
			// The adapter receives the list through mainThreadExecutor; completeFriendsLoading is
			// called directly afterwards and then posts LOAD_COMPLETE for CONTACTS.
			mainThreadExecutor.execute(new Runnable() {
				
				@Override
				public void run() {
					adapter.changeTossFriends(friends);
				}
			});
			
			completeFriendsLoading();
		}
		
		@Override
		public void failure(RetrofitError error) {
			// On failure only the empty view is updated: no retry is made, no LOAD_COMPLETE is
			// posted, and tossFriends keeps the entries added so far.
			checkEmptyAndChangeVisibility();
		}
	}
}
