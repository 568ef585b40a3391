/*
 * Translates between collection names and the ID field names that reference them.
 * storageKeyForCollection maps each collection to its one singular ID key. collectionForStorageKey
 * goes the other way and also accepts plural and role-prefixed keys (home/away, creator, numbered
 * colours), so many keys lead to one collection. Both methods rebuild their map on every call and
 * return null for names not listed.
 */
package com.velnemex.velnemex;

import java.util.HashMap;

public class collectionMapData {
	
	// Map of the collection names to the ID storage key
	static public String storageKeyForCollection(String collection) {
		// For example, "teamCollection" yields "teamId", and an unlisted name yields null from
		// HashMap.get.
		String storageKey;

        // anonymous HashMap subclass whose instance initializer fills the map
        HashMap<String, String> finalHashMap = new HashMap<String, String>() {{
            // Each collection name appears once, so no entry overwrites another.
            put("userCollection","userId");
            put("userSupplementCollection","userSupplementId");
            put("gameCollection","gameId");
            put("gameScoreCollection","gameScoreId");
            put("gameSegmentCollection","gameSegmentId");
            put("levelOfPlayCollection","levelOfPlayId");
            put("organizationCollection","organizationId");
            put("squadCollection","squadId");
            put("gamePostCollection","gamePostId");
            put("playlistCollection","playlistId");
            put("userGameShareSettingCollection","userGameShareSettingId");
            put("teamCollection","teamId");
            put("colorCollection","colorId");
            put("_gamePostsRecordCollection","_gamePostsRecordId");
            put("_fakeGamePostsRecordCollection","_fakeGamePostsRecordId");
            put("userGameSubscriptionCollection","userGameSubscriptionId");
            put("userTeamSubscriptionCollection","userTeamSubscriptionId");
            put("_conversationCollection","_conversationId");
            put("compositeCollection","compositeId");
            put("teamPictureCollection","teamPictureId");
        }};

		storageKey = finalHashMap.get(collection);
		return storageKey;
	}
	
	// Map of ID storage key to collection name
	static public String collectionForStorageKey(String key) {
		String collection;

        // This map is not the exact inverse of the one above. Several keys share a collection, so
        // storageKeyForCollection(collectionForStorageKey("awayTeamId")) returns "teamId", not
        // "awayTeamId".
        HashMap<String, String> finalHashMap = new HashMap<String, String>() {{
            put("userId","userCollection");
            put("userIds","userCollection");
            put("userSupplementId","userSupplementCollection");
            put("userSupplementIds","userSupplementCollection");

            // The creator keys resolve to users, but no collection maps back to them.
            put("creatorUserId", "userCollection");
            put("creatorUserIds", "userCollection");

            put("gameId","gameCollection");
            put("gameIds","gameCollection");
            put("gameScoreId","gameScoreCollection");
            put("gameScoreIds","gameScoreCollection");
            put("gameSegmentId","gameSegmentCollection");
            put("gameSegmentIds","gameSegmentCollection");
            put("levelOfPlayId","levelOfPlayCollection");
            put("levelOfPlayIds","levelOfPlayCollection");
            put("organizationId","organizationCollection");
            put("organizationIds","organizationCollection");
            // Playlist has only the singular key, so "playlistIds" returns null.
            put("playlistId","playlistCollection");
            put("squadId","squadCollection");
            put("squadIds","squadCollection");
            put("homeSquadId","squadCollection");
            put("awaySquadId","squadCollection");
            put("gamePostId","gamePostCollection");
            put("gamePostIds","gamePostCollection");
            put("userGameShareSettingId","userGameShareSettingCollection");
            put("userGameShareSettingIds","userGameShareSettingCollection");
            put("teamId","teamCollection");
            put("teamIds","teamCollection");
            put("homeTeamId","teamCollection");
            put("awayTeamId","teamCollection");
            put("colorId","colorCollection");
            // Both "colorId2" and "color2Id" are listed, and either one resolves to the colour
            // collection.
            put("colorId2","colorCollection");
            put("color1Id","colorCollection");
            put("color2Id","colorCollection");
            put("color3Id","colorCollection");
            put("_gamePostsRecordId","_gamePostsRecordCollection");
            put("_gamePostsRecordIds","_gamePostsRecordCollection");
            put("_fakeGamePostsRecordId","_fakeGamePostsRecordCollection");
            put("_fakeGamePostsRecordIds","_fakeGamePostsRecordCollection");
            put("userGameSubscriptionId","userGameSubscriptionCollection");
            put("userGameSubscriptionIds","userGameSubscriptionCollection");
            put("userTeamSubscriptionId","userTeamSubscriptionCollection");
            put("userTeamSubscriptionIds","userTeamSubscriptionCollection");

            put("_conversationId","_conversationCollection");
            put("_conversationIds","_conversationCollection");
            put("compositeId","compositeCollection");
            put("compositeIds","compositeCollection");

            put("teamPictureId","teamPictureCollection");
            put("teamPictureIds","teamPictureCollection");
        }};

		// Null comes back for any key not listed above, which callers must handle.
		collection = finalHashMap.get(key);
		return collection;
	}
}
