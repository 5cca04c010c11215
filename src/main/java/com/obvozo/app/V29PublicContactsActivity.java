/*
 * Adds profile, messaging, Last Minute, rating and map features to the activity
 * it extends, and rebuilds each page into the shared root container. Every server call goes
 * through request(method, path, body, flag, callback), and callbacks move to the UI thread with
 * runOnUiThread before touching views. Most async handlers capture root (or a page container) when
 * they start and drop their result if root has since changed, so a late response never writes into
 * a newer page. A messenger button is added to each logged-in screen and its unread counter is
 * polled every five seconds while the activity is resumed. The combined map waits for three
 * independent request chains and renders once through a WebView.
 */
package com.obvozo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class V29PublicContactsActivity extends V28CompleteServicesActivity {
    /**
     * Request code for the location permission prompt; onRequestPermissionsResult uses it to send
     * only this prompt's answer back into captureContactLocation.
     */
    private static final int REQ_CONTACT_LOCATION = 2920;

    /**
     * Main-looper handler used only for the 20-second location timeout; stopContactLocation clears
     * every callback on it, so anything else posted here would be cancelled too.
     */
    private final Handler contactHandler = new Handler(Looper.getMainLooper());
    /**
     * ownLastMinute holds the user's own Last Minute card or its inline editor on their profile,
     * while remoteLastMinuteBox holds the card of the profile being viewed.
     */
    private LinearLayout contactPage, ownLastMinute, remoteLastMinuteBox;
    private EditText contactLat, contactLon;
    private TextView contactAccuracy;
    private LocationManager contactLocationManager;
    private LocationListener contactListener;
    /**
     * Messenger button of the most recent screen() call; async counter updates compare against it
     * to skip buttons that belong to a page already replaced.
     */
    private Button envelopeButton;
    private final Handler envelopeHandler = new Handler(Looper.getMainLooper());
    /**
     * envelopeBusy keeps at most one /direct request in flight; envelopeResumed tells envelopePoll
     * whether to reschedule itself, so polling ends after onPause.
     */
    private boolean envelopeBusy = false, envelopeResumed = false;
    // Refreshes the unread counter every 5 seconds while the activity is resumed.
    private final Runnable envelopePoll = new Runnable(){
        // Refreshes first, then re-posts itself every 5 seconds; once envelopeResumed is false the
        // chain ends after this run.
        @Override public void run(){
            refreshMessageEnvelope();
            if(envelopeResumed) envelopeHandler.postDelayed(this,5000L);
        }
    };

    /**
     * Handles a profile-opening extra on the launch intent once the parent layers have finished
     * building the activity.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); handleOpenProfileIntent(getIntent()); }
    /**
     * setIntent makes later getIntent calls see this new intent instead of the one that first
     * launched the activity.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); handleOpenProfileIntent(i); }
    /**
     * Opens the profile named by the open_profile_user_id extra. Null intents and blank ids are
     * ignored, and the id is trimmed, so " abc " opens profile "abc".
     */
    private void handleOpenProfileIntent(Intent i){
        if(i==null) return;
        String id=i.getStringExtra("open_profile_user_id");
        if(id==null||id.trim().isEmpty()) return;
        // Removing the extra means that re-reading the same intent object later will not open the
        // profile a second time.
        i.removeExtra("open_profile_user_id");
        String profileId=id.trim();
        // The 350 ms delay lets the current screen finish building first; the token is checked
        // when the delay ends, and if there is no session then the request is dropped without any
        // message.
        envelopeHandler.postDelayed(()->{ if(token!=null&&!token.isEmpty()) openRemoteProfile(profileId); },350);
    }

    /**
     * After the parent builds a screen, inserts a row with a map button and a messenger button at
     * the top of the first content child. This only happens for a logged-in session and only when
     * that child is a LinearLayout.
     */
    @Override void screen(boolean tabs){
        super.screen(tabs);
        // Cleared before the early returns, so screens without the row leave no stale target for
        // the unread counter.
        envelopeButton=null;
        if(token==null||token.isEmpty()) return;
        ViewGroup content=findViewById(android.R.id.content);
        View first=content.getChildAt(0);
        if(!(first instanceof LinearLayout)) return;
        LinearLayout controls=new LinearLayout(this);
        controls.setGravity(Gravity.END|Gravity.CENTER_VERTICAL); controls.setPadding(dp(12),0,dp(12),0);
        controls.setBackgroundColor(BG);
        ImageButton map=new ImageButton(this);
        map.setImageResource(android.R.drawable.ic_menu_mapmode); map.setColorFilter(GOLD);
        map.setBackground(shape(BG,GOLD,24)); map.setPadding(dp(9),dp(9),dp(9),dp(9));
        map.setContentDescription("Apri mappa"); map.setOnClickListener(v->travelHub());
        controls.addView(map,new LinearLayout.LayoutParams(dp(42),dp(42)));
        Button messages=btn("💬 Messenger",false,v->chats());
        messages.setContentDescription("Apri Messenger");
        messages.setTextSize(14);
        controls.addView(messages,new LinearLayout.LayoutParams(dp(142),dp(52)));
        ((LinearLayout)first).addView(controls,0);
        envelopeButton=messages;
        // Fills in the counter right away instead of waiting up to five seconds for the next poll.
        refreshMessageEnvelope();
    }

    /**
     * Sums unread_count over every entry of the /direct array and shows the total on the messenger
     * button. The button and token are captured up front, so the result is discarded if the screen
     * was rebuilt or the session changed. Example: counts 3, -2 and 120 give 3 + 0 + 120 = 123,
     * shown as "✉  99+".
     */
    private void refreshMessageEnvelope(){
        Button target=envelopeButton; String forToken=token;
        // Skips the call when no button exists, when nobody is logged in, or when an earlier
        // request has not answered yet.
        if(target==null||forToken==null||forToken.isEmpty()||envelopeBusy) return;
        envelopeBusy=true;
        request("GET","/direct",null,true,(code,response)->runOnUiThread(()->{
            // Cleared before the staleness check, so a response for an old page still lets the
            // next poll go out.
            envelopeBusy=false;
            if(target!=envelopeButton||!forToken.equals(token)) return;
            try{
                // A non-200 status is sent to the catch block, which keeps the old label and only
                // changes the accessibility description to say the count is unavailable.
                if(code!=200) throw new Exception();
                JSONArray perPeer=new JSONArray(response); long total=0;
                for(int i=0;i<perPeer.length();i++){
                    JSONObject item=perPeer.optJSONObject(i);
                    // Missing or negative counts add nothing, so one bad entry cannot lower the
                    // total.
                    if(item!=null) total+=Math.max(0L,item.optLong("unread_count",0));
                }
                // Zero shows only the envelope; totals above 99 are capped in the label but spoken
                // in full in the content description.
                target.setText(total==0?"✉":"✉  "+(total>99?"99+":Long.toString(total)));
                target.setContentDescription(total==0?"Messaggi, nessun messaggio non letto":"Messaggi, "+total+" non letti");
            }catch(Exception error){ target.setContentDescription("Messaggi, conteggio non disponibile"); }
        }));
    }

    /**
     * Removing before posting keeps exactly one poll chain alive across repeated resumes; post
     * runs the first refresh at once.
     */
    @Override protected void onResume(){ super.onResume(); envelopeResumed=true; envelopeHandler.removeCallbacks(envelopePoll); envelopeHandler.post(envelopePoll); }
    /**
     * Builds the four bottom tabs with translated labels; p copies the loop index so each lambda
     * keeps its own tab number (0 home, 1 browse, 2 tonight, 3 own profile).
     */
    @Override LinearLayout nav(){ LinearLayout n=new LinearLayout(this); n.setGravity(Gravity.CENTER); String[] l={"Home","Scopri","Stasera","Profilo"},ic={"⌂","⌕","☾","◎"};
        for(int i=0;i<4;i++){ int p=i; n.addView(btn(ic[i]+"\n"+tr(l[i]),false,v->{ if(p==0)home(); else if(p==1)browse(); else if(p==2)tonightSetup(); else me(); }),new LinearLayout.LayoutParams(0,dp(62),1)); }
        return n;
    }

    /**
     * Turns an ISO-8601 instant such as 2020-01-02T03:04:05Z into day/month/year hour:minute text
     * in the device time zone; text that cannot be parsed is returned unchanged.
     */
    private String lmDate(String value){
        try{ return new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(Date.from(Instant.parse(value))); }
        catch(Exception e){ return value; }
    }

    /**
     * Builds a five-star line from a summary with count and average. Example: count 2 and average
     * 3.6 round to 4, giving "★★★★☆  3.6 / 5 · 2 recensioni"; a null summary or a count of 0 or
     * less gives the empty-rating text.
     */
    private String starsSummary(JSONObject summary){
        int count=summary==null?0:summary.optInt("count",0);
        if(count<=0) return "☆☆☆☆☆ · Nessuna recensione";
        // Clamping keeps the filled-star count between 0 and 5 even if the server sends an average
        // outside that range.
        int rounded=Math.max(0,Math.min(5,(int)Math.round(summary.optDouble("average",0))));
        StringBuilder stars=new StringBuilder();
        for(int i=0;i<5;i++) stars.append(i<rounded?"★":"☆");
        // The numeric part prints the average as sent, not the rounded value used for the stars.
        return stars+"  "+summary.optString("average","0")+" / 5 · "+count+(count==1?" recensione":" recensioni");
    }

    /**
     * Removes a Last Minute card when its expires_at instant passes: at once if the time is
     * already past, otherwise through a delayed runnable posted on the card itself. A missing or
     * unparsable expiry is swallowed and the card stays.
     */
    private void expireLastMinute(View card,JSONObject item){
        try{
            long delay=Instant.parse(item.getString("expires_at")).toEpochMilli()-System.currentTimeMillis();
            // The parent check lets the removal do nothing if the card was already detached, for
            // example because its page was rebuilt.
            if(delay<=0){ if(card.getParent() instanceof ViewGroup) ((ViewGroup)card.getParent()).removeView(card); }
            else card.postDelayed(()->{ if(card.getParent() instanceof ViewGroup) ((ViewGroup)card.getParent()).removeView(card); },delay);
        }catch(Exception ignored){}
    }

    /**
     * Prefixes the parent summary with the plan kind (defaulting to serata) and adds published and
     * expiry dates; created_at falls back to updated_at when absent.
     */
    @Override String lmSummary(JSONObject item){
        return item.optString("kind","serata")+" · "+super.lmSummary(item)+
                "\nPubblicato: "+lmDate(item.optString("created_at",item.optString("updated_at")))+
                "\nScade: "+lmDate(item.optString("expires_at"));
    }

    /**
     * Builds one Last Minute card: a header with the owner name, a summary line, an optional
     * highlighted message, one button per tag, an open-profile button for other people's cards,
     * and timed removal at expiry.
     */
    private LinearLayout lastMinuteCard(JSONObject item,String ownerId,String ownerName){
        // Joins only non-blank zone parts, so city "Roma", empty province and country "IT" give
        // "Roma · IT", and an all-blank zone adds nothing to the summary.
        String zone=Arrays.stream(new String[]{
                item.optString("city",""),item.optString("province",""),item.optString("country","")
        }).filter(value->value!=null&&!value.trim().isEmpty())
          .collect(Collectors.joining(" · "));
        String summary=item.optString("kind","serata")+(zone.isEmpty()?"":" · "+zone)+
                " · "+item.optString("looking_for","Profili compatibili")+
                "\nPubblicato: "+lmDate(item.optString("created_at",item.optString("updated_at")))+
                "\nScade: "+lmDate(item.optString("expires_at"));
        LinearLayout card=info("Last Minute · "+ownerName,summary);
        String message=item.optString("message","").trim();
        if(!message.isEmpty()){
            TextView desc=txt(message,17,0xFFFF5FB7); desc.setTypeface(null,Typeface.BOLD);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(4));
            card.addView(desc,p);
        }
        JSONArray tags=item.optJSONArray("tags");
        // Tags that are not objects are skipped; each remaining tag becomes a button labelled with
        // its name.
        if(tags!=null) for(int i=0;i<tags.length();i++){
            JSONObject tag=tags.optJSONObject(i); if(tag==null) continue;
            // Values are copied into finals so each button's lambda keeps its own tag's owner and
            // venue id.
            String tagOwner=tag.optString("owner_user",""); String tagVenue=tag.optString("id");
            card.addView(btn(tag.optString("name"),false,v->{
                // A tag with an owner user opens that profile; otherwise the tag is treated as a
                // venue. The literal text "null" counts as no owner, covering JSON null values
                // that optString turns into text.
                if(!tagOwner.isEmpty()&&!tagOwner.equals("null")) openRemoteProfile(tagOwner);
                else showTaggedVenue(tagVenue);
            }));
        }
        // Own cards get no open-profile button, because the owner id matches the logged-in user.
        if(!ownerId.equals(currentUserId)) card.addView(btn("Apri profilo",false,v->openRemoteProfile(ownerId)));
        expireLastMinute(card,item);
        return card;
    }

    /**
     * Looks up a venue by id in the full /venues list and shows its name, area and description in
     * a dialog. The status code is not checked; anything that is not a parsable array ends in the
     * toast.
     */
    private void showTaggedVenue(String venueId){
        request("GET","/venues",null,true,(code,response)->runOnUiThread(()->{
            try{ JSONArray venues=new JSONArray(response);
              // Returning on the first match is what keeps the not-available toast below from also
              // appearing.
              for(int i=0;i<venues.length();i++){ JSONObject venue=venues.getJSONObject(i); if(venueId.equals(venue.optString("id"))){ new AlertDialog.Builder(this).setTitle(venue.optString("name")).setMessage(venue.optString("area")+"\n"+venue.optString("description")).setPositiveButton("Chiudi",null).show(); return; } }
            }catch(Exception ignored){}
            // Reached when no venue has the id or when parsing failed.
            Toast.makeText(this,"Locale non disponibile",Toast.LENGTH_LONG).show();
        }));
    }

    /**
     * Replaces the contents of the own Last Minute box with a compact view: the active card
     * (tapping it opens the editor) or an empty state with a publish button. It only runs while
     * the box is attached to the current root.
     */
    private void compactOwnLastMinute(){
        if(ownLastMinute==null||ownLastMinute.getParent()!=root) return;
        final LinearLayout box=ownLastMinute, form=root;
        request("GET","/last-minute/me",null,true,(code,response)->runOnUiThread(()->{
            // The box is cleared only after the answer arrives, so an open editor stays visible
            // while loading; both checks drop the answer if the page or the box changed meanwhile.
            if(root!=form||box.getParent()!=root) return; box.removeAllViews();
            // A non-200 status or a missing last_minute object both lead to the empty state; only
            // a parse failure shows the unavailable text.
            try{ JSONObject item=code==200?new JSONObject(response).optJSONObject("last_minute"):null;
                if(item!=null){ LinearLayout live=lastMinuteCard(item,currentUserId,displayName); live.setClickable(true); live.setOnClickListener(v->openOwnLastMinute()); box.addView(live); }
                else{ LinearLayout empty=info("Last Minute","Nessun Last Minute attivo."); Button create=btn("Pubblica Last Minute",false,v->openOwnLastMinute()); create.setTextSize(13); empty.addView(create,new LinearLayout.LayoutParams(-1,dp(44))); box.addView(empty); }
            }catch(Exception e){ box.addView(txt("Last Minute non disponibile.",13,MUTED)); }
        }));
    }

    /**
     * When the own Last Minute box is not on screen, opens the own profile instead; otherwise
     * fetches the current Last Minute and opens the inline editor, passing null (create mode) on
     * any failure.
     */
    @Override void openOwnLastMinute(){
        if(ownLastMinute==null||ownLastMinute.getParent()!=root){ me(); return; }
        final LinearLayout form=root;
        request("GET","/last-minute/me",null,true,(code,response)->{
            // Parsing happens on the callback thread, and only the final value is handed to the UI
            // thread.
            JSONObject item=null; if(code==200) try{ item=new JSONObject(response).optJSONObject("last_minute"); }catch(Exception ignored){}
            final JSONObject value=item;
            // Skips the editor if the user left the page while the request was running.
            runOnUiThread(()->{ if(root==form) lastMinuteEditor(value); });
        });
    }

    /**
     * Opens a map for a profile in two steps: exact coordinates from public contacts when
     * map_enabled is set, otherwise the approximate position from nearby-status. A non-200 status,
     * map_enabled false or a parse failure all go on to the second request.
     */
    private void openRemoteProfileMap(String id,String ownerName){
        request("GET","/profiles/"+id+"/public-contacts",null,true,(code,response)->{
            if(code==200) try{
                JSONObject contacts=new JSONObject(response);
                if(contacts.optBoolean("map_enabled")){
                    double lat=contacts.getDouble("latitude"),lon=contacts.getDouble("longitude");
                    // The return stops the fallback request once exact coordinates are found.
                    runOnUiThread(()->openContactMap(lat,lon)); return;
                }
            }catch(Exception ignored){}
            // Fallback: the profile may share only its approximate nearby position.
            request("GET","/profiles/"+id+"/nearby-status",null,true,(nearbyCode,nearbyResponse)->runOnUiThread(()->{
                try{
                    // A non-200 answer becomes an empty object, so active reads false and the
                    // not-shared toast appears instead of an error.
                    JSONObject nearby=nearbyCode==200?new JSONObject(nearbyResponse):new JSONObject();
                    if(nearby.optBoolean("active")){
                        Toast.makeText(this,"Posizione approssimativa condivisa dal profilo",Toast.LENGTH_SHORT).show();
                        openContactMap(nearby.getDouble("approximate_lat"),nearby.getDouble("approximate_lon"));
                    }else Toast.makeText(this,"Questo profilo non condivide una posizione sulla mappa",Toast.LENGTH_LONG).show();
                }catch(Exception e){ Toast.makeText(this,"Posizione non disponibile",Toast.LENGTH_LONG).show(); }
            }));
        });
    }

    /**
     * Rewrites the name and presence dot added by the parent header into one row. It scans the
     * views after the header root and takes the first TextView equal to the owner name and the
     * first one starting with "●".
     */
    private void compactProfileNamePresence(String ownerId,String ownerName,boolean ownProfile,int firstContentIndex){
        int nameIndex=-1,dotIndex=-1;
        // The scan starts one past firstContentIndex, so the header view itself is never matched.
        for(int i=firstContentIndex+1;i<root.getChildCount();i++){
            View v=root.getChildAt(i); if(!(v instanceof TextView)) continue;
            String line=((TextView)v).getText().toString();
            if(nameIndex<0&&ownerName!=null&&ownerName.equals(line)) nameIndex=i;
            else if(dotIndex<0&&line.startsWith("●")) dotIndex=i;
        }
        // If no TextView matches the name exactly, nothing changes and the parent's layout stays.
        if(nameIndex<0) return;
        TextView name=(TextView)root.getChildAt(nameIndex);
        name.setSingleLine(false); name.setMaxLines(2); name.setEllipsize(null);
        // Long names get a smaller size: a 17-character name uses 25sp, a 16-character one 31sp.
        name.setTextSize(ownerName!=null&&ownerName.length()>16?25:31);
        name.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        name.setPadding(0,0,0,0);

        // The own profile starts green; other profiles start grey until the presence request
        // answers.
        final TextView dot=txt("●",10,Color.parseColor(ownProfile?"#45C46A":"#7D7D7D"));
        dot.setGravity(Gravity.CENTER);
        dot.setContentDescription(ownProfile?"Online":"Stato presenza");
        // Removing a dot that sat above the name shifts the name down one index, for example dot
        // at 3 and name at 5 leave the name at 4, which is where the row goes.
        if(dotIndex>=0){ root.removeView(root.getChildAt(dotIndex)); if(dotIndex<nameIndex) nameIndex--; }

        // The name must leave root before it is added to the row, because a view can have only one
        // parent.
        root.removeView(name);
        LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8),dp(6),dp(8),0);
        row.addView(name,new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams dotLp=new LinearLayout.LayoutParams(dp(16),dp(28));
        dotLp.setMargins(dp(5),dp(2),0,0);
        row.addView(dot,dotLp);
        // Math.min keeps the insert index inside the child count after the removals.
        root.addView(row,Math.min(nameIndex,root.getChildCount()));

        if(!ownProfile){
            // Only other profiles are queried; a non-200 status or unparsable body leaves the grey
            // dot and its neutral description in place.
            request("GET","/profiles/"+ownerId+"/presence",null,false,(code,response)->{
                if(code!=200) return;
                boolean online; try{ online=new JSONObject(response).optBoolean("online",false); }catch(Exception e){ return; }
                runOnUiThread(()->{ dot.setText("●"); dot.setTextColor(Color.parseColor(online?"#45C46A":"#7D7D7D")); dot.setContentDescription(online?"Online":"Offline"); });
            });
        }
    }

    /**
     * Wraps the parent header. The child count before the call marks where the header's views
     * begin, so the FrameLayout header can be found afterwards. Own profiles swap the text chat
     * button for a drawn icon button; other profiles lose it and get a full-width messages button.
     * Both paths create a fresh, unattached Last Minute container.
     */
    @Override void addCleanHeader(String ownerId,String name,String type,String location,boolean ownProfile){
        int firstContentIndex=root.getChildCount();
        super.addCleanHeader(ownerId,name,type,location,ownProfile);
        compactProfileNamePresence(ownerId,name,ownProfile,firstContentIndex);
        if(ownProfile){
            View headerView=firstContentIndex<root.getChildCount()?root.getChildAt(firstContentIndex):null;
            if(headerView instanceof FrameLayout){
                FrameLayout header=(FrameLayout)headerView;
                // Iterating backwards keeps removeViewAt from skipping the view that slides into
                // the removed slot.
                for(int i=header.getChildCount()-1;i>=0;i--){
                    View v=header.getChildAt(i);
                    if(v instanceof Button&&((Button)v).getText().toString().contains("Chat")) header.removeViewAt(i);
                }
                ImageButton chat=new ImageButton(this);
                chat.setContentDescription("Chat");
                chat.setBackground(shape(PANEL,GOLD,32));
                chat.setPadding(dp(13),dp(13),dp(13),dp(13));
                // Draws a gold outlined speech bubble, its tail and a zig-zag line, all placed as
                // fractions of the bounds. Example: 100x100 bounds give a bubble rectangle from
                // (13,12) to (87,76) with an 18 px corner radius.
                chat.setImageDrawable(new Drawable(){
                    final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
                    public void draw(Canvas c){
                        Rect b=getBounds(); float w=b.width(),h=b.height();
                        // The stroke is at least 2 px, so the icon stays visible when dp(2) rounds
                        // lower on low-density screens.
                        p.setColor(GOLD); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(2,dp(2))); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
                        RectF bubble=new RectF(b.left+w*.13f,b.top+h*.12f,b.right-w*.13f,b.bottom-h*.24f);
                        c.drawRoundRect(bubble,w*.18f,w*.18f,p);
                        Path tail=new Path();
                        tail.moveTo(b.left+w*.30f,b.bottom-h*.26f); tail.lineTo(b.left+w*.22f,b.bottom-h*.08f); tail.lineTo(b.left+w*.43f,b.bottom-h*.22f); c.drawPath(tail,p);
                        Path rise=new Path();
                        rise.moveTo(b.left+w*.31f,b.top+h*.50f); rise.lineTo(b.left+w*.45f,b.top+h*.36f); rise.lineTo(b.left+w*.56f,b.top+h*.45f); rise.lineTo(b.left+w*.70f,b.top+h*.31f); c.drawPath(rise,p);
                    }
                    public void setAlpha(int alpha){ p.setAlpha(alpha); }
                    public void setColorFilter(ColorFilter f){ p.setColorFilter(f); }
                    // Reported translucent because only strokes are painted and the background
                    // shows through.
                    public int getOpacity(){ return PixelFormat.TRANSLUCENT; }
                });
                chat.setOnClickListener(v->chats());
                FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(56),dp(56),Gravity.RIGHT|Gravity.BOTTOM);
                lp.setMargins(0,0,dp(16),dp(10)); header.addView(chat,lp);
            }
            // A new, unattached container per header; renderCleanSelf or addLastMinuteBadge attach
            // it later, since getParent() is null here.
            ownLastMinute=new LinearLayout(this); ownLastMinute.setOrientation(LinearLayout.VERTICAL);
            return;
        }
        View headerView=firstContentIndex<root.getChildCount()?root.getChildAt(firstContentIndex):null;
        if(headerView instanceof FrameLayout){
            FrameLayout header=(FrameLayout)headerView;
            for(int i=header.getChildCount()-1;i>=0;i--){
                View v=header.getChildAt(i);
                if(v instanceof Button&&((Button)v).getText().toString().contains("Chat")) header.removeViewAt(i);
            }
        }
        LinearLayout actions=new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        actions.setPadding(0,dp(4),0,dp(6));
        Button message=btn("💬\nMessaggi",false,v->startDirect(ownerId,name));
        message.setTextSize(12);
        actions.addView(message,new LinearLayout.LayoutParams(-1,dp(66)));
        root.addView(actions);

        // Created but not attached; addLastMinuteBadge adds it to root only when the viewed
        // profile has a Last Minute.
        remoteLastMinuteBox=new LinearLayout(this); remoteLastMinuteBox.setOrientation(LinearLayout.VERTICAL); remoteLastMinuteBox.setVisibility(View.VISIBLE);
    }

    /**
     * After the parent renders the own profile, places the Last Minute box just before the first
     * TextView containing "Gallery privata", or at the end if there is none. It then loads the
     * compact view only when the box is still empty.
     */
    @Override void renderCleanSelf(JSONObject profile,JSONObject lm){
        super.renderCleanSelf(profile,lm);
        if(ownLastMinute==null) ownLastMinute=new LinearLayout(this);
        ownLastMinute.setOrientation(LinearLayout.VERTICAL);
        // Attaching only when the parent differs from root keeps the box from being added twice on
        // one page.
        if(ownLastMinute.getParent()!=root){
            int before=root.getChildCount();
            for(int i=0;i<root.getChildCount();i++){
                View v=root.getChildAt(i);
                if(v instanceof TextView&&((TextView)v).getText().toString().contains("Gallery privata")){ before=i; break; }
            }
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,dp(8),0,dp(10));
            root.addView(ownLastMinute,Math.min(before,root.getChildCount()),lp);
        }
        // A box that addLastMinuteBadge already filled is not fetched again.
        if(ownLastMinute.getChildCount()==0) compactOwnLastMinute();
        // Same contacts button as in settings, at the end of the loaded own profile, for
        // professional and business types only.
        if("Professionista".equals(type) || isBusinessType(type)) root.addView(btn("Indirizzo e contatti",false,v->publicContactsEditor()));
    }

    /**
     * Shows a Last Minute card: the user's own goes into ownLastMinute as a tappable card that
     * opens the editor; anyone else's goes into remoteLastMinuteBox. Each box is appended to root
     * if detached and cleared before use, so only one card is ever shown.
     */
    @Override void addLastMinuteBadge(JSONObject item,boolean mine,String ownerId,String ownerName){
        if(mine){
            if(ownLastMinute==null){ ownLastMinute=new LinearLayout(this); ownLastMinute.setOrientation(LinearLayout.VERTICAL); }
            if(ownLastMinute.getParent()!=root){ LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,dp(8),0,dp(10)); root.addView(ownLastMinute,lp); }
            ownLastMinute.removeAllViews();
            LinearLayout card=lastMinuteCard(item,ownerId,ownerName);
            card.setClickable(true); card.setOnClickListener(v->openOwnLastMinute());
            ownLastMinute.addView(card); return;
        }
        if(remoteLastMinuteBox==null){ remoteLastMinuteBox=new LinearLayout(this); remoteLastMinuteBox.setOrientation(LinearLayout.VERTICAL); }
        if(remoteLastMinuteBox.getParent()!=root) root.addView(remoteLastMinuteBox);
        remoteLastMinuteBox.setVisibility(View.VISIBLE); remoteLastMinuteBox.removeAllViews();
        remoteLastMinuteBox.addView(lastMinuteCard(item,ownerId,ownerName));
    }

    /**
     * Hides the separate own Last Minute box, because the own card is shown inside the profile
     * instead.
     */
    @Override void loadMyLastMinute(LinearLayout box){ box.setVisibility(View.GONE); }
    /**
     * Lists compatible Last Minutes for the home country, province and city; each value is encoded
     * into the query string. A placeholder is shown until the answer arrives and is then replaced.
     */
    @Override void loadLocalLastMinutes(LinearLayout l){
        final LinearLayout form=root; l.addView(txt("Cerco Last Minute nella zona…",14,MUTED));
        request("GET","/discover/last-minute/compatible?country="+enc(homeCountry)+"&province="+enc(homeProvince)+"&city="+enc(homeCity),null,true,(code,response)->runOnUiThread(()->{
            // The page check comes before clearing, so a late answer never empties a list on
            // another page.
            if(root!=form) return; l.removeAllViews();
            try{ if(code!=200) throw new Exception(); JSONArray array=new JSONArray(response);
                if(array.length()==0) l.addView(txt("Nessun Last Minute attivo in questa zona.",14,MUTED));
                // Cards for other users get an open-profile button because user_id differs from
                // the current user; the name falls back to Profilo.
                for(int i=0;i<array.length();i++){ JSONObject item=array.getJSONObject(i); l.addView(lastMinuteCard(item,item.optString("user_id"),item.optString("display_name","Profilo"))); }
            }catch(Exception e){ l.addView(txt("Last Minute non disponibili. Riprova.",14,MUTED)); }
        }));
    }

    /**
     * Replaces the own Last Minute box with an inline form. A null current publishes a new Last
     * Minute; otherwise fields are prefilled and a deactivate button is added. If the box is not
     * on screen, the own profile is opened instead.
     */
    @Override void lastMinuteEditor(JSONObject current){
        if(ownLastMinute==null||ownLastMinute.getParent()!=root){ me(); return; }
        final LinearLayout form=root;
        final LinearLayout host=ownLastMinute; host.removeAllViews();
        LinearLayout section=new LinearLayout(this); section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(dp(16),dp(12),dp(16),dp(12)); section.setBackground(shape(PANEL,BURG,16));
        host.addView(section);

        LinearLayout top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        TextView title=txt("Last Minute",19,GOLD); title.setTypeface(null,Typeface.BOLD);
        top.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        // Closing discards the edits by reloading the compact view from the server.
        top.addView(btn("×",false,v->compactOwnLastMinute()),new LinearLayout.LayoutParams(dp(54),dp(48)));
        section.addView(top);
        section.addView(txt("Pubblica o modifica il Last Minute senza uscire dal profilo.",13,MUTED));

        Spinner kind=new Spinner(this);
        String[] kinds={"serata","giornata","weekend","viaggio"};
        kind.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,kinds));
        // Selects the stored kind; an unknown or missing kind leaves the first entry, serata.
        if(current!=null) for(int i=0;i<kinds.length;i++) if(kinds[i].equals(current.optString("kind"))) kind.setSelection(i);
        section.addView(txt("Programma",14,MUTED)); section.addView(kind);
        EditText message=input("Descrizione",current==null?"":current.optString("message"));
        // In create mode the zone fields start from the activity's own country, province and city
        // values.
        EditText country=input("Paese",current==null?this.country:current.optString("country"));
        EditText province=input("Provincia / regione",current==null?this.province:current.optString("province"));
        EditText city=input("Città / destinazione",current==null?this.city:current.optString("city"));
        EditText looking=input("Chi cerchi",current==null?"Profili compatibili":current.optString("looking_for"));
        message.setSingleLine(false); message.setMinLines(3);
        // Caps the description at 1000 characters while typing.
        message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        section.addView(message); section.addView(country); section.addView(province); section.addView(city); section.addView(looking);
        // Duration from 1 to 31 days.
        Spinner duration=new Spinner(this);
        // Labels run from "1 giorno" at index 0 to "31 giorni" at index 30; the index plus one is
        // the number of days sent.
        String[] days=new String[31];
        for(int i=0;i<days.length;i++) days[i]=(i+1)+(i==0?" giorno":" giorni");
        duration.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,days));
        // Stored days become an index clamped to 0..30, so 45 days selects 31 giorni and 0 days
        // selects 1 giorno.
        duration.setSelection(current==null?0:Math.max(0,Math.min(30,current.optInt("duration_days",1)-1)));
        section.addView(txt("Durata",14,MUTED)); section.addView(duration);
        TextView expiration=txt("",14,MUTED); section.addView(expiration);
        duration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            public void onItemSelected(AdapterView<?> p,View v,int pos,long id){
                // The preview counts from now, not from the stored publish time; index 2 adds 3 ×
                // 86,400,000 ms, which is three days.
                long ms=System.currentTimeMillis()+(pos+1)*86400000L;
                expiration.setText("Scadenza dopo la pubblicazione: "+lmDate(Instant.ofEpochMilli(ms).toString()));
            }
            public void onNothingSelected(AdapterView<?> p){}
        });

        // Insertion order is kept and duplicate venue ids collapse, so the count and the sent
        // array never repeat an id.
        LinkedHashSet<String> selectedVenues=new LinkedHashSet<>();
        if(current!=null){
            JSONArray ids=current.optJSONArray("venue_ids");
            if(ids!=null) for(int i=0;i<ids.length();i++) selectedVenues.add(ids.optString(i));
        }
        Button pickVenues=btn("Tagga locali o hotel (facoltativo)",false,v->{});
        section.addView(pickVenues);
        final TextView selectedCount=txt(selectedVenues.size()+" tag selezionati",14,MUTED);
        section.addView(selectedCount);
        pickVenues.setOnClickListener(v->{
            // Disabled while the list loads so repeated taps cannot open several dialogs; it is
            // re-enabled before the page check.
            pickVenues.setEnabled(false);
            request("GET","/venues",null,true,(code,response)->runOnUiThread(()->{
                pickVenues.setEnabled(true); if(root!=form) return;
                try{
                    if(code!=200) throw new Exception();
                    JSONArray venues=new JSONArray(response);
                    String[] labels=new String[venues.length()];
                    String[] ids=new String[venues.length()];
                    boolean[] checked=new boolean[venues.length()];
                    for(int i=0;i<venues.length();i++){
                        JSONObject venue=venues.getJSONObject(i);
                        labels[i]=venue.optString("name")+" · "+venue.optString("area");
                        ids[i]=venue.optString("id");
                        // Boxes start checked for ids already chosen; each toggle changes the set
                        // at once, so closing without Fatto keeps the changes but leaves the count
                        // label out of date.
                        checked[i]=selectedVenues.contains(ids[i]);
                    }
                    new AlertDialog.Builder(this).setTitle("Locali e hotel")
                            .setMultiChoiceItems(labels,checked,(dialog,which,isChecked)->{
                                if(isChecked) selectedVenues.add(ids[which]);
                                else selectedVenues.remove(ids[which]);
                            })
                            .setPositiveButton("Fatto",(dialog,which)->selectedCount.setText(selectedVenues.size()+" tag selezionati"))
                            .show();
                }catch(Exception e){ selectedCount.setText("Locali non disponibili. Riprova."); }
            }));
        });
        final TextView status=txt("",14,MUTED); section.addView(status);
        final Button save=btn(current==null?"Pubblica":"Aggiorna",true,v->{});
        section.addView(save);
        save.setOnClickListener(v->{
            // Country and city are required; province, description and who-you-seek may be empty.
            if(country.getText().toString().trim().isEmpty()||city.getText().toString().trim().isEmpty()){ status.setText("Inserisci Paese e città."); return; }
            // More than 10 tagged venues is rejected before any request is sent.
            if(selectedVenues.size()>10){ status.setText("Puoi taggare al massimo 10 locali o hotel."); return; }
            JSONObject body=new JSONObject();
            // The request uses camelCase keys (lookingFor, venueIds, days), while responses are
            // read with snake_case keys.
            try{ body.put("kind",kinds[kind.getSelectedItemPosition()]); body.put("days",duration.getSelectedItemPosition()+1); body.put("country",country.getText().toString().trim()); body.put("province",province.getText().toString().trim()); body.put("city",city.getText().toString().trim()); body.put("lookingFor",looking.getText().toString().trim()); body.put("message",message.getText().toString().trim()); body.put("venueIds",new JSONArray(selectedVenues)); }catch(Exception ignored){}
            // Disabled until the answer arrives; it is re-enabled only if the page is still
            // current, since otherwise the form is gone.
            save.setEnabled(false); status.setText("Salvataggio…");
            request("POST","/last-minute",body,true,(code,response)->runOnUiThread(()->{
                if(root!=form) return; save.setEnabled(true);
                // Any 2xx status counts as published and collapses the form back to the compact
                // card.
                if(code>=200&&code<300){ Toast.makeText(this,"Last Minute pubblicato",Toast.LENGTH_SHORT).show(); compactOwnLastMinute(); }
                else status.setText("Last Minute non pubblicato. Controlla zona e tag.");
            }));
        });
        // Deactivation is offered only when editing an existing Last Minute.
        if(current!=null){
            Button off=btn("Disattiva Last Minute",false,v->{});
            section.addView(off);
            off.setOnClickListener(v->{
                off.setEnabled(false);
                // On success the button stays disabled because compactOwnLastMinute replaces the
                // whole form.
                request("DELETE","/last-minute",null,true,(code,response)->runOnUiThread(()->{ if(root!=form) return; if(code>=200&&code<300){ Toast.makeText(this,"Last Minute disattivato",Toast.LENGTH_SHORT).show(); compactOwnLastMinute(); } else{ off.setEnabled(true); status.setText("Disattivazione non riuscita."); } }));
            });
        }
    }

    /**
     * Deletes the Last Minute and reopens the own profile on any 2xx status, so the removed card
     * disappears.
     */
    @Override void deleteLastMinute(){
        request("DELETE","/last-minute",null,true,(code,response)->runOnUiThread(()->{ if(code>=200&&code<300) me(); else Toast.makeText(this,"Disattivazione non riuscita",Toast.LENGTH_LONG).show(); }));
    }

    /**
     * Travel editing is routed to the Last Minute editor; the passed value is ignored and fetched
     * again there.
     */
    @Override void travelEditor(JSONObject current){ openOwnLastMinute(); }

    /**
     * Shows the star summary for a profile. For someone else's profile it also inserts, right
     * after the status line, a five-star picker, a confirm button and an encounter section. The
     * server answers 403 when no confirmed encounter exists.
     */
    @Override void loadAnonymousStars(String ownerId, TextView status){
        final LinearLayout form=root; status.setText("Caricamento recensioni…");
        request("GET","/profiles/"+ownerId+"/stars",null,false,(code,response)->runOnUiThread(()->{
            if(root!=form) return;
            try{ JSONObject summary=new JSONObject(response); status.setText(code==200?starsSummary(summary):"Recensioni non disponibili"); }
            catch(Exception e){ status.setText("Recensioni non disponibili"); }
        }));
        // The own profile only shows the summary, with no voting controls.
        if(ownerId.equals(currentUserId)) return;
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        form.addView(box,form.indexOfChild(status)+1);
        LinearLayout stars=new LinearLayout(this); stars.setGravity(Gravity.CENTER);
        box.addView(stars);
        // Single-element arrays let the click lambdas change the chosen score and the sending
        // flag.
        final int[] selected={0}; final boolean[] sending={false};
        final Button[] buttons=new Button[5];
        final TextView selectedScore=txt("Tocca una stella per scegliere il voto.",14,MUTED);
        box.addView(selectedScore);
        final Button confirm=btn("Conferma voto",true,v->{});
        confirm.setEnabled(false); box.addView(confirm);
        for(int i=0;i<5;i++){
            final int score=i+1;
            Button b=new Button(this); buttons[i]=b; b.setText("☆"); b.setTextSize(26f); b.setTextColor(GOLD); b.setMinWidth(dp(44)); b.setMinimumWidth(dp(44)); b.setPadding(0,0,0,0);
            b.setContentDescription(score+(score==1?" stella":" stelle"));
            stars.addView(b,new LinearLayout.LayoutParams(dp(48),dp(48)));
            b.setOnClickListener(v->{
                if(sending[0]) return;
                selected[0]=score;
                // Fills stars up to the tapped one; tapping the third gives ★★★☆☆ and enables
                // confirm.
                for(int j=0;j<5;j++){ buttons[j].setText(j<score?"★":"☆"); buttons[j].setSelected(j<score); }
                selectedScore.setText("Voto scelto: "+score+" / 5"); confirm.setEnabled(true);
            });
        }
        confirm.setOnClickListener(v->{
            // Ignores taps before a star is chosen and while a vote is already being sent.
            if(selected[0]==0||sending[0]) return; sending[0]=true; confirm.setEnabled(false);
            JSONObject star=new JSONObject(); try{ star.put("stars",selected[0]); }catch(Exception ignored){}
            request("POST","/profiles/"+ownerId+"/stars",star,true,(code,response)->runOnUiThread(()->{
                // sending is cleared before the page check, so the flag never stays set.
                sending[0]=false; if(root!=form) return; confirm.setEnabled(true);
                if(code>=200&&code<300){ selectedScore.setText("Voto salvato: "+selected[0]+" / 5");
                    // After a saved vote the summary is fetched again so the average includes the
                    // new score.
                    request("GET","/profiles/"+ownerId+"/stars",null,false,(c,r)->runOnUiThread(()->{ if(root==form&&c==200) try{ status.setText(starsSummary(new JSONObject(r))); }catch(Exception ignored){} }));
                } else selectedScore.setText(code==403?"Per votare serve un incontro confermato.":"Voto non salvato. Riprova.");
            }));
        });
        final TextView encounterState=txt("Controllo conferma incontro…",14,MUTED);
        box.addView(encounterState);
        request("GET","/encounters",null,true,(code,response)->runOnUiThread(()->{
            if(root!=form) return;
            if(code!=200){ encounterState.setText("Conferma incontro non disponibile. Riprova."); return; }
            // Scans all encounters for ones between the two users, in either creator/peer
            // direction, and reduces them to flags that pick one of four states.
            boolean confirmed=false,pendingForYou=false,pendingByYou=false; JSONObject incoming=null;
            try{
                JSONArray encounters=new JSONArray(response);
                for(int i=0;i<encounters.length();i++){
                    JSONObject item=encounters.optJSONObject(i); if(item==null) continue;
                    boolean related=(currentUserId.equals(item.optString("creator_id"))&&ownerId.equals(item.optString("peer_id")))||(ownerId.equals(item.optString("creator_id"))&&currentUserId.equals(item.optString("peer_id")));
                    if(!related) continue;
                    if("confirmed".equals(item.optString("status"))) confirmed=true;
                    else if("pending".equals(item.optString("status"))){ pendingByYou=true; if(currentUserId.equals(item.optString("peer_id"))){ pendingForYou=true; incoming=item; } }
                }
            }catch(Exception e){ encounterState.setText("Conferma incontro non disponibile. Riprova."); return; }
            // Checked in order: confirmed, waiting for you, waiting for the other side, none.
            if(confirmed){ encounterState.setText("Incontro confermato."); return; }
            if(pendingForYou){
                encounterState.setText("Conferma se avete realmente avuto un incontro.");
                try{
                    // The incoming encounter's id builds the confirm path; a missing id falls into
                    // the catch.
                    String encounterId=incoming.getString("id");
                    Button confirmMeeting=btn("Conferma l’incontro",false,v->{});
                    box.addView(confirmMeeting);
                    confirmMeeting.setOnClickListener(v->{
                        confirmMeeting.setEnabled(false);
                        request("POST","/encounters/"+encounterId+"/confirm",new JSONObject(),true,(code2,response2)->runOnUiThread(()->{
                            if(root!=form) return;
                            // After a successful confirm the button is removed; the star controls
                            // were enabled all along.
                            if(code2>=200&&code2<300){ encounterState.setText("Incontro confermato. Ora puoi votare."); box.removeView(confirmMeeting); }
                            else{ confirmMeeting.setEnabled(true); encounterState.setText("Conferma non salvata. Riprova."); }
                        }));
                    });
                }catch(Exception e){ encounterState.setText("Conferma incontro non disponibile. Riprova."); }
                return;
            }
            if(pendingByYou){ encounterState.setText("In attesa della conferma dell’altro profilo."); return; }
            encounterState.setText("Per votare serve un incontro confermato.");
            // A vote can only follow both profiles confirming a real meeting.
            try{
                Button requestMeeting=btn("Conferma un incontro",false,v->{});
                box.addView(requestMeeting);
                requestMeeting.setOnClickListener(v->{
                    requestMeeting.setEnabled(false);
                    // Posting to the other profile's id starts a new encounter request, which
                    // moves the state to waiting.
                    request("POST","/encounters/"+ownerId,new JSONObject(),true,(code2,response2)->runOnUiThread(()->{
                        if(root!=form) return;
                        if(code2>=200&&code2<300){ encounterState.setText("In attesa della conferma dell’altro profilo."); box.removeView(requestMeeting); }
                        else{ requestMeeting.setEnabled(true); encounterState.setText("Richiesta non inviata. Riprova."); }
                    }));
                });
            }catch(Exception e){ encounterState.setText("Conferma incontro non disponibile. Riprova."); }
        }));
    }

    /**
     * Rebuilds the screen as a map page with share and hide buttons, the user's own sharing status
     * and an embedded WebView map. The WebView client catches marker clicks on the app's custom
     * map-profile address and opens the profile in the app; all other links load in the WebView.
     */
    @Override void travelHub(){
        screen(false); root.addView(btn("‹ Profilo",false,v->me()));
        root.addView(heading("Mappa"));
        root.addView(txt("Velvetline salva solo una posizione approssimata (circa 1 km) e la rende visibile per massimo 12 ore. Puoi disattivarla quando vuoi.",13,MUTED));

        LinearLayout consent=h();
        Button share=btn("Condividi posizione",true,v->enableNearbyLocation());
        Button hide=btn("Nascondimi",false,v->disableNearby());
        consent.addView(share,new LinearLayout.LayoutParams(0,dp(54),1));
        consent.addView(hide,new LinearLayout.LayoutParams(0,dp(54),1));
        root.addView(consent);
        TextView status=txt("Controllo condivisione…",13,MUTED); root.addView(status);
        final LinearLayout page=root;
        // The sharing status ignores late answers once the user has left the map page.
        request("GET","/nearby/me",null,true,(code,response)->runOnUiThread(()->{
            if(root!=page) return;
            // A non-200 answer is treated as not shared instead of as an error.
            try{ JSONObject value=code==200?new JSONObject(response):new JSONObject(); status.setText(value.optBoolean("active",false)?"Posizione approssimata attiva.":"La tua posizione non è condivisa."); }
            catch(Exception e){ status.setText("Stato posizione non disponibile."); }
        }));

        root.addView(section("Profili · Locali · Escort"));
        TextView mapStatus=txt("Caricamento mappa…",13,MUTED); root.addView(mapStatus);
        final WebView map=new WebView(this);
        map.setBackgroundColor(0xFF151111);
        // JavaScript must be on for the Leaflet map page and its marker click handlers to run.
        map.getSettings().setJavaScriptEnabled(true);
        map.getSettings().setDomStorageEnabled(true);
        LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(-1,dp(420)); mp.setMargins(0,dp(8),0,dp(12));
        root.addView(map,mp);
        map.setWebViewClient(new WebViewClient(){
            // Both overrides handle the same address; the request version serves newer platform
            // levels and the string version older ones.
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
                Uri uri=request.getUrl();
                if("obvozo".equals(uri.getScheme())&&"map-profile".equals(uri.getHost())){
                    List<String> parts=uri.getPathSegments();
                    // The first path segment is the user id, so map-profile/abc opens profile
                    // "abc"; an address with no segment is consumed and nothing happens.
                    if(!parts.isEmpty()) openRemoteProfile(parts.get(0));
                    return true;
                }
                return false;
            }
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                Uri uri=Uri.parse(url);
                if("obvozo".equals(uri.getScheme())&&"map-profile".equals(uri.getHost())){
                    List<String> parts=uri.getPathSegments();
                    if(!parts.isEmpty()) openRemoteProfile(parts.get(0));
                    return true;
                }
                return false;
            }
        });
        loadPublicVenueEscortMap(map,mapStatus);
    }

    // Shows your own approximate position, nearby profiles, venues and Escort locations
    // on one map once all three sources have answered.
    void loadPublicVenueEscortMap(WebView map, TextView status){
        // Gathers map points from three independent chains (own position plus nearby profiles,
        // owner-linked venues, public escorts). Each chain sets its done flag once finished;
        // render runs after each one but draws only when all three are done and the page is
        // current. The synchronized list lets callbacks on different threads add points.
        final LinearLayout page=root;
        final List<JSONObject> points=Collections.synchronizedList(new ArrayList<>());
        final boolean[] done={false,false,false};
        Runnable render=()->runOnUiThread(()->{
            if(root!=page||!done[0]||!done[1]||!done[2]) return;
            StringBuilder markers=new StringBuilder();
            synchronized(points){
                for(JSONObject point:points){
                    // Points without finite coordinates are skipped, though they still count in
                    // the status text.
                    double lat=point.optDouble("lat",Double.NaN), lon=point.optDouble("lon",Double.NaN);
                    if(!Double.isFinite(lat)||!Double.isFinite(lon)) continue;
                    String uid=point.optString("uid",""), name=point.optString("name","Profilo");
                    String kind=point.optString("kind","profile");
                    // Marker colour by kind: self teal, profile gold, escort pink, and any other
                    // kind (venues) bordeaux.
                    String color="self".equals(kind)?"#238c80":"profile".equals(kind)?"#9a753e":
                            "escort".equals(kind)?"#b43b86":"#7b1730";
                    // Tooltips render HTML, so names are escaped before they reach the page.
                    String label=name.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&#39;");
                    // Each marker is wrapped in its own arrow function, so the const m in each one
                    // cannot clash; coordinates are pushed to bounds to fit the view later.
                    markers.append("(()=>{const m=L.circleMarker([").append(lat).append(",").append(lon).append("],{radius:10,color:'#f4e5c8',weight:2,fillColor:'").append(color).append("',fillOpacity:.96}).addTo(map);")
                        .append("m.bindTooltip(").append(JSONObject.quote(label)).append(",{direction:'top'});");
                    // Only points with a user id are clickable; the id is URI-encoded and the
                    // whole address JSON-quoted before it enters the script.
                    if(!uid.isEmpty()) markers.append("m.on('click',()=>location.href=").append(JSONObject.quote("obvozo://map-profile/"+Uri.encode(uid))).append(");");
                    markers.append("bounds.push([").append(lat).append(",").append(lon).append("]);})();");
                }
            }
            // The page loads Leaflet from unpkg and OpenStreetMap tiles, fits the view to all
            // markers with zoom capped at 14, and falls back to a fixed centre at zoom 8 when no
            // marker was drawn.
            String html="<!doctype html><html><head><meta name='viewport' content='width=device-width,initial-scale=1'>"+
                "<link rel='stylesheet' href='https://unpkg.com/leaflet@1.9.4/dist/leaflet.css'>"+
                "<style>html,body,#map{height:100%;margin:0;background:#151111}.leaflet-control-attribution{font-size:9px}.leaflet-tooltip{background:#181313;color:#f4e5c8;border:1px solid #6d5840}</style></head><body><div id='map'></div>"+
                "<script src='https://unpkg.com/leaflet@1.9.4/dist/leaflet.js'></script><script>"+
                "const map=L.map('map');const bounds=[];L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'© OpenStreetMap'}).addTo(map);"+
                markers+"if(bounds.length)map.fitBounds(bounds,{padding:[28,28],maxZoom:14});else map.setView([28.1,-15.4],8);</script></body></html>";
            // The count includes the user's own point, so one point can be just yourself.
            status.setText(points.isEmpty()?"Nessun profilo o luogo visibile sulla mappa.":points.size()+" punti visibili · verde acqua = tu · oro = profili · bordeaux = locali · rosa = Escort.");
            // An https base address lets the page load its external script and style as a normal
            // web origin.
            map.loadDataWithBaseURL("https://unpkg.com/",html,"text/html","UTF-8",null);
        });
        // First chain: own sharing state. If the user is not sharing, nearby profiles are not
        // fetched at all; otherwise the own point is added and every profile within radius 50 is
        // checked for an active approximate position.
        request("GET","/nearby/me",null,true,(code,response)->{
            try{
                JSONObject nearby=code==200?new JSONObject(response):new JSONObject();
                if(!nearby.optBoolean("active",false)){ done[0]=true; render.run(); return; }
                double lat=nearby.optDouble("approximate_lat",Double.NaN), lon=nearby.optDouble("approximate_lon",Double.NaN);
                if(Double.isFinite(lat)&&Double.isFinite(lon)){
                    JSONObject self=new JSONObject();
                    self.put("kind","self"); self.put("uid",""); self.put("name","Tu"); self.put("lat",lat); self.put("lon",lon); points.add(self);
                }
                request("GET","/nearby?radius=50",null,true,(c,r)->{
                    try{
                        JSONArray nearbyUsers=c==200?new JSONArray(r):new JSONArray();
                        // An empty nearby list ends the chain at once, because the countdown would
                        // otherwise never reach zero.
                        if(nearbyUsers.length()==0){ done[0]=true; render.run(); return; }
                        // Counts outstanding lookups; with 3 users the third callback takes the
                        // counter from 1 to 0 and finishes the chain.
                        AtomicInteger left=new AtomicInteger(nearbyUsers.length());
                        for(int i=0;i<nearbyUsers.length();i++){
                            JSONObject near=nearbyUsers.optJSONObject(i);
                            // Null entries still decrement, so the counter can reach zero without
                            // waiting for a request that is never sent.
                            if(near==null){ if(left.decrementAndGet()==0){ done[0]=true; render.run(); } continue; }
                            String uid=near.optString("user_id",""), name=near.optString("display_name","Profilo");
                            request("GET","/profiles/"+uid+"/nearby-status",null,true,(c2,r2)->{
                                if(c2==200) try{ JSONObject p=new JSONObject(r2); if(p.optBoolean("active",false)){ JSONObject item=new JSONObject(); item.put("kind","profile"); item.put("uid",uid); item.put("name",name); item.put("lat",p.getDouble("approximate_lat")); item.put("lon",p.getDouble("approximate_lon")); points.add(item);} }catch(Exception ignored){}
                                // Decrements whether or not the lookup succeeded, so failures also
                                // finish the chain.
                                if(left.decrementAndGet()==0){ done[0]=true; render.run(); }
                            });
                        }
                    }catch(Exception e){ done[0]=true; render.run(); }
                });
            }catch(Exception e){ done[0]=true; render.run(); }
        });
        // Second chain: only venues with an owner user are checked, and a venue appears when that
        // owner's public contacts have map_enabled with exact coordinates.
        request("GET","/venues",null,true,(code,response)->{
            try{
                JSONArray venues=code==200?new JSONArray(response):new JSONArray();
                List<JSONObject> owned=new ArrayList<>();
                for(int i=0;i<venues.length();i++){ JSONObject venue=venues.optJSONObject(i); if(venue!=null&&!venue.optString("owner_user","").isEmpty()) owned.add(venue); }
                if(owned.isEmpty()){ done[1]=true; render.run(); return; }
                AtomicInteger left=new AtomicInteger(owned.size());
                for(JSONObject venue:owned){
                    String owner=venue.optString("owner_user",""), name=venue.optString("name","Locale");
                    request("GET","/profiles/"+owner+"/public-contacts",null,true,(c,r)->{
                        if(c==200) try{ JSONObject contact=new JSONObject(r); if(contact.optBoolean("map_enabled")){ JSONObject v=new JSONObject(); v.put("kind","venue"); v.put("uid",owner); v.put("name",name); v.put("lat",contact.getDouble("latitude")); v.put("lon",contact.getDouble("longitude")); points.add(v);} }catch(Exception ignored){}
                        if(left.decrementAndGet()==0){ done[1]=true; render.run(); }
                    });
                }
            }catch(Exception e){ done[1]=true; render.run(); }
        });
        // Third chain: each public escort's detail is fetched, and a point is added when its
        // contacts have map_enabled; the name prefers the detail's display_name.
        request("GET","/public/escorts",null,false,(code,response)->{
            try{
                JSONArray escorts=code==200?new JSONArray(response):new JSONArray();
                if(escorts.length()==0){ done[2]=true; render.run(); return; }
                AtomicInteger left=new AtomicInteger(escorts.length());
                for(int i=0;i<escorts.length();i++){
                    JSONObject item=escorts.optJSONObject(i);
                    if(item==null){ if(left.decrementAndGet()==0){ done[2]=true; render.run(); } continue; }
                    String uid=item.optString("user_id",""), name=item.optString("display_name","Escort");
                    request("GET","/public/escorts/"+uid,null,false,(c,r)->{
                        if(c==200) try{ JSONObject detail=new JSONObject(r), contact=detail.optJSONObject("contacts"), profile=detail.optJSONObject("profile");
                            if(contact!=null&&contact.optBoolean("map_enabled")){ JSONObject p=new JSONObject(); p.put("kind","escort"); p.put("uid",uid); p.put("name",profile!=null?profile.optString("display_name",name):name); p.put("lat",contact.getDouble("latitude")); p.put("lon",contact.getDouble("longitude")); points.add(p);} }catch(Exception ignored){}
                        if(left.decrementAndGet()==0){ done[2]=true; render.run(); }
                    });
                }
            }catch(Exception e){ done[2]=true; render.run(); }
        });
    }

    /**
     * Replaces whole-word, case-insensitive variants of the professional label in several
     * languages with "Escort" after the parent translation, so "Professionisti vicini" becomes
     * "Escort vicini".
     */
    @Override String tr(String text){
        return super.tr(text).replaceAll("(?i)\\b(Professionista|Professionisti|Profesional|Profesionales|Professional|Professionals|Professionnel|Professionnels|Professionelle|Profi|Profissional|Profissionais)\\b","Escort");
    }

    /**
     * After the parent settings page, adds the address and contacts button only for the
     * Professionista type or a business type.
     */
    @Override void renderProfileSettings(JSONObject profile){
        super.renderProfileSettings(profile);
        // Contact controls are only for professional and business profiles.
        if(!"Professionista".equals(type) && !isBusinessType(type)) return;
        root.addView(btn("Indirizzo e contatti",false,v->publicContactsEditor()));
    }

    /**
     * After the parent renders another user's profile, inserts a logo header at index 1 (or 0 on
     * an empty root) and, for professional or venue profiles, appends their public contacts once
     * loaded.
     */
    @Override void renderRemoteClean(String id, JSONObject profile, JSONObject tonight, JSONObject lm){
        super.renderRemoteClean(id,profile,tonight,lm);
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(12),dp(6),dp(12),dp(6)); header.setBackground(shape(PANEL,BURG,18));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        header.addView(logo,new LinearLayout.LayoutParams(dp(48),dp(48)));
        TextView name=txt("Velvetline",24,GOLD); name.setTypeface(Typeface.SERIF,Typeface.BOLD);
        LinearLayout.LayoutParams nameP=new LinearLayout.LayoutParams(-2,-2); nameP.setMargins(dp(7),0,0,0);
        header.addView(name,nameP); root.addView(header,Math.min(1,root.getChildCount()));
        if(profile.optBoolean("professional")||"Professionista".equals(profile.optString("profile_type"))||profile.optBoolean("venue"))
            addPublicContacts(id,root);
    }

    /**
     * Empty override: no nearby-sharing control is added to profiles.
     */
    @Override void addProfileNearbyControl(){}

    /**
     * Loads and edits the user's public address, phone, WhatsApp and Telegram. Escort profiles
     * (type Professionista) also get two checkboxes that choose whether WhatsApp and Telegram are
     * shown publicly. Saving sends everything with map sharing set off and returns to settings on
     * status 200.
     */
    void publicContactsEditor(){
        screen(false); root.addView(btn("‹ Impostazioni profilo",false,v->profileSettingsScreen()));
        root.addView(heading("Indirizzo e contatti"));
        final LinearLayout page = root;
        TextView status=txt("Caricamento…",14,MUTED); root.addView(status);
        request("GET","/me/public-contacts",null,true,(code,response)->runOnUiThread(()->{
            if(root!=page) return;
            if(code!=200){ status.setText("Contatti non disponibili. Riprova."); return; }
            try{
                // The loading line is removed only after a successful parse; a non-200 answer
                // keeps it and shows the error text.
                JSONObject c=new JSONObject(response); page.removeView(status);
                root.addView(txt("La condivisione della posizione è disattivata. Puoi pubblicare solo indirizzo e contatti.",14,MUTED));
                EditText address=input("Indirizzo pubblico (facoltativo)",c.optString("address")); root.addView(address);
                EditText phone=input("Telefono con prefisso +39 / +34",c.optString("phone")); phone.setInputType(InputType.TYPE_CLASS_PHONE); root.addView(phone);
                EditText whatsapp=input("WhatsApp con prefisso +39 / +34",c.optString("whatsapp")); whatsapp.setInputType(InputType.TYPE_CLASS_PHONE); root.addView(whatsapp);
                // Escort profiles choose whether WhatsApp and Telegram are shown publicly.
                EditText telegram=input("Nome utente Telegram (senza @)",c.optString("telegram")); root.addView(telegram);
                final boolean escort = "Professionista".equals(type);
                // Both checkboxes are always created but only added and sent for escort profiles.
                final CheckBox shareWhatsApp = new CheckBox(this), shareTelegram = new CheckBox(this);
                if(escort){
                    root.addView(txt("These contacts are private until you choose to publish them in My Escort.",13,MUTED));
                    shareWhatsApp.setText("Show WhatsApp publicly"); shareWhatsApp.setTextColor(CREAM);
                    shareWhatsApp.setChecked(c.optBoolean("share_whatsapp",false)); root.addView(shareWhatsApp);
                    shareTelegram.setText("Show Telegram publicly"); shareTelegram.setTextColor(CREAM);
                    shareTelegram.setChecked(c.optBoolean("share_telegram",false)); root.addView(shareTelegram);
                }
                Button save=btn("Salva",true,v->{}); root.addView(save);
                save.setOnClickListener(v->{
                    JSONObject body=new JSONObject(); try{
                        body.put("address",address.getText().toString().trim());
                        body.put("phone",phone.getText().toString().trim());
                        body.put("whatsapp",whatsapp.getText().toString().trim());
                        body.put("telegram",telegram.getText().toString().trim());
                        // This form always sends map sharing as off; it has no control to turn it
                        // on.
                        body.put("mapEnabled",false);
                        // The share keys are sent only for escorts, so other types never change
                        // these settings from here.
                        if(escort){ body.put("shareWhatsapp",shareWhatsApp.isChecked()); body.put("shareTelegram",shareTelegram.isChecked()); }
                    }catch(Exception e){}
                    request("PUT","/me/public-contacts",body,true,(c2,r2)->runOnUiThread(()->{
                        if(root!=page) return;
                        // Only exactly 200 counts as success here, unlike the 2xx range used for
                        // Last Minute.
                        if(c2==200){ Toast.makeText(this,"Contatti aggiornati",Toast.LENGTH_LONG).show(); profileSettingsScreen(); }
                        else Toast.makeText(this,"Controlla i dati inseriti.",Toast.LENGTH_LONG).show();
                    }));
                });
            }catch(Exception e){ status.setText("Contatti non disponibili. Riprova."); }
        }));
    }

    /**
     * Appends a profile's non-empty contacts to the given page once they load: the address as an
     * info block, plus buttons for phone, WhatsApp and Telegram. Non-200 answers, page changes and
     * parse errors add nothing.
     */
    void addPublicContacts(String id, LinearLayout page){
        request("GET","/profiles/"+id+"/public-contacts",null,true,(code,response)->runOnUiThread(()->{
            if(root!=page||code!=200) return;
            try{
                JSONObject c=new JSONObject(response);
                String address=c.optString("address"),phone=c.optString("phone"),
                        whatsapp=c.optString("whatsapp"),telegram=c.optString("telegram");
                if(!address.isEmpty()) page.addView(info("Indirizzo",address));
                if(!phone.isEmpty()) page.addView(btn("Telefono · "+phone,false,v->openContactLink("tel:"+phone)));
                if(!whatsapp.isEmpty()) page.addView(btn("WhatsApp",false,v->openContactLink("https://wa.me/"+whatsapp.replace("+",""))));
                if(!telegram.isEmpty()) page.addView(btn("Telegram · @"+telegram,false,v->openContactLink("https://t.me/"+telegram)));
            }catch(Exception ignored){}
        }));
    }

    /**
     * Rejects non-finite or out-of-range coordinates with a toast, for example latitude 91; valid
     * points open OpenStreetMap with a marker at zoom 18.
     */
    void openContactMap(double latitude,double longitude){
        if(!Double.isFinite(latitude)||!Double.isFinite(longitude)||latitude<-90||latitude>90||longitude<-180||longitude>180){
            Toast.makeText(this,"Coordinate non valide",Toast.LENGTH_LONG).show(); return;
        }
        openContactLink("https://www.openstreetmap.org/?mlat="+latitude+"&mlon="+longitude+"#map=18/"+latitude+"/"+longitude);
    }
    void openContactLink(String url){
        // Any failure to start a viewer, including no app handling the address, becomes a toast
        // instead of a crash.
        try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch(Exception e){ Toast.makeText(this,"Nessuna app disponibile per aprire il contatto",Toast.LENGTH_LONG).show(); }
    }
    /**
     * Takes one location fix for the contacts form. Without fine-location permission it asks for
     * fine and coarse and returns; the answer comes back through onRequestPermissionsResult. It
     * uses GPS when enabled, otherwise the network provider, stops after the first fix, and gives
     * up after 20 seconds.
     */
    void captureContactLocation(){
        if(contactPage!=root) return;
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},REQ_CONTACT_LOCATION); return;
        }
        try{
            // Stopping first keeps only one listener and one timeout active if this is called
            // again.
            stopContactLocation(); contactLocationManager=(LocationManager)getSystemService(LOCATION_SERVICE);
            String provider=contactLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;
            contactAccuracy.setText("Ricerca della posizione…");
            contactListener=new LocationListener(){
                public void onLocationChanged(Location location){
                    if(root==contactPage){
                        contactLat.setText(Double.toString(location.getLatitude()));
                        contactLon.setText(Double.toString(location.getLongitude()));
                        contactAccuracy.setText("Precisione segnalata dal dispositivo: circa "+Math.round(location.getAccuracy())+" metri. Controlla il punto prima di salvarlo.");
                    }
                    stopContactLocation();
                }
                public void onStatusChanged(String p,int s,Bundle e){}
                public void onProviderEnabled(String p){}
                public void onProviderDisabled(String p){}
            };
            // Zero time and distance limits deliver the first fix as soon as it is available, on
            // the main thread.
            contactLocationManager.requestLocationUpdates(provider,0,0,contactListener,Looper.getMainLooper());
            // The timeout shows the unavailable text only while a listener is still waiting; it
            // stops the session either way.
            contactHandler.postDelayed(()->{ if(contactListener!=null&&root==contactPage) contactAccuracy.setText("Posizione non disponibile. Inserisci le coordinate oppure riprova all’aperto."); stopContactLocation(); },20000);
        }catch(Exception e){ stopContactLocation(); contactAccuracy.setText("Posizione non disponibile. Puoi inserire le coordinate manualmente."); }
    }
    /**
     * Cancels every pending callback on contactHandler, including the timeout, unregisters the
     * listener and sets it to null, which marks no session as active.
     */
    void stopContactLocation(){ contactHandler.removeCallbacksAndMessages(null); if(contactLocationManager!=null&&contactListener!=null) try{contactLocationManager.removeUpdates(contactListener);}catch(Exception ignored){} contactListener=null; }
    /**
     * Only this activity's own location request is handled, and only while the contact page is the
     * current root.
     */
    @Override public void onRequestPermissionsResult(int code,String[] p,int[] r){
        super.onRequestPermissionsResult(code,p,r);
        if(code==REQ_CONTACT_LOCATION&&root==contactPage){
            if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) captureContactLocation();
            else contactAccuracy.setText("La posizione precisa non è autorizzata. Puoi inserire le coordinate manualmente.");
        }
    }
    /**
     * Marks the activity paused before removing the poll, so a run already in progress does not
     * reschedule itself; any location session is stopped as well.
     */
    @Override protected void onPause(){
        envelopeResumed=false; envelopeHandler.removeCallbacks(envelopePoll); stopContactLocation(); super.onPause();
    }
}
