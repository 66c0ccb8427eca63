// Stand-in for the app's backend (not the real server): the endpoints the app calls and the state
// behind them, held in memory. Everything it answers comes from what the app sent before, except its
// own catalogue and pages, read from data.properties beside this file, and the business account with
// the stories it makes from that catalogue when it starts.
package stubserver;

import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import stubserver.Server.Fail;
import stubserver.Server.Page;
import stubserver.Server.Part;
import stubserver.Server.Req;

/**
 * Keeps all state in memory fields and answers each request through handle. Users, stories,
 * pictures, attrs, tags, rooms and stored files all take their ids from the one counter in nextId,
 * so no two of them share an id; sticker and sticker set ids come from data.properties instead.
 * Times come from now, which never gives the same value twice, so a stamp can serve as a paging
 * cursor.
 */
final class Api {
	/**
	 * These strings serve twice: as a user's blockMsg, which says who may write in their story
	 * room, and as a story's visibility. block accepts only CONNECT_ALL, JUST_FRIENDS and
	 * BLOCK_ALL as a setting, while writePost also takes ONLY_FOREIGNERS as a visibility.
	 */
	static final String CONNECT_ALL = "connect all";
	static final String JUST_FRIENDS = "just friends";
	static final String ONLY_FOREIGNERS = "only foreigners";
	static final String BLOCK_ALL = "block all";
	/**
	 * Attr types as requests carry them. The attrs handler accepts any type from 4 to 9, so types
	 * 5 and 9 can be stored as well, though the profile lists show only these four.
	 */
	static final int ORGANIZATION = 4, ABILITY = 6, REQUIRED_ABILITY = 7, INTEREST = 8;
	/**
	 * Note types, sent as the type of each entry that notifications returns.
	 */
	static final int NOTE_FRIEND = 3, NOTE_COMMEND = 11, NOTE_WRITING = 15, NOTE_VISIT = 22;
	/**
	 * Story types: POST for an ordinary story and PORTFOLIO_UPDATE for the story portfolioUpdated
	 * writes. COLLECTED is what feed reports in place of the real type when it lists a user's
	 * collected stories. POST and NOTE_WRITING are both 15.
	 */
	static final int POST = 15, COLLECTED = 16, PORTFOLIO_UPDATE = 151;
	/**
	 * PAGE is the size of most lists and pages, and TALK_PAGE the number of messages a request
	 * gets when it sends no last stamp. The MAX values cap the friends a user adds, the reports
	 * they make and the pictures in a story or a portfolio.
	 */
	static final int PAGE = 10, TALK_PAGE = 30, MAX_FRIENDS = 500, MAX_REPORTS = 5, MAX_PICTURES = 10;
	/** The one user the app offers the moderator's "delete" to (Recommend.java). */
	static final long ADMIN = 5851;
	/**
	 * The three friend lists, as the type values friends accepts. The order matters:
	 * FRIEND_TYPES[0], the mutual list, is the one whose check time counts new story room
	 * visitors, and it is the only list that carries visitors.
	 */
	static final String[] FRIEND_TYPES = { "mutual_friends", "common_interests_friends", "fan_friends" };

	/**
	 * An account. One signed up through a social id gets fbid, kakaoid or googleplusid and leaves
	 * email and password null, which profile reports as is_sns_login. token holds the token sent
	 * at sign-up, at sign-in or with a profile edit.
	 */
	static class User {
		final long id;
		final long created;
		String name = "", greeting = "", country = "", blockMsg = CONNECT_ALL;
		String email, password, fbid, kakaoid, googleplusid, token;
		/**
		 * Points are added through User/point and spent on sticker sets. signupPoints lets the
		 * sign-up bonus (type 100) count once, and storeSeen and noticeRead feed the store and
		 * notice flags.
		 */
		int points;
		boolean signupPoints, storeSeen, noticeRead;
		/**
		 * The countries whose users the recommend list shows. It starts as ALL, and setCountries
		 * keeps it either a list of upper-case codes or the single entry ALL.
		 */
		final List<String> countries = new ArrayList<String>(Collections.singletonList("ALL"));
		/** Profile pictures, newest first: the first one is the profile. */
		final List<Pic> pictures = new ArrayList<Pic>();
		final List<Pic> portfolio = new ArrayList<Pic>();
		final List<Attr> attrs = new ArrayList<Attr>();
		/** The users this one added, with the time of adding. */
		final Map<Long, Long> friends = new LinkedHashMap<Long, Long>();
		/**
		 * The users this one blocked. A block works both ways, because hidden checks both users'
		 * sets.
		 */
		final Set<Long> blocked = new LinkedHashSet<Long>();
		/**
		 * Users this one added whose stories friendNews leaves out.
		 */
		final Set<Long> bannedNews = new LinkedHashSet<Long>();
		/**
		 * Visitor id to the time of their latest story room visit. someone removes a visitor and
		 * puts them back, so iteration runs from the oldest visit to the newest.
		 */
		final Map<Long, Long> visitors = new LinkedHashMap<Long, Long>();
		/**
		 * Newest first, since notify inserts at the front.
		 */
		final List<Note> notes = new ArrayList<Note>();
		/**
		 * Friend list type to the time that list was last read; checkTime falls back to the
		 * account's creation time.
		 */
		final Map<String, Long> checkTime = new HashMap<String, Long>();
		final Set<Long> purchased = new LinkedHashSet<Long>();
		/**
		 * The stories this user commended. Commending a story adds it here; taking the commend
		 * back, or deleting the story from the collection, removes it.
		 */
		final Set<Long> collections = new LinkedHashSet<Long>();
		/**
		 * The text of each report this user made. User/report refuses more than MAX_REPORTS, and
		 * nothing takes a report off the list.
		 */
		final List<String> reports = new ArrayList<String>();

		User(long id, long created) {
			this.id = id;
			this.created = created;
		}
	}

	/**
	 * A stored picture. Its id comes from nextId, so deletePicture can find it in either picture
	 * list.
	 */
	static class Pic {
		final long id;
		final String url;

		Pic(long id, String url) {
			this.id = id;
			this.url = url;
		}
	}

	/**
	 * One tag on a user's profile. aid names this entry alone and is what attrs DELETE takes. The
	 * tag's own id, shared by every user who has the same name, comes from tagId.
	 */
	static class Attr {
		final long aid;
		final int type;
		final String name;

		Attr(long aid, int type, String name) {
			this.aid = aid;
			this.type = type;
			this.name = name;
		}
	}

	/**
	 * A story. writer wrote it and owner is the user whose story room holds it; both are the same
	 * user for a story written in one's own room.
	 */
	static class Post {
		final long id, writer, owner, time;
		int type = POST;
		/**
		 * visibility holds one of the four setting strings. video and name are set only for a
		 * story with a video, and name is that video's tag.
		 */
		String content = "", visibility = CONNECT_ALL, video, name;
		/**
		 * 0 when the story has no sticker.
		 */
		long sticker;
		final List<String> pictures = new ArrayList<String>();
		final Set<Long> commenders = new LinkedHashSet<Long>();
		/**
		 * Goes up by one with each post/<id>/hits POST.
		 */
		int hits;

		Post(long id, long writer, long owner, long time) {
			this.id = id;
			this.writer = writer;
			this.owner = owner;
			this.time = time;
		}
	}

	/**
	 * A talk room. talkers are its current members, and the room is dropped when the last of them
	 * leaves or is deleted.
	 */
	static class Room {
		final long id;
		final boolean group;
		final List<Long> talkers = new ArrayList<Long>();
		/** Both people of a one-to-one room, kept when one of them leaves. */
		final List<Long> pair = new ArrayList<Long>();
		/**
		 * Messages in the order they were sent, so the last one is the newest.
		 */
		final List<Msg> messages = new ArrayList<Msg>();
		/**
		 * Talker id to the time of the newest message when that talker last read the room.
		 * Messages newer than this mark count as unread.
		 */
		final Map<Long, Long> read = new HashMap<Long, Long>();
		final long created;

		Room(long id, boolean group, long created) {
			this.id = id;
			this.group = group;
			this.created = created;
		}

		/**
		 * The room's last activity: the time of its newest message, or its creation time when it
		 * is empty. talkrooms sorts by this value, and messages marks the room read up to it.
		 */
		long last() {
			return messages.isEmpty() ? created : messages.get(messages.size() - 1).time;
		}
	}

	/**
	 * One talk message; sticker is 0 when it has none.
	 */
	static class Msg {
		final long talker, time, sticker;
		final String message;

		Msg(long talker, long time, String message, long sticker) {
			this.talker = talker;
			this.time = time;
			this.message = message;
			this.sticker = sticker;
		}
	}

	/**
	 * One notification. obj is the user who caused it. post and postWriter are 0 when no story is
	 * involved, and notify fills postWriter from the story's owner, not its writer. content keeps
	 * the story's text as it was when the note was made.
	 */
	static class Note {
		final int type;
		final long obj, post, postWriter, time;
		final String content;
		/**
		 * Cleared once notifications has returned the note.
		 */
		boolean isNew = true;

		Note(int type, long obj, long post, long postWriter, long time, String content) {
			this.type = type;
			this.obj = obj;
			this.post = post;
			this.postWriter = postWriter;
			this.time = time;
			this.content = content;
		}
	}

	/**
	 * A sticker set from data.properties. A point of 0 means the set is free; any other value is
	 * the points a purchase costs.
	 */
	static class Group {
		final long gid;
		final String name, copyright;
		final int point;
		final boolean isNew;
		/**
		 * Sticker id to name, in the order data.properties lists them.
		 */
		final Map<Long, String> stickers = new LinkedHashMap<Long, String>();

		Group(long gid, String name, String copyright, int point, boolean isNew) {
			this.gid = gid;
			this.name = name;
			this.copyright = copyright;
			this.point = point;
			this.isNew = isNew;
		}
	}

	/**
	 * The server's base URL, put in front of every URL this class hands out.
	 */
	private final String url;
	private final Properties data = new Properties();
	/**
	 * Served for every files/catalog request; the extension picks which one.
	 */
	private final byte[] placeholder, placeholderVideo;
	private final Random random = new Random();
	/**
	 * The counters behind now and nextId. Neither one ever goes down.
	 */
	private long lastTime, lastId;
	/**
	 * In creation order, with the business account first.
	 */
	private final Map<Long, User> users = new LinkedHashMap<Long, User>();
	/**
	 * Device imei to user id. This map is the only way a request becomes signed in, and one user
	 * can be bound to several devices.
	 */
	private final Map<String, Long> devices = new HashMap<String, Long>();
	/**
	 * In creation order, which is also time order; newestPosts reverses it.
	 */
	private final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
	private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
	/**
	 * tagIds keys each name trimmed and lower-cased; tagNames gives back the spelling first seen
	 * for each id.
	 */
	private final Map<String, Long> tagIds = new HashMap<String, Long>();
	private final Map<Long, String> tagNames = new HashMap<Long, String>();
	/**
	 * Uploaded files, keyed by the generated name that store gives them.
	 */
	private final Map<String, Page> files = new HashMap<String, Page>();
	private final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	/**
	 * Sticker id to its set. It is used to reject unknown sticker ids and to find the set a
	 * sticker belongs to.
	 */
	private final Map<Long, Group> stickerGroup = new HashMap<Long, Group>();
	/** The business account's stories, each with the key of its item in data.properties, in catalogue order. */
	private final Map<Long, String> businessItems = new LinkedHashMap<Long, String>();

	/**
	 * Loads data.properties as UTF-8 and the two placeholders, builds the sticker sets, and then
	 * builds the business account with one story per catalogue item. A missing resource ends in
	 * IOException. sticker.groups must name at least one set: an absent key splits into one empty
	 * id, which Long.parseLong rejects.
	 */
	Api(String url) throws IOException {
		this.url = url;
		InputStream in = resource("data.properties");
		data.load(new InputStreamReader(in, Server.UTF8));
		in.close();
		placeholder = Server.readAll(resource("placeholder.png"));
		placeholderVideo = Server.readAll(resource("placeholder.mp4"));
		for (String gid : data.getProperty("sticker.groups", "").split(",")) {
			String key = "sticker.group." + gid.trim() + ".";
			Group g = new Group(Long.parseLong(gid.trim()), data.getProperty(key + "name"), data.getProperty(key + "copyright", ""),
					Integer.parseInt(data.getProperty(key + "point", "0")), Boolean.parseBoolean(data.getProperty(key + "new")));
			for (String sticker : data.getProperty(key + "stickers", "").split(",")) {
				// Each sticker entry has the form id:name. The limit of 2 keeps any further colon
				// inside the name. An entry without a colon gives idName only one element, so
				// reading idName[1] throws.
				String[] idName = sticker.trim().split(":", 2);
				g.stickers.put(Long.parseLong(idName[0]), idName[1]);
				stickerGroup.put(Long.parseLong(idName[0]), g);
			}
			groups.put(g.gid, g);
		}
		// The business account takes id 1, the first value nextId gives. Nothing binds a device to
		// it, so nobody signs in as it. Its stories keep the default CONNECT_ALL visibility.
		User business = new User(nextId(), now());
		business.name = data.getProperty("business.name", "");
		users.put(business.id, business);
		for (String item : list("business.items")) {
			String key = "business.item." + item + ".";
			Post p = new Post(nextId(), business.id, business.id, now());
			p.content = data.getProperty(key + "content", "");
			// Picture names become catalogue URLs, which file answers with the placeholder.
			for (String picture : list(key + "pictures"))
				p.pictures.add(catalogUrl(picture));
			if (data.getProperty(key + "video") != null)
				p.video = url + "/files/catalog/" + data.getProperty(key + "video") + ".mp4";
			posts.put(p.id, p);
			// Keeps the item key so that businessRows can later read the item's category, size,
			// contents and link.
			businessItems.put(p.id, key);
		}
	}

	private static InputStream resource(String name) throws IOException {
		// Looks the name up under /stubserver/ on the class path and turns a missing resource into
		// an IOException instead of a null stream.
		InputStream in = Api.class.getResourceAsStream("/stubserver/" + name);
		if (in == null)
			throw new IOException("/stubserver/" + name + " is not on the class path");
		return in;
	}

	/** The comma-separated values of a data.properties key; none when it is absent. */
	private List<String> list(String key) {
		// Splits on commas and drops blank values: "a, ,b" gives [a, b]. An absent key gives an
		// empty list.
		List<String> values = new ArrayList<String>();
		for (String value : data.getProperty(key, "").split(","))
			if (!value.trim().isEmpty())
				values.add(value.trim());
		return values;
	}

	long userOf(String imei) {
		// Gives 0 for a missing imei, for an unbound device, or for a device whose user was
		// deleted. nextId never hands out 0, so every handler takes 0 as signed out.
		Long id = imei == null ? null : devices.get(imei);
		return id != null && users.containsKey(id) ? id : 0;
	}

	/**
	 * r.me is set before routing, so each handler sees who is signed in. The route depends on the
	 * number of path segments and on the first segment: words are compared in r.lower, while ids
	 * and file names are read from r.path. A single user segment goes to self whatever the method,
	 * and object goes to attrs at any length.
	 */
	Object handle(Req r) {
		r.me = userOf(r.imei);
		String[] s = r.lower;
		int n = s.length;
		String m = r.method;
		String first = n > 0 ? s[0] : "";
		Object result = null;
		if (n == 1) {
			if (first.equals("session.jsp") && m.equals("GET"))
				result = session(r);
			else if (first.equals("message.jsp") && m.equals("GET"))
				result = unreadMessage(r);
			else if (first.equals("notification.jsp") && m.equals("GET"))
				result = notificationShown(r);
			else if (first.equals("notification.jsp") && m.equals("PUT"))
				result = notifications(r);
			else if (first.equals("friendnews.jsp") && m.equals("GET"))
				result = friendNews(r);
			else if (first.equals("search.jsp") && m.equals("GET"))
				result = suggest(r);
			else if (first.equals("register") && m.equals("POST"))
				result = register(r);
			else if (first.equals("user"))
				result = self(r);
			else if (first.equals("sticker") && m.equals("GET") && r.p("group") != null)
				result = stickers(r.num("group", 0));
			else if (first.equals("search") && m.equals("GET"))
				result = search(r);
		} else if (first.equals("register") && n == 2)
			result = registerPath(r, s[1]);
		else if (first.equals("user") && n == 2)
			result = userPath(r, s[1]);
		else if (first.equals("user") && n == 3)
			result = userItemPath(r, id(r.path[1]), s[2]);
		else if (first.equals("post") && (n == 2 || n == 3))
			result = postPath(r, id(r.path[1]), n == 3 ? s[2] : "");
		else if (first.equals("talkroom") && (n == 2 || n == 3))
			result = roomPath(r, id(r.path[1]), n == 3 ? s[2] : "");
		else if (first.equals("sticker") && n == 2)
			result = stickerPath(r, s[1]);
		else if (first.equals("tag") && n == 2)
			result = tagPath(r, s[1]);
		else if (first.equals("object"))
			result = attrs(r, s);
		else if (first.equals("notice") && n == 2)
			result = noticePath(r, s[1]);
		else if (first.equals("files") && n >= 2 && m.equals("GET"))
			result = file(r);
		// A handler returns null when it has no answer for the path or method, and that becomes a
		// 404.
		if (result == null)
			throw new Fail(HTTP_NOT_FOUND, "unknown request: " + m + " /" + join(r.path));
		return result;
	}

	/* ---------------------------------------------------------------- session and accounts */

	private Object session(Req r) {
		// me is null when signed out, and id then reports 0.
		User me = users.get(r.me);
		int latest = Integer.parseInt(data.getProperty("version.code", "0"));
		long version = 0;
		try {
			// A missing or unreadable version counts as 0, and 0 is never old.
			version = r.version == null ? 0 : Long.parseLong(r.version.trim());
		} catch (NumberFormatException e) {
			// an unreadable version is taken as current
		}
		// Only a known version below version.code counts as old. With version.code 12, "10" gives
		// code 1 and the update URL, while "12" or "abc" gives code 0 and a null URL.
		// token_is_null is true only for a signed-in user whose token is blank.
		boolean old = version > 0 && version < latest;
		return Json.obj("id", r.me, "code", old ? 1 : 0, "name", data.getProperty("version.name", ""),
				"url", old ? data.getProperty("version.url", url) : null,
				"token_is_null", me != null && blank(me.token));
	}

	private Object register(Req r) {
		// A social id wins over an e-mail address. When several ids are sent, the last one in the
		// order fbid, kakaoid, googleplusid that is not blank is used.
		String[] social = { "fbid", "kakaoid", "googleplusid" };
		String key = null;
		for (String k : social)
			if (!blank(r.p(k)))
				key = k;
		String email = trim(r.p("email"));
		User u = null;
		if (key != null) {
			// A social id signs in the account that holds it, or signs up a new one if none does.
			// An e-mail address can only sign up, since signing in by e-mail goes through
			// register/login.
			for (User o : users.values())
				if (r.p(key).equals(key.equals("fbid") ? o.fbid : key.equals("kakaoid") ? o.kakaoid : o.googleplusid))
					u = o;
		} else if (!blank(email)) {
			if (byEmail(email) != null)
				throw new Fail("This e-mail address is already registered.");
			if (blank(r.p("password")))
				throw new Fail("Please enter a password.");
		} else {
			throw new Fail("No account to register: send fbid, kakaoid, googleplusid or email.");
		}
		// Sign-up needs a name; sign-in ignores the profile fields.
		boolean signup = u == null;
		if (signup) {
			if (blank(r.p("name")))
				throw new Fail("Please enter your name.");
			u = new User(nextId(), now());
			if (key == null) {
				u.email = email;
				u.password = r.p("password");
			} else if (key.equals("fbid")) {
				u.fbid = r.p(key);
			} else if (key.equals("kakaoid")) {
				u.kakaoid = r.p(key);
			} else {
				u.googleplusid = r.p(key);
			}
			users.put(u.id, u);
			editProfile(u, r);
			// Each picture goes to the front of the list, so the last one sent becomes the profile
			// picture.
			for (Part picture : r.files("picture"))
				u.pictures.add(0, new Pic(nextId(), store(picture, ".jpg")));
		}
		// A token that is sent replaces the old one, on sign-up and on sign-in alike.
		if (!blank(r.p("token")))
			u.token = r.p("token");
		// From here on, requests from this imei act as u.
		bind(r, u);
		return Json.obj("is_signup", signup, "id", u.id);
	}

	/** The profile fields and tag lists that sign-up and the profile editor send; absent ones stay. */
	private void editProfile(User u, Req r) {
		// Fields that are absent leave the profile as it was. greeting may be set to an empty
		// text, but name and country change only to a value that is not blank. country is
		// upper-cased, so kr becomes KR.
		if (!blank(r.p("name")))
			u.name = r.p("name").trim();
		if (r.p("greeting") != null)
			u.greeting = r.p("greeting").trim();
		if (!blank(r.p("country")))
			u.country = r.p("country").trim().toUpperCase(Locale.ROOT);
		if (!r.all("connectable_country").isEmpty())
			setCountries(u, r.all("connectable_country"));
		// Each list that is not empty replaces the user's attrs of that type, and an empty list
		// keeps them. history and resume together become the ORGANIZATION list.
		setAttrs(u, INTEREST, r.all("interests"));
		setAttrs(u, ABILITY, r.all("my_abilities"));
		setAttrs(u, REQUIRED_ABILITY, r.all("req_abilities"));
		List<String> history = new ArrayList<String>(r.all("history"));
		history.addAll(r.all("resume"));
		setAttrs(u, ORGANIZATION, history);
	}

	private void setAttrs(User u, int type, List<String> names) {
		if (names.isEmpty())
			return;
		// Reached only with at least one name. Every attr of the type is removed, then each name
		// is added, so [Java, java] leaves one attr.
		for (Iterator<Attr> it = u.attrs.iterator(); it.hasNext();)
			if (it.next().type == type)
				it.remove();
		for (String name : names)
			addAttr(u, type, name);
	}

	private Attr addAttr(User u, int type, String name) {
		name = trim(name);
		if (blank(name))
			throw new Fail("Please enter a tag.");
		// If the user already holds the name under this type, in any case, that attr is returned
		// instead of a duplicate.
		for (Attr a : u.attrs)
			if (a.type == type && a.name.equalsIgnoreCase(name))
				return a;
		Attr a = new Attr(nextId(), type, name);
		u.attrs.add(a);
		// Registers the name's tag id at once, so the tag can be looked up by id.
		tagId(name);
		return a;
	}

	private void setCountries(User u, List<String> values) {
		// [kr, jp] gives [KR, JP], while [kr, all] or a list of only blank values gives [ALL]. ALL
		// never sits beside a country.
		u.countries.clear();
		for (String v : values)
			if (!blank(v))
				u.countries.add(v.trim().toUpperCase(Locale.ROOT));
		if (u.countries.isEmpty() || u.countries.contains("ALL")) {
			u.countries.clear();
			u.countries.add("ALL");
		}
	}

	private void bind(Req r, User u) {
		// Binding needs the imei header, which userOf matches on every later request.
		if (r.imei == null)
			throw new Fail("The request has no imei header.");
		devices.put(r.imei, u.id);
	}

	private Object registerPath(Req r, String what) {
		if (what.equals("login") && r.method.equals("POST")) {
			// The e-mail address matches in any case, the password only exactly. Accounts made
			// through a social id have no password, so they cannot pass here.
			User u = byEmail(trim(r.p("email")));
			if (u == null || u.password == null || !u.password.equals(r.p("password")))
				throw new Fail("The e-mail address or the password is wrong.");
			bind(r, u);
			return Json.obj("value", true, "id", u.id);
		}
		if (what.equals("privacy_policy") && r.method.equals("GET"))
			return page(data.getProperty("privacy.title"), data.getProperty("privacy.html"));
		return null;
	}

	/** GET, POST and DELETE of User itself: the signed-in user's profile, its edits and the account's deletion. */
	private Object self(Req r) {
		// Every method here needs a signed-in user. GET and POST answer with the user's own
		// profile, which includes the email and the points.
		User me = me(r);
		if (r.method.equals("GET"))
			return profile(me, me, false);
		if (r.method.equals("POST")) {
			if (!blank(r.p("token")))
				me.token = r.p("token");
			String email = trim(r.p("email"));
			// An address counts as changed only if it differs in more than case, and the new
			// address must not belong to another account.
			if (!blank(email) && !email.equalsIgnoreCase(me.email)) {
				if (byEmail(email) != null)
					throw new Fail("This e-mail address is already registered.");
				me.email = email;
			}
			if (!blank(r.p("password")))
				me.password = r.p("password");
			// The profile editor sends the name with the whole history, so no history means none is left.
			if (r.p("name") != null && r.all("history").isEmpty() && r.all("resume").isEmpty())
				for (Iterator<Attr> it = me.attrs.iterator(); it.hasNext();)
					if (it.next().type == ORGANIZATION)
						it.remove();
			editProfile(me, r);
			// New pictures go to the front, so the last one sent becomes the profile picture.
			for (Part picture : r.files("picture"))
				me.pictures.add(0, new Pic(nextId(), store(picture, ".jpg")));
			return profile(me, me, false);
		}
		if (r.method.equals("DELETE")) {
			deleteUser(me);
			return Json.obj("value", true);
		}
		return null;
	}

	private void deleteUser(User u) {
		// Removes the user, their device bindings and their traces in other users: friendships,
		// blocks, news bans, visits and the notes they caused. Stories they wrote, or that sit in
		// their room, go too. They leave every talk room, and an emptied room is dropped. A
		// one-to-one room's pair still holds their id, which send skips because the user no longer
		// exists.
		users.remove(u.id);
		devices.values().removeAll(Collections.singleton(u.id));
		for (User o : users.values()) {
			o.friends.remove(u.id);
			o.blocked.remove(u.id);
			o.bannedNews.remove(u.id);
			o.visitors.remove(u.id);
			for (Iterator<Note> it = o.notes.iterator(); it.hasNext();)
				if (it.next().obj == u.id)
					it.remove();
		}
		for (Iterator<Post> it = posts.values().iterator(); it.hasNext();) {
			Post p = it.next();
			p.commenders.remove(u.id);
			if (p.writer == u.id || p.owner == u.id)
				it.remove();
		}
		for (Iterator<Room> it = rooms.values().iterator(); it.hasNext();) {
			Room room = it.next();
			room.talkers.remove(u.id);
			if (room.talkers.isEmpty())
				it.remove();
		}
	}

	/* ---------------------------------------------------------------- User/<word> */

	private Object userPath(Req r, String what) {
		String m = r.method;
		// The routes up to the digit check work when signed out; the rest need a signed-in user.
		if (what.equals("logout") && m.equals("DELETE")) {
			// Only this device is unbound; the user's other devices stay signed in.
			if (r.imei != null)
				devices.remove(r.imei);
			return Json.obj("value", true);
		}
		if (what.equals("password") && m.equals("POST"))
			return password(r);
		if (what.equals("matching") || what.equals("matching_ability") || what.equals("matching_posting"))
			return m.equals("GET") ? matching(r, what) : null;
		// A word that starts with a digit is a user id: User/42 shows user 42.
		if (!what.isEmpty() && Character.isDigit(what.charAt(0)))
			return m.equals("GET") ? someone(r, id(what)) : null;
		User me = me(r);
		if (what.equals("block") && m.equals("POST"))
			return block(r, me);
		if (what.equals("block") && m.equals("DELETE")) {
			// Unblocking an id that was not blocked does nothing.
			me.blocked.remove(r.num("fid", 0));
			return Json.obj("value", true);
		}
		if (what.equals("point") && m.equals("POST"))
			return point(r, me);
		if (what.equals("report") && m.equals("GET"))
			return Json.obj("value", me.reports.size());
		if (what.equals("report") && m.equals("POST")) {
			// Allows at most MAX_REPORTS per user in all, since reports are never taken off the
			// list.
			if (me.reports.size() >= MAX_REPORTS)
				throw new Fail("You have already made the most reports.");
			me.reports.add("id=" + r.p("id") + " whom=" + r.p("whom") + " content=" + r.p("content"));
			return Json.obj("value", true);
		}
		if (what.equals("ban_friend") && m.equals("GET")) {
			// Works on GET, and an unknown fid gives a 404.
			me.bannedNews.add(user(r.num("fid", 0)).id);
			return Json.obj("value", true);
		}
		if (what.equals("country_subscribed") && m.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (String c : me.countries)
				list.add(Json.obj("value", c));
			return Json.obj("country", me.country, "data", list);
		}
		if (what.equals("country_subscribed") && m.equals("POST")) {
			if (r.all("value").isEmpty())
				throw new Fail("Please choose at least one country.");
			setCountries(me, r.all("value"));
			return Json.obj("value", true);
		}
		if (what.equals("update_profile") && m.equals("POST")) {
			// Only a portfolio update writes a story; any other call answers true and changes
			// nothing.
			if (r.flag("is_portfolio_updated"))
				portfolioUpdated(me);
			return Json.obj("value", true);
		}
		if (what.equals("attrs") && m.equals("GET"))
			return myTagGroups(r, me);
		// is_main asks for the counts of new friends; without it, one friend list is returned.
		if (what.equals("friends") && m.equals("GET"))
			return r.flag("is_main") ? friendCounts(me) : friends(r, me);
		if (what.equals("talkrooms") && m.equals("GET"))
			return talkrooms(me);
		// Gives the one-to-one room with talker, reusing a room this user is still in.
		if (what.equals("talkrooms") && m.equals("POST"))
			return Json.obj("id", openRoom(me, user(r.num("talker", 0))).id);
		if (what.equals("postings") && m.equals("POST"))
			return writePost(r, me, me);
		if (what.equals("portfolio") && m.equals("DELETE"))
			return deletePicture(me, r.num("pid", 0));
		return null;
	}

	private Object password(Req r) {
		// With an e-mail address, this resets that account's password. Without one, it checks the
		// signed-in user's current password.
		if (r.p("email") != null) {
			User u = byEmail(trim(r.p("email")));
			if (u == null)
				throw new Fail("No account has this e-mail address.");
			// The absolute draw modulo 100000000, plus 100000000, lies between 100000000 and
			// 199999999, which is six base-36 characters; 100000000 gives 1njchs. Only
			// Long.MIN_VALUE, whose Math.abs stays negative, falls below that range.
			u.password = Long.toString(Math.abs(random.nextLong()) % 100000000L + 100000000L, 36);
			// Mail cannot be sent from here: the temporary password goes to the server's log.
			System.out.println("stand-in server: temporary password for " + u.email + ": " + u.password);
			return Json.obj("value", true);
		}
		User me = me(r);
		if (me.password == null || !me.password.equals(r.p("password")))
			throw new Fail("The password is wrong.");
		return Json.obj("value", true);
	}

	private Object block(Req r, User me) {
		// With fid, this blocks that user and ends the friendship both ways. Without fid, value
		// sets who may write in this user's story room.
		if (r.p("fid") != null) {
			User other = user(r.num("fid", 0));
			if (other == me)
				throw new Fail("You cannot block yourself.");
			me.blocked.add(other.id);
			me.friends.remove(other.id);
			other.friends.remove(me.id);
			return Json.obj("value", true);
		}
		String value = r.p("value", "");
		if (!value.equals(CONNECT_ALL) && !value.equals(JUST_FRIENDS) && !value.equals(BLOCK_ALL))
			throw new Fail("Unknown posting setting: " + value);
		me.blockMsg = value;
		return Json.obj("value", true);
	}

	private Object point(Req r, User me) {
		// uid defaults to the signed-in user. Each call adds 0 to 100 points, and type 100, the
		// sign-up bonus, is accepted once.
		if (r.num("uid", me.id) != me.id)
			throw new Fail("Points can only be added to your own account.");
		long point = r.num("point", 0);
		if (point < 0 || point > 100)
			throw new Fail("Bad point: " + point);
		if (r.num("type", 0) == 100) {
			if (me.signupPoints)
				throw new Fail("The sign-up points were already given.");
			me.signupPoints = true;
		}
		me.points += point;
		return Json.obj("value", true, "point", me.points);
	}

	/** A portfolio-update story (type 151), replacing the user's earlier one. */
	private void portfolioUpdated(User me) {
		// Any earlier portfolio-update story of the user is removed first, so an emptied portfolio
		// leaves no such story.
		for (Iterator<Post> it = posts.values().iterator(); it.hasNext();) {
			Post p = it.next();
			if (p.writer == me.id && p.type == PORTFOLIO_UPDATE)
				it.remove();
		}
		if (me.portfolio.isEmpty())
			return;
		Post p = new Post(nextId(), me.id, me.id, now());
		p.type = PORTFOLIO_UPDATE;
		// The story keeps the picture URLs as they are now; later portfolio changes do not reach
		// it.
		for (Pic pic : me.portfolio)
			p.pictures.add(pic.url);
		posts.put(p.id, p);
	}

	private Object myTagGroups(Req r, User me) {
		// type 3 asks for abilities, and anything else, 2 by default, asks for interests.
		// abilityCount counts every ability whatever the type asked for.
		int type = r.num("type", 2) == 3 ? ABILITY : INTEREST;
		List<Object> list = new ArrayList<Object>();
		int abilities = 0;
		for (Attr a : me.attrs) {
			if (a.type == type)
				list.add(Json.obj("id", tagId(a.name), "type", type, "name", a.name));
			if (a.type == ABILITY)
				abilities++;
		}
		return Json.obj("data", list, "abilityCount", abilities);
	}

	/* ---------------------------------------------------------------- User/<id> and User/<id>/<word> */

	private Object someone(Req r, long id) {
		User u = user(id);
		User me = users.get(r.me);
		// A visit counts only when a signed-in user views someone else's story room and no block
		// stands between them.
		boolean room = r.flag("is_storyroom");
		if (room && me != null && me != u && !hidden(me, u)) {
			// Removing the visitor first moves them to the end of the map, which keeps the map in
			// visit order.
			u.visitors.remove(me.id);
			u.visitors.put(me.id, now());
			// An unread visit note from the same visitor is replaced, so repeated visits leave a
			// single new note.
			for (Iterator<Note> it = u.notes.iterator(); it.hasNext();) {
				Note note = it.next();
				if (note.type == NOTE_VISIT && note.obj == me.id && note.isNew)
					it.remove();
			}
			notify(u, NOTE_VISIT, me.id, null);
		}
		return profile(u, me, room);
	}

	private Object userItemPath(Req r, long id, String what) {
		String m = r.method;
		// These four reads work when signed out; an unknown id gives a 404.
		if (what.equals("postings") && m.equals("GET"))
			return postings(r, user(id));
		if (what.equals("portfolio") && m.equals("GET"))
			return pictures(user(id).portfolio);
		if (what.equals("picture") && m.equals("GET"))
			return pictures(user(id).pictures);
		if (what.equals("commenders") && m.equals("GET"))
			return commendersOf(user(id));
		User me = me(r);
		User u = user(id);
		if (what.equals("block") && m.equals("GET"))
			return Json.obj("my_block_msg", me.blockMsg, "is_mutual_friend", mutual(me, u), "is_block", me.blocked.contains(u.id));
		if (what.equals("friends") && m.equals("POST"))
			return addFriend(me, u);
		if (what.equals("friends") && m.equals("DELETE")) {
			// Removes only this user's side of the friendship.
			me.friends.remove(u.id);
			return Json.obj("value", true);
		}
		if (what.equals("talkroom") && m.equals("GET")) {
			Room room = pairRoom(me, u);
			return room == null ? Json.obj("value", false) : Json.obj("id", room.id);
		}
		if (what.equals("postings") && m.equals("POST"))
			return writePost(r, me, u);
		// Only the first file is kept. Portfolio pictures are added at the end, so the oldest
		// comes first, and the portfolio holds at most MAX_PICTURES. Profile pictures go to the
		// front with no cap, and the new one becomes the profile picture.
		if ((what.equals("portfolio") || what.equals("picture")) && m.equals("POST")) {
			if (u != me)
				throw new Fail("You can only add pictures to your own profile.");
			List<Pic> list = what.equals("portfolio") ? me.portfolio : me.pictures;
			if (r.files("picture").isEmpty())
				throw new Fail("No picture was sent.");
			if (what.equals("portfolio") && list.size() >= MAX_PICTURES)
				throw new Fail("A portfolio holds at most " + MAX_PICTURES + " pictures.");
			Pic pic = new Pic(nextId(), store(r.files("picture").get(0), ".jpg"));
			if (what.equals("portfolio"))
				list.add(pic);
			else
				list.add(0, pic);
			return Json.obj("value", true, "id", pic.id, "picture", pic.url);
		}
		return null;
	}

	private Object pictures(List<Pic> list) {
		List<Object> out = new ArrayList<Object>();
		for (Pic pic : list)
			out.add(Json.obj("id", pic.id, "picture", pic.url));
		return Json.obj("data", out);
	}

	private Object deletePicture(User me, long pid) {
		// Searches the portfolio first, then the profile pictures. Ids from nextId never repeat
		// across the two lists, so the first match is the only one.
		for (List<Pic> list : java.util.Arrays.asList(me.portfolio, me.pictures))
			for (Iterator<Pic> it = list.iterator(); it.hasNext();)
				if (it.next().id == pid) {
					it.remove();
					return Json.obj("value", true);
				}
		throw new Fail("No such picture.");
	}

	private Object commendersOf(User u) {
		// users lists each commender once, while point counts every commend: one user who
		// commended two stories gives one user and a point of 2.
		Set<Long> ids = new LinkedHashSet<Long>();
		int count = 0;
		for (Post p : posts.values())
			if (p.writer == u.id) {
				ids.addAll(p.commenders);
				count += p.commenders.size();
			}
		return Json.obj("users", userList(ids), "point", count);
	}

	/**
	 * Adding is one-way. The answer is the number of slots left, so 3 friends give 497, or -1 once
	 * MAX_FRIENDS is reached. Adding someone already added changes nothing and sends no note.
	 */
	private Object addFriend(User me, User u) {
		if (me == u)
			throw new Fail("You cannot add yourself.");
		if (hidden(me, u))
			throw new Fail("You cannot add " + u.name + ".");
		if (!me.friends.containsKey(u.id)) {
			if (me.friends.size() >= MAX_FRIENDS)
				return Json.obj("value", -1);
			me.friends.put(u.id, now());
			notify(u, NOTE_FRIEND, me.id, null);
		}
		return Json.obj("value", MAX_FRIENDS - me.friends.size());
	}

	/* ---------------------------------------------------------------- friends */

	/** The time a relation of the given kind began between me and u, or 0 when they have none of that kind. */
	private long relation(User me, User u, String type) {
		Long mine = me.friends.get(u.id), theirs = u.friends.get(me.id);
		if (me == u || hidden(me, u))
			return 0;
		if (type.equals("mutual_friends"))
			return mine != null && theirs != null ? Math.max(mine, theirs) : 0;
		if (type.equals("common_interests_friends"))
			return mine != null && theirs == null ? mine : 0;
		return mine == null && theirs != null ? theirs : 0;
	}

	private long checkTime(User me, String type) {
		// Before a list is first read, the account's creation time counts as its last check.
		Long t = me.checkTime.get(type);
		return t == null ? me.created : t;
	}

	/**
	 * Counts, for each list, the relations that began after its last check. It leaves the check
	 * times as they are; only friends moves them.
	 */
	private Object friendCounts(User me) {
		Map<String, Object> out = Json.obj();
		Map<String, Object> times = Json.obj();
		for (String type : FRIEND_TYPES) {
			long since = checkTime(me, type);
			int count = 0;
			for (User u : users.values())
				if (relation(me, u, type) > since)
					count++;
			out.put(type, count);
			times.put(type, stamp(since));
		}
		int visitors = 0;
		// New visitors are counted against the mutual list's check time, and deleted visitors are
		// skipped.
		for (Map.Entry<Long, Long> v : me.visitors.entrySet())
			if (v.getValue() > checkTime(me, FRIEND_TYPES[0]) && users.containsKey(v.getKey()))
				visitors++;
		out.put("storyroom_visitors", visitors);
		out.put("check_time", times);
		return out;
	}

	private Object friends(Req r, User me) {
		String type = r.p("type", "");
		if (!java.util.Arrays.asList(FRIEND_TYPES).contains(type))
			throw new Fail("Unknown friend list: " + type);
		// A time parameter replaces the last check as the line between new and old friends.
		long since = blank(r.p("time")) ? checkTime(me, type) : parseStamp(r.p("time"));
		// An empty q matches every name.
		String q = trim(r.p("q", "")).toLowerCase(Locale.ROOT);
		final Map<User, Long> found = new HashMap<User, Long>();
		for (User u : users.values()) {
			long t = relation(me, u, type);
			if (t > 0 && u.name.toLowerCase(Locale.ROOT).contains(q))
				found.put(u, t);
		}
		List<User> sorted = new ArrayList<User>(found.keySet());
		// Newest relation first.
		Collections.sort(sorted, new Comparator<User>() {
			public int compare(User a, User b) {
				return Long.compare(found.get(b), found.get(a));
			}
		});
		List<Object> fresh = new ArrayList<Object>(), old = new ArrayList<Object>();
		for (User u : sorted)
			(found.get(u) > since ? fresh : old).add(userItem(u));
		Map<String, Object> out = Json.obj("new_friends", fresh, "friends", old);
		// Only the mutual list carries visitors: the newest first, and at most PAGE of them.
		if (type.equals(FRIEND_TYPES[0])) {
			List<Long> visitors = new ArrayList<Long>(me.visitors.keySet());
			Collections.reverse(visitors);
			List<Object> list = new ArrayList<Object>();
			for (Long id : visitors)
				if (users.containsKey(id) && list.size() < PAGE)
					list.add(userItem(users.get(id)));
			out.put("storyroom_visitors", list);
		}
		// Reading a list moves its check time, so what was new counts as old on the next read.
		me.checkTime.put(type, now());
		return out;
	}

	/* ---------------------------------------------------------------- matching and search */

	private Object matching(Req r, String kind) {
		// me is null when signed out. all then shows every other user with no block or country
		// check, and canSee judges each story as it would for a stranger.
		User me = users.get(r.me);
		int index = (int) r.num("index", 0);
		List<Object> items = new ArrayList<Object>();
		if (kind.equals("matching_posting")) {
			// key is a tag id, and tagName gives a 404 for an unknown one. A story matches when
			// its text contains the tag in any case or when its video tag equals it. A story
			// without pictures shows its writer's profile picture.
			String tag = tagName(r.num("key", 0));
			for (Post p : newestPosts())
				if (p.type == POST && canSee(me, p) && (contains(p.content, tag) || tag.equalsIgnoreCase(p.name)))
					items.add(Json.obj("id", p.id, "type", POST, "writer", p.writer, "name", users.get(p.writer).name,
							"greeting", p.content, "picture", p.pictures.isEmpty() ? profileUrl(users.get(p.writer)) : p.pictures.get(0)));
			return page(items, index);
		}
		final List<User> found = new ArrayList<User>();
		// all lists every other user who is not blocked either way and who lives in a country the
		// viewer subscribed to. filter 1 sorts by commends received; otherwise users are sorted by
		// tags shared with the viewer. Ties put the newer account, the one with the higher id,
		// first.
		if (kind.equals("matching") && r.flag("all")) {
			for (User u : users.values())
				if (u != me && (me == null || !hidden(me, u) && reachable(me, u)))
					found.add(u);
			final boolean popular = r.num("filter", 0) == 1;
			Collections.sort(found, new Comparator<User>() {
				public int compare(User a, User b) {
					int c = popular ? commends(b) - commends(a) : shared(me, b) - shared(me, a);
					return c != 0 ? c : Long.compare(b.id, a.id);
				}
			});
		} else {
			String tag = tagName(r.num("key", 0));
			// matching_ability always looks for abilities. matching takes the type parameter, with
			// interests as the default.
			int type = kind.equals("matching_ability") ? ABILITY : (int) r.num("type", INTEREST);
			for (User u : users.values())
				if (u != me && (me == null || !hidden(me, u)) && hasAttr(u, type, tag))
					found.add(u);
		}
		for (User u : found)
			items.add(matchItem(u, me));
		Map<String, Object> result = page(items, index);
		// The business rows are added after paging, and only on the first page of all. That page
		// can therefore hold up to PAGE users plus these two rows.
		if (kind.equals("matching") && r.flag("all") && index == 0)
			businessRows(me, (List<Object>) result.get("data"));
		return result;
	}

	/**
	 * The business rows of the recommend list's first page, from the catalogue's items whose stories the viewer can
	 * see: the pager of their pages by category (type 20) on top, and the same pages under their category's name
	 * (type 991) after the users. A large item has a page of its own, small ones go two to a page.
	 */
	private void businessRows(User me, List<Object> rows) {
		List<Object> sections = new ArrayList<Object>(), categories = new ArrayList<Object>();
		for (String cid : list("business.categories")) {
			String name = data.getProperty("business.category." + cid + ".name");
			int before = sections.size();
			// half is a section that holds one small item and waits for a second. For small A,
			// large B, small C and small D, the sections become [A], [B], [C, D]: B, with size
			// 1002, always opens its own section and ends the wait, so A stays alone.
			List<Object> half = null;
			for (Map.Entry<Long, String> e : businessItems.entrySet()) {
				Post p = posts.get(e.getKey());
				String key = e.getValue();
				if (p == null || !canSee(me, p) || !cid.equals(data.getProperty(key + "category")))
					continue;
				long size = Long.parseLong(data.getProperty(key + "size"));
				List<Object> section = size == 1002 ? null : half;
				if (section == null)
					sections.add(section = new ArrayList<Object>());
				// This is checked before the item is added. A freshly opened small section waits
				// for a partner; a filled section or a large one does not.
				half = size != 1002 && section.size() == 0 ? section : null;
				section.add(Json.obj("category", Long.parseLong(cid), "category_name", name, "type", size, "pid", p.id,
						"content", p.content, "picture", p.pictures.isEmpty() ? null : p.pictures.get(0), "pictures", p.pictures,
						"video", p.video, "contents", data.getProperty(key + "contents") == null ? null : list(key + "contents"),
						"link", data.getProperty(key + "link")));
			}
			// page_count is the number of sections this category added. A category with no visible
			// items is left out.
			if (sections.size() > before)
				categories.add(Json.obj("cid", Long.parseLong(cid), "cname", name, "page_count", sections.size() - before));
		}
		if (sections.isEmpty())
			return;
		// Both rows share the same section lists; one goes at the top and the other after the
		// users.
		rows.add(0, Json.obj("type", 20, "data", sections, "categories", categories));
		rows.add(Json.obj("type", 991, "data", sections));
	}

	private Map<String, Object> page(List<Object> items, int index) {
		// Clamps both ends. With 25 items, index 1 gives items 10 to 19 with more true, index 2
		// gives items 20 to 24 with more false, and index 5 or beyond gives an empty page. A
		// negative index counts as 0. The copy keeps the answer from being a view of items.
		int from = Math.min(Math.max(index, 0) * PAGE, items.size()), to = Math.min(from + PAGE, items.size());
		return Json.obj("data", new ArrayList<Object>(items.subList(from, to)), "more", to < items.size());
	}

	/** Whether u lives in a country that me has subscribed to (its own country always counts). */
	private boolean reachable(User me, User u) {
		return me.countries.contains("ALL") || me.countries.contains(u.country) || u.country.equalsIgnoreCase(me.country);
	}

	private int shared(User me, User u) {
		if (me == null)
			return 0;
		int count = 0;
		// Counts the viewer's attrs that u also holds, with the same type and the same name in any
		// case.
		for (Attr a : me.attrs)
			if (hasAttr(u, a.type, a.name))
				count++;
		return count;
	}

	private boolean hasAttr(User u, int type, String name) {
		for (Attr a : u.attrs)
			if (a.type == type && a.name.equalsIgnoreCase(name))
				return true;
		return false;
	}

	private Object suggest(Req r) {
		String q = trim(r.p("q", "")).toLowerCase(Locale.ROOT);
		List<Object> tags = new ArrayList<Object>(), found = new ArrayList<Object>();
		Set<String> seen = new LinkedHashSet<String>();
		User me = users.get(r.me);
		// An empty q suggests nothing. Tags are gathered across users, each name once in its first
		// spelling and at most five. Users whose name contains q are gathered up to five. Users
		// blocked either way are skipped.
		if (!q.isEmpty()) {
			for (User u : users.values()) {
				if (me != null && hidden(me, u))
					continue;
				for (Attr a : u.attrs)
					if (a.name.toLowerCase(Locale.ROOT).contains(q) && seen.add(a.name.toLowerCase(Locale.ROOT)) && tags.size() < 5)
						tags.add(Json.obj("type", a.type, "id", tagId(a.name), "name", a.name));
				if (u.name.toLowerCase(Locale.ROOT).contains(q) && found.size() < 5)
					found.add(Json.obj("type", 1, "id", u.id, "name", u.name, "picture", profileUrl(u)));
			}
		}
		return Json.obj("tags", tags, "users", found);
	}

	private Object search(Req r) {
		User me = users.get(r.me);
		String q = trim(r.p("searches", ""));
		// type POST, the default, searches stories by their text or video tag. Any other type
		// searches users' attrs of that type.
		int type = (int) r.num("type", POST);
		int page = (int) r.num("page", 0);
		List<Object> items = new ArrayList<Object>();
		if (!q.isEmpty() && type == POST) {
			for (Post p : newestPosts()) {
				if (p.type != POST || !canSee(me, p) || !(contains(p.content, q) || contains(p.name, q)))
					continue;
				Map<String, Object> item = searchItem(users.get(p.writer), me, tagList(users.get(p.writer), INTEREST, ABILITY));
				item.putAll(Json.obj("pid", p.id, "picture", p.pictures.isEmpty() ? null : p.pictures.get(0), "picture_count", p.pictures.size(),
						"content", p.content, "commend_count", p.commenders.size(), "comment_count", 0, "time", stamp(p.time)));
				items.add(item);
			}
		} else if (!q.isEmpty()) {
			for (User u : users.values()) {
				if (u == me || me != null && hidden(me, u))
					continue;
				List<Object> matched = new ArrayList<Object>();
				for (Attr a : u.attrs)
					if (a.type == type && contains(a.name, q))
						matched.add(a.name);
				if (!matched.isEmpty())
					items.add(searchItem(u, me, matched));
			}
		}
		Map<String, Object> result = page(items, page);
		// An empty first page comes without data, unlike later empty pages.
		if (page == 0 && items.isEmpty())
			result.remove("data");
		return result;
	}

	private Map<String, Object> searchItem(User u, User me, List<Object> tags) {
		return Json.obj("uid", u.id, "name", u.name, "profile_picture", profileUrl(u), "greeting", u.greeting, "badge", badge(u),
				"is_friend", me != null && me.friends.containsKey(u.id), "tag", tags);
	}

	private List<Object> tagList(User u, int... types) {
		// Names are grouped by type in the order the types are given, so (INTEREST, ABILITY) puts
		// interests before abilities.
		List<Object> list = new ArrayList<Object>();
		for (int type : types)
			for (Attr a : u.attrs)
				if (a.type == type)
					list.add(a.name);
		return list;
	}

	/* ---------------------------------------------------------------- postings */

	private List<Post> newestPosts() {
		// posts keeps creation order, and creation times only grow, so the reversed list is newest
		// first.
		List<Post> list = new ArrayList<Post>(posts.values());
		Collections.reverse(list);
		return list;
	}

	private Object postings(Req r, User owner) {
		User me = users.get(r.me);
		List<Post> list = new ArrayList<Post>();
		boolean collected = false;
		// A user viewing their own room with a filter: 1 lists collected stories, reported as
		// COLLECTED; 0 lists the stories they wrote or that sit in their room; any other value
		// lists only the stories they wrote. Without a filter, or for someone else's room, it
		// lists the stories in the owner's room.
		if (me == owner && r.p("filter") != null) {
			long filter = r.num("filter", 0);
			collected = filter == 1;
			for (Post p : newestPosts())
				if (collected ? me.collections.contains(p.id) : p.writer == me.id || filter == 0 && p.owner == me.id)
					list.add(p);
		} else {
			for (Post p : newestPosts())
				if (p.owner == owner.id)
					list.add(p);
		}
		return feed(r, me, list, collected ? COLLECTED : 0);
	}

	private Object friendNews(Req r) {
		User me = me(r);
		long filter = r.num("filter", 0);
		List<Post> list = new ArrayList<Post>();
		for (Post p : newestPosts()) {
			User w = users.get(p.writer);
			if (p.writer == me.id || !me.friends.containsKey(p.writer) || me.bannedNews.contains(p.writer))
				continue;
			boolean mutual = mutual(me, w);
			if (filter == 0 || filter == 2 && mutual || filter == 1 && !mutual)
				list.add(p);
		}
		return feed(r, me, list, 0);
	}

	/** One page of stories older than the "before" stamp, newest first. */
	private Object feed(Req r, User me, List<Post> list, int type) {
		// Each story must pass canSee before it counts toward PAGE. Because now never repeats a
		// value, stamps are unique to the millisecond. Asking for the next page with the oldest
		// stamp shown as before therefore neither repeats nor skips a story.
		long before = blank(r.p("before")) ? Long.MAX_VALUE : parseStamp(r.p("before"));
		List<Object> out = new ArrayList<Object>();
		for (Post p : list)
			if (p.time < before && canSee(me, p) && out.size() < PAGE)
				out.add(story(p, me, type == 0 ? p.type : type));
		return Json.obj("data", out);
	}

	private Object writePost(Req r, User me, User owner) {
		// Writing in another user's room needs no block either way. BLOCK_ALL refuses it, and
		// JUST_FRIENDS refuses it unless the two are mutual friends.
		if (owner != me) {
			if (hidden(me, owner) || owner.blockMsg.equals(BLOCK_ALL))
				throw new Fail(owner.name + " does not take stories from others.");
			if (owner.blockMsg.equals(JUST_FRIENDS) && !mutual(me, owner))
				throw new Fail(owner.name + " takes stories from friends only.");
		}
		List<Part> pictures = r.files("picture");
		if (pictures.size() > MAX_PICTURES)
			throw new Fail("A story holds at most " + MAX_PICTURES + " pictures.");
		long sticker = r.num("sticker", 0);
		if (sticker != 0 && !stickerGroup.containsKey(sticker))
			throw new Fail("No such sticker: " + sticker);
		String content = r.p("content", "");
		if (blank(content) && pictures.isEmpty() && sticker == 0)
			throw new Fail("Please write something.");
		// Without a visibility, an own story is public. A story written in another user's room
		// gets BLOCK_ALL, which canSee shows only to its writer and to the room's owner.
		String visibility = r.p("visibility", owner == me ? CONNECT_ALL : BLOCK_ALL);
		if (!java.util.Arrays.asList(CONNECT_ALL, JUST_FRIENDS, ONLY_FOREIGNERS, BLOCK_ALL).contains(visibility))
			throw new Fail("Unknown visibility: " + visibility);
		Post p = new Post(nextId(), me.id, owner.id, now());
		p.content = content;
		p.sticker = sticker;
		p.visibility = visibility;
		for (Part picture : pictures)
			p.pictures.add(store(picture, ".jpg"));
		// Only the first video is kept. Its tag gets a tag id so that matching_posting can find
		// the story.
		if (!r.files("video").isEmpty()) {
			p.video = store(r.files("video").get(0), ".mp4");
			p.name = blank(r.p("name")) ? null : r.p("name").trim();
			if (p.name != null)
				tagId(p.name);
		}
		posts.put(p.id, p);
		if (owner != me)
			notify(owner, NOTE_WRITING, me.id, p);
		return Json.obj("value", true, "id", p.id);
	}

	private Object postPath(Req r, long id, String what) {
		String m = r.method;
		User me = users.get(r.me);
		Post p = posts.get(id);
		// A missing story and one the viewer may not see give the same 404.
		if (p == null || !canSee(me, p))
			throw new Fail(HTTP_NOT_FOUND, "This story does not exist or is not shown to you.");
		if (what.isEmpty() && m.equals("GET"))
			return story(p, me, p.type);
		if (what.equals("commenders") && m.equals("GET"))
			return Json.obj("data", userList(p.commenders));
		// Every call counts a hit, signed in or not.
		if (what.equals("hits") && m.equals("POST"))
			return Json.obj("value", true, "hits", ++p.hits);
		// Everything below needs a signed-in user.
		me = me(r);
		if (what.isEmpty() && m.equals("POST")) {
			if (r.p("content") != null) {
				// Only the writer can edit the text. The writer, the room's owner or ADMIN may
				// change the visibility.
				if (p.writer != me.id)
					throw new Fail("Only the writer can edit this story.");
				p.content = r.p("content");
			}
			if (r.p("visibility") != null) {
				if (p.writer != me.id && p.owner != me.id && me.id != ADMIN)
					throw new Fail("You cannot change who sees this story.");
				p.visibility = r.p("visibility");
			}
			return Json.obj("value", true);
		}
		if (what.isEmpty() && m.equals("DELETE")) {
			if (p.writer != me.id && p.owner != me.id)
				throw new Fail("Only the writer or the story room's owner can delete this story.");
			posts.remove(p.id);
			return Json.obj("value", true);
		}
		if (what.equals("commenders") && m.equals("POST")) {
			// add returns false for a repeat commend, so a repeat neither notifies again nor
			// changes the collection. Commending also adds the story to the collection.
			if (p.commenders.add(me.id)) {
				me.collections.add(p.id);
				notify(users.get(p.writer), NOTE_COMMEND, me.id, p);
			}
			return Json.obj("value", true, "commendCount", p.commenders.size());
		}
		// Taking back a commend also takes the story out of the collection. Deleting the story
		// from the collection leaves the commend in place.
		if (what.equals("commenders") && m.equals("DELETE")) {
			p.commenders.remove(me.id);
			me.collections.remove(p.id);
			return Json.obj("value", true, "commendCount", p.commenders.size());
		}
		if (what.equals("collections") && m.equals("DELETE")) {
			me.collections.remove(p.id);
			return Json.obj("value", true);
		}
		return null;
	}

	private boolean canSee(User viewer, Post p) {
		// A signed-out viewer counts as 0, which is no writer or owner. The writer and the owner
		// always see a story. Anyone else who is blocked either way with either of them never
		// does.
		long v = viewer == null ? 0 : viewer.id;
		if (v == p.writer || v == p.owner)
			return true;
		User owner = users.get(p.owner), writer = users.get(p.writer);
		if (viewer != null && (hidden(viewer, owner) || hidden(viewer, writer)))
			return false;
		if (p.visibility.equals(CONNECT_ALL))
			return true;
		// JUST_FRIENDS shows the story to users the owner added. ONLY_FOREIGNERS shows it to
		// signed-in users whose country differs from the owner's. BLOCK_ALL and any other value
		// show it to nobody else.
		if (p.visibility.equals(JUST_FRIENDS))
			return owner.friends.containsKey(v);
		if (p.visibility.equals(ONLY_FOREIGNERS))
			return viewer != null && !viewer.country.isEmpty() && !viewer.country.equalsIgnoreCase(owner.country);
		return false;
	}

	private Map<String, Object> story(Post p, User viewer, int type) {
		User w = users.get(p.writer), o = users.get(p.owner);
		// type lets a feed report COLLECTED instead of the story's own type. commentCount is
		// always 0 and event_time equals time. The sticker fields appear only for a story that has
		// a sticker.
		Map<String, Object> m = Json.obj("id", p.id, "type", type, "writer", p.writer, "owner", p.owner, "writerName", w.name, "ownerName", o.name,
				"profilePicture", profileUrl(w), "content", p.content, "picture", p.pictures.isEmpty() ? null : p.pictures.get(0),
				"pictures", p.pictures, "picture_count", p.pictures.size());
		if (p.sticker > 0)
			m.putAll(Json.obj("sticker", p.sticker, "stickerUrl", stickerUrl(p.sticker)));
		m.putAll(Json.obj("video", p.video, "name", p.name, "commendCount", p.commenders.size(), "commentCount", 0,
				"isCommended", viewer != null && p.commenders.contains(viewer.id),
				"are_friends", viewer != null && viewer.friends.containsKey(p.writer), "visibility", p.visibility,
				"time", stamp(p.time), "event_time", stamp(p.time)));
		return m;
	}

	/* ---------------------------------------------------------------- users as the app shows them */

	private Map<String, Object> profile(User u, User viewer, boolean room) {
		// can_send is true when the viewer holds at least one attr. Viewing oneself adds the
		// email, the points and is_sns_login, which is true when there is no password.
		Map<String, Object> m = Json.obj("id", u.id, "name", u.name, "greeting", u.greeting, "profile", profileUrl(u), "picture", profileUrl(u),
				"block_msg", u.blockMsg, "country", u.country, "badge", badge(u),
				"is_friend", viewer != null && viewer.friends.containsKey(u.id), "is_mutual_friend", viewer != null && mutual(viewer, u),
				"can_send", viewer != null && !viewer.attrs.isEmpty(),
				"interests", attrList(u, INTEREST), "my_abilities", attrList(u, ABILITY), "req_abilities", attrList(u, REQUIRED_ABILITY),
				"resume", attrList(u, ORGANIZATION));
		if (viewer == u)
			m.putAll(Json.obj("email", u.email, "my_point", u.points, "is_sns_login", u.password == null));
		// A story room view adds the number of stories in u's room the viewer may see, the number
		// of users who added u, the commends u's stories received, and the portfolio.
		if (room) {
			int count = 0, followers = 0;
			for (Post p : posts.values())
				if (p.owner == u.id && canSee(viewer, p))
					count++;
			for (User o : users.values())
				if (o.friends.containsKey(u.id))
					followers++;
			m.putAll(Json.obj("posting_count", count, "follower_count", followers, "commend_count", commends(u),
					"portfolio", ((Map<?, ?>) pictures(u.portfolio)).get("data")));
		}
		return m;
	}

	private List<Object> attrList(User u, int type) {
		List<Object> list = new ArrayList<Object>();
		for (Attr a : u.attrs)
			if (a.type == type)
				list.add(Json.obj("aid", a.aid, "name", a.name, "type", a.type));
		return list;
	}

	private Map<String, Object> userItem(User u) {
		List<Object> tags = new ArrayList<Object>();
		// Lists interests and abilities only.
		for (Attr a : u.attrs)
			if (a.type == INTEREST || a.type == ABILITY)
				tags.add(Json.obj("name", a.name));
		return Json.obj("id", u.id, "name", u.name, "greeting", u.greeting, "picture", profileUrl(u), "tag", tags);
	}

	private List<Object> userList(Set<Long> ids) {
		// Skips the ids of deleted users.
		List<Object> list = new ArrayList<Object>();
		for (Long id : ids)
			if (users.containsKey(id))
				list.add(userItem(users.get(id)));
		return list;
	}

	private Map<String, Object> matchItem(User u, User me) {
		Map<String, Object> m = userItem(u);
		m.putAll(Json.obj("type", 1, "badge", badge(u), "fixed", false));
		// Adds the newest story by u that the viewer may see, if there is one.
		for (Post p : newestPosts()) {
			if (p.writer != u.id || !canSee(me, p))
				continue;
			Map<String, Object> posting = Json.obj("id", p.id, "type", p.type, "time", stamp(p.time), "content", p.content,
					"picture", p.pictures.isEmpty() ? null : p.pictures.get(0), "sticker", p.sticker > 0 ? stickerUrl(p.sticker) : null,
					"video", p.video, "pictures", p.pictures, "picture_count", p.pictures.size(),
					"isCommended", me != null && p.commenders.contains(me.id), "commendCount", p.commenders.size(), "commentCount", 0);
			m.put("posting", posting);
			break;
		}
		return m;
	}

	private int commends(User u) {
		int count = 0;
		for (Post p : posts.values())
			if (p.writer == u.id)
				count += p.commenders.size();
		return count;
	}

	/** 0 for none, then 1, 2 and 3 as the commends a user's stories got grow. */
	private int badge(User u) {
		int c = commends(u);
		// 9 commends give 0, 10 give 1, 30 give 2 and 100 give 3.
		return c >= 100 ? 3 : c >= 30 ? 2 : c >= 10 ? 1 : 0;
	}

	private String profileUrl(User u) {
		// The newest profile picture, or null when there is none.
		return u.pictures.isEmpty() ? null : u.pictures.get(0).url;
	}

	private boolean mutual(User a, User b) {
		// Each has added the other; nobody is a mutual friend of themselves.
		return a != b && a.friends.containsKey(b.id) && b.friends.containsKey(a.id);
	}

	private boolean hidden(User a, User b) {
		return a.blocked.contains(b.id) || b.blocked.contains(a.id);
	}

	/* ---------------------------------------------------------------- notifications */

	private void notify(User to, int type, long from, Post p) {
		// No note goes to oneself or to a missing user.
		if (to == null || to.id == from)
			return;
		User owner = p == null ? null : users.get(p.owner);
		// Inserted at the front, which keeps the list newest first.
		to.notes.add(0, new Note(type, from, p == null ? 0 : p.id, owner == null ? 0 : owner.id, now(), p == null ? "" : p.content));
	}

	/** The newest talk message to me that I have not read, or false (nothing to show). */
	private Object unreadMessage(Req r) {
		Msg newest = null;
		for (Room room : rooms.values()) {
			Long read = room.read.get(r.me);
			if (room.talkers.contains(r.me))
				for (Msg msg : room.messages)
					if (msg.talker != r.me && (read == null || msg.time > read) && (newest == null || msg.time > newest.time))
						newest = msg;
		}
		// Also false when the writer of that message was deleted.
		if (newest == null || !users.containsKey(newest.talker))
			return Json.obj("value", false);
		return Json.obj("name", users.get(newest.talker).name, "message", newest.message);
	}

	private Object notificationShown(Req r) {
		User me = users.get(r.me);
		// shown is false while any note is new. A signed-out request always gets true.
		if (me != null)
			for (Note note : me.notes)
				if (note.isNew)
					return Json.obj("shown", false);
		return Json.obj("shown", true);
	}

	private Object notifications(Req r) {
		User me = me(r);
		List<Object> list = new ArrayList<Object>();
		for (Note note : me.notes) {
			User from = users.get(note.obj), writer = users.get(note.postWriter);
			// Notes from deleted users, or about deleted stories, are left out and keep their new
			// flag.
			if (from == null || note.post != 0 && !posts.containsKey(note.post))
				continue;
			list.add(Json.obj("type", note.type, "is_new", note.isNew, "time", stamp(note.time), "obj_id", from.id, "obj_name", from.name,
					"obj_picture", profileUrl(from), "posting_id", note.post, "posting_writer_id", note.postWriter,
					"posting_writer_name", writer == null ? null : writer.name, "content", note.content));
			// Returning a note marks it as read.
			note.isNew = false;
		}
		return Json.obj("data", list);
	}

	/* ---------------------------------------------------------------- talk rooms */

	private Room pairRoom(User a, User b) {
		// Finds a one-to-one room of the two that a is still in. If a left, a gets null and
		// openRoom makes a new room, while b, still a talker, keeps finding the old one.
		for (Room room : rooms.values())
			if (!room.group && room.pair.contains(a.id) && room.pair.contains(b.id) && room.talkers.contains(a.id))
				return room;
		return null;
	}

	private Room openRoom(User me, User other) {
		// No room can be opened with oneself or across a block.
		if (other == me)
			throw new Fail("You cannot talk with yourself.");
		if (hidden(me, other))
			throw new Fail("You cannot talk with " + other.name + ".");
		Room room = pairRoom(me, other);
		if (room == null) {
			room = new Room(nextId(), false, now());
			room.pair.add(me.id);
			room.pair.add(other.id);
			room.talkers.addAll(room.pair);
			rooms.put(room.id, room);
		}
		return room;
	}

	private Object talkrooms(User me) {
		List<Room> mine = new ArrayList<Room>();
		for (Room room : rooms.values())
			if (room.talkers.contains(me.id))
				mine.add(room);
		// Most recent activity first.
		Collections.sort(mine, new Comparator<Room>() {
			public int compare(Room a, Room b) {
				return Long.compare(b.last(), a.last());
			}
		});
		List<Object> list = new ArrayList<Object>();
		for (Room room : mine) {
			List<Object> talkers = new ArrayList<Object>();
			User first = null;
			for (Long id : room.talkers)
				if (id != me.id && users.containsKey(id)) {
					User u = users.get(id);
					first = first == null ? u : first;
					talkers.add(Json.obj("id", u.id, "name", u.name, "picture", profileUrl(u)));
				}
			Long read = room.read.get(me.id);
			// news counts others' messages after my read mark.
			int news = 0;
			for (Msg msg : room.messages)
				if (msg.talker != me.id && (read == null || msg.time > read))
					news++;
			Msg last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
			list.add(Json.obj("id", room.id, "talkers", talkers, "is_group", room.group, "message", last == null ? "" : last.message,
					"time", stamp(room.last()), "news", news, "unknown", first == null || !me.friends.containsKey(first.id),
					"picture", first == null ? null : profileUrl(first)));
		}
		return Json.obj("data", list);
	}

	private Object roomPath(Req r, long id, String what) {
		User me = me(r);
		Room room = rooms.get(id);
		// Asking for the messages of a missing room gives an empty list rather than a 404.
		// Everything else needs a room the user is in.
		if (room == null && what.equals("messages") && r.method.equals("GET"))
			return Json.obj("data", new ArrayList<Object>());
		if (room == null || !room.talkers.contains(me.id))
			throw new Fail(HTTP_NOT_FOUND, "You are not in this talk room.");
		if (what.isEmpty() && r.method.equals("GET")) {
			List<Object> talkers = new ArrayList<Object>();
			User other = null;
			for (Long tid : room.talkers) {
				User u = users.get(tid);
				if (u == null)
					continue;
				// other ends up as the last talker who is not me. is_friend is true when there is
				// no such talker.
				other = u != me ? u : other;
				talkers.add(Json.obj("id", u.id, "name", u.name, "picture", profileUrl(u), "block_msg", u.blockMsg));
			}
			return Json.obj("id", room.id, "talkers", talkers, "is_group", room.group,
					"is_friend", other == null || me.friends.containsKey(other.id));
		}
		if (what.equals("messages") && r.method.equals("GET"))
			return messages(r, me, room);
		if (what.equals("messages") && r.method.equals("POST"))
			return send(r, me, room);
		if (what.equals("leave") && r.method.equals("POST")) {
			// The leaver stays in a one-to-one room's pair, so a later message takes them back.
			// The room is dropped once it is empty.
			room.talkers.remove(me.id);
			if (room.talkers.isEmpty())
				rooms.remove(room.id);
			return Json.obj("value", true);
		}
		return null;
	}

	private Object messages(Req r, User me, Room room) {
		List<Msg> list = new ArrayList<Msg>();
		// date pages back, giving up to TALK_PAGE messages sent before it. last polls, giving
		// every message after it. With neither, the TALK_PAGE newest come back. Every mode marks
		// the room read up to its newest message.
		if (!blank(r.p("date"))) {
			long date = parseStamp(r.p("date"));
			for (Msg msg : room.messages)
				if (msg.time < date)
					list.add(msg);
			list = list.subList(Math.max(0, list.size() - TALK_PAGE), list.size());
		} else if (!blank(r.p("last"))) {
			long last = parseStamp(r.p("last"));
			for (Msg msg : room.messages)
				if (msg.time > last)
					list.add(msg);
		} else {
			list = room.messages.subList(Math.max(0, room.messages.size() - TALK_PAGE), room.messages.size());
		}
		List<Object> out = new ArrayList<Object>();
		for (Msg msg : list)
			out.add(message(msg));
		if (!room.messages.isEmpty())
			room.read.put(me.id, room.last());
		return Json.obj("data", out, "time", room.messages.isEmpty() ? null : stamp(room.last()));
	}

	private Object send(Req r, User me, Room room) {
		String text = r.p("message", "");
		long sticker = r.num("sticker", 0);
		// A sticker must be a known one, and a message needs text or a sticker.
		if (sticker != 0 && !stickerGroup.containsKey(sticker))
			throw new Fail("No such sticker: " + sticker);
		if (blank(text) && sticker == 0)
			throw new Fail("Please write a message.");
		// A one-to-one room checks its pair, so a block with someone who left still stops the
		// message.
		for (Long id : room.group ? room.talkers : room.pair) {
			User u = users.get(id);
			if (u != null && u != me && hidden(me, u))
				throw new Fail(u.name + " does not take your messages.");
		}
		// A one-to-one room takes back the one who left, so the message reaches them.
		for (Long id : room.pair)
			if (!room.talkers.contains(id) && users.containsKey(id))
				room.talkers.add(id);
		Msg msg = new Msg(me.id, now(), text, sticker);
		room.messages.add(msg);
		// The sender's read mark moves to the new message, so it never counts as unread for the
		// sender.
		room.read.put(me.id, msg.time);
		return message(msg);
	}

	private Map<String, Object> message(Msg msg) {
		return Json.obj("talker", msg.talker, "time", stamp(msg.time), "message", msg.message, "sticker", msg.sticker);
	}

	/* ---------------------------------------------------------------- stickers */

	private Object stickerPath(Req r, String what) {
		User me = users.get(r.me);
		String m = r.method;
		// Lists the free sets and the ones the user bought.
		if (what.equals("group") && m.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Group g : groups.values())
				if (g.point == 0 || me != null && me.purchased.contains(g.gid))
					list.add(Json.obj("gid", g.gid, "url", catalogUrl("group-" + g.gid), "name", g.name));
			return Json.obj("data", list);
		}
		// Every set with its purchase state. The page parameter picks PAGE of them, and more is
		// left out of the answer.
		if (what.equals("store") && m.equals("GET")) {
			List<Object> list = new ArrayList<Object>();
			for (Group g : groups.values())
				list.add(Json.obj("gid", g.gid, "icon", catalogUrl("group-" + g.gid), "preview", catalogUrl("preview-" + g.gid), "name", g.name,
						"copyright", g.copyright, "point", g.point, "purchased", g.point == 0 || me != null && me.purchased.contains(g.gid),
						"is_new", g.isNew, "sticker_count", groups.size()));
			return Json.obj("data", page(list, (int) r.num("page", 0)).get("data"));
		}
		if (what.equals("store") && m.equals("POST")) {
			me = me(r);
			// Buying refuses a free set or one already owned, and takes the price off the user's
			// points.
			Group g = groups.get(r.num("gid", 0));
			if (g == null)
				throw new Fail("No such sticker set.");
			if (g.point == 0 || me.purchased.contains(g.gid))
				throw new Fail("You already have this sticker set.");
			if (me.points < g.point)
				throw new Fail("You need more points.");
			me.points -= g.point;
			me.purchased.add(g.gid);
			return Json.obj("value", true, "point", me.points);
		}
		if (what.equals("notification") && m.equals("GET")) {
			// shown is false only for a signed-in user who has not marked the store seen while
			// some set is new. The POST below marks the store seen.
			boolean fresh = false;
			for (Group g : groups.values())
				fresh |= g.isNew;
			return Json.obj("shown", me == null || me.storeSeen || !fresh);
		}
		if (what.equals("notification") && m.equals("POST")) {
			me(r).storeSeen = true;
			return Json.obj("value", true);
		}
		// A word that starts with a digit is a single sticker id.
		if (!what.isEmpty() && Character.isDigit(what.charAt(0)) && m.equals("GET")) {
			long sid = id(what);
			Group g = stickerGroup.get(sid);
			if (g == null)
				throw new Fail(HTTP_NOT_FOUND, "No such sticker: " + sid);
			return Json.obj("sid", sid, "gid", g.gid, "name", g.stickers.get(sid), "url", stickerUrl(sid));
		}
		return null;
	}

	private Object stickers(long gid) {
		Group g = groups.get(gid);
		if (g == null)
			throw new Fail(HTTP_NOT_FOUND, "No such sticker set: " + gid);
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<Long, String> e : g.stickers.entrySet())
			list.add(Json.obj("sid", e.getKey(), "name", e.getValue(), "url", stickerUrl(e.getKey())));
		return Json.obj("data", list);
	}

	private String stickerUrl(long sid) {
		return catalogUrl("sticker-" + sid);
	}

	private String catalogUrl(String name) {
		// file serves every catalogue URL with the placeholder for its extension.
		return url + "/files/catalog/" + name + ".png";
	}

	/* ---------------------------------------------------------------- tags and attributes */

	private long tagId(String name) {
		// One id per name, in any case and without outer spaces: " Java " and then "JAVA" give the
		// same id, and its name stays "Java".
		String key = name.trim().toLowerCase(Locale.ROOT);
		Long id = tagIds.get(key);
		if (id == null) {
			tagIds.put(key, id = nextId());
			tagNames.put(id, name.trim());
		}
		return id;
	}

	private String tagName(long id) {
		String name = tagNames.get(id);
		if (name == null)
			throw new Fail(HTTP_NOT_FOUND, "No such tag: " + id);
		return name;
	}

	private Object tagPath(Req r, String what) {
		if (!r.method.equals("GET"))
			return null;
		// search reads q; the other words read name.
		String name = trim(r.p(what.equals("search") ? "q" : "name", ""));
		if (what.equals("search")) {
			int type = (int) r.num("type", 0);
			List<Object> list = new ArrayList<Object>();
			Set<String> seen = new LinkedHashSet<String>();
			// A search for ABILITY also finds required abilities. Each name appears once, and at
			// most PAGE names are returned.
			for (User u : users.values())
				for (Attr a : u.attrs)
					if ((a.type == type || type == ABILITY && a.type == REQUIRED_ABILITY) && contains(a.name, name)
							&& seen.add(a.name.toLowerCase(Locale.ROOT)) && list.size() < PAGE)
						list.add(Json.obj("id", tagId(a.name), "name", a.name, "type", a.type));
			return Json.obj("data", list);
		}
		if (what.equals("review")) {
			if (blank(name))
				throw new Fail("Please enter a tag for the video.");
			// Gives a video tag its id before the video is sent.
			return Json.obj("value", true, "id", tagId(name), "name", name);
		}
		if (what.equals("more")) {
			List<Object> list = new ArrayList<Object>();
			Long id = tagIds.get(name.toLowerCase(Locale.ROOT));
			if (id != null) {
				// Lists the tag under the requested type, then under the rest of INTEREST, ABILITY
				// and POST. Type 6 gives 6, 8, 15, while type 8 or an unknown type gives 8, 6, 15.
				long first = r.num("type", INTEREST);
				for (long type : new long[] { first, INTEREST, ABILITY, POST })
					if ((type == INTEREST || type == ABILITY || type == POST) && (list.isEmpty() || type != first))
						list.add(Json.obj("id", id, "type", type, "name", tagNames.get(id)));
			}
			return Json.obj("data", list);
		}
		return null;
	}

	private Object attrs(Req r, String[] s) {
		User me = me(r);
		// object/<id>/attrs POST tags the signed-in user only, with a type from 4 to 9. category
		// is echoed back and defaults to the type. object/attrs DELETE removes one attr by its
		// aid.
		if (s.length == 3 && s[2].equals("attrs") && r.method.equals("POST")) {
			if (id(r.path[1]) != me.id)
				throw new Fail("You can only tag your own profile.");
			int type = (int) r.num("type", 0);
			if (type < ORGANIZATION || type > 9)
				throw new Fail("Unknown tag type: " + type);
			Attr a = addAttr(me, type, r.p("value"));
			return Json.obj("aid", a.aid, "id", tagId(a.name), "name", a.name, "type", a.type, "category", r.num("category", type));
		}
		if (s.length == 2 && s[1].equals("attrs") && r.method.equals("DELETE")) {
			long aid = r.num("aid", 0);
			for (Iterator<Attr> it = me.attrs.iterator(); it.hasNext();)
				if (it.next().aid == aid) {
					it.remove();
					return Json.obj("value", true);
				}
			throw new Fail("No such tag.");
		}
		return null;
	}

	/* ---------------------------------------------------------------- notices, pages and files */

	private Object noticePath(Req r, String what) {
		if (!r.method.equals("GET"))
			return null;
		User me = users.get(r.me);
		if (what.equals("read"))
			return Json.obj("isRead", me == null || me.noticeRead);
		if (what.equals("control_hint")) {
			String lan = r.p("lan", "").toLowerCase(Locale.ROOT);
			// lan is lower-cased, so KO reads hint.ko. An absent key falls back to hint.default,
			// and then to an empty text.
			return Json.obj("data", data.getProperty("hint." + lan, data.getProperty("hint.default", "")));
		}
		if (what.equals("introduction"))
			return page(data.getProperty("introduction.title"), data.getProperty("introduction.html"));
		if (!what.isEmpty() && Character.isDigit(what.charAt(0))) {
			// The page opens in a web view, which sends none of the app's headers: the reader is the user in the path.
			User reader = users.get(id(what));
			if (reader != null)
				reader.noticeRead = true;
			return page(data.getProperty("notice.title"), data.getProperty("notice.html"));
		}
		return null;
	}

	private Page page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
		return new Page("text/html; charset=UTF-8", html.getBytes(Server.UTF8));
	}

	private Object file(Req r) {
		// files/catalog/<name> answers a placeholder: the video for .mp4 and the image for
		// anything else. files/<name> answers a stored upload found by r.path[1]. Everything else
		// gives a 404.
		if (r.lower.length == 3 && r.lower[1].equals("catalog"))
			return r.lower[2].endsWith(".mp4") ? new Page("video/mp4", placeholderVideo) : new Page("image/png", placeholder);
		Page page = r.lower.length == 2 ? files.get(r.path[1]) : null;
		if (page == null)
			throw new Fail(HTTP_NOT_FOUND, "No such file.");
		return page;
	}

	/** Keeps an uploaded file and gives the absolute URL it is served back at. */
	private String store(Part part, String fallbackExtension) {
		String ext = fallbackExtension;
		// The file name's extension is kept, lower-cased, when it has 1 to 5 letters or digits.
		// IMG.JPEG gives .jpeg and a.tar.gz gives .gz, while photo or x. take the fallback.
		int dot = part.filename.lastIndexOf('.');
		if (dot >= 0 && dot < part.filename.length() - 1 && part.filename.substring(dot).matches("\\.[A-Za-z0-9]{1,5}"))
			ext = part.filename.substring(dot).toLowerCase(Locale.ROOT);
		// The part's own type wins unless it is missing or application/octet-stream. Then .mp4 and
		// .png map to their own types, and anything else to image/jpeg.
		String type = part.type != null && !part.type.equals("application/octet-stream") ? part.type
				: ext.equals(".mp4") ? "video/mp4" : ext.equals(".png") ? "image/png" : "image/jpeg";
		// A fresh id makes the name unique.
		String name = nextId() + ext;
		files.put(name, new Page(type, part.bytes));
		return url + "/files/" + name;
	}

	/* ---------------------------------------------------------------- small helpers */

	private User me(Req r) {
		User me = users.get(r.me);
		// Gives a 401 for a request without a signed-in user.
		if (me == null)
			throw new Fail(HTTP_UNAUTHORIZED, "Please sign in first.");
		return me;
	}

	private User user(long id) {
		User u = users.get(id);
		if (u == null)
			throw new Fail(HTTP_NOT_FOUND, "No such user: " + id);
		return u;
	}

	private User byEmail(String email) {
		// Matches in any case. Accounts without an address never match, and a null address finds
		// nobody.
		if (email != null)
			for (User u : users.values())
				if (email.equalsIgnoreCase(u.email))
					return u;
		return null;
	}

	private long nextId() {
		// The first id is 1, so 0 can stand for none.
		return ++lastId;
	}

	/** The current time in milliseconds, never the same twice, so every stamp is unique. */
	private long now() {
		// Two calls within the same millisecond 1000 give 1000 and 1001, and a clock set back
		// still gives later values.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	static String stamp(long time) {
		// Local time with milliseconds and the zone offset, which is the first format parseStamp
		// tries.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
	}

	static long parseStamp(String text) {
		// Accepts stamps with or without milliseconds; anything else fails.
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ssZ" }) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text.trim()).getTime();
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		throw new Fail("Bad time: " + text);
	}

	private static long id(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			// A malformed id answers with a 404, just as an unknown one does.
			throw new Fail(HTTP_NOT_FOUND, "Bad id: " + text);
		}
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String trim(String s) {
		return s == null ? null : s.trim();
	}

	private static boolean contains(String text, String part) {
		// Case-insensitive, and false when either side is null.
		return text != null && part != null && text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
	}

	private static String join(String[] parts) {
		StringBuilder sb = new StringBuilder();
		// Used only for the error text of an unknown request.
		for (String part : parts)
			sb.append(sb.length() > 0 ? "/" : "").append(part);
		return sb.toString();
	}
}
