/*
 * Turns raw program-guide listings into time-ordered Program entries and a short "Now / Up next"
 * text. `parse` reads either plain epoch fields or encoded fields, using `time` for timestamps and
 * `text` for titles, and discards entries without a valid window of up to 24 hours.
 */
package com.lorvetix.media4ux;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Handles EPG fields encoded as Base64 UTF-8 text. */
final class ProgramGuide {
    static final class Program { final String title; final long start,end; Program(String t,long s,long e){title=t;start=s;end=e;} }
    /**
     * Only values that look like padded Base64 with a length divisible by 4 are decoded.
     */
    static String text(String value) { String s = value == null ? "" : value; if (s.matches("[A-Za-z0-9+/]+={0,2}") && s.length()%4==0) {
            // The decoded text is kept only if it has no replacement characters and no control
            // characters other than tab through carriage return; otherwise the raw value is used.
            try { String decoded=new String(Base64.getDecoder().decode(s),StandardCharsets.UTF_8); if(!decoded.contains("\uFFFD") && !decoded.matches("(?s).*[\\x00-\\x08\\x0E-\\x1F].*")) s=decoded; }
            catch (Exception ignored) {} }
        // Removes tags, turns control characters into spaces and keeps at most 300 characters.
        return s.replaceAll("<[^>]*>","").replaceAll("[\\x00-\\x1F]"," ").substring(0,Math.min(s.replaceAll("<[^>]*>","").replaceAll("[\\x00-\\x1F]"," ").length(),300)); }
    /**
     * Values of 9 to 13 digits are epoch times, and those below 100,000,000,000 are seconds, e.g.
     * 1234567890 → 1234567890000 ms. Other values are read as local date-time text in the given
     * zone. A missing zone or any parse failure gives 0.
     */
    static long time(Object raw,String text,String timezone){ try { String n=String.valueOf(raw); if(n.matches("\\d{9,13}")){ long v=Long.parseLong(n); return v<100_000_000_000L?v*1000L:v;} if(timezone==null||timezone.isEmpty())return 0; return LocalDateTime.parse(text.replace(' ','T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ZoneId.of(timezone)).toInstant().toEpochMilli(); } catch(Exception ignored){return 0;} }
    /**
     * Reads at most 15,000 entries; encoded listings prefer stop_timestamp over end_timestamp and
     * "end" over "stop" text.
     */
    static List<Program> parse(JSONArray listings,String timezone,boolean encoded){ List<Program> result=new ArrayList<>(); if(listings==null)return result; for(int i=0;i<Math.min(listings.length(),15000);i++){ JSONObject o=listings.optJSONObject(i); if(o==null)continue; long start=encoded?time(o.opt("start_timestamp"),o.optString("start"),timezone):o.optLong("start",0); long end=encoded?time(o.opt(o.has("stop_timestamp")?"stop_timestamp":"end_timestamp"),o.optString("end",o.optString("stop")),timezone):o.optLong("end",0); if(start<=0||end<=start||end-start>86_400_000L)continue; String title=encoded?text(o.optString("title")):o.optString("title","Program"); result.add(new Program(title,start,end)); } result.sort(Comparator.comparingLong(p->p.start)); return result; }
    /**
     * The first program with start ≤ now < end is current; because the list is sorted by start,
     * the first one starting after now is the next.
     */
    static String line(List<Program> programs,long now){Program current=null,next=null;for(Program p:programs){if(p.start<=now&&p.end>now&&current==null)current=p; if(p.start>now&&next==null)next=p;}return (current==null?"Program guide unavailable":"Now: "+current.title)+(next==null?"":"\nUp next: "+next.title);} }
