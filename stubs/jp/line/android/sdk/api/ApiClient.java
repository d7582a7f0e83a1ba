/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. The social API. Friends (some marked favorite), groups and the user's
 * own profile live in memory, empty until a test or the start adds them with addFriend, addGroup
 * and setMyProfile; lists are paged by a 1-based start and a count, in the order they were added.
 * postEvent records what it was asked to send (getPostedEvents) and reaches every mid. Every call
 * completes on the main thread; with no one signed in it fails with NOT_FOUND_ACCESS_TOKEN.
 */
package jp.line.android.sdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.Group;
import jp.line.android.sdk.model.Groups;
import jp.line.android.sdk.model.PostEventResult;
import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.User;
import jp.line.android.sdk.model.Users;

public class ApiClient {

    /**
     * One event postEvent was asked to send.
     */
    public static class PostedEvent {
        public final List<String> toMids;
        public final int toChannel;
        public final String eventType;
        public final Map<String, Object> content;
        public final Map<String, Object> push;

        PostedEvent(String[] toMids, int toChannel, String eventType, Map<String, Object> content, Map<String, Object> push) {
            this.toMids = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(toMids)));
            this.toChannel = toChannel;
            this.eventType = eventType;
            this.content = content;
            this.push = push;
        }
    }

    private interface Answer<T> {
        T compute();
    }

    private final LineAuthManager authManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<User> friends = new ArrayList<User>();
    private final List<User> favoriteFriends = new ArrayList<User>();
    private final List<Group> groups = new ArrayList<Group>();
    private final List<PostedEvent> postedEvents = new ArrayList<PostedEvent>();
    private Profile myProfile;

    public ApiClient(LineAuthManager authManager) {
        this.authManager = authManager;
    }

    public synchronized void addFriend(User user, boolean favorite) {
        friends.add(user);
        if (favorite) {
            favoriteFriends.add(user);
        }
    }

    public synchronized void addGroup(Group group) {
        groups.add(group);
    }

    public synchronized void setMyProfile(Profile profile) {
        myProfile = profile;
    }

    public synchronized List<PostedEvent> getPostedEvents() {
        return new ArrayList<PostedEvent>(postedEvents);
    }

    public ApiRequestFuture<Users> getFavoriteFriends(final int start, final int display, ApiRequestFutureListener<Users> listener) {
        return request(listener, new Answer<Users>() {
            @Override
            public Users compute() {
                return new Users(page(favoriteFriends, start, display), favoriteFriends.size());
            }
        });
    }

    public ApiRequestFuture<Users> getFriends(final int start, final int display, ApiRequestFutureListener<Users> listener) {
        return request(listener, new Answer<Users>() {
            @Override
            public Users compute() {
                return new Users(page(friends, start, display), friends.size());
            }
        });
    }

    public ApiRequestFuture<Groups> getGroups(final int start, final int display, ApiRequestFutureListener<Groups> listener) {
        return request(listener, new Answer<Groups>() {
            @Override
            public Groups compute() {
                return new Groups(page(groups, start, display), groups.size());
            }
        });
    }

    /**
     * Succeeds with null while no profile was set.
     */
    public ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener) {
        return request(listener, new Answer<Profile>() {
            @Override
            public Profile compute() {
                return myProfile;
            }
        });
    }

    public ApiRequestFuture<PostEventResult> postEvent(final String[] toMids, final int toChannel, final String eventType,
            final Map<String, Object> content, final Map<String, Object> push, ApiRequestFutureListener<PostEventResult> listener) {
        return request(listener, new Answer<PostEventResult>() {
            @Override
            public PostEventResult compute() {
                postedEvents.add(new PostedEvent(toMids, toChannel, eventType, content, push));
                return new PostEventResult(new String[0]);
            }
        });
    }

    private <T> ApiRequestFuture<T> request(ApiRequestFutureListener<T> listener, final Answer<T> answer) {
        final ApiRequestFuture<T> future = new ApiRequestFuture<T>();
        future.addFutureListener(listener);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (authManager.getAccessToken() == null) {
                    future.fail(new LineSdkApiException(LineSdkApiError.NOT_FOUND_ACCESS_TOKEN, 401, null));
                    return;
                }
                T response;
                synchronized (ApiClient.this) {
                    response = answer.compute();
                }
                future.succeed(response);
            }
        });
        return future;
    }

    /**
     * Items start..start+display-1 (1-based); empty past the end.
     */
    private static <T> List<T> page(List<T> items, int start, int display) {
        int from = Math.max(0, start - 1);
        int to = Math.min(items.size(), from + Math.max(0, display));
        if (from >= to) {
            return new ArrayList<T>();
        }
        return new ArrayList<T>(items.subList(from, to));
    }
}
