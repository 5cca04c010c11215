/*
 * Runs a screen-by-screen, Italian-language demo of an adult community app on top of the inherited
 * MainActivity view helpers. Profile, "tonight" status, private gallery, discreet mode and premium
 * choices are stored in a private SharedPreferences file. onCreate opens the preferences,
 * loadState copies them into fields, and welcome draws the first screen. Each screen method starts
 * with screen(...) and appends views to root. Click handlers change fields, call saveState, then
 * call a screen method again so it rebuilds with the new values. Location lookup and photo picking
 * leave the flow through permission and activity-result callbacks, which pick it up again by
 * redrawing tonightSetup or manageHiddenGallery.
 */
package com.obvozo.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Overrides several MainActivity screens (welcome, register, discover, user, events, me, nav) and
 * adds its own; the fields below match the preference keys written by saveState one to one.
 */
public class ObvozoActivity extends MainActivity {
    /**
     * Becomes true only through the activate button in tonightSetup, which refuses an empty place;
     * the deactivate button sets it false and clears tonightPlace.
     */
    boolean tonightActive = false;
    String tonightPlace = "";
    /**
     * The default matches the loadState fallback and is one of the three chips offered in
     * tonightSetup.
     */
    String tonightLookingFor = "Coppie";
    boolean hiddenGalleryEnabled = true;
    /**
     * Used only by manageHiddenGallery, which replaces it only with input of at least four
     * characters.
     */
    String hiddenGalleryCode = "4827";
    boolean discreetMode = true;
    /**
     * Holds content URI strings from the document picker; onActivityResult caps the list at 12,
     * and it is persisted as a single '|'-joined string.
     */
    final ArrayList<String> privatePhotoUris = new ArrayList<>();
    /**
     * Set to true only by tapping a plan card in premiumScreen; premiumPlan then holds that card's
     * duration label, for example "6 mesi".
     */
    boolean premium = false;
    String premiumPlan = "";
    /**
     * Assigned in onCreate; loadState and saveState return immediately while it is null.
     */
    SharedPreferences prefs;

    /**
     * Request codes that tell the callbacks apart: REQ_LOCATION for the permission result,
     * REQ_PRIVATE_PHOTOS for the picker result.
     */
    static final int REQ_LOCATION = 42;
    static final int REQ_PRIVATE_PHOTOS = 501;
    /**
     * The order matters: prefs must exist before loadState, or nothing is restored, and loadState
     * must run before welcome so every later screen reads the restored fields.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); prefs=getSharedPreferences("obvozo_demo",MODE_PRIVATE); loadState(); welcome(); }

    /**
     * For type, displayName and city the fallback is the field's current value, so the inherited
     * defaults survive a first run; the other fallbacks repeat the field initialisers.
     */
    void loadState(){
        if(prefs==null) return;
        type=prefs.getString("type",type); displayName=prefs.getString("displayName",displayName); city=prefs.getString("city",city);
        tonightActive=prefs.getBoolean("tonightActive",false); tonightPlace=prefs.getString("tonightPlace",""); tonightLookingFor=prefs.getString("tonightLookingFor","Coppie");
        hiddenGalleryEnabled=prefs.getBoolean("hiddenGalleryEnabled",true); hiddenGalleryCode=prefs.getString("hiddenGalleryCode","4827");
        discreetMode=prefs.getBoolean("discreetMode",true);
        premium=prefs.getBoolean("premium",false); premiumPlan=prefs.getString("premiumPlan","");
        // The stored set is added into seeks rather than kept, so later toggles never modify the
        // instance returned by getStringSet; the stored set does not keep insertion order, so chip
        // order may differ after a reload.
        seeks.clear(); seeks.addAll(prefs.getStringSet("seeks", new LinkedHashSet<>(Arrays.asList("Coppie","Eventi"))));
        roles.clear(); roles.addAll(prefs.getStringSet("roles", new LinkedHashSet<>(Arrays.asList("Switch"))));
        // The empty check is needed because "".split returns one empty element, which would add a
        // blank URI; the pipe is escaped because split takes a regex, so "a|b" gives ["a","b"].
        privatePhotoUris.clear(); String saved=prefs.getString("privatePhotoUris",""); if(!saved.isEmpty()) privatePhotoUris.addAll(Arrays.asList(saved.split("\\|")));
    }
    /**
     * Writes every field in a single editor and commits with apply(), which returns at once and
     * writes to disk in the background; every state-changing handler calls it before redrawing.
     */
    void saveState(){
        if(prefs==null) return;
        prefs.edit().putString("type",type).putString("displayName",displayName).putString("city",city)
            .putBoolean("tonightActive",tonightActive).putString("tonightPlace",tonightPlace).putString("tonightLookingFor",tonightLookingFor)
            .putBoolean("hiddenGalleryEnabled",hiddenGalleryEnabled).putString("hiddenGalleryCode",hiddenGalleryCode).putBoolean("discreetMode",discreetMode)
            .putBoolean("premium",premium).putString("premiumPlan",premiumPlan)
            .putStringSet("seeks",new HashSet<>(seeks)).putStringSet("roles",new HashSet<>(roles))
            .putString("privatePhotoUris",joinUris()).apply();
    }
    /**
     * A separator goes only between items, so [a,b,c] becomes "a|b|c" and an empty list becomes
     * "", which loadState reads back as no photos.
     */
    String joinUris(){ StringBuilder sb=new StringBuilder(); for(String u:privatePhotoUris){ if(sb.length()>0)sb.append("|"); sb.append(u);} return sb.toString(); }

    /**
     * "Accedi alla demo" goes straight to home without any registration; "Registrati" starts the
     * wizard at step 1.
     */
    @Override void welcome(){
        screen(false); root.addView(space(24)); brand(); TextView sub=txt("More than a date. A lifestyle.",18,MUTED); sub.setGravity(Gravity.CENTER); root.addView(sub); root.addView(space(18));
        TextView h=heading("Persone. Locali. Eventi.\nConnessioni reali."); h.setGravity(Gravity.CENTER); root.addView(h);
        TextView d=txt("Community 18+ discreta e verificata per coppie, singoli e persone open-minded.",15,MUTED); d.setGravity(Gravity.CENTER); d.setPadding(dp(8),dp(8),dp(8),dp(18)); root.addView(d);
        root.addView(btn("Accedi alla demo",true,v->home())); root.addView(btn("Registrati",false,v->register(1)));
        root.addView(info("Privacy first","Posizione approssimativa, gallery privata, modalità discreta e controllo degli accessi."));
        TextView f=txt("Solo per adulti 18+",13,MUTED); f.setGravity(Gravity.CENTER); root.addView(f);
    }

    /**
     * A three-step wizard in which any step other than 1 or 2 renders step 3; each toggle saves
     * and calls the same step again so the selection shows at once.
     */
    @Override void register(int step){
        screen(false); root.addView(logo(86)); TextView t=txt("Vibra",24,GOLD); t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.DEFAULT,Typeface.BOLD); root.addView(t); TextView s=txt("Passo "+step+" di 3",13,MUTED); s.setGravity(Gravity.CENTER); root.addView(s);
        if(step==1){
            root.addView(heading("Crea il tuo profilo")); root.addView(txt("Scegli come vuoi entrare nella community.",15,MUTED));
            String[] types={"Coppia","Singola","Singolo","Gay","Lesbica","Trans","Trav / Crossdresser","Professionista","Locale / Club","Hotel / Resort"};
            // Profile types laid out two per row
            for(int i=0;i<types.length;i+=2){ LinearLayout r=h();
                // Each row holds at most two cells, and Math.min keeps the last row in bounds, so
                // the 10 types give five full rows. The selected type gets a check mark, a BURG
                // fill and a GOLD border; tapping sets type, saves and redraws step 1.
                for(int j=i;j<Math.min(i+2,types.length);j++){ String tp=types[j]; TextView c=txt((type.equals(tp)?"✓  ":"")+tp,15,CREAM); c.setGravity(Gravity.CENTER); c.setBackground(shape(type.equals(tp)?BURG:PANEL,type.equals(tp)?GOLD:Color.rgb(82,67,49),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(70),1); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); c.setLayoutParams(lp); c.setOnClickListener(v->{this.type=tp;saveState();register(1);}); r.addView(c);} root.addView(r); }
            // Each seek chip toggles membership in seeks; the horizontal scroller lets all six
            // chips stay on one line.
            root.addView(section("Cosa cerchi?")); LinearLayout seekRow=h(); String[] seekOpts={"Coppie","Singoli","Singole","Eventi","Locali","Amicizie"}; for(String x:seekOpts) seekRow.addView(chip(x,seeks.contains(x),v->{if(seeks.contains(x))seeks.remove(x);else seeks.add(x);saveState();register(1);})); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(seekRow); root.addView(hs);
            // Because step 1 is rebuilt after each type tap, these notices always follow the type
            // currently selected.
            if(isBusinessType(type)) root.addView(info("Profilo locale gratuito","I locali e club possono essere presenti gratuitamente e pubblicare serate nella demo."));
            if(type.equals("Professionista")) root.addView(info("Profilo professionale","Solo presentazione personale e contatto diretto. Nessuna tariffa o prenotazione di prestazioni nell'app."));
            // No validation here; the type and seek choices were already saved when they were
            // tapped.
            root.addView(btn("Continua",true,v->register(2)));
        } else if(step==2){
            // Both fields are prefilled with the current displayName and city, so going back to
            // step 2 shows what was entered earlier.
            root.addView(heading("Presentati")); EditText n=input("Nome visualizzato",displayName); EditText c=input("Città o zona",city); root.addView(n); root.addView(c);
            // Changes the height on the existing layout params in place, so it needs input() to
            // have already attached them.
            EditText bio=input("Bio","Siamo qui per conoscere persone con rispetto, discrezione e zero pressioni."); bio.setSingleLine(false); bio.setMinLines(4); bio.getLayoutParams().height=dp(105); root.addView(bio);
            root.addView(info("Posizione protetta","Puoi usare la zona del telefono, ma agli altri mostriamo solo città/zona o un locale scelto."));
            // Values are trimmed and stored as they are, including empty strings; saving happens
            // before moving on so step 3 and me() see them.
            root.addView(btn("Continua",true,v->{displayName=n.getText().toString().trim();city=c.getText().toString().trim();saveState();register(3);})); root.addView(btn("Indietro",false,v->register(1)));
        } else {
            root.addView(heading("Ruoli e interessi")); root.addView(txt("Opzionali e sempre modificabili.",15,MUTED));
            // Role chips toggle membership in roles and redraw step 3, the same pattern as the
            // seek chips in step 1.
            String[] ro={"Master","Mistress","Daddy","Dom/Domme","Sub","Switch","Slave"}; LinearLayout rr=h(); for(String x:ro) rr.addView(chip(x,roles.contains(x),v->{if(roles.contains(x))roles.remove(x);else roles.add(x);saveState();register(3);})); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(rr); root.addView(hs);
            root.addView(info("Consenso e controllo","Blocco, segnalazione, accesso alla gallery privata e visibilità restano sotto il tuo controllo."));
            // Saves once more and then lands on home; "Indietro" returns to step 2 with its fields
            // prefilled from the saved values.
            root.addView(btn("Entra in Vibra",true,v->{saveState();home();})); root.addView(btn("Indietro",false,v->register(2))); TextView fine=txt("Continuando confermi di avere almeno 18 anni.",13,MUTED); fine.setGravity(Gravity.CENTER); root.addView(fine);
        }
    }

    /**
     * Sends the inherited discover entry point to this class's home screen.
     */
    @Override void discover(){ home(); }

    /**
     * Builds the dashboard; the stat numbers and the profile, venue and event entries are fixed
     * literals, and only the header chip and the tonight card depend on state.
     */
    void home(){
        // A zero width with weight 1 lets the heading take the remaining space and pushes the
        // discreet chip to the right; tapping it flips discreetMode, saves and redraws.
        screen(true); LinearLayout hd=h(); hd.addView(heading("Ciao 👋"),new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); hd.addView(chip(discreetMode?"Discreta ON":"Discreta OFF",discreetMode,v->{discreetMode=!discreetMode;saveState();home();})); root.addView(hd);
        root.addView(txt("Cosa succede stasera?",25,CREAM)); root.addView(txt("Persone reali. In tempo reale. Posizione protetta.",14,MUTED));
        LinearLayout cards=h(); cards.setGravity(Gravity.CENTER); cards.addView(stat("42","Coppie")); cards.addView(stat("16","Singoli")); cards.addView(stat("4","Locali")); cards.addView(stat("7","Eventi")); root.addView(cards);
        // When active, shows the stored place and target; otherwise it offers the setup button.
        if(tonightActive) root.addView(info("🔥 Sei visibile stasera","📍 "+tonightPlace+" · cerchi "+tonightLookingFor+" · fino alle 06:00"));
        else root.addView(btn("🔥 Dì dove sei stasera",true,v->tonightSetup()));
        root.addView(section("Qui stasera")); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); LinearLayout ph=h();
        // Each entry is initials, names, ages, type and place; tonightProfile reads them by those
        // index positions.
        String[][] tonight={{"L&M","Luca & Marta","32 · 34","Coppia","Velvet Club"},{"A&S","Ale & Sara","29 · 31","Coppia","Le Privé"},{"M&L","Marco & Laura","35 · 33","Coppia","Maspalomas"}};
        for(String[] p:tonight) ph.addView(tonightProfile(p)); hs.addView(ph); root.addView(hs); root.addView(btn("Vedi tutto Stasera",false,v->tonightFeed()));
        root.addView(section("Locali attivi")); root.addView(venue("Velvet Club","3 km · 18 profili qui stasera")); root.addView(venue("Le Privé","5 km · 9 profili qui stasera"));
        root.addView(section("Eventi")); root.addView(event("White Party","Sab 26 Set · Velvet Club","124 partecipanti"));
        root.addView(section("Professionisti")); root.addView(row("L","Luna","Professionista · 30 · discreta",v->professionalProfile("Luna","30","Donna"))); root.addView(btn("Vedi professionisti",false,v->professionals()));
        root.addView(info("La tua privacy viene prima","Nessuna posizione GPS precisa viene mostrata pubblicamente."));
    }
    /**
     * Each card has zero width and weight 1, so the four stats share the row equally; n is the
     * bold number and l its caption.
     */
    View stat(String n,String l){LinearLayout c=v();c.setGravity(Gravity.CENTER);c.setPadding(dp(8),dp(10),dp(8),dp(10));c.setBackground(shape(PANEL,Color.rgb(70,55,48),14));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(72),1);lp.setMargins(dp(3),dp(6),dp(3),dp(6));c.setLayoutParams(lp);TextView a=txt(n,20,GOLD);a.setTypeface(Typeface.DEFAULT,Typeface.BOLD);a.setGravity(Gravity.CENTER);c.addView(a);TextView b=txt(l,11,MUTED);b.setGravity(Gravity.CENTER);c.addView(b);return c;}

    /**
     * The Coppie and Singoli chips have empty listeners; only Professionisti navigates.
     */
    void browse(){ screen(true); root.addView(heading("Scopri")); root.addView(input("Cerca persone, interessi, locali...","")); LinearLayout f=h(); f.addView(chip("Coppie",true,v->{})); f.addView(chip("Singoli",false,v->{})); f.addView(chip("Professionisti",false,v->professionals())); root.addView(f); root.addView(section("Persone vicino a te"));
        // Here the fifth element is a distance, shown after "circa" in both the row and the
        // profile.
        String[][] people={{"L&M","Luca & Marta","32 · 34","Coppia","2 km"},{"G","Giulia","28","Singola","3 km"},{"M","Marco","36","Singolo","4 km"},{"A&S","Ale & Sara","29 · 31","Coppia","6 km"}};
        // The whole row array goes to user(), so the profile meta reads, for example, "28 ·
        // Singola · circa 3 km".
        for(String[] p:people) root.addView(row(p[0],p[1],p[2]+" · "+p[3]+" · circa "+p[4],v->user(p))); root.addView(section("Altre sezioni")); root.addView(btn("♥ Match",false,v->matches())); root.addView(btn("▣ Eventi & Locali",false,v->events())); root.addView(btn("★ Professionisti",false,v->professionals()));}

    /**
     * Shows either the user's own status with an edit button or an activation button, depending on
     * tonightActive.
     */
    void tonightFeed(){ screen(true); root.addView(heading("Stasera 🔥")); root.addView(txt("Chi c'è, dove si trova e cosa cerca. Gli stati sono temporanei.",15,MUTED)); if(tonightActive){root.addView(info("Il tuo stato","📍 "+tonightPlace+" · cerchi "+tonightLookingFor));root.addView(btn("Modifica stato",false,v->tonightSetup()));}else root.addView(btn("Attiva il tuo stato Stasera",true,v->tonightSetup()));
        root.addView(section("Coppie")); String[][] a={{"L&M","Luca & Marta","32 · 34","Coppia","Velvet Club"},{"A&S","Ale & Sara","29 · 31","Coppia","Le Privé"},{"M&L","Marco & Laura","35 · 33","Coppia","Maspalomas"},{"D&F","Davide & Fabi","39 · 36","Coppia","Playa del Inglés"}}; for(String[] p:a) root.addView(tonightRow(p)); root.addView(section("Locali")); root.addView(venue("Velvet Club","18 persone ora · serata open couples")); root.addView(venue("Le Privé","9 persone ora · lounge & cocktail"));}
    /**
     * Swaps the place in p[4] for "vicino" before opening user(), so the profile reads "circa
     * vicino" rather than "circa Velvet Club".
     */
    View tonightRow(String[] p){return row(p[0],p[1],"🔥 "+p[4]+" · cercano coppie",v->user(new String[]{p[0],p[1],p[2],p[3],"vicino"}));}
    /**
     * A fixed 180 by 225 dp card with a right margin that spaces the cards inside the horizontal
     * scroller; a tap opens user() with the same "vicino" substitution.
     */
    View tonightProfile(String[] p){LinearLayout c=v();c.setPadding(dp(11),dp(11),dp(11),dp(11));c.setBackground(shape(PANEL,GOLD,17));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(180),dp(225));lp.setMargins(0,0,dp(10),0);c.setLayoutParams(lp);TextView live=txt("🔥 QUI STASERA",11,GOLD);live.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.addView(live);TextView av=txt(p[0],23,CREAM);av.setGravity(Gravity.CENTER);av.setTypeface(Typeface.DEFAULT,Typeface.BOLD);av.setBackground(shape(BURG,GOLD,46));c.addView(av,new LinearLayout.LayoutParams(dp(72),dp(72)));TextView n=txt(p[1]+"  ✓",17,CREAM);n.setTypeface(Typeface.DEFAULT,Typeface.BOLD);n.setPadding(0,dp(8),0,0);c.addView(n);c.addView(txt(p[2]+" · "+p[3],14,MUTED));c.addView(txt("📍 "+p[4],14,GOLD));c.addView(txt("Cercano coppie",13,CREAM));c.setOnClickListener(v->user(new String[]{p[0],p[1],p[2],p[3],"vicino"}));return c;}

    /**
     * The back link returns to tonightFeed rather than to the screen that opened setup.
     */
    void tonightSetup(){ screen(false); TextView back=txt("‹ Stasera",16,GOLD); back.setOnClickListener(v->tonightFeed()); root.addView(back); root.addView(heading("Sono qui stasera")); root.addView(txt("Indica un locale o usa la tua zona approssimativa.",15,MUTED)); root.addView(info("Posizione protetta","L'app richiede solo posizione approssimativa. Pubblicamente mostriamo una zona o il locale scelto."));
        // The location button and each chip copy the text field into tonightPlace before leaving,
        // so text typed in the field survives the rebuild. The location button does not save;
        // resolveApproxLocation saves once a place is found.
        EditText place=input("Locale o zona",tonightPlace); root.addView(place); root.addView(btn("Usa posizione approssimativa del telefono",false,v->{tonightPlace=place.getText().toString().trim();requestApproxLocation();})); root.addView(section("Chi cercate?")); LinearLayout f=h(); String[] opts={"Coppie","Singoli","Singole"}; for(String o:opts) f.addView(chip(o,tonightLookingFor.equals(o),v->{tonightLookingFor=o;tonightPlace=place.getText().toString().trim();saveState();tonightSetup();})); root.addView(f);
        // Activation needs a non-empty trimmed place; otherwise a toast appears and nothing
        // changes. Deactivation also clears tonightPlace, so the next setup starts with an empty
        // field.
        root.addView(txt("Lo stato scade automaticamente alle 06:00 nella versione online.",13,MUTED)); root.addView(btn(tonightActive?"Aggiorna stato":"Attiva per stasera",true,v->{String p=place.getText().toString().trim(); if(p.isEmpty()){Toast.makeText(this,"Inserisci un locale o una zona",Toast.LENGTH_SHORT).show();return;} tonightPlace=p;tonightActive=true;saveState();tonightFeed();})); if(tonightActive)root.addView(btn("Disattiva stato",false,v->{tonightActive=false;tonightPlace="";saveState();tonightFeed();}));}

    /**
     * Without coarse-location permission, this requests it and returns; the flow continues in
     * onRequestPermissionsResult, otherwise it resolves the location straight away.
     */
    void requestApproxLocation(){ if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){ requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQ_LOCATION); return;} resolveApproxLocation(); }
    /**
     * Only REQ_LOCATION is handled here. The length check covers an interrupted request, which
     * returns empty arrays. On denial, tonightPlace keeps whatever text was copied from the field.
     */
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){ super.onRequestPermissionsResult(code,perms,res); if(code==REQ_LOCATION){ if(res.length>0&&res[0]==PackageManager.PERMISSION_GRANTED) resolveApproxLocation(); else Toast.makeText(this,"Posizione non autorizzata: puoi scrivere la zona manualmente",Toast.LENGTH_LONG).show(); } }
    /**
     * Uses only cached last-known fixes, network first and then GPS, and never asks for a fresh
     * one, so with no cached fix it shows a toast and stops. The first reverse-geocoded address
     * supplies the locality or else the sub-admin area. If neither is found, a one-decimal
     * Locale.US coordinate label is used, for example 27.76, -15.59 becomes "Zona 27.8, -15.6".
     * Geocoder errors are swallowed, and a revoked permission surfaces as a SecurityException.
     */
    void resolveApproxLocation(){ try{LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE); Location l=null; if(lm!=null){ if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) l=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); if(l==null&&lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) l=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);} if(l==null){Toast.makeText(this,"Posizione non ancora disponibile. Inserisci la zona manualmente.",Toast.LENGTH_LONG).show();return;} String name="Zona attuale"; try{ List<Address> a=new Geocoder(this,Locale.getDefault()).getFromLocation(l.getLatitude(),l.getLongitude(),1); if(a!=null&&!a.isEmpty()) name=a.get(0).getLocality()!=null?a.get(0).getLocality():a.get(0).getSubAdminArea()!=null?a.get(0).getSubAdminArea():name; }catch(Exception ignored){} tonightPlace=name.equals("Zona attuale")?String.format(Locale.US,"Zona %.1f, %.1f",l.getLatitude(),l.getLongitude()):name; saveState(); Toast.makeText(this,"Zona approssimativa impostata",Toast.LENGTH_SHORT).show(); tonightSetup(); }catch(SecurityException e){Toast.makeText(this,"Permesso posizione necessario",Toast.LENGTH_SHORT).show();} }

    /**
     * Needs at least five elements: p[0] is the avatar text, p[1] the name passed to the gallery
     * and chat, and p[4] follows "circa". The back link always returns to browse, whichever screen
     * opened the profile.
     */
    @Override void user(String[] p){ screen(false); TextView back=txt("‹ Scopri",16,GOLD); back.setOnClickListener(v->browse()); root.addView(back); TextView av=txt(p[0],31,CREAM); av.setGravity(Gravity.CENTER); av.setBackground(shape(BURG,GOLD,65)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(115),dp(115)); lp.gravity=Gravity.CENTER_HORIZONTAL; av.setLayoutParams(lp); root.addView(av); TextView n=heading(p[1]+"  ✓"); n.setGravity(Gravity.CENTER); root.addView(n); TextView meta=txt(p[2]+" · "+p[3]+" · circa "+p[4],15,GOLD); meta.setGravity(Gravity.CENTER); root.addView(meta); root.addView(info("🔥 Disponibili stasera","Posizione approssimativa · profilo verificato · discrezione attiva"));
        // "Mostra interesse" only shows a toast; "Messaggio" opens chat with the displayed name.
        root.addView(section("Su di noi")); root.addView(txt("Persone tranquille, educate e rispettose. Preferiamo conoscerci con calma e decidere insieme, senza pressioni.",16,CREAM)); root.addView(section("Gallery")); root.addView(info("🔒 Gallery privata","Accesso con codice o autorizzazione del proprietario.")); root.addView(btn("Richiedi / inserisci codice",false,v->galleryAccess(p[1]))); root.addView(btn("♥ Mostra interesse",true,v->Toast.makeText(this,"Interesse inviato",Toast.LENGTH_SHORT).show())); root.addView(btn("Messaggio",false,v->chat(p[1])));}

    /**
     * The number-password input type masks the digits. Unlock compares the trimmed input with the
     * fixed literal that the note below prints, and does not read hiddenGalleryCode.
     */
    void galleryAccess(String owner){ screen(false); TextView back=txt("‹ Profilo",16,GOLD); back.setOnClickListener(v->browse()); root.addView(back); root.addView(heading("Gallery privata")); root.addView(txt(owner+" ha protetto questa gallery.",15,MUTED)); root.addView(btn("Richiedi accesso",false,v->Toast.makeText(this,"Richiesta inviata a "+owner,Toast.LENGTH_SHORT).show())); EditText code=input("Inserisci codice",""); code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); root.addView(code); root.addView(btn("Sblocca",true,v->{ if("4827".equals(code.getText().toString().trim())) showDemoRemoteGallery(owner); else Toast.makeText(this,"Codice non valido",Toast.LENGTH_SHORT).show();})); root.addView(txt("Nella demo il codice dei profili di esempio è 4827. Nella versione online sarà revocabile e personale.",12,MUTED));}
    /**
     * Draws two rows of two placeholders; r is reused for the second row after the first has been
     * added.
     */
    void showDemoRemoteGallery(String owner){screen(false);TextView back=txt("‹ Profilo",16,GOLD);back.setOnClickListener(v->browse());root.addView(back);root.addView(heading("Gallery di "+owner));root.addView(info("Accesso autorizzato","Le immagini restano private e l'accesso può essere revocato."));LinearLayout r=h();r.addView(privatePlaceholder("Foto 1"));r.addView(privatePlaceholder("Foto 2"));root.addView(r);r=h();r.addView(privatePlaceholder("Foto 3"));r.addView(privatePlaceholder("Foto 4"));root.addView(r);}
    /**
     * Zero width with weight 1 makes each placeholder take half of its row, at a fixed height of
     * 165 dp.
     */
    TextView privatePlaceholder(String t){TextView x=txt("🔒\n"+t,16,CREAM);x.setGravity(Gravity.CENTER);x.setBackground(shape(PANEL,GOLD,17));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(165),1);lp.setMargins(dp(4),dp(4),dp(4),dp(4));x.setLayoutParams(lp);return x;}

    /**
     * Lists the user's own picked images and controls for them; each change redraws this screen so
     * the counts and labels stay current.
     */
    void manageHiddenGallery(){
        screen(false); TextView back=txt("‹ Profilo",16,GOLD); back.setOnClickListener(v->me()); root.addView(back); root.addView(heading("Gallery privata"));
        // The summary shows the photo count and whether the gallery is enabled.
        root.addView(info(privatePhotoUris.size()+" foto private",(hiddenGalleryEnabled?"Gallery attiva":"Gallery disattivata")));
        // Each URI becomes a full-width, 190 dp centre-cropped image; an exception while building
        // one image is caught so the others still render.
        if(!privatePhotoUris.isEmpty())
        for(String u:privatePhotoUris){ try{ ImageView iv=new ImageView(this); iv.setImageURI(Uri.parse(u)); iv.setScaleType(ImageView.ScaleType.CENTER_CROP); iv.setBackground(shape(PANEL,GOLD,16)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(190)); lp.setMargins(0,dp(5),0,dp(5)); iv.setLayoutParams(lp); root.addView(iv); }catch(Exception ignored){}}
        // Opens the system picker; the chosen images come back through onActivityResult, which
        // adds them and redraws this screen.
        root.addView(btn("Aggiungi foto dal telefono",true,v->pickPrivatePhotos()));
        // The code is saved only if the trimmed input has at least four characters, so "123" is
        // refused with a toast and "12345" is stored; the numeric input type limits typing to
        // digits.
        EditText code=input("Codice gallery",hiddenGalleryCode); code.setInputType(android.text.InputType.TYPE_CLASS_NUMBER); root.addView(code); root.addView(btn("Salva codice",false,v->{String c=code.getText().toString().trim(); if(c.length()<4)Toast.makeText(this,"Usa almeno 4 cifre",Toast.LENGTH_SHORT).show(); else {hiddenGalleryCode=c;saveState();Toast.makeText(this,"Codice salvato",Toast.LENGTH_SHORT).show();}}));
        // Flips the flag, saves and redraws, so the button label and summary switch together.
        root.addView(btn(hiddenGalleryEnabled?"Disattiva gallery":"Attiva gallery",false,v->{hiddenGalleryEnabled=!hiddenGalleryEnabled;saveState();manageHiddenGallery();}));
        // Shown only when photos exist; it empties the list and persists the empty string.
        if(!privatePhotoUris.isEmpty())root.addView(btn("Rimuovi tutte le foto private",false,v->{privatePhotoUris.clear();saveState();manageHiddenGallery();}));
        root.addView(txt("Le foto scelte restano sul dispositivo in questa demo. Nella versione online andranno cifrate e protette sul backend.",12,MUTED));
    }
    /**
     * ACTION_OPEN_DOCUMENT is used because its URIs can be made persistable, which lets the stored
     * strings open again after a restart; CATEGORY_OPENABLE restricts the picker to files that can
     * be opened as streams, and multiple selection is allowed.
     */
    void pickPrivatePhotos(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);startActivityForResult(i,REQ_PRIVATE_PHOTOS);}
    // Keeps persistable access to the chosen images, at most 12 in total
    @Override protected void onActivityResult(int rq,int res,Intent data){super.onActivityResult(rq,res,data);if(rq==REQ_PRIVATE_PHOTOS&&res==RESULT_OK&&data!=null){int flags=data.getFlags()&(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);try{if(data.getClipData()!=null){for(int i=0;i<data.getClipData().getItemCount()&&privatePhotoUris.size()<12;i++){android.net.Uri u=data.getClipData().getItemAt(i).getUri();try{getContentResolver().takePersistableUriPermission(u,flags);}catch(Exception ignored){}privatePhotoUris.add(u.toString());}}else if(data.getData()!=null){android.net.Uri u=data.getData();try{getContentResolver().takePersistableUriPermission(u,flags);}catch(Exception ignored){}if(privatePhotoUris.size()<12)privatePhotoUris.add(u.toString());}}catch(Exception ignored){}saveState();manageHiddenGallery();}}

    /**
     * Two fixed presenter rows, each opening professionalProfile with its own name, age and
     * gender.
     */
    void professionals(){ screen(true); root.addView(heading("Professionisti")); root.addView(txt("Profili di presentazione personale. Nessuna tariffa o prenotazione di prestazioni nell'app.",14,MUTED)); root.addView(row("L","Luna","30 · Donna · elegante · discreta",v->professionalProfile("Luna","30","Donna"))); root.addView(row("A","Alex","28 · Uomo · sportivo · discreto",v->professionalProfile("Alex","28","Uomo"))); root.addView(info("Piano Professionista","€9,99/mese nella proposta commerciale · profilo vetrina e maggiore visibilità."));} 
    /**
     * The avatar is the first character of n, so n must not be empty; "Messaggio" opens chat(n)
     * and the report button only shows a toast.
     */
    void professionalProfile(String n,String age,String gender){screen(false);TextView b=txt("‹ Professionisti",16,GOLD);b.setOnClickListener(v->professionals());root.addView(b);TextView av=txt(n.substring(0,1),32,CREAM);av.setGravity(Gravity.CENTER);av.setBackground(shape(BURG,GOLD,60));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(110),dp(110));lp.gravity=Gravity.CENTER_HORIZONTAL;av.setLayoutParams(lp);root.addView(av);TextView hn=heading(n+"  ✓");hn.setGravity(Gravity.CENTER);root.addView(hn);TextView m=txt(age+" · "+gender+" · Professionista",15,GOLD);m.setGravity(Gravity.CENTER);root.addView(m);root.addView(info("Presentazione","Profilo personale. Nessuna tariffa mostrata e nessuna prenotazione di servizi tramite Vibra."));root.addView(section("Interessi"));LinearLayout tags=h();tags.addView(chip("Elegante",true,v->{}));tags.addView(chip("Discrezione",true,v->{}));tags.addView(chip("Viaggi",true,v->{}));root.addView(tags);root.addView(btn("Messaggio",true,v->chat(n)));root.addView(btn("Segnala / Blocca",false,v->Toast.makeText(this,"Menu sicurezza demo",Toast.LENGTH_SHORT).show()));}

    /**
     * Lists three plan cards whose prices are display text only; the back link returns to me().
     */
    void premiumScreen(){screen(false);TextView b=txt("‹ Profilo",16,GOLD);b.setOnClickListener(v->me());root.addView(b);root.addView(heading("Vibra Premium"));root.addView(txt("Più controllo, filtri e visibilità. Prezzi definiti per il progetto.",15,MUTED));root.addView(plan("1 mese","€6,00","€6/mese"));root.addView(plan("6 mesi","€30,00","€5/mese"));root.addView(plan("12 mesi","€48,00","€4/mese"));root.addView(info("Locali & Club","Profilo gratuito per favorire eventi, serate e community."));root.addView(info("Professionisti","Piano separato proposto: €9,99/mese, solo profilo vetrina e presentazione personale."));root.addView(txt("La demo non addebita denaro: il pagamento reale richiederà integrazione con gli acquisti dello store/backend.",12,MUTED));}
    /**
     * Tapping stores premium = true and the duration label d as premiumPlan, saves, and returns to
     * me(), which then shows "PREMIUM" and the plan; p and m are only displayed.
     */
    View plan(String d,String p,String m){LinearLayout c=v();c.setPadding(dp(16),dp(14),dp(16),dp(14));c.setBackground(shape(PANEL,GOLD,18));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(112));lp.setMargins(0,dp(6),0,dp(6));c.setLayoutParams(lp);TextView a=txt(d+"   "+p,20,CREAM);a.setTypeface(Typeface.DEFAULT,Typeface.BOLD);c.addView(a);c.addView(txt(m,14,MUTED));TextView h=txt("Attiva nella demo ›",14,GOLD);h.setPadding(0,dp(8),0,0);c.addView(h);c.setOnClickListener(v->{premium=true;premiumPlan=d;saveState();Toast.makeText(this,"Premium "+d+" attivato nella demo",Toast.LENGTH_SHORT).show();me();});return c;}

    /**
     * Every event and venue here is a fixed literal; nothing reads or changes state.
     */
    @Override void events(){ screen(true); root.addView(heading("Eventi & Locali")); root.addView(txt("Serate, privé, bar e appuntamenti della community.",15,MUTED)); root.addView(section("Questa settimana")); root.addView(event("White Party","Sab 26 Set · Velvet Club","124 partecipanti")); root.addView(event("Kinky Night","Ven 25 Set · Privé Club","88 partecipanti")); root.addView(event("Pool Party","Dom 27 Set · Villa privata","Solo su invito")); root.addView(section("Locali gratuiti")); root.addView(venue("Velvet Club","Maspalomas · gratuito · 18 persone ora")); root.addView(venue("Le Privé","Playa del Inglés · gratuito · 9 persone ora")); root.addView(venue("The Room","San Agustín · gratuito · lounge & cocktail")); }

    /**
     * The avatar text is fixed, while the name, type, city and premium suffix come from state.
     * When tonight is active, both the status card and "Modifica Stasera" appear; otherwise only
     * the setup button does.
     */
    @Override void me(){ screen(true); root.addView(heading("Il tuo profilo")); TextView av=txt("A&S",27,CREAM); av.setGravity(Gravity.CENTER); av.setBackground(shape(BURG,GOLD,55)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(96),dp(96)); lp.gravity=Gravity.CENTER_HORIZONTAL; av.setLayoutParams(lp); root.addView(av); TextView n=txt(displayName+"  ✓",22,CREAM); n.setGravity(Gravity.CENTER); n.setTypeface(Typeface.DEFAULT,Typeface.BOLD); root.addView(n); TextView m=txt(type+" · "+city+(premium?" · PREMIUM":""),15,GOLD); m.setGravity(Gravity.CENTER); root.addView(m); if(tonightActive) root.addView(info("🔥 Stasera","📍 "+tonightPlace+" · cerchiamo "+tonightLookingFor)); else root.addView(btn("🔥 Imposta Stasera",true,v->tonightSetup())); if(tonightActive)root.addView(btn("Modifica Stasera",true,v->tonightSetup()));
    // The gallery line shows the photo count only while the gallery is enabled. The discreet
    // toggle changes the same field as the home chip but redraws me().
    root.addView(info("🔒 Gallery privata",hiddenGalleryEnabled?(privatePhotoUris.size()+" foto · codice impostato"):"Disattivata")); root.addView(btn("Gestisci gallery privata",false,v->manageHiddenGallery())); root.addView(info("👁 Modalità discreta",discreetMode?"Attiva":"Disattivata")); root.addView(btn(discreetMode?"Disattiva modalità discreta":"Attiva modalità discreta",false,v->{discreetMode=!discreetMode;saveState();me();}));
    // With premium active, the card shows the stored duration label; otherwise it shows the Free
    // plan pitch.
    root.addView(section("Abbonamento")); root.addView(info(premium?"Premium attivo":"Piano Free",premium?premiumPlan:"Passa a Premium da €6/mese")); root.addView(btn("Vedi Premium",false,v->premiumScreen()));
    // These chips only display; editing goes through register().
    root.addView(section("Cerchiamo")); LinearLayout rs=h(); for(String x:seeks) rs.addView(chip(x,true,v->{})); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(rs); root.addView(hs); root.addView(section("Ruoli opzionali")); rs=h(); for(String x:roles) rs.addView(chip(x,true,v->{})); hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(rs); root.addView(hs); root.addView(btn("Modifica profilo",false,v->register(2))); root.addView(btn("Sicurezza & privacy",false,v->Toast.makeText(this,"Blocco, segnalazioni e controlli privacy demo",Toast.LENGTH_SHORT).show())); root.addView(btn("Esci dalla demo",false,v->welcome()));}

    /**
     * Builds five equal-weight tabs. Each loop index is copied into j because the lambda needs an
     * effectively final value. Indices 0 to 4 lead to home, browse, tonightFeed, the inherited
     * chats, and me.
     */
    @Override LinearLayout nav(){ LinearLayout n=h(); n.setBackgroundColor(Color.rgb(14,12,12)); n.setGravity(Gravity.CENTER); String[] names={"Home","Scopri","Stasera","Chat","Profilo"}; String[] icons={"⌂","⌕","🔥","●","♙"}; for(int i=0;i<5;i++){LinearLayout a=v();a.setGravity(Gravity.CENTER);TextView ic=txt(icons[i],20,GOLD);ic.setGravity(Gravity.CENTER);TextView t=txt(names[i],11,CREAM);t.setGravity(Gravity.CENTER);a.addView(ic);a.addView(t);int j=i;a.setOnClickListener(v->{ if(j==0)home();else if(j==1)browse();else if(j==2)tonightFeed();else if(j==3)chats();else me();});n.addView(a,new LinearLayout.LayoutParams(0,dp(62),1));} return n; }
}
