/*
 * Parses a playback item and, for live items, its channel list into Channel records, then keeps
 * that session in a single static slot keyed by a random UUID. `create` replaces any earlier
 * session, `get` returns it only for a matching id, and `release` clears it only for that id. The
 * current channel index moves through `select` and `adjacent`, and `search` filters channels by
 * normalized text terms and an optional group.
 */
package com.lorvetix.media4ux;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Current item and channel list, stored under a random id. */
final class PlaybackSession {
    static final class Channel {
        final String id, title, url, streamId, group, search; final JSONArray guide;
        /**
         * `search` holds the normalized "title group" text that queries are matched against.
         */
        Channel(JSONObject j){id=j.optString("id","");title=j.optString("title","Channel");group=j.optString("group","");url=j.optString("url","");streamId=j.optString("streamId","");guide=j.optJSONArray("guide");search=normalize(title+" "+group);}
    }
    final JSONObject item; final List<Channel> channels=new ArrayList<>(); int index=-1;
    private static PlaybackSession stored; private static String storedId;
    /**
     * Reads at most 50,000 entries and skips non-objects, empty ids, URLs rejected by
     * Network.valid and repeated ids. The entry matching the item's own id is replaced by the
     * channel built from the item; if none matches, that channel is inserted at 0. The "channels"
     * array is then removed from the stored item.
     */
    private PlaybackSession(JSONObject source)throws JSONException{item=source; Channel selected=new Channel(source); if(source.optBoolean("live")){JSONArray a=source.optJSONArray("channels");Set<String>ids=new HashSet<>(); if(a!=null) for(int i=0;i<Math.min(a.length(),50000);i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;Channel c=new Channel(o);if(!c.id.isEmpty()&&Network.valid(c.url)&&ids.add(c.id)){if(c.id.equals(selected.id)){index=channels.size();c=selected;}channels.add(c);}}if(index<0){index=0;channels.add(0,selected);}}item.remove("channels");}
    static synchronized String create(JSONObject item)throws JSONException{PlaybackSession s=new PlaybackSession(item);storedId=UUID.randomUUID().toString();stored=s;return storedId;}
    static synchronized PlaybackSession get(String id){return id!=null&&id.equals(storedId)?stored:null;}
    static synchronized void release(String id){if(id!=null&&id.equals(storedId)){stored=null;storedId=null;}}
    Channel current(){return index>=0&&index<channels.size()?channels.get(index):null;}
    /**
     * Wraps around the list, e.g. with 5 channels at index 0, direction −1 gives floorMod(−1, 5) =
     * 4; any non-negative direction steps forward by one.
     */
    Channel adjacent(int direction){return channels.size()<2?null:channels.get(Math.floorMod(index+(direction<0?-1:1),channels.size()));}
    /**
     * `indexOf` finds the exact Channel object, so callers pass entries from this list; the item
     * fields are updated so the title follows the switch.
     */
    void select(Channel c){int found=channels.indexOf(c);if(found<0)return;index=found;try{item.put("id",c.id);item.put("title",c.title);item.put("url",c.url);item.put("group",c.group);}catch(JSONException ignored){}}
    /**
     * Every query term must appear as a substring of a channel's search text; an empty query
     * returns every channel in the group, and a null group matches all groups.
     */
    List<Channel> search(String query,String group){String q=normalize(query).trim();String[]terms=q.isEmpty()?new String[0]:q.split("\\s+");List<Channel>r=new ArrayList<>();for(Channel c:channels){if(group!=null&&!group.equals(c.group))continue;boolean ok=true;for(String t:terms)if(!c.search.contains(t)){ok=false;break;}if(ok)r.add(c);}return r;}
    /**
     * Strips accents and maps each run of non-letters and non-digits to one space, e.g. "Café+1" →
     * "cafe 1".
     */
    private static String normalize(String s){return Normalizer.normalize(s,Normalizer.Form.NFKD).replaceAll("\\p{M}+","").toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+"," ");}
}
