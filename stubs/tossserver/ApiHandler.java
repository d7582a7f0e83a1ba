/*
 * Part of the replacement server (see TossServer): stands in for the app's API server,
 * /linetoss/toss/* and /member/*, and for the share links (/share, /s/) that open an album in the
 * app. Requests are form POSTs; every answer is {"code","message","result"} with the field names
 * of the app's Toss*Response classes.
 */
package tossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tossserver.TossServer.Album;
import tossserver.TossServer.Blob;
import tossserver.TossServer.Device;
import tossserver.TossServer.FileEntry;
import tossserver.TossServer.Member;
import tossserver.TossServer.User;

import static tossserver.TossServer.all;
import static tossserver.TossServer.first;
import static tossserver.TossServer.intParam;
import static tossserver.TossServer.isEmpty;
import static tossserver.TossServer.mapOf;
import static tossserver.TossServer.reply;

final class ApiHandler implements HttpHandler {

    /**
     * The "code" value of every successful answer; failures use other codes such as "1001",
     * "2001", "3001", "3004", "3005" and "5001".
     */
    private static final String OK = "0";
    private static final String SUCCESS = "success";
    private static final String PATH = "/linetoss/toss/";
    /**
     * The only channels shareUser_add accepts; a "toss" key must also be the userId of a
     * registered user, while "line" and "contact" keys are stored as given.
     */
    private static final List<String> CHANNELS = Arrays.asList("line", "toss", "contact");
    /**
     * Call names accepted under /linetoss/toss/; answer() refuses any other name there, so a call
     * added to the switch must also be listed here or it answers 404. shareAlbum_getInfo,
     * shareAlbum_getFileList and shareAlbum_getUserList have no case of their own and reach
     * albumContents through the switch's default.
     */
    private static final List<String> USER_CALLS = Arrays.asList("member_getUserInfo", "member_updateUserInfo",
            "device_create", "device_deviceRenewal", "device_setPushMessage", "share_create", "shareUser_add",
            "share_reshare", "share_accept", "share_cancel", "shareAlbum_list", "shareAlbum_getInfo",
            "shareAlbum_getFileList", "shareAlbum_getUserList", "shareAlbum_deleteHistory",
            "shareAlbum_getFileStatus", "friend_list");

    /**
     * All users, albums, devices and blobs live on this server object, and every read or change of
     * them here happens while holding its monitor.
     */
    private final TossServer server;

    ApiHandler(TossServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> params = TossServer.params(exchange);
        // Share links are checked before the API paths and never answer JSON, only a redirect or
        // an empty 404.
        if (path.equals("/share") || path.startsWith("/s/")) {
            openShareLink(exchange, path, params);
            return;
        }
        Map<String, Object> answer;
        // The whole API answer is built under the server's lock, so one call's checks and changes
        // are never interleaved with another's; sending the reply happens after the lock is
        // released.
        synchronized (server) {
            answer = answer(path, params, exchange);
        }
        // Null means the path is not an API call at all, and the client gets an empty 404 rather
        // than an error code in JSON.
        if (answer == null) {
            TossServer.sendBytes(exchange, 404, "text/plain", new byte[0]);
        } else {
            server.sendJson(exchange, 200, answer);
        }
    }

    /**
     * A share link sends the browser on to the app's toss://share link for the album.
     */
    private void openShareLink(HttpExchange exchange, String path, Map<String, List<String>> params) throws IOException {
        Album album = null;
        synchronized (server) {
            // Every album is tested and the last match wins. A short link matches "/s/" plus the
            // urlKey; a long link needs both the shareId and the urlKey query parameters to match
            // one album.
            for (Album each : server.albums.values()) {
                boolean shortLink = path.equals("/s/" + each.urlKey);
                boolean longLink = String.valueOf(each.shareId).equals(first(params, "shareId"))
                        && each.urlKey.equals(first(params, "urlKey"));
                if (shortLink || longLink) {
                    album = each;
                }
            }
        }
        if (album == null) {
            TossServer.sendBytes(exchange, 404, "text/plain", new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Location", "toss://share?shareId=" + album.shareId + "&urlKey=" + album.urlKey);
            TossServer.sendBytes(exchange, 302, "text/plain", new byte[0]);
        }
    }

    private Map<String, Object> answer(String path, Map<String, List<String>> p, HttpExchange exchange) {
        // The call name is the last path segment, e.g. "/linetoss/toss/friend_list" gives
        // "friend_list"; the full path is still compared, so "/other/friend_list" answers 404.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // && binds tighter than ||: the member path stands alone, and a toss path counts only when
        // its name is also in USER_CALLS.
        boolean userCall = path.equals("/member/setSnsAccessToken.json") || path.equals(PATH + name) && USER_CALLS.contains(name);
        boolean configCall = path.equals(PATH + "service_info") || path.equals(PATH + "map_key");
        if (!userCall && !configCall) {
            return null;
        }
        // Maintenance is checked before everything else, so even service_info and map_key report
        // "1002" while it lasts.
        Map<String, Object> maintenance = server.maintenanceResult();
        if (maintenance != null) {
            return reply("1002", "service not available", maintenance);
        }
        // service_info and map_key are answered before the cookie check, so they work without a
        // signed-in user.
        if (name.equals("service_info")) {
            String base = server.getBaseUrl();
            return reply(OK, SUCCESS, mapOf("fileServerDomain", base, "webServerDomain", base, "cdnDomain", base,
                    "upload", mapOf("videoMaxSize", TossServer.VIDEO_MAX_SIZE_MB)));
        }
        if (name.equals("map_key")) {
            return reply(OK, SUCCESS, mapOf("key", server.signingKey));
        }
        // From here on every call needs the user from the request's cookie; without one the answer
        // is "2001".
        User user = server.userFromCookie(exchange);
        if (user == null) {
            return reply("2001", "authentication failed", null);
        }
        if (name.equals("setSnsAccessToken.json")) {
            String snsToken = first(p, "snsToken");
            // Only the "line" snsCd with a non-empty snsToken is accepted; anything else is
            // "1001".
            if (isEmpty(snsToken) || !"line".equals(first(p, "snsCd"))) {
                return invalid();
            }
            server.linkMessenger(user, snsToken);
            return reply(OK, SUCCESS, null);
        }
        switch (name) {
            case "member_getUserInfo":
                return userInfo(user);
            case "member_updateUserInfo":
                return updateUserInfo(user, p);
            case "device_create":
            case "device_deviceRenewal":
            case "device_setPushMessage":
                return device(name, user, p);
            case "share_create": {
                Album album = server.newAlbum(user, nonNull(first(p, "shareName")), nonNull(first(p, "location")),
                        nonNull(first(p, "fileDate")));
                // The shareId is given as a number here, while reshare passes it as a String, so
                // the JSON type of shareId differs between the two calls.
                return reply(OK, SUCCESS, shareItem(album, album.shareId));
            }
            case "shareUser_add":
                return addUsers(user, p);
            case "share_reshare":
                return reshare(user, p);
            case "share_accept": {
                Album album = album(p);
                // Accepting needs the album's urlKey as well as its shareId, and a cancelled album
                // can't be accepted.
                if (album == null || album.cancelled || !album.urlKey.equals(first(p, "urlKey"))) {
                    return reply("3001", "invalid share", null);
                }
                // The owner and existing members are not added again, so repeating an accept adds
                // no duplicate member; a new member is recorded under the "toss" channel with
                // their userId.
                if (!album.ownerId.equals(user.userId) && !isMember(album, user)) {
                    album.members.add(new Member(user.userId, "toss"));
                }
                // Accepting also brings back an album the user had hidden with
                // shareAlbum_deleteHistory.
                album.hiddenFor.remove(user.userId);
                return reply(OK, SUCCESS, null);
            }
            case "share_cancel": {
                Album album = album(p);
                Map<String, Object> error = ownerOnly(album, user);
                if (error != null) {
                    return error;
                }
                // Only the first cancel sets cancelDate, so a repeated cancel keeps the original
                // date and still answers success.
                if (!album.cancelled) {
                    album.cancelled = true;
                    album.cancelDate = System.currentTimeMillis();
                }
                return reply(OK, SUCCESS, null);
            }
            case "shareAlbum_list":
                return albumList(user, p);
            case "shareAlbum_deleteHistory": {
                Album album = album(p);
                // evenCancelled is true here, so a member can still hide an album after its owner
                // cancelled it.
                Map<String, Object> error = album == null ? reply("3001", "invalid share", null) : denied(album, user, true);
                if (error != null) {
                    return error;
                }
                album.hiddenFor.add(user.userId);
                return reply(OK, SUCCESS, null);
            }
            case "shareAlbum_getFileStatus":
                return fileStatus(user, first(p, "fileAccessKey"));
            case "friend_list":
                return friends(user, p);
            default:
                return albumContents(name, user, p);
        }
    }

    //======================================================================================================
    // users and devices
    //======================================================================================================

    private Map<String, Object> userInfo(User user) {
        return reply(OK, SUCCESS, mapOf("userId", user.userId, "snsId", user.snsId,
                "profileResourcePath", user.profileResourcePath, "profileImage", profileUrl(user),
                "nickName", user.nickName));
    }

    /**
     * A profile file name points the photo at the file uploaded under the user's
     * profileResourcePath; deleteProfileYn "Y" drops the photo; a non-blank nickName renames.
     */
    private Map<String, Object> updateUserInfo(User user, Map<String, List<String>> p) {
        String fileName = first(p, "profileFileName");
        String nickName = first(p, "nickName");
        // A profile file name wins over deleteProfileYn; the file must have been uploaded under
        // the user's profileResourcePath and be complete, else "5001" and nothing changes, not
        // even the nickname.
        if (!isEmpty(fileName)) {
            Blob blob = server.blobsByPath.get(user.profileResourcePath + ":/" + fileName);
            if (blob == null || !blob.complete) {
                return reply("5001", "not exist resource", null);
            }
            user.profile = blob;
        } else if ("Y".equals(first(p, "deleteProfileYn"))) {
            user.profile = null;
        }
        // The nickname is trimmed, so "  Ann " is stored as "Ann"; a null or blank value leaves it
        // unchanged.
        if (nickName != null && !nickName.trim().isEmpty()) {
            user.nickName = nickName.trim();
        }
        return userInfo(user);
    }

    private String profileUrl(User user) {
        return user == null || user.profile == null ? null : server.fileUrl(user.profile, user.profile.resourcePath);
    }

    /**
     * A device is kept per unique key and belongs to the user who last registered it.
     */
    private Map<String, Object> device(String call, User user, Map<String, List<String>> p) {
        String key = first(p, "deviceUniqueKey");
        String pushMessageYn = first(p, "pushMessageYn");
        // device_deviceRenewal does not take pushMessageYn and keeps the stored value; the other
        // two calls need exactly "Y" or "N".
        boolean needsYn = !call.equals("device_deviceRenewal");
        if (isEmpty(key) || needsYn && !"Y".equals(pushMessageYn) && !"N".equals(pushMessageYn)) {
            return invalid();
        }
        Device device = server.devices.get(key);
        // A key seen for the first time gets a new device with push off ("N"), which then stands
        // if this call is a renewal.
        if (device == null) {
            device = new Device();
            device.pushMessageYn = "N";
            server.devices.put(key, device);
        }
        // The device moves to the calling user even when another user registered the same key
        // before.
        device.userId = user.userId;
        if (needsYn) {
            device.pushMessageYn = pushMessageYn;
        }
        // device_setPushMessage returns before the device details below are read, so it changes
        // only the owner and the push flag.
        if (call.equals("device_setPushMessage")) {
            return reply(OK, SUCCESS, mapOf("deviceUniqueKey", key, "pushMessageYn", device.pushMessageYn));
        }
        device.deviceId = first(p, "deviceId");
        device.deviceType = first(p, "deviceType");
        device.locale = first(p, "deviceLocale");
        device.language = first(p, "deviceLanguage");
        // A renewal refreshes id, type, locale and language but keeps the stored appVersion; only
        // device_create sets appVersion.
        if (call.equals("device_deviceRenewal")) {
            return reply(OK, SUCCESS, null);
        }
        device.appVersion = first(p, "appVersion");
        return reply(OK, SUCCESS, mapOf("deviceId", device.deviceId, "deviceType", device.deviceType,
                "pushMessageYn", device.pushMessageYn));
    }

    //======================================================================================================
    // shares
    //======================================================================================================

    private Map<String, Object> shareItem(Album album, Object shareId) {
        String base = server.getBaseUrl();
        // Both links answered here are the ones openShareLink understands: the long form with
        // shareId and urlKey, and the short form "/s/" plus urlKey.
        return mapOf("shareId", shareId, "accessKey", album.accessKey,
                "shareUrl", base + "/share?shareId=" + album.shareId + "&urlKey=" + album.urlKey,
                "shortUrl", base + "/s/" + album.urlKey, "fileServerDomain", base);
    }

    /**
     * Keys are "mid@line", "userId@toss" or "name@contact" (a key without "@" takes userChannel).
     * Nothing is added when one key is wrong.
     */
    private Map<String, Object> addUsers(User user, Map<String, List<String>> p) {
        Album album = album(p);
        Map<String, Object> error = ownerOnly(album, user);
        // Members are added only by the owner of an album that is not cancelled.
        if (error != null || album.cancelled) {
            return error != null ? error : reply("3001", "invalid share", null);
        }
        List<Member> added = new ArrayList<Member>();
        // The first pass only checks the keys, so one bad key answers an error before any member
        // is added. The last "@" splits, so "a@b@line" gives key "a@b" on channel "line"; "bob"
        // with userChannel "contact" gives "bob" on "contact".
        for (String each : all(p, "userKey")) {
            int at = each.lastIndexOf('@');
            String userKey = at < 0 ? each : each.substring(0, at);
            String channel = at < 0 ? first(p, "userChannel") : each.substring(at + 1);
            if (isEmpty(userKey) || !CHANNELS.contains(channel)) {
                return invalid();
            }
            if (channel.equals("toss") && !server.users.containsKey(userKey)) {
                return reply("3005", "invalid toss user", null);
            }
            added.add(new Member(userKey, channel));
        }
        for (Member member : added) {
            User registered = resolve(member);
            // A key that stands for a registered user counts as present when that user is the
            // caller or already a member by any key, so a "line" mid of a user who joined by
            // "toss" is not added twice; other keys count as present only on an exact key and
            // channel match. A key repeated in one request is added once, since the first copy is
            // already in album.members when the second is checked.
            boolean present = registered != null ? registered == user || isMember(album, registered) : hasMember(album, member);
            if (!present) {
                album.members.add(member);
            }
        }
        return reply(OK, SUCCESS, null);
    }

    /**
     * No mode: a new album with the chosen files of the album shareId (all when none are named).
     * "S": a new empty album. "C", "F": the chosen files are added to shareId, the album "S" made.
     */
    private Map<String, Object> reshare(User user, Map<String, List<String>> p) {
        Album source = album(p);
        String mode = first(p, "mode");
        List<String> keys = all(p, "fileAccessKey");
        // "C" and "F" change the source album itself, so only its owner may use them; the answer
        // then describes the source album.
        if ("C".equals(mode) || "F".equals(mode)) {
            Map<String, Object> error = ownerOnly(source, user);
            if (error == null) {
                error = copyFiles(source, keys, user);
            }
            return error != null ? error : reply(OK, SUCCESS, shareItem(source, String.valueOf(source.shareId)));
        }
        if (!isEmpty(mode) && !"S".equals(mode)) {
            return invalid();
        }
        // Without a mode or with "S", a member may also reshare, but not once the album is
        // cancelled.
        Map<String, Object> error = source == null ? reply("3001", "invalid share", null) : denied(source, user, false);
        if (error != null) {
            return error;
        }
        // With no mode and no keys named, every file of the source is copied; with "S" any named
        // keys are ignored.
        if (!"S".equals(mode) && keys.isEmpty()) {
            keys = new ArrayList<String>();
            for (FileEntry entry : source.files) {
                keys.add(entry.accessKey);
            }
        }
        String shareName = first(p, "shareName");
        // The new album keeps the source's location and date, and its name unless shareName is
        // given.
        Album target = server.newAlbum(user, isEmpty(shareName) ? source.shareName : shareName, source.fileLoc,
                source.fileDate);
        error = "S".equals(mode) ? null : copyFiles(target, keys, user);
        // A failed copy removes the album just made, so a failed reshare leaves no empty album
        // behind.
        if (error != null) {
            server.albums.remove(target.shareId);
            return error;
        }
        return reply(OK, SUCCESS, shareItem(target, String.valueOf(target.shareId)));
    }

    /**
     * Copies files the user may see into the target album, each under a key of the target's own;
     * the stored bytes are shared.
     */
    private Map<String, Object> copyFiles(Album target, List<String> keys, User user) {
        List<FileEntry> chosen = new ArrayList<FileEntry>();
        // All keys are checked before anything is copied, so an error leaves the target unchanged.
        // A key's album is the accessKey before ":/"; fileEntry is non-null only when the key
        // holds ":/", so the substring here can't fail.
        for (String key : keys) {
            FileEntry entry = fileEntry(key);
            Album album = entry == null ? null : server.albumByAccessKey(key.substring(0, key.indexOf(":/")));
            if (album == null || denied(album, user, false) != null) {
                return reply("5001", "not exist resource", null);
            }
            chosen.add(entry);
        }
        for (FileEntry entry : chosen) {
            boolean present = false;
            for (FileEntry each : target.files) {
                // Files are matched by the identity of their stored blob, so a file the target
                // already holds, under any key, is not copied again.
                present |= each.blob == entry.blob;
            }
            if (!present) {
                target.putFile(uniqueKey(target, entry.blob.fileName), entry.blob);
            }
        }
        return null;
    }

    private String uniqueKey(Album album, String fileName) {
        String key = album.accessKey + ":/" + fileName;
        int dot = fileName.lastIndexOf('.');
        // The name gets "(n)" before its last dot until the key is free: "a.jpg" tries "a(1).jpg",
        // then "a(2).jpg"; "notes" becomes "notes(1)"; "x.tar.gz" becomes "x.tar(1).gz".
        for (int n = 1; album.file(key) != null; n++) {
            key = album.accessKey + ":/" + (dot < 0 ? fileName + "(" + n + ")"
                    : fileName.substring(0, dot) + "(" + n + ")" + fileName.substring(dot));
        }
        return key;
    }

    private FileEntry fileEntry(String key) {
        // Null for a null key, a key without ":/", an unknown album accessKey, or a key the album
        // does not hold.
        int separator = key == null ? -1 : key.indexOf(":/");
        Album album = separator < 0 ? null : server.albumByAccessKey(key.substring(0, separator));
        return album == null ? null : album.file(key);
    }

    //======================================================================================================
    // albums and friends
    //======================================================================================================

    /**
     * The user's sent ("S") and received ("A") albums, newest first, less the deleted ones.
     */
    private Map<String, Object> albumList(User user, Map<String, List<String>> p) {
        List<Album> visible = new ArrayList<Album>();
        for (Album album : server.albums.values()) {
            if (!album.hiddenFor.contains(user.userId) && (album.ownerId.equals(user.userId) || isMember(album, user))) {
                // Inserting at the front reverses the iteration order of server.albums. An album
                // the user hid is left out, even when the user owns it.
                visible.add(0, album);
            }
        }
        // The page size is read from "PagingRow" first, then "pagingRow"; with neither, 0 gives
        // all the rest.
        int rows = intParam(p, "PagingRow", intParam(p, "pagingRow", 0));
        List<Object> list = new ArrayList<Object>();
        for (Album album : page(visible, intParam(p, "startNum", 0), rows)) {
            boolean mine = album.ownerId.equals(user.userId);
            List<Map<String, Object>> members = memberItems(album, user, false);
            // isNew is true only for a received album the user has not yet opened with
            // shareAlbum_getInfo or shareAlbum_getFileList; shareUserCount leaves out the viewer.
            list.add(mapOf("shareId", album.shareId, "shareType", mine ? "S" : "A", "shareName", album.shareName,
                    "fileDate", album.fileDate, "fileLoc", album.fileLoc, "fileCnt", (long) album.files.size(),
                    "accessKey", album.accessKey, "shareUserCount", members.size(),
                    "isNew", !mine && !album.openedBy.contains(user.userId), "isCancelled", album.cancelled,
                    "cancelDate", album.cancelDate, "shareUserList", members));
        }
        // totalCnt counts all visible albums, not just those on the page.
        return reply(OK, SUCCESS, mapOf("totalCnt", visible.size(), "list", list));
    }

    /**
     * shareAlbum_getInfo, shareAlbum_getFileList and shareAlbum_getUserList of one album.
     */
    private Map<String, Object> albumContents(String call, User user, Map<String, List<String>> p) {
        Album album = album(p);
        Map<String, Object> error = album == null ? reply("3001", "invalid share", null) : denied(album, user, false);
        if (error != null) {
            return error;
        }
        // getUserList returns before openedBy is set, so it does not clear the album's isNew flag.
        if (call.equals("shareAlbum_getUserList")) {
            return reply(OK, SUCCESS, memberItems(album, user, false));
        }
        album.openedBy.add(user.userId);
        if (call.equals("shareAlbum_getFileList")) {
            List<Object> files = new ArrayList<Object>();
            // Files are listed in the album's own order, paged by startNum and pagingRow.
            for (FileEntry entry : page(album.files, intParam(p, "startNum", 0), intParam(p, "pagingRow", 0))) {
                Blob blob = entry.blob;
                files.add(mapOf("accessKey", entry.accessKey, "fileName", blob.fileName, "fileSize", blob.totalSize,
                        "width", blob.width, "height", blob.height, "fileType", blob.fileType, "oid", blob.oid,
                        "cdn", false, "isOriginalFile", blob.original));
            }
            return reply(OK, SUCCESS, files);
        }
        List<Map<String, Object>> members = memberItems(album, user, true);
        return reply(OK, SUCCESS, mapOf("shareId", album.shareId,
                "shareType", album.ownerId.equals(user.userId) ? "S" : "A", "shareName", album.shareName,
                "fileDate", album.fileDate, "fileLoc", album.fileLoc, "fileCnt", (long) album.files.size(),
                "accessKey", album.accessKey, "shareUserCount", members.size(), "shareUserList", members));
    }

    /**
     * How much of a file the storage holds; no result when nothing arrived yet.
     */
    private Map<String, Object> fileStatus(User user, String fileAccessKey) {
        // The key's part before ":/" names the album, which the user must be allowed to see, even
        // when the file is not yet in it.
        int separator = fileAccessKey == null ? -1 : fileAccessKey.indexOf(":/");
        Album album = separator < 0 ? null : server.albumByAccessKey(fileAccessKey.substring(0, separator));
        if (album == null) {
            return reply("5001", "not exist resource", null);
        }
        Map<String, Object> error = denied(album, user, false);
        if (error != null) {
            return error;
        }
        FileEntry entry = album.file(fileAccessKey);
        // A key the album does not hold yet is looked up as a storage path, so an upload still in
        // progress can be reported.
        Blob blob = entry != null ? entry.blob : server.blobsByPath.get(fileAccessKey);
        if (blob == null) {
            return reply(OK, SUCCESS, null);
        }
        // fileSize is sent as a string of the bytes held so far; isLink is true when the entry's
        // key differs from the blob's own resourcePath, as for a file copied into another album.
        return reply(OK, SUCCESS, mapOf("fileName", blob.fileName, "fileSize", String.valueOf(blob.size()),
                "oid", blob.oid, "isLink", !fileAccessKey.equals(blob.resourcePath), "isCompleted", blob.complete));
    }

    /**
     * The registered users this user shared albums with, either way, most recent first.
     */
    private Map<String, Object> friends(User user, Map<String, List<String>> p) {
        Map<String, User> found = new LinkedHashMap<String, User>();
        List<Album> newestFirst = new ArrayList<Album>(server.albums.values());
        Collections.reverse(newestFirst);
        // A LinkedHashMap keeps the position of a key's first put, so each friend sits where the
        // most recent shared album first named them. From owned albums come registered members
        // other than the caller; from received albums, the owner.
        for (Album album : newestFirst) {
            if (album.ownerId.equals(user.userId)) {
                for (Member member : album.members) {
                    User friend = resolve(member);
                    if (friend != null && friend != user) {
                        found.put(friend.userId, friend);
                    }
                }
            } else if (isMember(album, user)) {
                found.put(album.ownerId, server.users.get(album.ownerId));
            }
        }
        List<Object> list = new ArrayList<Object>();
        for (User friend : page(new ArrayList<User>(found.values()), intParam(p, "startNum", 0), intParam(p, "pagingRow", 0))) {
            list.add(mapOf("userId", friend.userId, "userKey", friend.userId, "userChannel", "toss",
                    "nickName", friend.nickName, "profileImage", profileUrl(friend), "isExist", true));
        }
        // totalCnt counts all friends found, before paging.
        return reply(OK, SUCCESS, mapOf("totalCnt", found.size(), "list", list));
    }

    /**
     * The album's people as the viewer sees them: the owner (unless it is the viewer), then the
     * members other than the viewer. getInfo gives profileImage as a Boolean, the others a URL.
     */
    private List<Map<String, Object>> memberItems(Album album, User viewer, boolean profileAsFlag) {
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // The owner must be registered in server.users, since the owner's fields are read here.
        User owner = server.users.get(album.ownerId);
        if (owner != viewer) {
            items.add(memberItem(owner.userId, "toss", owner, profileAsFlag));
        }
        for (Member member : album.members) {
            User user = resolve(member);
            // This skips only members who resolve to the viewer; unregistered ones (such as
            // contacts) are always listed.
            if (user == null || user != viewer) {
                items.add(memberItem(member.userKey, member.userChannel, user, profileAsFlag));
            }
        }
        return items;
    }

    private Map<String, Object> memberItem(String userKey, String channel, User user, boolean profileAsFlag) {
        // A contact's name is its key; another unregistered member has no nickname.
        String nickName = user != null ? user.nickName : channel.equals("contact") ? userKey : null;
        Object profileImage = profileAsFlag ? (Object) (user != null && user.profile != null) : profileUrl(user);
        return mapOf("userKey", userKey, "userChannel", channel, "nickName", nickName,
                "profileImage", profileImage, "isExist", user != null);
    }

    //======================================================================================================
    // helpers
    //======================================================================================================

    private Album album(Map<String, List<String>> p) {
        try {
            // A missing or non-numeric shareId throws NumberFormatException in Long.valueOf, which
            // gives null here just like an unknown id.
            return server.albums.get(Long.valueOf(first(p, "shareId")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The registered user a member stands for, or null.
     */
    private User resolve(Member member) {
        // "toss" keys are userIds and "line" keys are matched against each user's snsId; "contact"
        // and any other channel never stand for a registered user.
        if (member.userChannel.equals("toss")) {
            return server.users.get(member.userKey);
        }
        if (member.userChannel.equals("line")) {
            for (User user : server.users.values()) {
                if (member.userKey.equals(user.snsId)) {
                    return user;
                }
            }
        }
        return null;
    }

    private boolean isMember(Album album, User user) {
        for (Member member : album.members) {
            // Members are compared by the registered user they resolve to, so a user is found
            // whether they joined by "toss" key or by "line" mid.
            if (resolve(member) == user) {
                return true;
            }
        }
        return false;
    }

    private boolean hasMember(Album album, Member member) {
        for (Member each : album.members) {
            if (each.userKey.equals(member.userKey) && each.userChannel.equals(member.userChannel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when the user may see the album: its owner, or a member while it is not cancelled
     * (with evenCancelled, also after).
     */
    private Map<String, Object> denied(Album album, User user, boolean evenCancelled) {
        // The owner may always see the album, cancelled or not.
        if (album.ownerId.equals(user.userId)) {
            return null;
        }
        if (!isMember(album, user)) {
            return reply("3004", "not permitted share", null);
        }
        return album.cancelled && !evenCancelled ? reply("3001", "invalid share", null) : null;
    }

    private Map<String, Object> ownerOnly(Album album, User user) {
        if (album == null) {
            return reply("3001", "invalid share", null);
        }
        // Cancellation is not checked here; callers that need it check album.cancelled themselves.
        return album.ownerId.equals(user.userId) ? null : reply("3004", "not permitted share", null);
    }

    private static Map<String, Object> invalid() {
        return reply("1001", "invalid parameters", null);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * startNum is a 0-based offset; rows 0 or less means all the rest.
     */
    private static <T> List<T> page(List<T> list, int start, int rows) {
        // start is clamped to 0 to size, so -2 starts at 0 and a start past the end gives an empty
        // page; with 5 items, start 3 and rows 10, items 3 and 4 come back.
        int from = Math.min(Math.max(start, 0), list.size());
        int to = rows <= 0 ? list.size() : Math.min(list.size(), from + rows);
        // The page is a view of the list, not a copy; callers only read it.
        return list.subList(from, to);
    }
}
